/*
 * Runnable that collects the view's size and a blank-screen flag, merges them into a copy of the
 * caller's values and sends them as a lpcapture report. The blank check draws the view into a
 * quarter-size bitmap, so the result depends on the view's state at the moment run() is called.
 */
package com.elvenor.advlib.__remote__.framework.report.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面加载后截一张图，检查是否白屏，连同页面信息上报
 */
public class CaptureMan implements Runnable {
    private final View view;
    private final String expFeature;
    private final Map<String, String> values;

    public CaptureMan(View view, String expFeature, Map<String, String> values) {
        this.view = view;
        this.expFeature = expFeature;
        this.values = values;
    }

    @Override
    public void run() {
        // Copies values so the caller's map is left unchanged; the keys added below override any
        // same-named keys from values.
        Map<String, Object> params = new HashMap<String, Object>(values);
        params.put("op1", "REPORT_LANDPAGE_CAPTURE");
        params.put("opt_exp_feature", expFeature);
        params.put("opt_size", view.getWidth() + "x" + view.getHeight());
        params.put("opt_blank", isBlank() ? "1" : "0");
        NetUtils.AsyncRcvReport(view.getContext(), null, "lpcapture", params);
    }

    /** 按 1/4 缩小截图，所有像素同色即白屏 */
    private boolean isBlank() {
        // Example: a 1080x1920 view gives a 270x480 bitmap. A view under 4 pixels on either side
        // yields 0 and counts as blank without being drawn.
        int w = view.getWidth() / 4, h = view.getHeight() / 4;
        if (w <= 0 || h <= 0) return true;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scales the drawing by one quarter so the full view fits into the smaller bitmap.
        canvas.scale(0.25f, 0.25f);
        view.draw(canvas);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The pixels are already copied into the array, so the bitmap can be freed before the
        // scan.
        bitmap.recycle();
        for (int pixel : pixels) {
            // Compares every pixel with the first one, so a view filled entirely with any single
            // colour, not only white, counts as blank.
            if (pixel != pixels[0]) return false;
        }
        return true;
    }
}
