/*
 * Receives WeChat's answer to a payment request: the SDK's handleIntent calls onResp, which
 * records the result in static flags on Const and closes the activity. The screen that started the
 * payment then reads those flags.
 */
package com.bravavan.guarantee.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravavan.guarantee.net.Const;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果：微信支付完成后打开本页，记下结果（Const.wx_pay / wx_pay_done）后关闭，
 * 发起支付的页面在 onResume 中读取
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // handleIntent returns false for an intent it cannot handle, and the activity then closes
        // without recording anything.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent for this reused activity.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Marks that a pay result arrived. Only ERR_OK sets wx_pay_done, so errors and cancels
            // both leave it false.
            Const.wx_pay = true;
            // 0 成功，-1 错误，-2 用户取消
            Const.wx_pay_done = resp.errCode == BaseResp.ErrCode.ERR_OK;
        }
        // Any response closes the screen, whether or not it is a pay result.
        finish();
    }
}
