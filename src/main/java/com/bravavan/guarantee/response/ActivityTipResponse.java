package com.bravavan.guarantee.response;

/**
 * description: 首页弹出提示
 */
public class ActivityTipResponse {
    public String apiUrl;   // 接口地址
    /**
     * A String flag, unlike the int isTip in LoginResponse, so compare with "1".equals(isTip).
     */
    public String isTip;    // 否弹窗：1=是/0=否
    public String tipPicUrl;    // 图片地址
}
