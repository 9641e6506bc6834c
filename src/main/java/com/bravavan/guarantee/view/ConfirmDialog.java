/*
 * Two-button confirmation dialog, centred and dimmed, with a title and left and right labels
 * passed in. The left button reports true and the right button false through the optional
 * OnCancelListener, and the dialog closes either way. isCanCancel decides whether back or an
 * outside touch may also close it. Such a close skips the listener, so the caller then gets no
 * answer.
 */
package com.bravavan.guarantee.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravavan.guarantee.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String title,leftStr,rightStr;

    /**
     * Defaults to false, but the constructor always overwrites it. findViewsInit applies it to
     * both outside-touch and back-key cancelling.
     */
    private boolean isCanCancel=false;

    private OnCancelListener onCancelListener;

    /**
     * Takes this class's own OnCancelListener type, so it overloads Dialog's setOnCancelListener
     * for DialogInterface.OnCancelListener rather than replacing it.
     */
    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public ConfirmDialog(Context context, boolean isCanCancel, String title, String left, String right) {
        super(context, R.style.ShareDialog);
        this.context = context;
        this.title=title;
        this.leftStr=left;
        this.rightStr=right;

        this.isCanCancel=isCanCancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_confirm);
        findViewsInit();
    }

    private void findViewsInit() {
        final Window win = this.getWindow();
        win.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(isCanCancel);
        setCancelable(isCanCancel);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        win.setAttributes(lp);
        TextView tvTitle=findViewById(R.id.tv_confirm_title);
        tvTitle.setText(title);
        Button cancelB=findViewById(R.id.btn_confirm_cancel);
        cancelB.setText(leftStr);
        cancelB.setOnClickListener(this);
        Button confirmB=findViewById(R.id.btn_confirm_confirm);
        confirmB.setText(rightStr);
        confirmB.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_confirm_cancel:
                if(null!=onCancelListener){
                    onCancelListener.onCancelDone(true);
                }
                break;
            case R.id.btn_confirm_confirm:
                if(null!=onCancelListener){
                    onCancelListener.onCancelDone(false);
                }
                break;
        }
        dismiss();
    }

    /**
     * isCancel is true for the left button and false for the right button, which is the confirm
     * path.
     */
    public interface OnCancelListener {
        void onCancelDone(boolean isCancel);
    }
}
