/*
 * Resumes JPush, waits one second, then forwards to AdActivity with the ad image URL and click
 * target, or to MainActivity when no ad image was passed. The delay is a Handler runnable, and
 * onDestroy removes it so a closed screen does not forward.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.Utils;

public class Welcome2Activity extends BaseFragmentActivity {

    private Handler handler = new Handler();

    private String adImageUrl;
    private String adImageClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_welcome2);
        initView();
    }

    private void initView() {
        JPushInterface.resumePush(getApplicationContext());

        adImageUrl = getIntent().getStringExtra("adImage");

        adImageClick = getIntent().getStringExtra("adClick");

        handler.postDelayed(runnable, 1000);
    }

    /**
     * The extras are renamed for AdActivity, from adImage to adUrl, while adClick keeps its key. A
     * null or empty ad URL skips the ad and goes to MainActivity.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            Bundle bundle = new Bundle();
            bundle.putString("adUrl", adImageUrl);
            bundle.putString("adClick", adImageClick);
            if (!Utils.isEmpty(adImageUrl)) {
                mSwipeBackHelper.forwardAndFinish(new Intent(Welcome2Activity.this, AdActivity.class).putExtras(bundle));
            } else {
                mSwipeBackHelper.forwardAndFinish(MainActivity.class);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面关闭后不再跳转
        handler.removeCallbacks(runnable);
    }
}
