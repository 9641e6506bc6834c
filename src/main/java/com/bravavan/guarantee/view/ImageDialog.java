/*
 * Pops up a centred, dimmed dialog that loads a remote image through Utils.showImage and offers a
 * close icon. Tapping the image opens WebActivity with the stored link URL and an empty title,
 * then dismisses. Tapping the close icon, touching outside or pressing back only dismisses.
 */
package com.bravavan.guarantee.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.tools.Utils;

public class ImageDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String imgUrl,linkUrl;

    public ImageDialog(Context context, String imgUrl, String url) {
        super(context, R.style.ShareDialog);
        this.context = context;
        this.imgUrl=imgUrl;
        this.linkUrl=url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_image_dialog);
        findViewsInit();
    }

    /**
     * Runs inside onCreate after setContentView, so both image views exist when they are looked
     * up.
     */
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
        ImageView img=findViewById(R.id.iv_image_dialog_img);
        Utils.showImage(context,imgUrl,0,img);
        img.setOnClickListener(this);
        findViewById(R.id.iv_image_dialog_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_image_dialog_img:
                // Passes an empty "title" and the link as "url" in the extras. The Intent goes
                // through the host activity's mSwipeBackHelper.forward, so the constructor's
                // context must be a BaseFragmentActivity, or the cast throws ClassCastException.
                Bundle bundle=new Bundle();
                bundle.putString("title","");
                bundle.putString("url",linkUrl);
                ((BaseFragmentActivity)context).mSwipeBackHelper.forward(new Intent(context, WebActivity.class).putExtras(bundle));
                break;
        }
        dismiss();
    }
}
