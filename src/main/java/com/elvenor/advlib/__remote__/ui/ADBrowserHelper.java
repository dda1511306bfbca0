/*
 * Builder that prepares an intent either to install a local APK or to launch an installed package;
 * jump() then starts that intent and reports it with a tag and an optional search id. Call one of
 * the two jump methods before jump(). Calling both keeps the later target and the later tag.
 */
package com.elvenor.advlib.__remote__.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ADBrowserHelper {

    public static class Builder {
        private Context context;
        private AdsObject adsObject;
        private Intent intent;
        private final Map<String, Object> params = new HashMap<>();

        public Builder jumpPmInstall(Context context, AdsObject adsObject, String searchId, String apkPath) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            return target(context, adsObject, searchId, intent, "JUMP_PM_INSTALL");
        }

        public Builder jumpLauncher(Context context, AdsObject adsObject, String searchId, String packageName) {
            // Returns null when the package is not installed or has no launcher activity. jump()
            // then does nothing and reports nothing.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            return target(context, adsObject, searchId, intent, "JUMP_LAUNCHER");
        }

        private Builder target(Context context, AdsObject adsObject, String searchId, Intent intent, String tag) {
            this.context = context;
            this.adsObject = adsObject;
            this.intent = intent;
            params.put("t", tag);
            // A null searchId leaves any search_id from an earlier target in the map.
            if (searchId != null) params.put("search_id", searchId);
            return this;
        }

        public void jump() {
            // Also covers jump() being called before any target was set.
            if (intent == null) return;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The report is sent only after startActivity returns; if the start throws, nothing is
            // reported.
            NetUtils.AsyncRcvReport(context, adsObject, params);
        }
    }
}
