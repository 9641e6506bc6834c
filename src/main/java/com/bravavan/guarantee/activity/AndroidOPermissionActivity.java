/*
 * Asks for the install-unknown-apps permission on Android O and above, and reports the outcome
 * through the static sListener, which the caller sets before launching this screen. Below O it
 * finishes at once without calling the listener. If the user denies, a dialog offers the system
 * settings page; on return, canRequestPackageInstalls decides success. onDestroy clears the
 * listener, so each launch needs it set again.
 */
package com.bravavan.guarantee.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.AppDownloadManager;

public class AndroidOPermissionActivity extends BaseActivity {

    /**
     * 8.0未知来源安装权限请求码
     */
    public static final int INSTALL_PACKAGES_REQUESTCODE = 1;

    /**
     * 权限回调listener,通过暴露静态listener对象,传递给目标activity
     */
    public static AppDownloadManager.AndroidOInstallPermissionListener sListener;

    //设置dialog
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //请求安装未知来源应用权限
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.REQUEST_INSTALL_PACKAGES"}, INSTALL_PACKAGES_REQUESTCODE);
        } else {
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == INSTALL_PACKAGES_REQUESTCODE) {
            // An empty grantResults array, as happens when the request is interrupted, is treated
            // as a denial and shows the dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (sListener != null) {
                    /**
                     * 权限已允许
                     */
                    sListener.permissionSuccess();
                    finish();
                }
            } else {
                /**
                 * 权限拒绝后弹框提示用户开启权限
                 */
                showDialog();
            }
        }
    }

    /**
     * 弹框
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage("为了正常升级卡侦探APP，请点击设置按钮，允许安装未知来源应用，本功能只限用于卡侦探APP版本升级");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startInstallPermissionSettingActivity();
                mAlertDialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (sListener != null) {
                    sListener.permissionFail();
                }
                mAlertDialog.dismiss();
                finish();
            }
        });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * 跳转到设置-允许安装未知来源-页面
     */
    private void startInstallPermissionSettingActivity() {
        //注意这个是8.0新API
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
        // The result comes back in onActivityResult under the same request code.
        startActivityForResult(intent, INSTALL_PACKAGES_REQUESTCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * 8.0权限开启页面回调：设置页返回时不带结果，以当前是否允许安装为准
         */
        if (requestCode == INSTALL_PACKAGES_REQUESTCODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().canRequestPackageInstalls()) {
            if (sListener != null) {
                sListener.permissionSuccess();
            }
        } else {
            if (sListener != null) {
                sListener.permissionFail();
            }
        }
        // The screen closes after every settings result, whether the outcome was success or
        // failure.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sListener = null;
    }

}
