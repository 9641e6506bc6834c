package com.bravavan.guarantee.response;

/**
 * description: (银行查询返回)
 */
public class SearchBankResponse {

    public String id ;	//	主键id
    public String bankCode   ; // 银行编码
    public String bankName ; // 银行名称
    public String subbranch ; // 分行
    /**
     * "1" means a match; compare it as text with "1".equals(isBranchMode).
     */
    public String isBranchMode ;    // 账号开户行是否与分行匹配 1.匹配
}
