/*
 * Sets up every screen that extends it. Before super.onCreate it configures the swipe-back helper.
 * After that it makes the status bar translucent with dark text, locks portrait, and loads the
 * shared preferences. Its title-bar helpers look up fixed view ids, so they work only after
 * setContentView with a layout that includes the common title bar. The back key and the completed
 * swipe gesture both go through mSwipeBackHelper, and subclasses override onClick to handle the
 * title menu.
 */
package com.bravavan.guarantee.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.swipebacklayout.BGASwipeBackHelper;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.MyPreferences;
import com.bravavan.guarantee.tools.StatusBarUtil;

public class BaseActivity extends Activity implements View.OnClickListener, BGASwipeBackHelper.Delegate {
    public TextView titleTv, rightTv;
    public MyPreferences preferences;

    public BGASwipeBackHelper mSwipeBackHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the helper exists before anything else in onCreate
        // runs.
        initSwipeBackFinish();
        super.onCreate(savedInstanceState);
        StatusBarUtil.translucentStatusBar(this, true);
        //设置竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //状态栏黑色文字
        StatusBarUtil.setLightMode(this);
        preferences = MyPreferences.getInstance(this);

    }

    //判断是否为列表中的特定机型
    protected boolean isStrangePhone() {
        // Matches Build.DEVICE, ignoring case, against a fixed list of device codes; two entries
        // also require a matching manufacturer. Each call logs the device and the result.
        boolean isStrange = false;
        if ("mx5".equalsIgnoreCase(Build.DEVICE) ||
                "Redmi Note2".equalsIgnoreCase(Build.DEVICE)
                || "Z00A_1".equalsIgnoreCase(Build.DEVICE)
                || "hwH60-L02".equalsIgnoreCase(Build.DEVICE)
                || "hermes".equalsIgnoreCase(Build.DEVICE)
                || ("V4".equalsIgnoreCase(Build.DEVICE) && "Meitu".equalsIgnoreCase(Build.MANUFACTURER))
                || ("m1metal".equalsIgnoreCase(Build.DEVICE) && "Meizu".equalsIgnoreCase(Build.MANUFACTURER))
                ) {
            isStrange = true;
        }
        Log.e("lfj1115 ", " Build.Device = " + Build.DEVICE + " , isStrange = " + isStrange);
        return isStrange;
    }

    public void setStatusBarHeight() {
        // Because the status bar is translucent, the title bar is padded down by the status bar
        // height so it is not drawn under it. Below KitKat no padding is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout head_view = findViewById(R.id.layout_view_title);
            head_view.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
        }
    }

    public void setTitles(String text) {
        // Every screen that sets a title also gets the status-bar padding, which requires the
        // layout_view_title view.
        setStatusBarHeight();
        titleTv = findViewById(R.id.tv_view_title);
        titleTv.setText(text);
    }

    public void setTitleBg(int id) {
        LinearLayout layout = findViewById(R.id.layout_view_title);
        layout.setBackgroundColor(getResources().getColor(id));
    }

    public void setRightMenu(String text) {
        rightTv = findViewById(R.id.tv_view_title_menu);
        rightTv.setText(text);
        // Both right-menu setters send clicks on the title container to this activity's onClick.
        // rightTv is set only by these two, so getRightText needs one of them called first.
        findViewById(R.id.flayout_view_title).setOnClickListener(this);
    }

    public String getRightText() {
        return rightTv.getText().toString();
    }

    public void setRightIcon(int id) {
        rightTv = findViewById(R.id.tv_view_title_menu);
        rightTv.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        findViewById(R.id.flayout_view_title).setOnClickListener(this);
    }

    public void setChaHidden() {
        findViewById(R.id.tv_view_title_cha).setVisibility(View.GONE);
    }

    public void setChaShow(View.OnClickListener listener) {
        findViewById(R.id.tv_view_title_cha).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_view_title_cha).setOnClickListener(listener);
    }

    public void back(View view) {
        // Finishes directly, without going through the swipe helper as onBackPressed does.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void initSwipeBackFinish() {
        mSwipeBackHelper = new BGASwipeBackHelper(this, this);

        // 设置滑动返回是否可用
        mSwipeBackHelper.setSwipeBackEnable(true);
        // 设置是否仅仅跟踪左侧边缘的滑动返回
        mSwipeBackHelper.setIsOnlyTrackingLeftEdge(true);
        // 设置是否是微信滑动返回样式
        mSwipeBackHelper.setIsWeChatStyle(true);
        // 设置阴影资源 id
        mSwipeBackHelper.setShadowResId(R.drawable.bga_sbl_shadow);
        // 设置是否显示滑动返回的阴影效果
        mSwipeBackHelper.setIsNeedShowShadow(true);
        // 设置阴影区域的透明度是否根据滑动的距离渐变
        mSwipeBackHelper.setIsShadowAlphaGradient(true);
        // 设置触发释放后自动滑动返回的阈值
        mSwipeBackHelper.setSwipeBackThreshold(0.3f);
        // 设置底部导航条是否悬浮在内容上
        mSwipeBackHelper.setIsNavigationBarOverlap(false);
    }

    @Override
    public boolean isSupportSwipeBack() {
        return true;
    }

    @Override
    public void onSwipeBackLayoutSlide(float slideOffset) {
    }

    @Override
    public void onSwipeBackLayoutCancel() {
    }

    @Override
    public void onSwipeBackLayoutExecuted() {
        // Runs when a swipe passes the threshold and is released; the helper then closes the
        // screen.
        mSwipeBackHelper.swipeBackward();
    }

    @Override
    public void onBackPressed() {
        // 滑动返回正在执行时不响应返回键
        if (mSwipeBackHelper.isSliding()) {
            return;
        }
        mSwipeBackHelper.backward();
    }

    @Override
    public void onClick(View v) {
    }
}
