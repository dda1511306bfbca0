/*
 * Progress dialog whose text names the ad's app as being downloaded; all of its behaviour comes
 * from ProgressIndicatorDialog.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

public class DownloadDialog extends ProgressIndicatorDialog {
    public DownloadDialog(Context context, AdsObject adsObject) {
        super(context, adsObject, "正在下载「" + adsObject.getAppName() + "」");
    }
}
