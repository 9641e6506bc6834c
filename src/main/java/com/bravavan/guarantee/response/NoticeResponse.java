package com.bravavan.guarantee.response;

/**
 * description: (公告)
 */
public class NoticeResponse {

        public String id;
        public String originSystem;	//varchar	原系统
        public String publisher;	//varchar	发布人
        public String isGroupMessage;//varchar	是否群发
        public String target;   //varchar	目标
        public String channel;  //varchar	渠道
        public String planType; //char	计划类型
        public String sysCode;  //varchar	系统代码
        public String subject;  //varchar	主题
        public String title;    //varchar	标题
        public String content; //text	内容
        /**
         * Times are Strings; text order matches time order only for fixed-width formats, so parse
         * them before comparing execStart with execEnd.
         */
        public String execStart;//datetime	立即/定时执行发送计划内容的开始时间
        public String execEnd;  //datetime	执行发送计划内容的结束时间
        public String publishTime;//datetime	发布时间
        public String status;   //varchar	状态
        /**
         * bigint ids are held as String here.
         */
        public String creator;  //bigint	创建人
        public String createTime;   //datetime	创建时间
        public String updater;  //bigint	更新人
        public String updateTime;   //datetime	更新时间

}
