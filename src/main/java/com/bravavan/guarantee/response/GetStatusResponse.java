package com.bravavan.guarantee.response;

/**
 * description: (获取认证状态返回)
 */
public class GetStatusResponse {

    /**
     * Held as text, so test for success with "8".equals(status), not by number.
     */
    public String status;   //status:认证返回码，8为成功
    public String certStatus;   //实名并且绑卡 : 1	实名未绑卡/对公未绑卡 : 2
    public String type;//认证类型，1-实名认证，2-对公

}
