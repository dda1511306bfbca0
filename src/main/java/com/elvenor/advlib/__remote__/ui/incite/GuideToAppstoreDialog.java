/*
 * Builds an alert once, in the constructor, asking the user to rate the host app; show() can be
 * called later. The positive button opens the store page for the context's own package and then
 * sends a sdk_incite report, while the negative button only closes the dialog.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.Collections;

/**
 * 请用户去应用商店给宿主 App 评分
 */
public class GuideToAppstoreDialog {
    private final AlertDialog dialog;

    public GuideToAppstoreDialog(final Context context, final AdsObject ad) {
        dialog = new AlertDialog.Builder(context)
                .setMessage("用得还满意吗？去应用商店给个好评吧")
                .setNegativeButton("以后再说", null)
                .setPositiveButton("去评分", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sent after the attempt, whether or not the store page opened.
                        NetUtils.AsyncRcvReport(context, ad, "sdk_incite", Collections.singletonMap("op1", "CLICK_LANDPAGE_GUIDE_TO_APPSTORE"));
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
