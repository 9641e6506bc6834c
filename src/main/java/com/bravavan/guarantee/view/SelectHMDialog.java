/*
 * Bottom dialog that lets the user pick an hour and a minute on two numeric wheels and returns the
 * choice as an "HH:mm" string. The constructor stores a starting time. onCreate sets up the window
 * and the wheels and turns both wheels to that time. Each finished scroll rebuilds the stored text
 * from both wheels, and the done button passes that text to the registered OnDateListener. Every
 * button click dismisses the dialog.
 */
package com.bravavan.guarantee.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.wheeltime.OnWheelScrollListener;
import com.bravavan.guarantee.view.wheeltime.WheelView;
import com.bravavan.guarantee.view.wheeltime.adapter.NumericWheelAdapter;

public class SelectHMDialog extends Dialog implements
		View.OnClickListener {
	private WheelView hour;
	private WheelView minute;
	private Context context;
	/**
	 * Current selection as "HH:mm". The constructor sets it, findViewsInit may reset it, and every
	 * finished scroll rewrites it.
	 */
	private String time;
	private OnDateListener onDateListener;

	public void setOnDateListener(OnDateListener onDateListener) {
		this.onDateListener = onDateListener;
	}

	public SelectHMDialog(Context context, String time) {
		super(context, R.style.ShareDialog);
		this.context = context;
		// A blank string, or one holding Chinese characters, is replaced by the current time in
		// the same pattern.
		if (Utils.isEmpty(time) || Utils.isContainChinese(time)) {
			this.time = Utils.initTime(System.currentTimeMillis(),
					"HH:mm");
		} else {
			this.time = time;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_wheel_hd_picker);

		findViewsInit();
	}

	private void findViewsInit() {
		Window window = this.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		setCanceledOnTouchOutside(true);
		android.view.WindowManager.LayoutParams params = window.getAttributes();
		params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		// This assigns rather than ORs, so dim-behind becomes the window's only flag.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		window.setAttributes(params);

		int h, m;
		// Expected format is "HH:mm"; anything else falls back to the current time
		if (time.length() != 5) {
			time = Utils.initTime(System.currentTimeMillis(), "HH:mm");
		}
		// Hours come from characters 0-1 and minutes from 3-4, so "08:30" gives h = 8 and m = 30.
		h = Integer.valueOf(time.substring(0, 2));
		m = Integer.valueOf(time.substring(3, 5));
		hour = findViewById(R.id.wheel_year);
		NumericWheelAdapter hourAdapter = new NumericWheelAdapter(context, 0,
				23, "%02d");
		hourAdapter.setLabel("");
		hourAdapter.setTextSize(16);
		hour.setViewAdapter(hourAdapter);
		// The hour wheel stops at 0 and 23, while the minute wheel below wraps from 59 back to 00.
		hour.setCyclic(false);
		hour.addScrollingListener(scrollListener);

		minute = findViewById(R.id.wheel_month);
		NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(context, 0,
				59, "%02d");
		minuteAdapter.setLabel("");
		minuteAdapter.setTextSize(16);
		minute.setViewAdapter(minuteAdapter);
		minute.setCyclic(true);
		minute.addScrollingListener(scrollListener);

		hour.setVisibleItems(7);
		minute.setVisibleItems(7);
		// Both adapters start at 0, so a wheel's index equals its value and setCurrentItem(h)
		// selects hour h.
		hour.setCurrentItem(h);
		minute.setCurrentItem(m);

		findViewById(R.id.tv_wheel_date_done).setOnClickListener(this);
		findViewById(R.id.tv_wheel_date_cancel).setOnClickListener(this);
	}

	private OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		public void onScrollingFinished(WheelView wheel) {
			// Rebuilt after every scroll as "HH:mm", e.g. hour 9 and minute 5 give "09:05". Without
			// a scroll, the initial text is kept.
			time = (hour.getCurrentItem()<10 ? "0"+hour.getCurrentItem() : hour.getCurrentItem()) + ":" + (minute.getCurrentItem()<10 ? "0"+minute.getCurrentItem() : minute.getCurrentItem());
		}
	};

	@Override
	public void onClick(View v) {
		// Done sends the latest text, cancel sends nothing, and dismiss runs in every case.
		switch (v.getId()) {
		case R.id.tv_wheel_date_done:
			if (onDateListener != null) {
				onDateListener.onGet(time);
			}
			break;
		case R.id.tv_wheel_date_cancel:
			break;
		default:
			break;
		}
		dismiss();
	}

	public interface OnDateListener {
		public void onGet(String time);
	}
}
