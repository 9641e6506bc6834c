/*
 * Stateless static helpers for toasts and logging, pixel sizes, image loading, dial and browser
 * intents, package lookups, text and date parsing, Base64 conversion and photo picking. The only
 * shared state is a Handler on the main looper, which lets showToast be called from any thread.
 * Several helpers catch their own exceptions and return an empty string, false or null instead, so
 * callers must check those results. onLoad ends one XListView request by clearing its refresh and
 * load states and deciding from the page size whether more can be loaded.
 */
package com.bravavan.guarantee.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravavan.guarantee.view.XListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用工具
 */
public class Utils {

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * 可在任意线程调用
     */
    public static void showToast(final Context context, final String msg) {
        if (isEmpty(msg)) {
            return;
        }
        // The posted runnable captures only the application context, so the caller's context, for
        // example an Activity, is not held until the toast runs.
        final Context appContext = context.getApplicationContext();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void loge(String msg) {
        Log.e("guarantee", msg == null ? "null" : msg);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to nearest: 10dp at density 2.75
        // is 27.5, plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * placeholder 为 0 时不设占位图。占位图先取成 Drawable 再交给 Glide：按资源号取图时 Glide 会用到
     * appcompat 的类，本应用没有 appcompat。
     */
    public static void showImage(Context context, String url, int placeholder, ImageView imageView) {
        RequestOptions options = new RequestOptions();
        if (placeholder != 0) {
            Drawable drawable = context.getResources().getDrawable(placeholder);
            options = options.placeholder(drawable).error(drawable);
        }
        // Loading through the application context ties the request to the app's lifetime, so Glide
        // does not pause or clear it with the calling Activity.
        Glide.with(context.getApplicationContext()).load(url).apply(options).into(imageView);
    }

    // 拨号（不直接呼出）
    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // Needed when context is not an Activity, because starting an activity from such a context
        // without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 只有给定主机上的 https 页面是本应用的页面，可留在带桥接的网页中打开
    public static boolean isOwnPage(String url, String... hosts) {
        String host = Uri.parse(url).getHost();
        for (String ownHost : hosts) {
            if (url.startsWith("https://") && TextUtils.equals(host, ownHost)) {
                return true;
            }
        }
        return false;
    }

    // 网页不可在本页打开的链接交给系统打开，本地文件页不打开
    public static boolean openOutside(Context context, String url) {
        try {
            // Links whose scheme starts with "file" are dropped silently, and a failure to start
            // an activity is only printed; the result is true either way.
            if (!url.startsWith("file")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    // 应用是否已安装
    public static boolean isAvilible(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getURLDecoderString(String encoded) {
        if (encoded == null) {
            return "";
        }
        try {
            // Decodes %XX escapes as UTF-8 and turns + into a space, so "a%20b+c" becomes "a b c";
            // a malformed escape throws and the input comes back unchanged.
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (Exception e) {
            return encoded;
        }
    }

    // 标签中的数字部分，如 "8.5%" 中的 "8.5"
    public static String getNumOnly(String tag) {
        if (tag == null) {
            return "";
        }
        // Takes the first run of digits with an optional fraction: "满100减20" gives "100", and "3."
        // gives "3" because the dot needs digits after it; no digits gives an empty string.
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)?").matcher(tag);
        return matcher.find() ? matcher.group() : "";
    }

    // 数字及其之前的文字
    public static CharSequence getNumLeft(String tag, String num) {
        if (tag == null) {
            return "";
        }
        // This and getNumRight split at the first occurrence of num: for tag "年化8.5%" and num
        // "8.5", index is 2, so the left part is "年化8.5" and the right part is "%".
        int index = isEmpty(num) ? -1 : tag.indexOf(num);
        return index < 0 ? tag : tag.substring(0, index + num.length());
    }

    // 数字之后的文字
    public static CharSequence getNumRight(String tag, String num) {
        if (tag == null) {
            return "";
        }
        int index = isEmpty(num) ? -1 : tag.indexOf(num);
        // An empty or absent num gives an empty right part while getNumLeft returns the whole tag,
        // so the two parts always rejoin into the tag.
        return index < 0 ? "" : tag.substring(index + num.length());
    }

    // 今天是否在日期（yyyy-MM-dd）当天或之后，即该日期不晚于今天
    public static boolean isAfterToday(String date) {
        try {
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date);
            Calendar today = Calendar.getInstance();
            // Today is cut to local midnight, the same time of day a parsed date has, so a date
            // equal to today compares equal and counts as true.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return day.getTime() <= today.getTimeInMillis();
        } catch (Exception e) {
            return false;
        }
    }

    public static String initTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * 相对时间，如 "3分钟前"；时间格式 yyyy-MM-dd HH:mm:ss
     */
    public static String calculateTimeDifferenceBySimpleDateFormat(String time) throws ParseException {
        // A string that does not start with this pattern throws ParseException to the caller.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 60 * 24) {
            // Each unit is a truncating division: 90 minutes gives "1小时前", 1500 minutes gives
            // "1天前"; from 30 days on only the date is shown, and a future time gives negative
            // minutes and so "刚刚".
            return minutes / 60 + "小时前";
        } else if (minutes < 60 * 24 * 30) {
            return minutes / (60 * 24) + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    public static boolean isContainChinese(String text) {
        return text != null && Pattern.compile("[\u4e00-\u9fa5]").matcher(text).find();
    }

    public static boolean delete(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    public static String fileToBase64(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return fileToBase64(out.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String fileToBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return fileToBase64(out.toByteArray());
    }

    public static Bitmap stringtoBitmap(String base64) {
        try {
            // Malformed Base64 throws and gives null; bytes that are not a decodable image also
            // give null from BitmapFactory.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 拍照（isCamera）或从相册选一张图，按 aspectX:aspectY 居中裁剪并缩到不超过 width×height。
     * 结果以请求码 188 回到 activity 的 onActivityResult，由 PictureSelector.obtainSelectorList 读出
     * （原图 getRealPath()，裁剪图 getCutPath()）。最后一个参数的含义从调用处看不出，未使用。
     */
    public static void callImageTake(Activity activity, boolean isCamera, int aspectX, int aspectY, int width, int height, boolean flag) {
        PictureSelector selector = PictureSelector.create(activity);
        (isCamera ? selector.openCamera(SelectMimeType.ofImage()) : selector.openGallery(SelectMimeType.ofImage()))
                .withAspectRatio(aspectX, aspectY)
                .withMaxResultSize(width, height)
                .forResult(188);
    }

    /**
     * 列表一页数据到达后：结束刷新和加载（updateTime 时记下刷新时间），满一页（20 条）才可加载更多
     */
    public static void onLoad(boolean updateTime, int count, XListView listView) {
        listView.stopRefresh();
        listView.stopLoadMore();
        if (updateTime) {
            listView.setRefreshTime(initTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
        }
        // A page of 20 or more items keeps load-more on; 19 or fewer turns it off and hides the
        // footer.
        listView.setPullLoadEnable(count >= 20);
    }
}
