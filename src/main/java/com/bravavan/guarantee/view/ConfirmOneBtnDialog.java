/*
 * A centred, full-width dialog showing one line of text and a single confirm button; pressing it
 * reports true to the optional listener and then closes the dialog.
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

/**
 * One-button dialog. Only its button closes it, so the callback always fires.
 */
public class ConfirmOneBtnDialog extends Dialog implements View.OnClickListener {

    private String tip;

    private OnCancelListener onCancelListener;

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public ConfirmOneBtnDialog(Context context, String tip) {
        super(context, R.style.ShareDialog);
        this.tip = tip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_confirm_one_btn);
        final Window win = this.getWindow();
        win.setGravity(Gravity.CENTER);
        // With outside taps and the back key both disabled, the confirm button is the only way to
        // close it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        TextView tvTitle = findViewById(R.id.tv_confirm_title);
        // The text is set only here, so tip must be passed to the constructor before the dialog is
        // first shown.
        tvTitle.setText(tip);
        findViewById(R.id.btn_confirm_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (null != onCancelListener) {
            // The listener runs before dismiss, and its value is always true since there is no
            // other button.
            onCancelListener.onCancelDone(true);
        }
        dismiss();
    }

    public interface OnCancelListener {
        void onCancelDone(boolean isConfirm);
    }
}
