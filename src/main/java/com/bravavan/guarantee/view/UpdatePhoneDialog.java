/*
 * Bottom dialog that shows a masked phone number and offers to go on to change it. findViewsInit
 * masks the number given to the constructor and displays it. The go button calls onGoUpdate on the
 * listener, and both buttons dismiss the dialog.
 */
package com.bravavan.guarantee.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravavan.guarantee.R;

public class UpdatePhoneDialog extends Dialog implements View.OnClickListener {
	private Context context;
	/**
	 * Raw number from the constructor, overwritten with the masked form once the view is built.
	 */
	private String phoneStr;
	private OnUpdatePhoneListener onUpdatePhoneListener;

	public void setOnUpdatePhoneListener(
			OnUpdatePhoneListener onUpdatePhoneListener) {
		this.onUpdatePhoneListener = onUpdatePhoneListener;
	}

	public UpdatePhoneDialog(Context context, String phoneStr) {
		super(context, R.style.ShareDialog);
		this.context = context;
		this.phoneStr = phoneStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_update_phone);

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
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		window.setAttributes(params);

		TextView tv_phone = findViewById(R.id.tv_update_phone_tip);
		StringBuilder builder = new StringBuilder(phoneStr);
		// Indices 3 to 6 become asterisks, so "12345678901" shows as "123****8901". The string
		// needs at least three characters, and a shorter number is cut off after the asterisks.
		builder.replace(3, 7, "****");
		phoneStr = builder.toString();
		tv_phone.setText(phoneStr);

		findViewById(R.id.tv_update_phone_go).setOnClickListener(this);
		findViewById(R.id.tv_update_phone_cancel).setOnClickListener(this);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_update_phone_go:
			// Without a listener, go just closes the dialog the same way cancel does.
			if (onUpdatePhoneListener != null) {
				onUpdatePhoneListener.onGoUpdate();
			}
			break;
		case R.id.tv_update_phone_cancel:
			break;
		default:
			break;
		}
		dismiss();
	}

	public interface OnUpdatePhoneListener {
		public void onGoUpdate();
	}

}
