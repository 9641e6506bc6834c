/*
 * Asks the user for an SMS verification code in a centred, dimmed dialog, showing the masked phone
 * number it was sent to and the serial number it belongs to. Submit trims the input. An empty code
 * shows a toast and leaves the dialog open; otherwise the code goes to the optional
 * OnInputCodeSubmitListener and the dialog closes. The cancel button, an outside touch or back
 * closes it with no callback.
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

public class InputCodeCompanyDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String phone,num;

    /**
     * Public so callers can read or clear the input, but it stays null until onCreate runs on
     * first show.
     */
    public EditText etCode;

    private OnInputCodeSubmitListener onInputCodeSubmitListener;

    public void setOnInputCodeSubmitListener(OnInputCodeSubmitListener onInputCodeSubmitListener) {
        this.onInputCodeSubmitListener = onInputCodeSubmitListener;
    }

    public InputCodeCompanyDialog(Context context, String phone,String num) {
        super(context, R.style.ShareDialog);
        this.context = context;
        this.phone=phone;
        this.num=num;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_input_code_company);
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
        // phone must be non-null, since the StringBuilder constructor throws on null, and at least
        // 3 characters long, or replace throws. Characters 3 to 6 become four stars, so
        // 12345678901 shows as 123****8901, and a shorter tail is simply cut off.
        StringBuilder phoneSB=new StringBuilder(phone);
        tipTv.setText("短信验证码已发送到"+phoneSB.replace(3,7,"****").toString());
        etCode=findViewById(R.id.et_input_code);

        TextView tips= findViewById(R.id.tv_login_code_tips);
        tips.setVisibility(View.VISIBLE);
        tips.setText("请输入序列号为"+num+"的手机验证码");
        findViewById(R.id.btn_input_code_cancel).setOnClickListener(this);
        findViewById(R.id.btn_input_code_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_input_code_submit:
                String code = etCode.getText().toString().trim();
                if(Utils.isEmpty(code)){
                    Utils.showToast(context,"请输入验证码");
                    // Returning before dismiss keeps the dialog up so the user can type again.
                    return;
                }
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
