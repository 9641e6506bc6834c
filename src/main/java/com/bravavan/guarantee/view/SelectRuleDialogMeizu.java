/*
 * A centred modal showing HTML text, a link and two buttons, which turns each click into a number
 * for one optional listener. Back and outside taps are ignored, and the link click leaves the
 * dialog open. So the agreement can be viewed and a choice still made afterwards.
 */
package com.bravavan.guarantee.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravavan.guarantee.R;

/**
 * 首次启动的用户协议与隐私政策弹框：1 不同意，2 同意，3 查看协议（弹框保留）
 */
public class SelectRuleDialogMeizu extends Dialog implements View.OnClickListener {

    private String html;

    private OnRuleDoneListener onRuleDoneListener;

    public void setOnRuleDoneListener(OnRuleDoneListener onRuleDoneListener) {
        this.onRuleDoneListener = onRuleDoneListener;
    }

    public SelectRuleDialogMeizu(Activity activity, String html) {
        super(activity, R.style.ShareDialog);
        this.html = html;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_rule);
        final Window win = this.getWindow();
        win.setGravity(Gravity.CENTER);
        // 只能通过按钮关闭
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        ((TextView) findViewById(R.id.tv_rule_content)).setText(Html.fromHtml(html == null ? "" : html));
        findViewById(R.id.tv_rule_link).setOnClickListener(this);
        findViewById(R.id.btn_rule_disagree).setOnClickListener(this);
        findViewById(R.id.btn_rule_agree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any clicked view other than the two buttons counts as 3, and of the views wired up here,
        // that is only the link.
        int index = 3;
        if (id == R.id.btn_rule_disagree) {
            index = 1;
        } else if (id == R.id.btn_rule_agree) {
            index = 2;
        }
        // 查看协议时弹框保留，返回后仍可选择
        if (index != 3) {
            dismiss();
        }
        // For 1 and 2 the dialog is already dismissed when the listener runs.
        if (onRuleDoneListener != null) {
            onRuleDoneListener.onSelectDone(index);
        }
    }

    public interface OnRuleDoneListener {
        void onSelectDone(int index);
    }
}
