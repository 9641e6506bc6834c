/*
 * Returns registration data: SERIANO, CODE and PHONE, a token, and a popup flag and message.
 */
package com.bravavan.guarantee.response;

/**
 * description: (注册返回)
 */
public class RegisterResponse {

    public String SERIANO;
    public String CODE;
    public String PHONE;

    public String token;    // 注册token

    public int isTip;    // 否弹窗：1是/0否
    public String tipMsg;   // 弹窗消息
}
