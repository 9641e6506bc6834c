/*
 * Changes the login password. A submit click runs updatePwd, which checks that the current, new
 * and repeated passwords are non-empty after trimming and that the new pair match, then posts them
 * with the session token. On success it stops JPush, clears the ACache store and the preferences,
 * and resets two Const flags. It then forwards to MainActivity and calls App.exit().
 */
package com.bravavan.guarantee.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.tools.ACache;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述: 修改登录密码
 */
public class UpdatePwdActivity extends BaseActivity {

    private EditText etOld;
    private EditText etNew;
    private EditText etAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_update_pwd);
        initView();
    }

    private void initView() {
        setTitles("修改登录密码");
        etOld = findViewById(R.id.et_update_pwd_old);
        etNew = findViewById(R.id.et_update_pwd_new);
        etAgain = findViewById(R.id.et_update_pwd_again);
        findViewById(R.id.btn_update_pwd_submit).setOnClickListener(this);
    }

    /**
     * user/editPsw
     * 修改密码
     */
    private void updatePwd() {

        String checkOld = etOld.getText().toString().trim();
        if (Utils.isEmpty(checkOld)) {
            Utils.showToast(this, "请输入当前密码");
            return;
        }

        // Unlike SetPwdActivity, no 6 to 20 length rule is applied here; any non-empty trimmed
        // value is sent.
        String checkNew = etNew.getText().toString().trim();
        if (Utils.isEmpty(checkNew)) {
            Utils.showToast(this, "请输入新密码");
            return;
        }

        String checkAgain = etAgain.getText().toString().trim();
        if (Utils.isEmpty(checkAgain)) {
            Utils.showToast(this, "请再次输入新密码");
            return;
        }

        // Only the new password and its repeat are compared; the old one is sent as entered.
        if (!checkNew.equals(checkAgain)) {
            Utils.showToast(this, "两次输入的新密码不一致");
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The token is read before the request, since the success path below clears preferences.
        params.put("TOKEN", preferences.getToken());
        params.put("OLDPSW", checkOld);
        params.put("PSW", checkNew);

        AsynHttpRequest.httpPost(true, this, "https://api.service.example:65401/api", "/user/editPsw", params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String message) {
                try {
                    Utils.showToast(UpdatePwdActivity.this, message);

                    // Local state is removed in this order: push stops, then the cache and
                    // preferences are wiped, then Const.lastIndex is reset to 0 and
                    // Const.isUpdatePwd is set as process-wide flags.
                    JPushInterface.stopPush(UpdatePwdActivity.this);
                    ACache.get(UpdatePwdActivity.this).clear();
                    preferences.clear();

                    Const.lastIndex = 0;
                    Const.isUpdatePwd = true;

                    // Runs after the local data is cleared, so MainActivity starts with empty
                    // preferences.
                    mSwipeBackHelper.forward(MainActivity.class);
                    App.getInstance().exit();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(UpdatePwdActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(UpdatePwdActivity.this, "网络开小差啦");
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_update_pwd_submit:
                // Each tap validates the fields again and, if they pass, posts a new request.
                updatePwd();
                break;
        }
    }
}
