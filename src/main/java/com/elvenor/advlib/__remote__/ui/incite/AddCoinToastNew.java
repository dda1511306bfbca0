/*
 * Shows a short, centred toast with a custom view: the title in white above "+N金币" in yellow, on a
 * translucent black panel. Each call builds a new Toast and layout, and nothing is reused between
 * calls.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 加金币提示
 */
public class AddCoinToastNew {
    private final Context mContext;

    public AddCoinToastNew(Context context) {
        this.mContext = context;
    }

    public void show(int coin, String title) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // An alpha of 0xCC is 204 of 255, about 80% opaque.
        layout.setBackgroundColor(0xCC000000);
        TextView titleView = new TextView(mContext);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        TextView coinView = new TextView(mContext);
        coinView.setText("+" + coin + "金币");
        coinView.setTextColor(Color.parseColor("#FFD800"));
        coinView.setTextSize(20);
        layout.addView(titleView);
        layout.addView(coinView);
        Toast toast = new Toast(mContext);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
