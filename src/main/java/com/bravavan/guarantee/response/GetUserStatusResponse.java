/*
 * Reports account status as an int code plus nested user info.
 */
package com.bravavan.guarantee.response;

/**
 * description: (查询用户状态)
 */
public class GetUserStatusResponse {

    public int isreg;  // 0没有账号/1未实名认证/2已实名认证

    // 账号信息
    public UserInfo userInfo;

    public class UserInfo {
        public String auth; // 是否实名认证：1=是/0=否
    }
}
