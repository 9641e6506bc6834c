/*
 * Shows the loan-details screen: it registers itself with App, inflates its layout and sets the
 * title, with no further logic.
 */
package com.bravavan.guarantee.mine;

import android.os.Bundle;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;

public class DetailsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_details);
        initView();
    }

    private void initView(){
        setTitles("贷款明细");
    }
}
