package com.bravavan.guarantee.response;

/**
 * description: (支付信息返回)
 */
public class PayInfoResponse {

    public String alipay;//支付宝



    //微信
    public WXPay wxpay;



    /**
     * A non-static inner class; build it by hand with payInfo.new WXPay().
     */
    public class WXPay {


        public String appid;// 微信支付分配的应用ID
        public String partnerid;//微信支付分配的商户号
        public String prepayid;//微信返回的支付交易会话ID
        public String noncestr;//随机字符串，不长于32位
        public String timestamp;    // Unix 时间戳
        public String sign;   //  签名
    }
}
