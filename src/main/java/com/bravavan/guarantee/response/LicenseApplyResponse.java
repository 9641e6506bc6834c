package com.bravavan.guarantee.response;

/**
 * description: (营业执照申请返回)
 */
public class LicenseApplyResponse {

    /**
     * Upper-case names are kept as spelled; a name-based mapping breaks if they are renamed.
     */
    public String SERIANO;  //单方流水号	String
    public String NAME; //主体-单位名称	性质String
    public String CODE; //主体-统一社会信用代码	String
    public String IDNO;	//主体-身份号码
    public String OPERATERIDNO; //购单代办人员-身份证号	String
    public String OPERATERNAME; //购单代办人员-姓名	String
    public String OPERATERPHONE;//购单代办人员-手机号	String
    public String LEGALIDNO;    //法定代表人-身份证号	String
    public String LEGALNAME;    //法定代表人-姓名	String
    public String LEGALPHONE;   //法定代表人-手机号	String

}
