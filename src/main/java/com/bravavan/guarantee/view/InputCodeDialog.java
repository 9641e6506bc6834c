/*
 * Shows a centred, dimmed prompt for an SMS verification code, with the phone number masked and
 * the serial number named in the tip text. Only the submit button is wired. A trimmed, non-empty
 * code is handed to the optional OnInputCodeSubmitListener and the dialog closes, while an empty
 * one only toasts a reminder. Leaving without a code is possible only by back or an outside touch,
 * neither of which fires a callback.
 */
package com.bravavan.guarantee.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.Utils;

public class InputCodeDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String phone,num;

    /**
     * Assigned only in findViewsInit, so it is null until the dialog has been shown once.
     */
    public EditText etCode;

    private OnInputCodeSubmitListener onInputCodeSubmitListener;

    public void setOnInputCodeSubmitListener(OnInputCodeSubmitListener onInputCodeSubmitListener) {
        this.onInputCodeSubmitListener = onInputCodeSubmitListener;
    }

    public InputCodeDialog(Context context, String phone,String num) {
        super(context, R.style.ShareDialog);
        this.context = context;
        this.phone=phone;
        this.num=num;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_input_code);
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
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        win.setAttributes(lp);
        TextView tipTv=findViewById(R.id.tv_input_code_tip);
        // Masks characters 3 to 6, so 12345678901 becomes 123****8901. A null phone or one shorter
        // than 3 characters throws here.
        StringBuilder phoneSB=new StringBuilder(phone);
        tipTv.setText("短信验证码已发送到"+phoneSB.replace(3,7,"****").toString());
        etCode=findViewById(R.id.et_input_code);

        TextView tips= findViewById(R.id.tv_login_code_tips);
        tips.setVisibility(View.VISIBLE);
        tips.setText("请输入序列号为"+num+"的手机验证码");

        findViewById(R.id.btn_input_code_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_input_code_submit:
                String code = etCode.getText().toString().trim();
                if(Utils.isEmpty(code)){
                    Utils.showToast(context,"请输入验证码");
                    return;
                }
                // The listener gets the code before dismiss, and the dialog closes even when no
                // listener is set.
                if(null!=onInputCodeSubmitListener){
                    onInputCodeSubmitListener.onGetCode(code);
                }
                break;
        }
        dismiss();
    }

    public interface OnInputCodeSubmitListener {
        void onGetCode(String code);
    }
}
