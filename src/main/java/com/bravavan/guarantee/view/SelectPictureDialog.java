/*
 * A full-width bottom sheet with three rows, camera, album and cancel; any of them closes it, and
 * the first two report the choice to an optional listener as a boolean.
 */
package com.bravavan.guarantee.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bravavan.guarantee.R;

/**
 * 底部弹出的选图方式：拍照或从相册选择。
 */
public class SelectPictureDialog extends Dialog implements View.OnClickListener {

    private OnSelectPictureListener onSelectPictureListener;

    public void setOnSelectPictureListener(OnSelectPictureListener onSelectPictureListener) {
        this.onSelectPictureListener = onSelectPictureListener;
    }

    public SelectPictureDialog(Context context) {
        super(context, R.style.ShareDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_picture);
        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        win.setWindowAnimations(R.style.mystyle);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
        findViewById(R.id.tv_select_picture_camera).setOnClickListener(this);
        findViewById(R.id.tv_select_picture_album).setOnClickListener(this);
        findViewById(R.id.tv_select_picture_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Cancel reports nothing; the other two report true for camera and false for album, the
        // same sense as the isCamera argument of Utils.callImageTake.
        if (v.getId() != R.id.tv_select_picture_cancel && onSelectPictureListener != null) {
            onSelectPictureListener.onSelectDone(v.getId() == R.id.tv_select_picture_camera);
        }
    }

    public interface OnSelectPictureListener {
        void onSelectDone(boolean isCamera);
    }
}
