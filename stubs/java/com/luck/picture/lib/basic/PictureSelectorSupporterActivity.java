// Stand-in for PictureSelector v3, written for this project: the screenless activity behind one pick.
// It asks the system camera (ACTION_IMAGE_CAPTURE, written through the app's FileProvider
// "<package>.provider") or a gallery (ACTION_GET_CONTENT) for one image, copies it into the cache,
// crops the centre to the asked ratio, scales it down to the asked size and returns both as a
// LocalMedia list. A cancel or an unreadable image returns RESULT_CANCELED with no data.
package com.luck.picture.lib.basic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Runs one pick across two callbacks: onCreate launches the camera or gallery intent under request
 * code PICK, and onActivityResult copies the returned image into the cache, hands the copy to
 * crop, and ends through finishWith, which turns null data into RESULT_CANCELED. The camera file
 * is the only state carried between those calls, so it is saved and restored across recreation,
 * and a restored instance launches nothing and just waits for the result.
 */
public class PictureSelectorSupporterActivity extends Activity {

    static final String EXTRA_CAMERA = "ps_camera", EXTRA_ASPECT_X = "ps_aspect_x", EXTRA_ASPECT_Y = "ps_aspect_y",
            EXTRA_MAX_WIDTH = "ps_max_width", EXTRA_MAX_HEIGHT = "ps_max_height";
    private static final int PICK = 1;

    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
            return;
        }
        Intent pick;
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            cameraFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
            Uri output = FileProvider.getUriForFile(this, getPackageName() + ".provider", cameraFile);
            pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        }
        try {
            startActivityForResult(pick, PICK);
        } catch (ActivityNotFoundException e) {
            finishWith(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cameraFile", cameraFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || (cameraFile == null && (data == null || data.getData() == null))) {
            finishWith(null);
            return;
        }
        try {
            Uri source = cameraFile != null ? Uri.fromFile(cameraFile) : data.getData();
            long time = System.currentTimeMillis();
            File real = new File(getCacheDir(), "PS_" + time + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(real)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            File cut = new File(getCacheDir(), "CROP_" + time + ".jpg");
            crop(real, cut);
            ArrayList<LocalMedia> list = new ArrayList<>();
            list.add(new LocalMedia(source.toString(), real.getPath(), cut.getPath(), real.getName(), real.length()));
            finishWith(new Intent().putExtra(PictureSelector.EXTRA_RESULT_SELECTION, list));
        } catch (Exception e) {
            e.printStackTrace();
            finishWith(null);
        }
    }

    /**
     * Centre crop to aspectX:aspectY, then scale down (never up) to fit the largest size, as JPEG.
     */
    private void crop(File source, File target) throws Exception {
        Intent in = getIntent();
        int maxW = in.getIntExtra(EXTRA_MAX_WIDTH, 1000), maxH = in.getIntExtra(EXTRA_MAX_HEIGHT, 1000);
        int ax = in.getIntExtra(EXTRA_ASPECT_X, 1), ay = in.getIntExtra(EXTRA_ASPECT_Y, 1);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxW && options.outHeight / (options.inSampleSize * 2) >= maxH) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image: " + source);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int cw = w, ch = h;
        if ((long) w * ay > (long) h * ax) {
            cw = Math.max(1, h * ax / ay);
        } else {
            ch = Math.max(1, w * ay / ax);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
        float scale = Math.min(1f, Math.min((float) maxW / cw, (float) maxH / ch));
        Bitmap result = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cw * scale)), Math.max(1, Math.round(ch * scale)), true);
        try (OutputStream out = new FileOutputStream(target)) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void finishWith(Intent data) {
        setResult(data == null ? RESULT_CANCELED : RESULT_OK, data);
        finish();
    }
}
