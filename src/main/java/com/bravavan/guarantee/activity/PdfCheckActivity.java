/*
 * Decodes the Base64 PDF extra into bytes, writes them to a fixed file under the cache directory
 * and loads that file into the PDFView. onDestroy deletes the file through Utils.delete. An
 * exception while decoding, writing or loading shows a toast and leaves the view empty.
 */
package com.bravavan.guarantee.activity;

import android.os.Bundle;
import android.util.Base64;

import com.bravavan.guarantee.App;
import com.bravavan.guarantee.R;
import com.bravavan.guarantee.tools.Utils;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 查看证书：显示网页传来的 Base64 PDF（extra "base64PDFStr"）
 */
public class PdfCheckActivity extends BaseActivity {

    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_pdf_check);
        setTitles("查看证书");
        PDFView pdfView = findViewById(R.id.pdf_check);
        // Every open uses the same path, so each new PDF overwrites the previous file.
        path = getCacheDir().getAbsolutePath() + File.separator + "sxdb_pdf/_check.pdf";
        try {
            // A missing extra makes decode throw, and the catch below handles it.
            byte[] bytes = Base64.decode(getIntent().getStringExtra("base64PDFStr"), Base64.DEFAULT);
            File file = new File(path);
            // Creates the sxdb_pdf directory so that opening the output stream can succeed on
            // first use.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            pdfView.fromFile(file).enableAnnotationRendering(true).load();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(this, "文件打开失败");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.delete(path);
    }
}
