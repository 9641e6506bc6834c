/*
 * Shows the product detail screen opened from the product list: onCreate registers the activity
 * with the App singleton, inflates its layout, then initView sets a fixed title.
 */
package com.bravavan.guarantee.product;

import android.os.Bundle;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;

/**
 * 产品详情页面
 */
public class ProductDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_product_details);
        initView();
    }

    private void initView(){
        setTitles("产品名称");
    }
}
