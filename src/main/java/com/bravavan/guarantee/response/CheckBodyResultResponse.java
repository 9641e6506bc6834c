/*
 * Returns SERIANO and TOKEN as two public String fields.
 */
package com.bravavan.guarantee.response;

public class CheckBodyResultResponse {

    public String SERIANO;  // 方流水号
    public String TOKEN;    // SaaS平台生成的token，可供后续业务直接调用使用
}
