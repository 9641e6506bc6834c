package com.bravavan.guarantee.response;

/**
 * description: (登录返回)
 */
public class LoginResponse {

    public String token;    //用户登录token

    /**
     * An int that stays 0 when absent, so no prompt shows.
     */
    public int isTip;    // 是否弹出强制修改密码提示
    public String tipMsg;    // 强制修改密码提示信息

    public String lastLogin;    // 最近一次登录时间

}
