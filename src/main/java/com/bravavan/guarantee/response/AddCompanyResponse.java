package com.bravavan.guarantee.response;

/**
 * description: (添加企业信息返回)
 */
public class AddCompanyResponse {

    public String entpUid;  // 主体uid
    /**
     * Primitive booleans stay false when unset, which reads as not bound.
     */
    public boolean isEntpBankAuth;  // 企业对公账户是否绑定
    public boolean isLegalBankAuth; // 法人是否绑定银行卡
    public String id;   // 添加企业id
    public String hasAdmin; // 否有管理员：1=是/0=否
    /**
     * Primitive int, so an absent value also reads as 0.
     */
    public int isReAuth;    // 是否回显：0不显示/1显示	int
}
