/*
 * Runs the first screen of app start-up. Until the user accepts the rules, it fetches the rules
 * HTML and shows it in SelectRuleDialogMeizu; once they are accepted, on this or a later launch,
 * it fetches the welcome pages. It then forwards to Welcome2Activity or Apager2Activity and
 * finishes itself. The show-rule flag in preferences is the shared state: onCreate and the reload
 * button both read it to choose the request, and only the dialog's accept branch sets it.
 * LoadDataLayout shows the loading, success, error and no-network states of both requests.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.RuleResponse;
import com.bravavan.guarantee.response.WelcomeResponse;
import com.bravavan.guarantee.tools.ACache;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.SelectRuleDialogMeizu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StartUpActivity extends BaseActivity {

    /**
     * Filled from the welcome response's AppInit list and handed whole to Apager2Activity as a
     * Serializable extra, which depends on this field being an ArrayList, since the List interface
     * itself is not Serializable.
     */
    private List<WelcomeResponse.WelcomeBannerData> listGuide;
    private LoadDataLayout loadDataLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_start_up);

        initView();

        // The welcome request is held back until the rules have been accepted, so a first launch
        // always goes through the rules dialog.
        if (!preferences.getShowRule()) {
            getRuleData();
        } else {
            getWelcomeData();
        }
    }

    private void initView() {
        listGuide = new ArrayList<>();

        loadDataLayout = findViewById(R.id.loadDataLayout);
        // Reload retries the rules request until the rules are accepted, then the welcome request.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                if (!preferences.getShowRule()) {
                    getRuleData();
                } else {
                    getWelcomeData();
                }
            }
        });

        // The login lock is recomputed on every start-up: it is on when a gesture password is
        // cached in ACache or fingerprint login is enabled, e.g. no gesture password but
        // fingerprint on gives true.
        String gesturePassword = ACache.get(this).getAsString("GesturePassword");
        boolean fingerPassword = preferences.getFingerPwd();

        preferences.setLoginLock(!Utils.isEmpty(gesturePassword) || fingerPassword);
    }

    /**
     * Shows the loading state, posts an empty parameter map, and on success picks the next screen
     * from the AppOpen and AppInit lists and the guide flag.
     */
    private void getWelcomeData() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);

        AsynHttpRequest.<WelcomeResponse>httpPost(false, this, "https://api.guarantee.example:65401/api", "/main/openPages", new HashMap<String, String>(), WelcomeResponse.class,
                new JsonHttpRepSuccessListener<WelcomeResponse>() {
                    @Override
                    public void onRequestSuccess(WelcomeResponse result, String message) {
                        try {
                            loadDataLayout.setStatus(LoadDataLayout.SUCCESS);

                            List<WelcomeResponse.WelcomeBannerData> listAd = result.data.AppOpen;

                            listGuide.addAll(result.data.AppInit);

                            // AppOpen entry 0 is the splash image and entry 1, if present,
                            // supplies the ad image and its click target. With one entry the ad
                            // strings stay empty, so the welcome screen goes straight to
                            // MainActivity.
                            String welcomeImage = listAd.size() > 0 ? listAd.get(0).imgUrl : "";

                            String adImage = "";
                            String adClick = "";

                            if (listAd.size() > 1) {
                                adImage = listAd.get(1).imgUrl;
                                adClick = listAd.get(1).imgLinkTo;
                            }

                            // A true guide flag sends only the three image strings to
                            // Welcome2Activity; a false one sends the guide list to
                            // Apager2Activity instead.
                            if (preferences.getGuide()) {
                                Bundle bundle = new Bundle();
                                bundle.putString("welcomeImage", welcomeImage);
                                bundle.putString("adImage", adImage);
                                bundle.putString("adClick", adClick);
                                mSwipeBackHelper.forwardAndFinish(new Intent(StartUpActivity.this, Welcome2Activity.class).putExtras(bundle));

                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("list", (Serializable) listGuide);
                                mSwipeBackHelper.forwardAndFinish(new Intent(StartUpActivity.this, Apager2Activity.class).putExtras(bundle));
                            }

                            // Called right after forwardAndFinish so the dialog enter and exit
                            // animations replace the default transition.
                            overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A failure reported by the server shows its message; reload then repeats the
                    // welcome request, because the show-rule flag is already true.
                    @Override
                    public void onRequestFail(String errCode, String errMessage) {
                        loadDataLayout.setStatus(LoadDataLayout.ERROR);
                        loadDataLayout.setErrorText(errMessage);
                    }
                },
                new JsonHttpRepFailListener() {
                    // Any transport-level failure shows the no-network state, whatever the status
                    // code or body.
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                    }
                }
        );
    }

    /**
     * The security field is itself a JSON string whose data member holds the rules HTML. Unlike
     * getWelcomeData, this method does not switch the layout to the loading state first.
     */
    private void getRuleData() {
        AsynHttpRequest.<RuleResponse>httpPost(false, this, "https://api.guarantee.example:65401/api", "/main/getUserSecurity", new HashMap<String, String>(), RuleResponse.class,
                new JsonHttpRepSuccessListener<RuleResponse>() {
                    @Override
                    public void onRequestSuccess(RuleResponse result, String message) {

                        try {
                            String html = new JSONObject(result.security).getString("data");

                            SelectRuleDialogMeizu dialog = new SelectRuleDialogMeizu(StartUpActivity.this, html);
                            dialog.setOnRuleDoneListener(new SelectRuleDialogMeizu.OnRuleDoneListener() {
                                @Override
                                public void onSelectDone(int index) {

                                    // Index 1 declines and closes the app's entry screen. Index 2
                                    // accepts: it stores the flag before initialising the SDKs and
                                    // running the welcome request, so a later reload or launch
                                    // skips the rules. Any other index opens the agreement page in
                                    // WebActivity with an empty title.
                                    if (index == 1) {
                                        finish();
                                    } else if (index == 2) {
                                        preferences.setShowRule(true);
                                        //启动框架初始化
                                        App.getInstance().initAllSDK(StartUpActivity.this);
                                        getWelcomeData();
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("title", "");
                                        bundle.putString("url", "https://api.guarantee.example:65401/api/main/regAgreement");
                                        mSwipeBackHelper.forward(new Intent(StartUpActivity.this, WebActivity.class).putExtras(bundle));
                                    }
                                }
                            });
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Failures of the rules request show the error state, whose reload retries it.
                    @Override
                    public void onRequestFail(String errCode, String errMessage) {
                        loadDataLayout.setStatus(LoadDataLayout.ERROR);
                        loadDataLayout.setErrorText(errMessage);
                    }
                },
                new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                        loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
                    }

                }
        );
    }

}
