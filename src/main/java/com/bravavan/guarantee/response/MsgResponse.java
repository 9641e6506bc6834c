package com.bravavan.guarantee.response;

/**
 * description: (消息中心)
 */
public class MsgResponse {

    public String id;
    public String sendPlanId;   //计划id
    public String messageId;    //消息id
    public String userId;   //用户id
    public String subject;  //主题
    public String title;
    public String content;  //内容
    /**
     * "0"/"1" as Strings; compare with "1".equals(isRead), and the same for isDeleted.
     */
    public String isRead;   //是否已读 0未读 1已读
    public String readTime; //已读时间
    public String creator;  //创建人
    public String createTime;   //创建时间
    public String updater;  //更新人
    public String updateTime;   //更新时间
    public String isDeleted;    //是否删除；1:删除，0:未删除


}
