/*
 * Shows a centred, full-width, dimmed dialog with a title text and a single button, both labelled
 * from the constructor. Clicking the button notifies the optional OnApplySubmitListener and then
 * closes the dialog. Touching outside or pressing back closes it without any callback. The views
 * are filled only in onCreate, so the texts are fixed when the dialog is first shown.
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

public class ApplyDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String titleStr,btnStr;

    private OnApplySubmitListener onApplySubmitListener;

    public void setOnApplySubmitListener(OnApplySubmitListener onApplySubmitListener) {
        this.onApplySubmitListener = onApplySubmitListener;
    }

    public ApplyDialog(Context context, String title,String btnStr) {
        super(context, R.style.ShareDialog);
        this.context = context;
        this.titleStr=title;
        this.btnStr=btnStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_apply);
        findViewsInit();
    }

    private void findViewsInit() {
        final Window win = this.getWindow();
        win.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Assignment replaces any window flags the style set with only dim-behind, and dimAmount
        // 0.5 darkens the content behind by half.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        win.setAttributes(lp);
        TextView tvTitle= findViewById(R.id.tv_apply_tip);
        tvTitle.setText(titleStr);
        Button submit=findViewById(R.id.btn_apply_submit);
        submit.setText(btnStr);
        submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click ends in dismiss, not just the submit button's. The listener runs first, while
        // the dialog is still showing.
        switch (v.getId()){
            case R.id.btn_apply_submit:
                if(null!=onApplySubmitListener){
                    onApplySubmitListener.onApply();
                }
                break;
        }
        dismiss();
    }

    public interface OnApplySubmitListener {
        void onApply();
    }
}
