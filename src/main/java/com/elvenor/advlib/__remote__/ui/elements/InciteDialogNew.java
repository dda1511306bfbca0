/*
 * Progress dialog whose text offers the given coin count for installing the ad's app; the number
 * is only shown here, never granted.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * 激励下载弹窗：装好应用可得金币
 */
public class InciteDialogNew extends ProgressIndicatorDialog {
    public InciteDialogNew(Context context, int coin, AdsObject adsObject) {
        super(context, adsObject, "下载并安装「" + adsObject.getAppName() + "」，可得 " + coin + " 金币");
    }
}
