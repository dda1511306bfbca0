/*
 * Reports a game event for an ad through the shared trace report, tagged incite_game, with the
 * event string sent as op1.
 */
package com.elvenor.advlib.__remote__.ui.incite.tryplay;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.util.Collections;

public class InciteGameReportHelper {
    public static void reportEvent(Context context, AdsObject ad, String event) {
        NetUtils.AsyncRcvReport(context, ad, "incite_game", Collections.singletonMap("op1", event));
    }
}
