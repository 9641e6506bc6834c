package com.bravavan.guarantee.response;

/**
 * description: (获取唯一标识返回)
 */
public class CheckNameIdResponse {

    public String mobile;   //手机号	varchar	是	用户绑定手机号
    /**
     * Held as String, so bigint ids beyond int range keep every digit.
     */
    public String uId;   //用户唯一标示	bigint	是	用户id
    public String authToken;    //用户令牌	varchar	是	用户令牌

}
