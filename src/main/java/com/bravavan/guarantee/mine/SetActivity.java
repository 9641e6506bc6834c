/*
 * Shows the app version. The logout button appears only when a token is stored. Logout stops push,
 * clears ACache and the preferences, resets Const.lastIndex, opens MainActivity and then finishes
 * every activity in App's list.
 */
package com.bravavan.guarantee.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BaseActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.tools.ACache;
import com.bravavan.guarantee.tools.Utils;

/**
 * 系统设置：当前版本；登录后可退出登录（与网页的退出登录相同，回到首页）
 */
public class SetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_set);
        setTitles("系统设置");
        ((TextView) findViewById(R.id.tv_set_version)).setText("当前版本 " + Utils.getVersionName(this));
        View logout = findViewById(R.id.btn_set_logout);
        // Only logged-in users, meaning those whose token is not empty, see the button.
        logout.setVisibility(Utils.isEmpty(preferences.getToken()) ? View.GONE : View.VISIBLE);
        logout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_set_logout) {
            JPushInterface.stopPush(this);
            // Clearing ACache also removes the cached GesturePassword, so the gesture pattern is
            // gone after logout.
            ACache.get(this).clear();
            preferences.clear();
            // The shared static is reset to 0 before MainActivity is opened.
            Const.lastIndex = 0;
            // startActivity only queues the new page, so MainActivity is not yet in App's list
            // when exit runs next and is not finished by it.
            mSwipeBackHelper.forward(MainActivity.class);
            App.getInstance().exit();
        }
    }
}
