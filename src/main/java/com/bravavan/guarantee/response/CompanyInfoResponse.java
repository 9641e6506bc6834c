/*
 * Carries one company's registration, legal-representative and bank-account details as public
 * String fields with no methods, and keeps every value as text, including times and capital.
 */
package com.bravavan.guarantee.response;

/**
 * description: (查询企业信息)
 */
public class CompanyInfoResponse {


    public String entpNo;
    public String entpName;
    public String regAddr;
    public String regArea;
    public String regCapital;
    public String contactAddr;
    public String bizScope;
    public String authSeqNo;
    public String closeTime;
    public String legalName;
    public String legalCertType;
    public String legalPhone;
    public String legalCertNo;
    public String id;
    public String creator;
    public String createTime;

    /**
     * The bank details openBank, bankCode and bankAccount are independent Strings, and nothing
     * here checks them against each other.
     */
    public String openBank;
    public String bankCode;
    public String bankAccount;
    public String fundDate;
    public String openTime;
    public String managerNo;
    public String updater;
    public String updateTime;
    /**
     * Holds Base64 text that stays encoded, so any decoding happens outside this class.
     */
    public String fileBase64Str;    //数据项填充的返回数据
    public String zipCode;
    public String entpNature;
    public String euid;


}
