/*
 * Title-less dialog showing a message above a 0..100 horizontal progress bar, optionally placed
 * relative to the top-left corner. It acts as an EventBus observer: once registered, an event 23
 * whose obj equals the ad's package name makes it unregister and close. Callers drive the bar with
 * setProgress and must register the dialog themselves, for example through EventHelper.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;

import java.util.Observable;
import java.util.Observer;

/**
 * 下载进度弹窗：一行文字和进度条；广告的应用装好后（事件 23）自己关闭
 */
public class ProgressIndicatorDialog extends Dialog implements Observer {
    public static final int EVENT_APP_INSTALLED = 23;
    protected final AdsObject adsObject;
    private final ProgressBar progressBar;

    public ProgressIndicatorDialog(Context context, AdsObject adsObject, String text) {
        super(context);
        this.adsObject = adsObject;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16dp converted to pixels, used as the padding and, halved, as the bar height; at density
        // 2 that gives 32px of padding and a 16px bar.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);
        TextView textView = new TextView(context);
        textView.setText(text);
        root.addView(textView);
        // The horizontal style attribute gives a determinate bar; the default style would be a
        // spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad / 2));
        setContentView(root);
    }

    public void setDialogLocationX(int x) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Both location setters pin gravity to the top-left, so x and y are offsets from that
        // corner, and setting one keeps the other's earlier value.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = x;
        getWindow().setAttributes(lp);
    }

    public void setDialogLocationY(int y) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.y = y;
        getWindow().setAttributes(lp);
    }

    public void setProgress(int progress) {
        // ProgressBar clamps values outside 0..100 to that range.
        progressBar.setProgress(progress);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Events with another code or another package are ignored, and an ad without a package
        // name never closes the dialog this way.
        if (arg instanceof EventMsg && ((EventMsg) arg).what == EVENT_APP_INSTALLED
                && adsObject.getPackageName() != null && adsObject.getPackageName().equals(((EventMsg) arg).obj)) {
            // Unregisters before dismissing so that later install events no longer reach a closed
            // dialog.
            EventBus.get().unRegister(this);
            dismiss();
        }
    }
}
