/*
 * Shows projects in a ListView with a header and a footer, the footer using the same layout as the
 * product list. Any row tap opens WebActivity through the host's swipe-back helper, passing only
 * the class. The root view is cached in the view field, so setup runs once per fragment instance.
 */
package com.bravavan.guarantee.project;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseFragment;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.adapter.AdapterProject;

/**
 * 项目
 */
public class ProjectFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private View view;
    private ListView listView;
    private AdapterProject adapterProject;

    public ProjectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The first call inflates and sets up the layout; later calls hand back the cached view
        // unchanged.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_project, null);
            initView(view);
        }
        return view;
    }

    private void initView(View view){
        setBackHidden(view);
        setTitles(view, "项目");
        View headView = getLayoutInflater().inflate(R.layout.view_project_head, null);
        View footView = getLayoutInflater().inflate(R.layout.view_product_foot, null);
        listView=view.findViewById(R.id.lv_project);
        adapterProject = new AdapterProject(activity);
        // Header and footer go in before setAdapter, as older Android versions require for a
        // ListView.
        listView.addHeaderView(headView);
        listView.addFooterView(footView);
        listView.setAdapter(adapterProject);
        listView.setOnItemClickListener(this);

    }

    /**
     * Position and id are ignored, so every row leads to the same WebActivity; the cast requires
     * the host activity to be a BaseFragmentActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((BaseFragmentActivity)activity).mSwipeBackHelper.forward(WebActivity.class);
    }
}
