/*
 * Hosts five bottom-tab fragments in one container and switches between them through a radio
 * group, creating each fragment the first time its tab is checked and hiding the others in the
 * same transaction. The project and mine tabs need a stored token and no login lock; otherwise the
 * activity forwards to a login or gesture screen with request code 0. On return, onActivityResult
 * uses the shared Const.lastClick and Const.lastIndex to decide which tab to re-check and show.
 * The same handler reloads or steps back the visible web fragment after logins, and hands picked
 * files to that fragment's pending upload callback. Back presses walk the product or project web
 * history before a two-press exit.
 */
package com.bravavan.guarantee.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentTransaction;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.group.GroupWebFragment;
import com.bravavan.guarantee.home.NewHomeFragment;
import com.bravavan.guarantee.mine.MineFragment;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.Const;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.product.ProductWebFragment;
import com.bravavan.guarantee.project.ProjectWebFragment;
import com.bravavan.guarantee.response.GetServiceResponse;
import com.bravavan.guarantee.tools.ACache;
import com.bravavan.guarantee.tools.UpdateAppHttpUtil;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.FloatButton;
import com.vector.update_app.UpdateAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {
    public LinearLayout layoutBottom;
    public RadioButton rbMine;
	/**
	 * Static handle to the activity, assigned in onCreate.
	 */
	public static MainActivity instance;
    /**
     * Tab buttons in index order 0 to 4 (home, product, group, project, mine), matching the values
     * stored in Const.lastIndex, so rbList.get(Const.lastIndex) picks the tab to restore.
     */
    private List<RadioButton> rbList;
    /**
     * Each fragment field stays null until its tab is first shown, which is why hideFragment and
     * onActivityResult null-check every one of them.
     */
    private NewHomeFragment newHomeFragment;
    private ProductWebFragment productFragment;
    private GroupWebFragment groupFragment;
    private ProjectWebFragment projectFragment;
	private MineFragment mineFragment;
    /**
     * Time of the last back press that showed the exit toast; 0 means no such press yet.
     */
    private long exitTime = 0;
    private FloatButton ivService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tab fragments are made anew by initView, so the fragment manager restores none of the
		// old ones (they would stay on screen under the new ones).
		super.onCreate(null);
		instance = this;
		// Registers with the App instance, whose exit() is what the second quick back press calls.
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);
		initView();
        // Runs after initView, so the home fragment has already been added by the radio check
        // inside initView.
        getVersionData();
        getService();
	}

	private void initView() {
        layoutBottom = findViewById(R.id.layout_main_bottom);
        // Both measure specs are 0, which is MeasureSpec.UNSPECIFIED with size 0, so the bar
        // reports its natural height before any layout pass; other code reads that height from
        // Const.bottomHeight.
        layoutBottom.measure(0, 0);
        Const.bottomHeight = layoutBottom.getMeasuredHeight();
        ((RadioGroup) findViewById(R.id.rg_main)).setOnCheckedChangeListener(this);
        rbList = new ArrayList<>();
        ((RadioButton)findViewById(R.id.rb_main_home)).setChecked(true);
        rbMine = findViewById(R.id.rb_main_mine);
        ivService = findViewById(R.id.iv_main_service);
        ivService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("title", "智能客服");
                bundle.putString("url", "https://api.service.example:65401/api/chatbot/index");
                // Opens the shared web screen, which reads the page title and address from the
                // "title" and "url" extras.
                mSwipeBackHelper.forward(new Intent(MainActivity.this, WebActivity.class).putExtras(bundle));
            }
        });
        // Insertion order defines the tab indices 0 to 4 that Const.lastIndex refers to.
        rbList.add(findViewById(R.id.rb_main_home));
        rbList.add(findViewById(R.id.rb_main_product));
        rbList.add(findViewById(R.id.rb_main_group));
        rbList.add(findViewById(R.id.rb_main_project));
        rbList.add(findViewById(R.id.rb_main_mine));

        // Intent extras can preselect the mine or project tab; the check fires onCheckedChanged,
        // so token and lock checks still apply. If both extras are true, project is checked last
        // and wins.
        if (getIntent().getBooleanExtra("isMine", false)) {
            ((RadioButton) findViewById(R.id.rb_main_mine)).setChecked(true);
        }
        if (getIntent().getBooleanExtra("isProject", false)) {
            ((RadioButton) findViewById(R.id.rb_main_project)).setChecked(true);
        }

        // One-shot flag, reset before forwarding so it fires once; request code 0 routes the
        // return through the tab restore in onActivityResult.
        if (Const.isUpdatePwd) {
            Const.isUpdatePwd = false;
            mSwipeBackHelper.forward(LoginActivity.class, 0);
        }
    }

    /**
     * Forwards to the gesture screen when either a gesture password is cached or fingerprint login
     * is enabled.
     */
    private void goSafeCheck() {
        String pwd = ACache.get(this).getAsString("GesturePassword");
        boolean isFinger = preferences.getFingerPwd();
        if (!Utils.isEmpty(pwd) || isFinger) {
            mSwipeBackHelper.forward(GestureLoginActivity.class);
        }
    }

    /**
     * Builds an update manager whose query carries the current version name; any exception while
     * building or checking is printed and swallowed so start-up continues.
     */
    public void getVersionData() {
        try {
            new UpdateAppManager
                    .Builder()
                    .setActivity(MainActivity.this)
                    .setUpdateUrl("https://api.service.example:65401/api/main/latestVersion?version=" + Utils.getVersionName(MainActivity.this))
                    .setHttpManager(new UpdateAppHttpUtil())
                    .build()
                    .update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each init method follows the same steps: add the fragment on first use, hide every created
     * fragment (this one included), then show it. Because the show comes after the hide in the
     * same transaction, only this fragment ends up visible.
     */
    private void initHomeFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (newHomeFragment == null) {
            newHomeFragment = new NewHomeFragment();
            transaction.add(R.id.layout_main, newHomeFragment);
        }
        hideFragment(transaction);
        transaction.show(newHomeFragment);
        transaction.commit();
    }

    private void initProductFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (productFragment == null) {
            productFragment = new ProductWebFragment();
            transaction.add(R.id.layout_main, productFragment);
        }
        hideFragment(transaction);
        transaction.show(productFragment);
        transaction.commit();
    }

    private void initGroupFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (groupFragment == null) {
            groupFragment = new GroupWebFragment();
            transaction.add(R.id.layout_main, groupFragment);
        }
        hideFragment(transaction);
        transaction.show(groupFragment);
        transaction.commit();
    }

    private void initProjectFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (projectFragment == null) {
            projectFragment = new ProjectWebFragment();
            transaction.add(R.id.layout_main, projectFragment);
        }
        hideFragment(transaction);
        transaction.show(projectFragment);
        transaction.commit();
    }

    private void initMineFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (mineFragment == null) {
			mineFragment = new MineFragment();
			transaction.add(R.id.layout_main, mineFragment);
		}
		hideFragment(transaction);
		transaction.show(mineFragment);
		transaction.commit();
	}

	/**
	 * Hides every fragment created so far, including the one the caller is about to show.
	 */
	private void hideFragment(FragmentTransaction transaction) {
        if (newHomeFragment != null) {
            transaction.hide(newHomeFragment);
        }

        if (productFragment != null) {
            transaction.hide(productFragment);
        }

        if (groupFragment != null) {
            transaction.hide(groupFragment);
        }

        if (projectFragment != null) {
            transaction.hide(projectFragment);
        }

        if (mineFragment != null) {
			transaction.hide(mineFragment);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Const.lastClick records the tab the user asked for, while Const.lastIndex records only a
		// tab actually shown. Example: on product (lastIndex 1) with no token, tapping mine sets
		// lastClick to 4, leaves lastIndex at 1 and opens login with code 0.
		switch (checkedId) {
			case R.id.rb_main_home:
                Const.lastIndex = 0;
                Const.lastClick = 0;
                initHomeFragment();
				break;
            case R.id.rb_main_product:
                Const.lastClick = 1;
                Const.lastIndex = 1;
                initProductFragment();
                break;
            case R.id.rb_main_group:
                Const.lastIndex = 2;
                Const.lastClick = 2;
                initGroupFragment();
                break;
            case R.id.rb_main_project:
                Const.lastClick = 3;
                // No token sends the user to login; a token with the login lock set sends them to
                // the gesture screen. Both use request code 0.
                if (Utils.isEmpty(preferences.getToken())) {
                    mSwipeBackHelper.forward(LoginActivity.class, 0);
                } else {
                    if (!preferences.getLoginLock()) {
                        Const.lastIndex = 3;
                        initProjectFragment();
                    } else {
                        mSwipeBackHelper.forward(GestureLoginActivity.class, 0);
                    }
                }
                break;
            case R.id.rb_main_mine:
                Const.lastClick = 4;
                if (Utils.isEmpty(preferences.getToken())) {
                    mSwipeBackHelper.forward(LoginActivity.class, 0);
                } else {
                    if (!preferences.getLoginLock()) {
                        Const.lastIndex = 4;
                        initMineFragment();
                    } else {
                        mSwipeBackHelper.forward(GestureLoginActivity.class, 0);
                    }
                }
                break;
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is used by every login and gesture forward in this class. If the user now
        // has a token and no lock, the requested tab becomes the shown one; otherwise lastIndex
        // keeps the previous tab.
        if (requestCode == 0) {
            if (!Utils.isEmpty(preferences.getToken())) {
                if (!preferences.getLoginLock()) {
                    // Example: after the login from the mine tap succeeds, lastIndex becomes 4;
                    // had it been cancelled, lastIndex stays 1 and the product tab is checked
                    // again.
                    Const.lastIndex = Const.lastClick;
                }
            }
            // If the button is already checked (the radio group checked it on the original tap),
            // no change event fires. The explicit init calls below are what actually show the
            // fragment in that case.
            rbList.get(Const.lastIndex).setChecked(true);
            if (Const.lastIndex == 0) {
                initHomeFragment();
            } else if (Const.lastIndex == 1) {
                initProductFragment();
            } else if (Const.lastIndex == 2) {
                initGroupFragment();
            } else if (Const.lastIndex == 3) {
                // Project and mine are shown only under the same token and no-lock conditions as
                // the tab handler.
                if (!Utils.isEmpty(preferences.getToken())) {
                    if (!preferences.getLoginLock()) {
                        initProjectFragment();
                    }
                }
            } else if (Const.lastIndex == 4) {
                if (!Utils.isEmpty(preferences.getToken())) {
                    if (!preferences.getLoginLock()) {
                        initMineFragment();
                    }
                }
            }
        }

        // After a successful login, the visible web tab reloads its login URL with the new token
        // appended when the URL ends with "=", and marks its history for clearing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                // Only the first visible tab among product, group and project is handled. Posting
                // defers loadUrl to the WebView's message queue. For example, a goLoginUrl ending
                // in "TOKEN=" becomes that URL plus the stored token, while other URLs load
                // unchanged.
                if (productFragment != null && productFragment.isVisible()) {
                    productFragment.setChaHidden(productFragment.view);
                    productFragment.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            productFragment.webView.loadUrl(productFragment.goLoginUrl + (productFragment.goLoginUrl.endsWith("=") ? preferences.getToken() : ""));
                        }
                    });
                    productFragment.needClearHistory = true;
                } else if (groupFragment != null && groupFragment.isVisible()) {
                    groupFragment.setChaHidden(groupFragment.view);
                    groupFragment.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            groupFragment.webView.loadUrl(groupFragment.goLoginUrl + (groupFragment.goLoginUrl.endsWith("=") ? preferences.getToken() : ""));
                        }
                    });
                    groupFragment.needClearHistory = true;
                } else if (projectFragment != null && projectFragment.isVisible()) {
                    projectFragment.setChaHidden(projectFragment.view);
                    projectFragment.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            projectFragment.webView.loadUrl(projectFragment.goLoginUrl + (projectFragment.goLoginUrl.endsWith("=") ? preferences.getToken() : ""));
                        }
                    });
                    projectFragment.needClearHistory = true;
                }
            } else if (requestCode == 1001) {
                if (projectFragment != null && projectFragment.isVisible()) {
                    projectFragment.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            projectFragment.webView.loadUrl(projectFragment.goLoginUrl);
                        }
                    });
                }
                if (productFragment != null && productFragment.isVisible()) {
                    productFragment.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            productFragment.webView.loadUrl(productFragment.goLoginUrl);
                        }
                    });
                }
            }
        } else if (requestCode == 110) {
            if (projectFragment != null && projectFragment.isVisible()) {
                projectFragment.webView.goBack();
            }
        } else if (requestCode == 111) {
            if (productFragment != null && productFragment.isVisible()) {
                productFragment.webView.goBack();
            }
        }

        // This file-chooser delivery runs for every result, not only FCR, and serves just the
        // first visible fragment among product, project and group.
        if (productFragment != null && productFragment.isVisible()) {
            // API 21 and later use the array callback mUMA; older versions use the single-Uri
            // callback mUM.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == RESULT_OK) {
                    if (requestCode == ProductWebFragment.FCR) {

                        if (null == productFragment.mUMA) {
                            // With no pending callback there is nothing to deliver, so the method
                            // ends here.
                            return;
                        }
                        if (data == null || data.getDataString() == null) {
                            // If there is not data, then we may have taken a photo
                            if (productFragment.mCM != null) {
                                // mCM holds the camera capture path used when the returned intent
                                // has no data.
                                results = new Uri[]{Uri.parse(productFragment.mCM)};
                            }
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                }
                // On cancel, on a request code other than FCR, or with no usable data, a pending
                // callback still receives null. It is then cleared so a later file request starts
                // fresh.
                if (productFragment.mUMA != null) {
                    if (results != null) {
                        productFragment.mUMA.onReceiveValue(results);
                    } else {
                        productFragment.mUMA.onReceiveValue(null);
                    }
                }
                // Cleared even when the request code was not FCR.
                productFragment.mUMA = null;
            } else {
                if (requestCode == ProductWebFragment.FCR) {
                    if (null == productFragment.mUM) {
                        return;
                    }
                    // Gets null on cancel or an empty intent, otherwise the picked Uri, and is
                    // then cleared so a later chooser can register a new one.
                    productFragment.mUM.onReceiveValue(data == null || resultCode != RESULT_OK ? null : data.getData());
                    productFragment.mUM = null;
                }
            }
        } else if (projectFragment != null && projectFragment.isVisible()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == RESULT_OK) {
                    if (requestCode == ProjectWebFragment.FCR) {

                        if (null == projectFragment.mUMA) {
                            return;
                        }
                        if (data == null || data.getDataString() == null) {
                            // If there is not data, then we may have taken a photo
                            if (projectFragment.mCM != null) {
                                results = new Uri[]{Uri.parse(projectFragment.mCM)};
                            }
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                }
                if (projectFragment.mUMA != null) {
                    if (results != null) {
                        projectFragment.mUMA.onReceiveValue(results);
                    } else {
                        projectFragment.mUMA.onReceiveValue(null);
                    }
                }
                projectFragment.mUMA = null;
            } else {
                if (requestCode == ProjectWebFragment.FCR) {
                    if (null == projectFragment.mUM) {
                        return;
                    }
                    projectFragment.mUM.onReceiveValue(data == null || resultCode != RESULT_OK ? null : data.getData());
                    projectFragment.mUM = null;
                }
            }
        } else if (groupFragment != null && groupFragment.isVisible()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == RESULT_OK) {
                    if (requestCode == GroupWebFragment.FCR) {

                        if (null == groupFragment.mUMA) {
                            return;
                        }
                        // Unlike the other two branches, the camera path is used only when data
                        // itself is null. An intent with a null data string leaves results null,
                        // so the callback gets null.
                        if (data == null) {
                            // If there is not data, then we may have taken a photo
                            if (groupFragment.mCM != null) {
                                results = new Uri[]{Uri.parse(groupFragment.mCM)};
                            }
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                }
                if (groupFragment.mUMA != null) {
                    if (results != null) {
                        groupFragment.mUMA.onReceiveValue(results);
                    } else {
                        groupFragment.mUMA.onReceiveValue(null);
                    }
                }
                groupFragment.mUMA = null;
            } else {
                if (requestCode == GroupWebFragment.FCR) {
                    if (null == groupFragment.mUM) {
                        return;
                    }
                    groupFragment.mUM.onReceiveValue(data == null || resultCode != RESULT_OK ? null : data.getData());
                    groupFragment.mUM = null;
                }
            }
        }
    }

    /**
     * Posts the token and a fixed code, and on success shows the floating service button with the
     * first media image. An empty Medias list makes get(0) throw, which the catch absorbs. An
     * empty image URL, a failure or an error leaves the button's visibility unchanged.
     */
    private void getService() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("TOKEN", preferences.getToken());
        paramsMap.put("CODE", "AppChatBot");

        AsynHttpRequest.httpPost(false, this, "https://api.service.example:65401/api", "/main/getMediaByCode", paramsMap,
                GetServiceResponse.class, new JsonHttpRepSuccessListener<GetServiceResponse>() {
                    @Override
                    public void onRequestSuccess(GetServiceResponse data, String message) {
                        try {
                            String img = data.Medias.get(0).imgUrl;
                            if (!Utils.isEmpty(img)) {
                                ivService.setVisibility(View.VISIBLE);
                                Utils.showImage(MainActivity.this, img, R.drawable.no_banner, ivService);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFail(String code, String message) {

                    }
                }, new JsonHttpRepFailListener() {
                    @Override
                    public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {

                    }
                });
    }

	/**
	 * Same routing as the back key in onKeyDown: product history first, then project, then the
	 * exit check.
	 */
	@Override
	public void back(View view) {
	    if (productFragment != null && productFragment.isVisible() && productFragment.webView.canGoBack()) {
            productFragment.webView.goBack();
        } else if (projectFragment != null && projectFragment.isVisible() && projectFragment.webView.canGoBack()) {
            projectFragment.webView.goBack();
        } else {
	        exitApp();
        }
    }

    private void exitApp() {
        // First press, or a press more than 2000 ms after the last toast, shows the toast and
        // records the time. Example: exitTime 0, press at 10000 shows the toast; a press at 11500
        // differs by 1500 and exits, while one at 12500 differs by 2500 and shows the toast again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Utils.showToast(this, "再按一次退出应用");
            exitTime = System.currentTimeMillis();
        } else {
            App.getInstance().exit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key-down so the default finish never runs; the group tab's web history
        // is not consulted.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (productFragment != null && productFragment.isVisible() && productFragment.webView.canGoBack()) {
                productFragment.webView.goBack();
            } else if (projectFragment != null && projectFragment.isVisible() && projectFragment.webView.canGoBack()) {
                projectFragment.webView.goBack();
            } else {
                exitApp();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
