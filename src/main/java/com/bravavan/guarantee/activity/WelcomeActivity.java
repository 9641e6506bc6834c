/*
 * Shows the splash image passed as welcomeImage and resumes JPush. After one second it forwards to
 * AdActivity with the ad image URL and click target, or to MainActivity when no ad image was
 * passed. The delay is a Handler runnable that onDestroy removes, so a screen closed early does
 * not forward.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.Utils;

/**
 * 启动页面
 */
public class WelcomeActivity extends BaseFragmentActivity {

    private Handler handler = new Handler();

    private String adImageUrl;
    private String adImageClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_welcome);
        initView();
    }

    private void initView() {
        //手动启动极光推送服务
        JPushInterface.resumePush(getApplicationContext());

        ImageView ivWelcome = findViewById(R.id.iv_welcome);
        String welcomeImage = getIntent().getStringExtra("welcomeImage");

        // The image view is given the no_banner drawable together with the URL, which may be null
        // when the extra is absent.
        Utils.showImage(this, welcomeImage, R.drawable.no_banner, ivWelcome);

        adImageUrl = getIntent().getStringExtra("adImage");

        adImageClick = getIntent().getStringExtra("adClick");

        handler.postDelayed(runnable, 1000);
    }

    /**
     * The extras are renamed for AdActivity, from adImage to adUrl, while adClick keeps its key. A
     * null or empty ad URL goes straight to MainActivity.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            Bundle bundle = new Bundle();
            bundle.putString("adUrl", adImageUrl);
            bundle.putString("adClick", adImageClick);
            if (!Utils.isEmpty(adImageUrl)) {
                mSwipeBackHelper.forwardAndFinish(new Intent(WelcomeActivity.this, AdActivity.class).putExtras(bundle));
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
