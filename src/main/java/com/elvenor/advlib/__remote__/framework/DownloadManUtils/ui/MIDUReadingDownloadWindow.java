/*
 * Shows a short toast on the application context naming the ad's app when a download starts.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils.ui;

import android.widget.Toast;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * 开始下载时底部的小窗
 */
public class MIDUReadingDownloadWindow {
    public static void showWindow(AdsObject ad) {
        // For an ad without native material the concatenation shows "null" as the name.
        Toast.makeText(ICliUtils.ContextUtil.getAppContext(), "「" + ad.getAppName() + "」开始下载，可在通知栏查看进度",
                Toast.LENGTH_SHORT).show();
    }
}
