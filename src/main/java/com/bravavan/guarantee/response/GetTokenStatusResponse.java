package com.bravavan.guarantee.response;

/**
 * description: (校验token)
 */
public class GetTokenStatusResponse {

    /**
     * Primitive int, so a missing value stays 0 and reads as not logged in.
     */
    public int islogin; // 是否登录：1=是/0=否

}
