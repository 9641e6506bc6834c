/*
 * Searches products by the keyword held in SearchActivity.keyWord and shows them in a
 * pull-to-refresh XListView, with a LoadDataLayout overlay for the loading, success, error and
 * no-network states. A row tap or a row's apply action opens the product detail page in
 * WebActivity, with the saved token in its URL. linkToPage routes an "@"-separated jump string to
 * an in-app screen, a web page, the browser or another installed app. For an apply jump it runs a
 * chain of calls: getUserInfo checks the real-name and bank flags, showConfirmDialog can start
 * requestBodyCheckReal, that call runs RPVerify, and findBodyCheckReal ends at
 * BankPersonalActivity. The isRealChecking flag, shared by these calls, keeps a second
 * verification from starting while one is in progress.
 */
package com.bravavan.guarantee.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.ganxin.library.LoadDataLayout;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.activity.GestureLoginActivity;
import com.bravavan.guarantee.activity.LazyLoadFragment;
import com.bravavan.guarantee.activity.LoginActivity;
import com.bravavan.guarantee.activity.MainActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.adapter.AdapterSearchGuarantee;
import com.bravavan.guarantee.mine.LicensePersonalActivity;
import com.bravavan.guarantee.mine.MsgDetailsActivity;
import com.bravavan.guarantee.mine.SafeActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.MainDataResponse.ProductItem;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.SearchResponse;
import com.bravavan.guarantee.response.UserInfoResponse;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmDialog;
import com.bravavan.guarantee.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own refresh/load-more listener and item click listener, and the network
 * callbacks below all act on its fields and views.
 */
public class SearchProductFragment extends LazyLoadFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    private AdapterSearchGuarantee adapterSearchGuarantee;
    /**
     * The adapter holds this very list, so results are added to it in place and then announced
     * with notifyDataSetChanged. Reassigning the field would break that link.
     */
    private List<ProductItem> list;

    private LoadDataLayout loadDataLayout;
    /**
     * The inflated root is cached, so a recreated view hierarchy reuses it, and the first search
     * is sent only once per fragment instance.
     */
    private View view;
    private XListView xListView;

    private ConfirmDialog confirmDialog;

    /**
     * Only compared with 1 when results arrive: page 1 replaces the list, any higher page appends.
     * The request itself carries only KEYWORD.
     */
    private int page = 1;
    /**
     * Set when requestBodyCheckReal starts and cleared on each failure path and after the result
     * query answers. While it is true, getUserInfo shows a toast instead of the dialog.
     */
    private boolean isRealChecking = false;
    /**
     * True until the first successful search or the first pull gesture. Only while it is true does
     * searchProduct switch the overlay to LOADING.
     */
    private boolean showLoadDataLayout = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, null);
            initView(view);
            // The first search starts here. lazyLoad can start further ones once the views exist.
            searchProduct();
        }

        return view;
    }

    @Override
    protected void lazyLoad() {
        // loadDataLayout is assigned only in initView, so this skips a lazy load that arrives
        // before the views searchProduct and its callbacks use have been created.
        if (loadDataLayout != null) {
            searchProduct();
        }
    }

    private void initView(View v) {
        list = new ArrayList<>();

        xListView = v.findViewById(R.id.xlv_list_data);
        adapterSearchGuarantee = new AdapterSearchGuarantee(activity, list);
        // The apply action inside a row leads to the same detail page as tapping the row.
        adapterSearchGuarantee.setOnApplyListener(new AdapterSearchGuarantee.OnApplyListener() {
            @Override
            public void onApplyDone(ProductItem productItem) {
                goProductDetails(productItem);
            }
        });
        xListView.setAdapter(adapterSearchGuarantee);
        xListView.setXListViewListener(this);
        xListView.setPullRefreshEnable(true);
        // Only pull-down refresh is enabled here, so loading more does not start from the list as
        // set up.
        xListView.setPullLoadEnable(false);
        xListView.setOnItemClickListener(this);

        loadDataLayout = v.findViewById(R.id.loadDataLayout);
        // The reload action on the error or no-network view repeats the search with the current
        // page value.
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View view, int status) {
                searchProduct();
            }
        });
    }

    /**
     * Posts the keyword to /main/searchInfo. A success fills the list, a server-side failure shows
     * ERROR with the server's message, and a transport error shows NO_NETWORK. Every outcome stops
     * the refresh header.
     */
    private void searchProduct() {
        if (showLoadDataLayout) {
            loadDataLayout.setStatus(LoadDataLayout.LOADING);
        }

        Map<String, String> param = new HashMap<>();
        // The static keyword is read when each request is built, so a refresh uses whatever
        // keyword is current at that moment.
        param.put("KEYWORD", SearchActivity.keyWord);

        AsynHttpRequest.httpPost(false, activity, "https://api.service.example:65401/api", "/main/searchInfo", param, SearchResponse.class, new JsonHttpRepSuccessListener<SearchResponse>() {
            @Override
            public void onRequestSuccess(SearchResponse data, String msg) {
                xListView.stopRefresh();
                // Any exception here, such as a null proList making addAll throw, is logged; the
                // list view hears of what was cleared and the overlay turns to the error view.
                try {
                    // Cleared on the first success, so later searches no longer switch
                    // loadDataLayout to status LOADING.
                    showLoadDataLayout = false;
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    // Example: after onRefresh, page is 1, so the list is cleared and then holds
                    // exactly the new proList. After one onLoadMore, page is 2 and the new items
                    // are appended after the old ones.
                    if (page == 1) {
                        list.clear();
                    }
                    list.addAll(data.proList);
                    adapterSearchGuarantee.notifyDataSetChanged();
                    // The empty placeholder is attached only after a search has answered, so it
                    // does not show while the first request is still pending.
                    xListView.setEmptyView(view.findViewById(R.id.empty));
                } catch (Exception e) {
                    e.printStackTrace();
                    adapterSearchGuarantee.notifyDataSetChanged();
                    loadDataLayout.setStatus(LoadDataLayout.ERROR);
                }

            }

            @Override
            public void onRequestFail(String msgCode, String msg) {
                xListView.stopRefresh();
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                // The overlay's error text is replaced by the message returned by the server.
                loadDataLayout.setErrorText(msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                xListView.stopRefresh();
                // Reached when the request itself fails, as opposed to a rejected request, which
                // goes to onRequestFail.
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    @Override
    public void onRefresh() {
        // The refresh header already shows progress, so the full-screen LOADING overlay is
        // suppressed.
        showLoadDataLayout = false;
        page = 1;
        searchProduct();
    }

    @Override
    public void onLoadMore() {
        showLoadDataLayout = false;
        // Makes the next success append rather than replace.
        page++;
        searchProduct();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition resolves the position through the list view's own adapter, so rows
        // such as a header shift nothing.
        goProductDetails((ProductItem) parent.getItemAtPosition(position));
    }

    /**
     * The activity must be a BaseFragmentActivity, because every navigation here goes through its
     * mSwipeBackHelper. The cast fails for any other host.
     */
    private void goProductDetails(ProductItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("title", "产品详情");
        bundle.putString("url", "https://api.service.example:65401/api/product/productDetail?PROCODE=" + item.code + "&TOKEN=" + preferences.getToken());
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
    }

    /**
     * Returns to page 1 and the top of the list, but keeps showLoadDataLayout as it is, so after
     * the first success no overlay appears.
     */
    public void refreshData() {
        page = 1;
        xListView.setSelection(0);
        searchProduct();
    }

    private void linkToPage(String jumpParams) {
        Utils.loge("==============" + jumpParams);

        // An empty jump string does nothing.
        if (Utils.isEmpty(jumpParams)) return;

        String[] params = jumpParams.split("@");
        String type = params[0];
        String link = params[1];
        String id = "";

        // The third part is optional. Without it, id stays "", which the product branch reads as
        // "open the full list".
        if (params.length > 2) id = params[2];

        Bundle bundle = new Bundle();
        if (type.equals("A")) { //app内部跳转
            if (link.equals("product")) { //跳转到产品列表或产品详情
                if (Utils.isEmpty(id)) { //跳转到全部产品列表
                    bundle.putString("title", "产品列表");
                    bundle.putString("url", "https://api.service.example:65401/api/product/list?TOKEN=" + preferences.getToken());
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                } else { //跳转到指定产品详情
                    bundle.putString("title", "产品详情");
                    bundle.putString("url", "https://api.service.example:65401/api/product/productDetail?PROCODE=" + id + "&TOKEN=" + preferences.getToken());
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                }
            } else if (link.equals("post")) { //跳转到新闻详情
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, NewsDetailsActivity.class).putExtra("newsId", id));
            } else if (link.equals("h5")) { //跳转到h5页面
                bundle.putString("title", "");
                bundle.putString("url", isApiUrl(id) ? id + getRightChar(id) + "TOKEN=" + preferences.getToken() : id);
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
            } else if (link.equals("notice")) { //跳转到公告详情
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, NoticeDetailsActivity.class).putExtra("noticeId", id));
            } else if (link.equals("site")) { //跳转到站内信详情
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, MsgDetailsActivity.class).putExtra("msgId", id));
            } else if (link.equals("page")) { //跳转到指定页面
                if (id.equals("mine")) { //跳转到我的
                    // Switches the main screen's tab through the static MainActivity.instance, so
                    // that activity must already exist.
                    MainActivity.instance.rbMine.setChecked(true);
                } else if (id.equals("certificate")) { //跳转到证件管理
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, LicensePersonalActivity.class));
                } else if (id.equals("safe")) { //跳转到安全中心
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, SafeActivity.class));
                }
            } else if (link.equals("apply")) { //跳转到产品申请流程
                // Without a token the user is sent to login. With a token and an active login
                // lock, the user is sent to the gesture screen. Otherwise getUserInfo decides the
                // next step.
                if (Utils.isEmpty(preferences.getToken())) { //未登录
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(LoginActivity.class, 0);
                } else { //已登录
                    if (!preferences.getLoginLock()) { //未锁定
                        getUserInfo(id);
                    } else { //已锁定
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(GestureLoginActivity.class, 0);
                    }
                }
            } else if (link.equals("applyProcess")) { //产品申请流程
                bundle.putString("title", "");
                bundle.putString("url", "https://api.service.example:65401/api/product/goApplyProcess?PROCODE=" + id + "&TOKEN=" + preferences.getToken());
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
            } else if (link.equals("productList")) { //产品列表
                bundle.putString("title", "产品列表");
                bundle.putString("url", "https://api.service.example:65401/api/product/list?TYPECODE=" + id + "&TOKEN=" + preferences.getToken());
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
            }
        } else if (type.equals("C")) { //c链接跳转
            if (link.equals("0")) { //跳转到app内的h5
                bundle.putString("title", "");
                // For C links the id is used as the URL as it stands, with no token added.
                bundle.putString("url", id);
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
            } else if (link.equals("1")) { //跳转到浏览器
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(Intent.ACTION_VIEW, Uri.parse(id)));
            }
        } else if (type.equals("B")) { //b外部跳转
            if (link.equals("alipay")) { //支付宝
                // The package must be installed before its launch intent is requested. Otherwise a
                // toast is shown and nothing is launched.
                if (!Utils.isAvilible(activity, "com.eg.android.AlipayGphone")) {
                    Utils.showToast(activity, "请先安装支付宝app");
                } else {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone"));
                }

            } else if (link.equals("wechat")) { //微信
                if (!Utils.isAvilible(activity, "com.tencent.mm")) {
                    Utils.showToast(activity, "请先安装微信app");
                } else {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
                }
            }
        }
    }

    private boolean isApiUrl(String url) {
        Uri target = Uri.parse(url);
        Uri api = Uri.parse("https://api.service.example:65401/api");
        return api.getScheme().equalsIgnoreCase(target.getScheme())
                && api.getHost().equalsIgnoreCase(target.getHost())
                && api.getPort() == target.getPort();
    }

    /**
     * Chooses the separator for appending one more query parameter. Example: ".../page" gets "?",
     * and ".../page?a=1" gets "&".
     */
    private String getRightChar(String url) {
        if (url.contains("?"))
            return "&";
        else
            return "?";
    }

    /**
     * Looks up the user's verification flags. Real-name and bank both verified opens the goApply
     * web page for the product id. Only real-name verified opens BankPersonalActivity. Not
     * real-name verified offers verification, unless one is already running.
     */
    private void getUserInfo(final String id) {
        Map<String, String> param = new HashMap<>();
        param.put("TOKEN", preferences.getToken());

        AsynHttpRequest.httpPost(false, activity, "https://api.service.example:65401/api", "/user/getUserInfo", param, UserInfoResponse.class, new JsonHttpRepSuccessListener<UserInfoResponse>() {
            @Override
            public void onRequestSuccess(UserInfoResponse data, String msg) {
                try {
                    // Only the value 1 counts as verified. Any other value takes the unverified
                    // branch.
                    boolean isRealCheck = data.userInfo.isRealNameAuth == 1; //true 已验证,false 未验证
                    if (isRealCheck) { //已验证
                        if (data.userInfo.isBankAccountAuth == 1) { //已验证
                            Bundle bundle = new Bundle();
                            bundle.putString("title", "");
                            bundle.putString("url", "https://api.service.example:65401/api/product/goApply?PROCODE=" + id + "&TOKEN=" + preferences.getToken());
                            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                        } else {
                            Bundle bundle = new Bundle();
                            // An empty realCode is passed here, whereas findBodyCheckReal passes
                            // the verification serial.
                            bundle.putString("realCode", "");
                            bundle.putBoolean("isRegister", true);
                            ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
                        }
                    } else { //未验证
                        if (!isRealChecking) {
                            showConfirmDialog();
                        } else {
                            Utils.showToast(activity, "实人认证正在进行，请稍候");
                        }
                    }
                } catch (Exception e) {
                    // Any exception in this handler, for instance from a missing userInfo, is only
                    // printed, and the user sees nothing.
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String msgCode, String msg) {
                Utils.showToast(activity, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    private void showConfirmDialog() {
        // The dialog and its listener are built once and reused on each later call.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(activity, false, "尚未实名认证！\n是否立即实名认证？", "取消", "实名认证");
            confirmDialog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {
                @Override
                public void onCancelDone(boolean doubleClick) {
                    // Verification starts only when the callback reports doubleClick as false.
                    if (!doubleClick) {
                        requestBodyCheckReal();
                    }
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * Sets the flag before the request, so a getUserInfo that answers during the wait shows a
     * toast instead of the dialog. The response supplies verifyToken for RPVerify.start and
     * authSeqNo for the later result query.
     */
    private void requestBodyCheckReal() {
        isRealChecking = true;

        Map<String, String> param = new HashMap<>();
        param.put("TOKEN", preferences.getToken());

        AsynHttpRequest.httpPost(false, activity, "https://api.service.example:65401/api", "/user/launchPersonAuth", param, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse data, String msg) {
                try {
                    RPVerify.start(activity, data.verifyToken, new RPEventListener() {
                        @Override
                        public void onFinish(RPResult auditResult, String code, String msg) {
                            if (auditResult == RPResult.AUDIT_PASS) {
                                // A passed audit still needs the code "1" before the result is
                                // queried. Any other code ends the attempt and clears the flag.
                                if (code.equals("1")) {
                                    //check is real
                                    findBodyCheckReal(data.authSeqNo);
                                } else {
                                    //check is not real
                                    Utils.showToast(activity, "实人认证不通过");
                                    isRealChecking = false;
                                }
                            } else if (auditResult == RPResult.AUDIT_FAIL) {
                                Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                //认证不通过
                                Utils.showToast(activity, "实人认证不通过");
                                isRealChecking = false;
                            } else if (auditResult == RPResult.AUDIT_NOT) {
                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                //未认证或实人认证已取消
                                Utils.showToast(activity, "未认证或实人认证已取消");
                                isRealChecking = false;
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // If starting verification throws, the flag is cleared, so the user can try
                    // again through getUserInfo.
                    isRealChecking = false;
                }
            }

            @Override
            public void onRequestFail(String msgCode, String msg) {
                isRealChecking = false;

                Utils.showToast(activity, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;

                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    /**
     * Sends the token and the serial from requestBodyCheckReal as SERIANO. The flag is cleared in
     * each of the three callbacks. A success opens BankPersonalActivity with the serial as
     * realCode, and the response body itself is not read.
     */
    private void findBodyCheckReal(final String authSeqNo) {
        Map<String, String> param = new HashMap<>();
        param.put("TOKEN", preferences.getToken());
        param.put("SERIANO", authSeqNo);

        AsynHttpRequest.httpPost(false, activity, "https://api.service.example:65401/api", "/user/queryPersonAuthResult", param, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse data, String msg) {
                try {
                    // The flag is cleared before navigating, so it is already reset even if
                    // building the intent throws.
                    isRealChecking = false;

                    Bundle bundle = new Bundle();
                    bundle.putString("realCode", authSeqNo);
                    bundle.putBoolean("isRegister", true);
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String msgCode, String msg) {
                isRealChecking = false;

                Utils.showToast(activity, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                isRealChecking = false;

                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

}
