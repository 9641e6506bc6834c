/*
 * Returns a verification token together with its authSeqNo, both as Strings.
 */
package com.bravavan.guarantee.response;

/**
 * description: (获取verifyToken返回)
 */
public class RequestBodyCheckResponse {

    public String verifyToken;  // 校验token
    public String authSeqNo;

}
