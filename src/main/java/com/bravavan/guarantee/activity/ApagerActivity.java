/*
 * Shows a swipeable set of banner images passed in through the intent, with a five-second
 * countdown that moves on to MainActivity when it runs out. The handler runs the countdown
 * runnable once a second. Swiping to any page stops the countdown and hides the counter. After
 * that the user leaves by the skip text or by the OK image, which appears only on the last page.
 * Every exit goes through stopThenHome, which removes the pending tick before navigating, and
 * onDestroy removes it again so no tick fires after the page closes.
 */
package com.bravavan.guarantee.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.response.WelcomeResponse;
import com.bravavan.guarantee.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class ApagerActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public List<WelcomeResponse.WelcomeBannerData> bannerList;
    private TextView tvTime;
    private Button okImg;
    /**
     * Seconds left on the countdown; findViewsInit sets it to 5 and each tick decrements it.
     */
    private int secondValue = 0;
    private Handler handler = new Handler();
    /**
     * One countdown tick: starting from 5 it shows 04, 03, 02, 01 and then 00, and at 00 it
     * navigates instead of rescheduling itself, so the page moves on about five seconds after it
     * opens.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            secondValue--;
            tvTime.setText(String.format("%02d", secondValue));
            if (secondValue != 0) {
                handler.postDelayed(this, 1000);
            } else {
                //跳转
                stopThenHome();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_apager);
        findViewsInit();
    }

    private void findViewsInit() {
        preferences.setGuide(true);//设置gulider
        bannerList = new ArrayList<>();
        // The intent must carry a serializable list under "list"; each item becomes one page of
        // the pager.
        bannerList.addAll((List) getIntent().getSerializableExtra("list"));
        tvTime = findViewById(R.id.tv_ad_time);
        findViewById(R.id.tv_ad_skip).setOnClickListener(this);
        secondValue = 5;
        tvTime.setText(String.format("%02d", 5));
        ViewPager vp = findViewById(R.id.viewpager);
        okImg = findViewById(R.id.img_ok);
        okImg.setOnClickListener(this);
        vp.setAdapter(new MyPagerAdapter());
        vp.setOnPageChangeListener(this);
        // The first tick comes one second later, following the 05 already shown.
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_ok:
            case R.id.tv_ad_skip:
                //播放完毕
                stopThenHome();
                break;
            default:
                break;
        }
    }

    private void stopThenHome() {
        preferences.setGuide(true);
        handler.removeCallbacks(runnable);
        mSwipeBackHelper.forwardAndFinish(MainActivity.class);
    }

    /**
     * Any page change ends the countdown for good, because nothing posts the runnable again; with
     * three banners, only position 2 shows the OK image.
     */
    @Override
    public void onPageSelected(int position) {
        tvTime.setVisibility(View.GONE);
        handler.removeCallbacks(runnable);
        if (position == bannerList.size() - 1) {
            okImg.setVisibility(View.VISIBLE);
        } else {
            okImg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return bannerList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 从ViewPager中删除对应的View对象
            container.removeView((View) object);
        }

        /**
         * Each page is a full-size image view loaded from that banner's imgUrl; destroyItem
         * removes this same view, and isViewFromObject works only because the view itself is
         * returned as the key object.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 为对应索引创建图片View,并添加到ViewPager中
            ImageView view = new ImageView(ApagerActivity.this);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT));
            Utils.showImage(ApagerActivity.this, bannerList.get(position).imgUrl, 0, view);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面关闭后不再跳转
        handler.removeCallbacks(runnable);
    }
}
