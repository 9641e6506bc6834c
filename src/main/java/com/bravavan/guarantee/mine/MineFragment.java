/*
 * Drives the signed-in user's profile page. Each time the page is resumed or unhidden it posts the
 * stored token to fetch user info, masks the name and phone into the text views and, for an
 * authenticated user, chains a second request for the company count. Clicks go through onClick,
 * which either navigates or starts the real-person flow: requestBodyCheckReal gets a verify token,
 * hands it to RPVerify, and on a pass calls findBodyCheckReal before forwarding to the bank page.
 * The flags and identity strings written by getUserInfo decide what most clicks do, and
 * isRealChecking keeps a second verification from starting from the real-name row while one is
 * running.
 */
package com.bravavan.guarantee.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.activity.BankPersonalActivity;
import com.bravavan.guarantee.activity.BaseFragment;
import com.bravavan.guarantee.activity.BaseFragmentActivity;
import com.bravavan.guarantee.activity.ResetActivity;
import com.bravavan.guarantee.activity.WebActivity;
import com.bravavan.guarantee.net.AsynHttpRequest;
import com.bravavan.guarantee.net.JsonHttpRepFailListener;
import com.bravavan.guarantee.net.JsonHttpRepSuccessListener;
import com.bravavan.guarantee.response.RequestBodyCheckResponse;
import com.bravavan.guarantee.response.UserInfoResponse;
import com.bravavan.guarantee.tools.StatusBarUtil;
import com.bravavan.guarantee.tools.Utils;
import com.bravavan.guarantee.view.ConfirmDialog;
import com.bravavan.guarantee.view.UpdatePhoneDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心
 */
public class MineFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Root view inflated once and kept, so onCreateView can hand back the same tree when the
     * fragment's view is recreated.
     */
    private View view;
    private TextView tvName, tvTime, tvName2, tvPhone, tvStatus, tvCompany, tvFZ, tvHK;
    /**
     * Both flags stay false until the first successful user-info response, so any click before
     * that is handled as if the user were not verified.
     */
    private boolean isAuthed = false;
    private boolean isBankAuthed = false;
    /**
     * Filled only for a real-name-authenticated user. The empty defaults make the guards in the
     * signature flow and in showUpdatePhoneDialog stop early.
     */
    private String userName = "", userID = "", userPhone = "";
    /**
     * Copied from isElectCertOpen. 0 shows the not-applied text, 1 the passed text, and any other
     * value, including this -1 default, counts as under review.
     */
    private int applyStatus = -1;
    /**
     * Built on first need in showConfirmDialog and then reused.
     */
    private ConfirmDialog confirmDialog;
    /**
     * 修改手机号
     */
    private UpdatePhoneDialog updatePhoneDialog;
    /**
     * 实人认证是否进行当中
     */
    private boolean isRealChecking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Skips inflation and initView when the view already exists, so listeners and field
        // references are not wired a second time.
        if (view == null)// 防重复
            initView(view = inflater.inflate(R.layout.fragment_mine, null));
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs when a hosting activity shows this fragment again. It restores the light status bar
        // and refreshes the data without any click action.
        if (!hidden) {
            StatusBarUtil.setLightMode(activity);
            getUserInfo(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made on screens pushed from here, such as
        // the bank or phone-reset pages.
        getUserInfo(false);
    }

    private void initView(View view) {
        setBackHidden(view);
        setTitles(view, "我的");
        setRightIcon(view, R.drawable.msg);
        tvName = view.findViewById(R.id.tv_mine_name);
        tvTime = view.findViewById(R.id.tv_mine_login_time);
        tvName2 = view.findViewById(R.id.tv_mine_name2);
        tvPhone = view.findViewById(R.id.tv_mine_phone);
        tvStatus = view.findViewById(R.id.tv_mine_status);
        tvCompany = view.findViewById(R.id.tv_mine_company);
        tvFZ = view.findViewById(R.id.tv_mine_fz);
        tvHK = view.findViewById(R.id.tv_mine_hk);
        // Toggles whether the two money fields show numbers or asterisks; see onCheckedChanged.
        CheckBox cbMoney = view.findViewById(R.id.cb_mine_money);
        cbMoney.setOnCheckedChangeListener(this);
        // The fragment itself is the click listener for every row below, and onClick tells them
        // apart by view id.
        view.findViewById(R.id.tv_mine_details).setOnClickListener(this);
        view.findViewById(R.id.layout_mine_go_real).setOnClickListener(this);
        view.findViewById(R.id.layout_mine_company).setOnClickListener(this);
        view.findViewById(R.id.layout_mine_info).setOnClickListener(this);
        view.findViewById(R.id.layout_mine_auth).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_safe).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_set).setOnClickListener(this);
        view.findViewById(R.id.layout_mine_phone).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_zcxy).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_ysxy).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_activity).setOnClickListener(this);
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo(final boolean isClick) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", this.preferences.getToken());
        // isClick is true only for the e-signature row. The navigation decision is then made in
        // this callback with fresh flags instead of the values cached from the last refresh.
        AsynHttpRequest.httpPost(false, this.activity, "https://api.backend.example:65401/api", "/user/getUserInfo", params, UserInfoResponse.class, new JsonHttpRepSuccessListener<UserInfoResponse>() {
            @Override
            public void onRequestSuccess(UserInfoResponse userInfo, String msg) {
                try {
                    // Only the value 1 counts as verified; any other value leaves the flag false.
                    isAuthed = userInfo.userInfo.isRealNameAuth == 1;
                    isBankAuthed = userInfo.userInfo.isBankAccountAuth == 1;
                    applyStatus = userInfo.userInfo.isElectCertOpen;
                    if (isAuthed) {
                        userID = userInfo.userInfo.certNo;
                        userName = userInfo.userInfo.trueName;
                        // The first character is replaced by an asterisk, so a three-character
                        // name "ABC" becomes "*BC". An empty name becomes "*" because replace
                        // clamps the end index.
                        StringBuilder formatUserName = new StringBuilder(MineFragment.this.userName);
                        // 隐藏姓名首字
                        formatUserName.replace(0, 1, "*");
                        String maskedName = formatUserName.toString();
                        tvName.setText(maskedName);
                        tvName2.setText(maskedName);

                        userPhone = userInfo.userInfo.mobile;
                        // The phone-change dialog is built again with the refreshed number.
                        updatePhoneDialog = null;
                        StringBuilder formatPhone = new StringBuilder(MineFragment.this.userPhone);
                        // Characters 3 to 6 are masked, so "12345678901" becomes "123****8901". A
                        // null number or one shorter than three characters throws here, and the
                        // catch below then skips the login-time and status updates.
                        formatPhone.replace(3, 7, "****");
                        String maskedPhone = formatPhone.toString();
                        tvPhone.setText(maskedPhone);
                        // The company count is fetched only for authenticated users. Otherwise
                        // tvCompany keeps whatever it showed before.
                        getCompanyNum();
                    } else {
                        tvName.setText("请点击进行实名认证");
                    }
                    // The login time comes from local preferences, not from this response.
                    tvTime.setText("上次登录  " + Utils.calculateTimeDifferenceBySimpleDateFormat(preferences.getLoginTime()));
                    if (applyStatus == 0)
                        tvStatus.setText("未申请");
                    else
                        tvStatus.setText(applyStatus == 1 ? "已通过" : "审核中");
                    // On a click from the e-signature row: an unverified user gets the confirm
                    // dialog, a user without bank verification goes to the bank page with an empty
                    // realCode, a fully verified user who has not applied goes to the license
                    // page, and anyone else gets a status toast.
                    if (isClick) {
                        if (isAuthed) {
                            if (!isBankAuthed) {
                                Bundle bundle = new Bundle();
                                bundle.putString("realCode", "");
                                bundle.putBoolean("isRegister", true);
                                bundle.putBoolean("isMine", true);
                                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
                            } else if (applyStatus == 0) {
                                // The license page needs all three identity values. If any is
                                // empty the click ends with no feedback.
                                if (Utils.isEmpty(userName)
                                        || Utils.isEmpty(userID)
                                        || Utils.isEmpty(userPhone)) {
                                    return;
                                }
                                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, LicensePersonalActivity.class).putExtra("name", userName).putExtra("id", userID).putExtra("phone", userPhone));
                            } else {
                                Utils.showToast(activity, applyStatus == 1 ? "个人电子签章已通过" : "个人电子签章审核中");
                            }
                        } else {
                            showConfirmDialog();
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the response or updating views ends up here, for
                    // example a missing userInfo object. The remaining UI updates for this
                    // response are skipped.
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String msg) {
                // A server-reported failure shows the server's message. Transport errors go to the
                // onError listener below with a fixed text.
                Utils.showToast(activity, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    /**
     * 获取我的企业数量
     */
    private void getCompanyNum() {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", this.preferences.getToken());
        AsynHttpRequest.httpPost(false, this.activity, "https://api.backend.example:65401/api", "/user/getMyCompanyNum", params, Integer.class, new JsonHttpRepSuccessListener<Integer>() {
            @Override
            public void onRequestSuccess(Integer count, String msg) {
                try {
                    // A count of zero or less leaves the field blank. A null count throws on
                    // unboxing and is caught below.
                    tvCompany.setText(count > 0 ? String.valueOf(count) : "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String msg) {
                Utils.showToast(activity, msg);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isReqFailed, int statusCode, byte[] errorResponse, Map<String, String> headers) {
                Utils.showToast(activity, "网络开小差啦");
            }
        });
    }

    private void showUpdatePhoneDialog() {
        // With no known number, because the user is not verified or the info has not loaded yet,
        // the click does nothing.
        if (Utils.isEmpty(userPhone))
            return;
        // The dialog is built with the phone number known at that moment and is then reused until
        // the user info is refreshed.
        if (updatePhoneDialog == null) {
            updatePhoneDialog = new UpdatePhoneDialog(this.activity, this.userPhone);
            updatePhoneDialog.setOnUpdatePhoneListener(new UpdatePhoneDialog.OnUpdatePhoneListener() {
                @Override
                public void onGoUpdate() {
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, ResetActivity.class).putExtra("isResetPwd", false));
                }
            });
        }
        updatePhoneDialog.show();
    }

    /**
     * 请求实人认证
     */
    private void requestBodyCheckReal() {
        // Set before the request is sent so that repeated taps on the real-name row are refused.
        // Every failure path below clears it, and on a pass it stays set until findBodyCheckReal
        // gets its reply.
        isRealChecking = true;
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", this.preferences.getToken());
        AsynHttpRequest.httpPost(false, this.activity, "https://api.backend.example:65401/api", "/user/launchPersonAuth", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(final RequestBodyCheckResponse response, String msg) {
                try {
                    // The server-issued verifyToken starts the RPVerify session, and its result
                    // arrives in onFinish.
                    RPVerify.start(activity, response.verifyToken, new RPEventListener() {
                        @Override
                        public void onFinish(RPResult auditResult, String code, String message) {
                            if (auditResult == RPResult.AUDIT_PASS) {
                                // A pass also needs the code "1" before the server-side result is
                                // queried. Any other code is treated as a failure.
                                if (code.equals("1")) {
                                    // authSeqNo from the launch response identifies this
                                    // verification when it is queried, and it is later passed on
                                    // as realCode.
                                    findBodyCheckReal(response.authSeqNo);
                                } else {
                                    Utils.showToast(activity, "实人认证不通过");
                                    isRealChecking = false;
                                }
                            } else if (auditResult == RPResult.AUDIT_FAIL) {
                                Utils.loge("---" + auditResult.code + "---" + auditResult.message);
                                Utils.showToast(activity, "实人认证不通过");
                                isRealChecking = false;
                            } else if (auditResult == RPResult.AUDIT_NOT) {
                                Utils.loge("===" + auditResult.code + "===" + auditResult.message);
                                Utils.showToast(activity, "未认证或实人认证已取消");
                                isRealChecking = false;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failing to start the session must release the flag, or the real-name row
                    // would stay blocked.
                    isRealChecking = false;
                }
            }

            @Override
            public void onRequestFail(String status, String msg) {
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
     * 人身实人认证结果查询
     */
    private void findBodyCheckReal(final String code) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", this.preferences.getToken());
        // SERIANO carries the authSeqNo received from launchPersonAuth.
        params.put("SERIANO", code);
        AsynHttpRequest.httpPost(false, this.activity, "https://api.backend.example:65401/api", "/user/queryPersonAuthResult", params, RequestBodyCheckResponse.class, new JsonHttpRepSuccessListener<RequestBodyCheckResponse>() {
            @Override
            public void onRequestSuccess(RequestBodyCheckResponse response, String msg) {
                try {
                    // The response body is not read. Any success clears the flag and forwards to
                    // the bank page with the serial number as realCode.
                    isRealChecking = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("realCode", code);
                    bundle.putBoolean("isRegister", true);
                    bundle.putBoolean("isMine", true);
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String status, String msg) {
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

    private void showConfirmDialog() {
        // Created once. The listener reports isCancel false when the confirm button is chosen, and
        // that starts the verification request.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this.activity, false, "尚未实名认证！\n是否立即实名认证？", "取消", "实名认证");
            confirmDialog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {
                @Override
                public void onCancelDone(boolean isCancel) {
                    if (!isCancel) {
                        requestBodyCheckReal();
                    }
                }
            });
        }
        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first and handles its shared views; the switch then covers
        // this page's own ids.
        super.onClick(v);
        int id = v.getId();
        // A new bundle is made for each click; only the branches that forward with extras fill it.
        Bundle bundle = new Bundle();
        switch (id) {
            // The title bar's right area opens the message list.
            case R.id.flayout_view_title:// 跳转消息
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(MsgActivity.class);
                break;
            // 资金详情
            case R.id.tv_mine_details:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(DetailsActivity.class);
                break;
            // 实名认证
            case R.id.layout_mine_go_real:
                // An already verified user's click does nothing. While a verification is running
                // the user gets a toast instead of a second request.
                if (!isAuthed) {
                    if (!isRealChecking) {
                        this.requestBodyCheckReal();
                    } else
                        Utils.showToast(activity, "实人认证正在进行，请稍候");
                }
                break;
            // 我的企业
            case R.id.layout_mine_company:
                bundle.putString("title", "我的企业");
                // The token goes in the page URL's query string, so the web page is tied to this
                // user's session.
                bundle.putString("url", "https://api.backend.example:65401/api/main/myCompanys?TOKEN=" + preferences.getToken());
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                break;
            // 个人信息
            case R.id.layout_mine_info:
                // Personal info opens only for a verified user; otherwise the same confirm dialog
                // as elsewhere is offered.
                if (isAuthed) {
                    bundle.putString("title", "个人信息");
                    bundle.putString("url", "https://api.backend.example:65401/api/main/userInfo?TOKEN=" + preferences.getToken());
                    ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                } else {
                    showConfirmDialog();
                }
                break;
            // 个人电子签章
            case R.id.layout_mine_auth:
                // No cached state is used here: the info is fetched again, and the callback
                // chooses where to go.
                getUserInfo(true);
                break;
            // 安全中心
            case R.id.tv_mine_safe:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(SafeActivity.class);
                break;
            // 系统设置
            case R.id.tv_mine_set:
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(SetActivity.class);
                break;
            // 修改手机号
            case R.id.layout_mine_phone:
                // The else branches pair with the nearest if. Unverified users get the confirm
                // dialog, verified users without bank verification go to the bank page, and users
                // with both get the phone dialog.
                if (isAuthed)
                    if (!isBankAuthed) {
                        bundle.putString("realCode", "");
                        bundle.putBoolean("isRegister", true);
                        bundle.putBoolean("isMine", true);
                        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, BankPersonalActivity.class).putExtras(bundle));
                    } else
                        showUpdatePhoneDialog();
                else
                    showConfirmDialog();
                break;
            // 用户注册协议
            case R.id.tv_mine_zcxy:
                bundle.putString("title", "");
                bundle.putString("url", "https://api.backend.example:65401/api/main/regAgreement");
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                break;
            // 隐私安全协议
            case R.id.tv_mine_ysxy:
                bundle.putString("title", "");
                bundle.putString("url", "https://api.backend.example:65401/api/main/regSecurity");
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                break;
            // 活动列表
            case R.id.tv_mine_activity:
                bundle.putString("title", "");
                // The token goes in the activity-list URL, as it does for the company and info
                // pages.
                bundle.putString("url", "https://api.backend.example:65401/api/activity/list?TOKEN=" + preferences.getToken());
                ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, WebActivity.class).putExtras(bundle));
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked shows the fixed text "0.0" in both fields and unchecked hides them behind
        // asterisks. No amount is loaded from the server.
        if (isChecked) {
            tvFZ.setText("0.0");
            tvHK.setText("0.0");
        } else {
            tvFZ.setText("***");
            tvHK.setText("***");
        }
    }
}
