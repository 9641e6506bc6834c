package com.bravavan.guarantee.response;

/**
 * description: 银行信息核验返回
 */
public class CheckBankInfoResponse {

    public String seriano;  //签名流水号
    public String companyid;//企业ID
    /**
     * The card number is a String, so leading zeros and length are kept as sent.
     */
    public String account;  //银行卡号
}
