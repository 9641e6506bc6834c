/*
 * Shows a first-run guide of three full-screen drawable pages in a ViewPager, with a five-second
 * countdown that skips to MainActivity. The guide flag is saved as soon as the screen opens and
 * again on exit, so an interrupted guide still counts as seen. The first page change stops the
 * countdown and hides the timer, and only the last page shows the finish button. The button, the
 * skip control or the end of the countdown all go to MainActivity and finish this screen.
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

import java.util.ArrayList;
import java.util.List;

public class Apager2Activity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * The page order is the order the drawables are added below: guide2, guide1, guide3.
     */
    public List<Integer> bannerList;
    private Button okImg;
    private TextView tvTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_apager);
        findViewsInit();
    }

    private void findViewsInit() {
        preferences.setGuide(true);

        this.bannerList = new ArrayList<>();
        this.bannerList.add(R.drawable.guide2);
        this.bannerList.add(R.drawable.guide1);
        this.bannerList.add(R.drawable.guide3);

        tvTime = findViewById(R.id.tv_ad_time);
        findViewById(R.id.tv_ad_skip).setOnClickListener(this);
        // Starts at 5 and is shown as "05". Five one-second ticks reach zero and go home.
        secondValue = 5;
        tvTime.setText(String.format("%02d", secondValue));

        ViewPager viewPager = findViewById(R.id.viewpager);
        //下一步
        okImg = findViewById(R.id.img_ok);
        okImg.setOnClickListener(this);

        viewPager.setAdapter(new MyPagerAdapter());
        viewPager.setOnPageChangeListener(this);

        handler.postDelayed(runnable, 1000);
    }


    /**
     * Each page is built on demand as an ImageView that fills the container. instantiateItem
     * returns the view itself, so isViewFromObject can compare by identity.
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return bannerList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView imageView = new ImageView(Apager2Activity.this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setImageResource(bannerList.get(position));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            container.addView(imageView);
            return imageView;
        }
    }

    private int secondValue = 0;
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Lowers the count and reposts itself each second until zero, as in the ad screen.
            secondValue--;
            tvTime.setText(String.format("%02d", secondValue));
            if (secondValue == 0) {
                stopThenHome();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Any page selection stops the countdown for good. Nothing posts the runnable again.
        tvTime.setVisibility(View.GONE);
        handler.removeCallbacks(runnable);
        // With three pages, index 2 shows the button. INVISIBLE on the other pages keeps its
        // layout space so the page does not shift.
        if (position == bannerList.size() - 1) {
            okImg.setVisibility(View.VISIBLE);
        } else {
            okImg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_ok || id == R.id.tv_ad_skip) {
            stopThenHome();
        }
    }

    private void stopThenHome() {
        // Saved again here so every way out of the guide records it.
        preferences.setGuide(true);
        handler.removeCallbacks(runnable);
        mSwipeBackHelper.forwardAndFinish(MainActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面关闭后不再跳转
        handler.removeCallbacks(runnable);
    }
}
