package com.bravavan.guarantee.response;

/**
 * description: (项目文件返回)
 */
public class ProjectInfoResponse {

    public String fileName;//合作协议	String	String	合作协议文件名称	是
    public String filePath;	//合作协议	String	String	合作协议文件路径	是
    public String fileType;//合作协议	String	String	合作协议文件类型	是
    /**
     * Ids and numbers are Strings, so fileid and companyid keep leading zeros as sent.
     */
    public String fileid;	//合作协议	String	String	合作协议文件id	是
    public String companyid;	//合作协议	String	String	合作协议company id	是
    public String perNo;//	合作协议	String	String	合作协议个人编号	是
    public String entpNo;//	合作协议	String	String	合作协议企业编号	是
    public String projectid;//	项目id
    public String phone;//	签章短信验证码接收手机号

}
