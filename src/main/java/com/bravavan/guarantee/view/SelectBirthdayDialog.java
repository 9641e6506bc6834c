/*
 * A full-width bottom sheet wrapping a DatePicker: onCreate preselects the given yyyy-MM-dd date,
 * and the confirm button reports the picked date back in the same format while cancel only closes.
 */
package com.bravavan.guarantee.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.Utils;

import java.util.Locale;

/**
 * 底部弹出的日期选择，确定后回调 yyyy-MM-dd。初始日期为空或无法解析时为今天。
 */
public class SelectBirthdayDialog extends Dialog implements View.OnClickListener {

    private String date;
    private DatePicker datePicker;
    private OnDateListener onDateListener;

    public void setOnDateListener(OnDateListener onDateListener) {
        this.onDateListener = onDateListener;
    }

    public SelectBirthdayDialog(Context context, String date) {
        super(context, R.style.ShareDialog);
        this.date = date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_birthday);
        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        win.setWindowAnimations(R.style.mystyle);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
        datePicker = findViewById(R.id.dp_select_birthday);
        // The pattern check guarantees that the fixed substring positions below exist and hold
        // digits.
        if (!Utils.isEmpty(date) && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // DatePicker months are zero-based, so a month written 07 in the string becomes 6.
            datePicker.updateDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
                    Integer.parseInt(date.substring(8, 10)));
        }
        findViewById(R.id.tv_select_birthday_cancel).setOnClickListener(this);
        findViewById(R.id.tv_select_birthday_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Either button closes the dialog first; the listener is optional.
        dismiss();
        if (v.getId() == R.id.tv_select_birthday_confirm && onDateListener != null) {
            // The month is shifted back to one-based and each field zero-padded, so month index 2
            // and day 5 give "03" and "05"; Locale.CHINA keeps ASCII digits whatever the device
            // locale.
            onDateListener.onGet(String.format(Locale.CHINA, "%04d-%02d-%02d", datePicker.getYear(),
                    datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
        }
    }

    public interface OnDateListener {
        void onGet(String date);
    }
}
