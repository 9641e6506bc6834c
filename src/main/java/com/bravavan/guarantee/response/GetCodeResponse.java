package com.bravavan.guarantee.response;

/**
 * description: (获取验证码返回)
 */
public class GetCodeResponse {

    /**
     * Held as text, so leading zeros or letters are kept as sent.
     */
    public String serialNo; //签名流水号	是

}
