package com.bravavan.guarantee.response;

/**
 * description: (获取前一次信息返回)
 */
public class InfosResponse {

    public String phone;  //预留手机号	String	sendNote	预留手机号
    /**
     * The card number as a String keeps leading zeros and length as sent.
     */
    public String bankCardNo;  //银行卡号	String	xxx	银行卡号

}
