/*
 * A fragment base for screens that share the common title bar. In onCreate it records the host
 * activity and loads the shared preferences. onCreateView returns null, so each subclass inflates
 * its own layout and passes that root to the title helpers, which look up fixed view ids under it.
 * setTitles, setRightIcon and setRightMenu all send title-container clicks to onClick, which
 * subclasses override.
 */
package com.bravavan.guarantee.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.MyPreferences;
import com.bravavan.guarantee.tools.StatusBarUtil;

public class BaseFragment extends Fragment implements View.OnClickListener {
	public FragmentActivity activity;
	public TextView tvTitle,tvRight,tvLeft;
	public MyPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Shows no view unless a subclass overrides this and returns its inflated layout.
		return null;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored here because setStatusBarHeight uses it to measure the status bar.
        activity = getActivity();
        preferences = MyPreferences.getInstance(activity);
    }

	public void setTitles(View root, String text) {
		setStatusBarHeight(root);
        tvTitle = root.findViewById(R.id.tv_view_title);
        tvTitle.setText(text);
        // Unlike BaseActivity.setTitles, this also makes the whole title container clickable.
        root.findViewById(R.id.flayout_view_title).setOnClickListener(this);
    }

	public void setTitleBg(View root,int id) {
		LinearLayout layout=root.findViewById(R.id.layout_view_title);
		layout.setBackgroundColor(getResources().getColor(id));
    }

	public void setRightIcon(View root,int id) {
        tvRight = root.findViewById(R.id.tv_view_title_menu);
        tvRight.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        root.findViewById(R.id.flayout_view_title).setOnClickListener(this);
    }

	public void setRightMenu(View root,String text) {
        tvRight = root.findViewById(R.id.tv_view_title_menu);
        tvRight.setText(text);
        root.findViewById(R.id.flayout_view_title).setOnClickListener(this);
    }

	public void setBackHidden(View root) {
		// Shows or hides only the back view; no click handler is attached here.
		root.findViewById(R.id.tv_view_title_back).setVisibility(View.GONE);
    }
	
	public void setBackShow(View root) {
		root.findViewById(R.id.tv_view_title_back).setVisibility(View.VISIBLE);
    }

	public void setChaHidden(View root) {
		root.findViewById(R.id.tv_view_title_cha).setVisibility(View.GONE);
    }

	public void setChaShow(View root,View.OnClickListener listener) {
		root.findViewById(R.id.tv_view_title_cha).setVisibility(View.VISIBLE);
		root.findViewById(R.id.tv_view_title_cha).setOnClickListener(listener);
    }

	public void setStatusBarHeight(View root) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout head_view = root.findViewById(R.id.layout_view_title);
			// Uses activity, so this must run after onCreate has set it.
			head_view.setPadding(0, StatusBarUtil.getStatusBarHeight(activity), 0, 0);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
	}
}
