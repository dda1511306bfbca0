/*
 * Bridges one DownloadMan's callbacks to an optional ProgressIndicatorDialog and the host's
 * WebViewEventListener. Both are set through resetResource and may be null, and each callback
 * skips whichever one is missing. Every bundle carries downloadKey, packageName and webviewId,
 * plus keys for its event: progress and the byte counts, filePath, or reason. The constructor
 * fixes the ad, the DownloadMan and the view id for the whole life of the listener.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw.callback;

import android.os.Bundle;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.Ch4omeLite;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadMan;
import com.elvenor.advlib.__remote__.ui.elements.ProgressIndicatorDialog;

import java.io.File;

/**
 * 落地页发起的下载：进度、完成、失败交给进度弹窗和宿主的 WebViewEventListener
 */
public class ChromeDownloadListener implements DownloadMan.DownloadProgressListener {
    private final AdsObject adsObject;
    private final DownloadMan downloadMan;
    private final int webviewId;
    private ProgressIndicatorDialog dialog;
    private Ch4omeLite.WebViewEventListener listener;

    public ChromeDownloadListener(AdsObject adsObject, DownloadMan downloadMan, int webviewId) {
        this.adsObject = adsObject;
        this.downloadMan = downloadMan;
        this.webviewId = webviewId;
    }

    /** 落地页重开或关闭时换上新的（或清掉）弹窗和监听 */
    public void resetResource(ProgressIndicatorDialog dialog, Ch4omeLite.WebViewEventListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onProgress(DownloadMan dman, long currentBytes, long totalBytes) {
        // The product is taken in long before dividing, so large files do not overflow: 512 of
        // 2048 bytes gives 25, and an unknown or zero total gives 0.
        int progress = totalBytes > 0 ? (int) (currentBytes * 100 / totalBytes) : 0;
        if (dialog != null) dialog.setProgress(progress);
        if (listener != null) {
            Bundle bundle = bundle();
            bundle.putInt("progress", progress);
            bundle.putLong("currentBytes", currentBytes);
            bundle.putLong("totalBytes", totalBytes);
            listener.onDownloadFileProgress(bundle);
        }
    }

    @Override
    public void onFinish(DownloadMan dman, File file) {
        // The dialog is set to 100 on finish whatever the last progress value was.
        if (dialog != null) dialog.setProgress(100);
        if (listener != null) {
            Bundle bundle = bundle();
            bundle.putString("filePath", file.getAbsolutePath());
            listener.onDownloadFileFinish(bundle);
        }
    }

    @Override
    public void onFailed(DownloadMan dman, String reason) {
        if (listener != null) {
            Bundle bundle = bundle();
            bundle.putString("reason", reason);
            listener.onDownloadFileFailed(bundle);
        }
    }

    private Bundle bundle() {
        Bundle bundle = new Bundle();
        bundle.putString("downloadKey", downloadMan.getDownloadKey());
        // packageName is null for an ad without native material.
        bundle.putString("packageName", adsObject.getPackageName());
        bundle.putInt("webviewId", webviewId);
        return bundle;
    }
}
