/*
 * Tries to hand an ad's app download to the Tencent app store app by opening its app detail page
 * through a tmast link. A false result tells the caller to take another path.
 */
package com.elvenor.advlib.__remote__.framework.trdparty.tencent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;

/**
 * 交给腾讯应用宝下载
 */
public class QQDLHelper {
    public static final String QQDL_PACKAGE = "com.tencent.android.qqdownloader";

    /** 广告要求走应用宝且应用宝已安装时打开它的应用详情页，返回 true */
    public static boolean startQQDLHelper(Context context, AdsObject ad) {
        // Requires both the ad flag and the installed store app; if either is missing, it returns
        // false without trying.
        if (!ad.qq_download || !ICliUtils.APKUtils.checkApkExist(context, QQDL_PACKAGE)) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tmast://appdetails?pname=" + ad.getPackageName()));
        intent.setPackage(QQDL_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A start failure, such as no activity handling the link, is reported as false instead
            // of being thrown.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
