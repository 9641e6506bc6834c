/*
 * A plain Dialog with no layout, views or callbacks beyond its constructor.
 */
package com.bravavan.guarantee.view;

import android.app.Dialog;
import android.content.Context;

/**
 * 选择银行的对话框。只有 AddCompanyActivity 中一个从未赋值的字段用到这个类型，故没有内容。
 */
public class SelectBankDialog extends Dialog {

    public SelectBankDialog(Context context) {
        super(context);
    }
}
