/*
 * Security screen with three rows. On open it requests the user's real name and ID number and
 * stores them in fields. The set-password row forwards them as the "name" and "ids" extras to
 * SetPwdActivity. The update-password row opens UpdatePwdActivity with no extras. The gesture row
 * opens GestureLoginActivity in setting mode.
 */
package com.bravavan.guarantee.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.activity.GestureLoginActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.UserInfoResponse;
import com.bravavan.guarantee.tools.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全中心：修改登录密码、设置登录密码（设置密码要用实名信息核验身份）、设置手势密码
 */
public class SafeActivity extends BaseActivity {

    /**
     * Start empty, so SetPwdActivity gets empty strings if it is opened before the response
     * arrives or after a failed request.
     */
    private String userName = "", userID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_safe);
        setTitles("安全中心");
        findViewById(R.id.tv_safe_update_pwd).setOnClickListener(this);
        findViewById(R.id.tv_safe_set_pwd).setOnClickListener(this);
        findViewById(R.id.tv_safe_gesture).setOnClickListener(this);
        // Requested on every open; the result is only used when the set-password row is tapped.
        getUserInfo();
    }

    /**
     * 取实名的姓名和身份证号，设置密码时带给 SetPwdActivity
     */
    private void getUserInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", preferences.getToken());
        AsynHttpRequest.httpPost(false, this, "https://api.service.example:65401/api", "/user/getUserInfo", params, UserInfoResponse.class, new JsonHttpRepSuccessListener<UserInfoResponse>() {
            @Override
            public void onRequestSuccess(UserInfoResponse response, String msg) {
                // A null userInfo throws inside the try, and the fields keep their previous
                // values.
                try {
                    userName = response.userInfo.trueName;
                    userID = response.userInfo.certNo;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String msg) {
                Utils.showToast(SafeActivity.this, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(SafeActivity.this, "网络开小差啦");
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_safe_update_pwd:
                mSwipeBackHelper.forward(UpdatePwdActivity.class);
                break;
            case R.id.tv_safe_set_pwd:
                // The fields are read at click time, so the latest response values are passed.
                mSwipeBackHelper.forward(new Intent(this, SetPwdActivity.class).putExtra("name", userName).putExtra("ids", userID));
                break;
            case R.id.tv_safe_gesture:
                // isSet true makes GestureLoginActivity record a new pattern instead of checking
                // one.
                mSwipeBackHelper.forward(new Intent(this, GestureLoginActivity.class).putExtra("isSet", true));
                break;
        }
    }
}
