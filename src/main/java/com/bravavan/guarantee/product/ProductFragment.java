/*
 * Shows products in a ListView with a header and a footer view, and any row tap opens
 * ProductDetailsActivity through the host activity's swipe-back helper. The inflated root is
 * cached in the view field, so later onCreateView calls reuse it and initView runs only once per
 * fragment instance.
 */
package com.bravavan.guarantee.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseFragment;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.adapter.AdapterProduct;

/**
 * 产品列表
 */
public class ProductFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private View view;
    private ListView listView;
    private AdapterProduct adapterProduct;

    public ProductFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and sets up the layout; later calls return the same view,
        // so the list setup is not repeated.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_product, null);
            initView(view);
        }
        return view;
    }

    private void initView(View view){
        setBackHidden(view);
        setTitles(view, "产品");
        View headView = getLayoutInflater().inflate(R.layout.view_product_head, null);
        View footView = getLayoutInflater().inflate(R.layout.view_product_foot, null);
        listView=view.findViewById(R.id.lv_product);
        listView.setOnItemClickListener(this);
        adapterProduct = new AdapterProduct(activity);
        // Header and footer are added before setAdapter, which older Android versions require for
        // a ListView.
        listView.addHeaderView(headView);
        listView.addFooterView(footView);
        listView.setAdapter(adapterProduct);
    }

    /**
     * Position and id are ignored, so every clicked position opens the same detail screen; the
     * cast requires the host to be a BaseFragmentActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((BaseFragmentActivity)activity).mSwipeBackHelper.forward(ProductDetailsActivity.class);
    }

}
