/*
 * Base for screens that host fragments. onCreate builds the left-edge swipe-back helper before
 * super.onCreate, then makes the status bar translucent with light mode, locks portrait and grabs
 * the preferences handle. The title helpers work on views that the subclass layout must supply:
 * layout_view_title, tv_view_title and tv_view_title_cha. A back press and a finished swipe both
 * close the screen through mSwipeBackHelper, and onClick is an empty hook for subclasses.
 */
package com.bravavan.guarantee.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.bingoogolapple.swipebacklayout.BGASwipeBackHelper;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.MyPreferences;
import com.bravavan.guarantee.tools.StatusBarUtil;

/**
 * BaseActivity 的 FragmentActivity 版：竖屏、浅色状态栏、滑动返回与标题栏方法，供带 Fragment 的页面使用。
 */
public class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener, BGASwipeBackHelper.Delegate {
    /**
     * Null until setTitles runs.
     */
    public TextView titleTv;
    public MyPreferences preferences;

    /**
     * Built before super.onCreate, so subclasses can always navigate through it.
     */
    public BGASwipeBackHelper mSwipeBackHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the helper exists before any subclass code that uses it.
        initSwipeBackFinish();
        super.onCreate(savedInstanceState);
        StatusBarUtil.translucentStatusBar(this, true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtil.setLightMode(this);
        preferences = MyPreferences.getInstance(this);
    }

    /**
     * Pads the title bar by the status-bar height so its content sits below the translucent status
     * bar.
     */
    public void setStatusBarHeight() {
        LinearLayout head_view = findViewById(R.id.layout_view_title);
        head_view.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
    }

    /**
     * setContentView must run first with a layout that has both title views, because otherwise
     * findViewById returns null and this throws NullPointerException.
     */
    public void setTitles(String text) {
        setStatusBarHeight();
        titleTv = findViewById(R.id.tv_view_title);
        titleTv.setText(text);
    }

    public void setTitleBg(int id) {
        LinearLayout layout = findViewById(R.id.layout_view_title);
        // id is a color resource id, which is resolved through the resources, not a color value.
        layout.setBackgroundColor(getResources().getColor(id));
    }

    public void setChaHidden() {
        findViewById(R.id.tv_view_title_cha).setVisibility(View.GONE);
    }

    public void setChaShow(View.OnClickListener listener) {
        findViewById(R.id.tv_view_title_cha).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_view_title_cha).setOnClickListener(listener);
    }

    public void back(View view) {
        finish();
    }

    private void initSwipeBackFinish() {
        mSwipeBackHelper = new BGASwipeBackHelper(this, this);
        mSwipeBackHelper.setSwipeBackEnable(true);
        mSwipeBackHelper.setIsOnlyTrackingLeftEdge(true);
        mSwipeBackHelper.setIsWeChatStyle(true);
        mSwipeBackHelper.setShadowResId(R.drawable.bga_sbl_shadow);
        mSwipeBackHelper.setIsNeedShowShadow(true);
        mSwipeBackHelper.setIsShadowAlphaGradient(true);
        // A swipe must cover more than 30% of the screen width to close the page; a shorter swipe
        // springs back.
        mSwipeBackHelper.setSwipeBackThreshold(0.3f);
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
        // A completed swipe finishes the activity through the helper.
        mSwipeBackHelper.swipeBackward();
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while a swipe is in progress, so the page is not closed twice.
        if (mSwipeBackHelper.isSliding()) {
            return;
        }
        mSwipeBackHelper.backward();
    }

    @Override
    public void onClick(View v) {
    }
}
