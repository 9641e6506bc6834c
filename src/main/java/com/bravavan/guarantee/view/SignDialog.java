/*
 * Centered dialog that holds a LinePathView drawing area for a signature and reports the result
 * through an OnCancelListener. onCreate inflates the layout and wires the two buttons. Confirm
 * passes the drawn bitmap, cancel passes null, and both close the dialog.
 */
package com.bravavan.guarantee.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bravavan.guarantee.R;

public class SignDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private LinePathView linePathView;
	private OnCancelListener onCancelListener;

	public void setOnCancelListener(OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}

	public SignDialog(Context context) {
		super(context, R.style.ShareDialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sign);

		findViewsInit();
	}

	private void findViewsInit() {
		Window window = this.getWindow();
		window.setGravity(Gravity.CENTER);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		android.view.WindowManager.LayoutParams params = window.getAttributes();
		params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		// This replaces the window's flags with dim-behind alone, which shades the screen behind
		// the dialog at half strength.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		window.setAttributes(params);

		linePathView = findViewById(R.id.lpv_sign_input);
		findViewById(R.id.btn_sign_cancel).setOnClickListener(this);
		findViewById(R.id.btn_sign_confirm).setOnClickListener(this);
	}

	/**
	 * Empties the drawing area. linePathView is only set once onCreate has run, so call this after
	 * the dialog has been shown.
	 */
	public void clear() {
		linePathView.clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sign_cancel:
			if (onCancelListener != null) {
				// Null tells the listener that no signature was kept.
				onCancelListener.onCancelDone(null);
			}
			break;
		case R.id.btn_sign_confirm:
			if (onCancelListener != null) {
				// Whatever getCachebBitmap returns is passed on unchanged.
				onCancelListener.onCancelDone(linePathView.getCachebBitmap());
			}
			break;

		default:
			break;
		}
		dismiss();
	}

	public interface OnCancelListener {
		public void onCancelDone(Bitmap bitmap);
	}
}
