/*
 * Shows a long toast near the top of the screen using a custom TextView that names the ad's app,
 * built on the application context.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * 屏幕顶部的下载提示浮窗
 */
public class HintFloatWindow {
    private final AdsObject adsObject;

    public HintFloatWindow(AdsObject adsObject) {
        this.adsObject = adsObject;
    }

    public void showStart() {
        Context context = ICliUtils.ContextUtil.getAppContext();
        // 12 dp in pixels: at density 2.0 this is 24 px of padding, and the toast's y offset below
        // is four times that, 96 px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView view = new TextView(context);
        // For an ad without native material the app name is null, and the text shows "null".
        view.setText("正在下载「" + adsObject.getAppName() + "」，下载完成后记得安装哦");
        view.setTextColor(Color.WHITE);
        // Black with alpha 0xCC, so the text sits on a mostly opaque dark background.
        view.setBackgroundColor(0xCC000000);
        view.setPadding(pad, pad, pad, pad);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, pad * 4);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
