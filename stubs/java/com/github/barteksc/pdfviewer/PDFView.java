// Stand-in for the PDF viewer library, written for this project: only the members this app calls.
// No PDF renderer here: fromFile(...).load() reads the file and the view shows that it holds a
// document ("PDF, N bytes"), also as its content description.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String label = "";
    private long documentLength = -1;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }
    private void show(File file) {
        byte[] head = new byte[5];
        int read = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            read = in.read(head);
            documentLength = file.length();
            boolean isPdf = read == 5 && new String(head, "ISO-8859-1").equals("%PDF-");
            label = (isPdf ? "PDF, " : "非PDF文件, ") + documentLength + " bytes";
        } catch (IOException e) {
            Log.e("PDFView", "cannot read " + file + ": " + e);
            documentLength = -1;
            label = "无法打开文件";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        setContentDescription(label);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label.length() > 0) {
            canvas.drawText(label, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    public class Configurator {
        private final File file;
        private boolean annotationRendering;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * The flag is stored but never read; the library uses it to draw annotations.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        /**
         * Here load() only checks the file's first bytes and shows a text label, on the calling
         * thread; the library decodes the document and renders its pages.
         */
        public void load() {
            show(file);
        }
    }
}
