package com.bravavan.guarantee.net;

/**
 * 全局状态
 */
public class Const {
    // 主页当前选中的标签（0 首页 .. 4 我的）
    public static int lastIndex = 0;
    // 最后点击的标签
    public static int lastClick = 0;
    // 修改密码后需要重新登录
    public static boolean isUpdatePwd = false;
    // 底部导航栏高度
    public static int bottomHeight = 0;
    // 微信支付已返回结果 / 支付成功
    public static boolean wx_pay = false;
    public static boolean wx_pay_done = false;
    // 营业执照识别服务的 AppCode
    public static String LICENSE_APP_CODE = "";
}
