/*
 * Passes a URI-scheme launch to the app's own launcher entry, copying the incoming intent's flags,
 * and finishes itself as soon as it resumes.
 */
package com.bravavan.guarantee.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.microquation.linkedme.android.LinkedME;

/********************************************
 * 处理uri scheme的外链：启动应用入口后结束自身
 *******************************************/
public class UriSchemeProcessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.setFlags(getIntent().getFlags());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The brought-to-front flag comes from the most recent intent, which onNewIntent keeps
        // current.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            LinkedME.getInstance().setImmediate(true);
        }
        finish();
    }

    /**
     * Without setIntent, onResume would test the flags of the first launch instead of the newest
     * one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }
}
