/*
 * Opens the scan entry of the app named by WECHAT_PACKAGE, after an optional toast, and reports
 * the jump. Call setAdsObject and setStrTip before jumpToScan. The "JUMP_WX_SCAN" report is sent
 * only after startActivity returns without throwing, and the method returns false with no report
 * when the app is absent or the start fails.
 */
package com.elvenor.advlib.__remote__.core.proto.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.Collections;

/**
 * 提示后打开微信扫一扫
 */
public class JumpWeChatHelper {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    private final Context context;
    private AdsObject adsObject;
    private String strTip;

    public JumpWeChatHelper(Context context) {
        this.context = context;
    }

    public void setAdsObject(AdsObject adsObject) {
        this.adsObject = adsObject;
    }

    public void setStrTip(String strTip) {
        this.strTip = strTip;
    }

    /** 未安装微信或打不开时返回 false */
    public boolean jumpToScan() {
        // If the package is not installed, it returns at once, with no toast and no report.
        if (!ICliUtils.APKUtils.checkApkExist(context, WECHAT_PACKAGE)) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(WECHAT_PACKAGE, "com.tencent.mm.ui.LauncherUI"));
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from any other context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // The toast is shown before the start, so it still appears when startActivity then
            // throws and false is returned.
            if (!TextUtils.isEmpty(strTip)) Toast.makeText(context, strTip, Toast.LENGTH_LONG).show();
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        NetUtils.AsyncRcvReport(context, adsObject, "lpload", Collections.singletonMap("op1", "JUMP_WX_SCAN"));
        return true;
    }
}
