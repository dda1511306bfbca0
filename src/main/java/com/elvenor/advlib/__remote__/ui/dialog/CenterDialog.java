/*
 * Title-less dialog holding a white vertical list. Each addItem adds a centred text row whose
 * click closes the dialog and then runs the item's action, and rows appear in the order they were
 * added.
 */
package com.elvenor.advlib.__remote__.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 屏幕中间的选项列表，点一项即关闭并执行它
 */
public class CenterDialog extends Dialog {
    private final LinearLayout list;

    public CenterDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        setContentView(list);
    }

    public void addItem(final DialogItem item) {
        TextView view = new TextView(getContext());
        view.setText(item.text);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        // 14dp of vertical and 42dp of horizontal padding in pixels, for example 42 and 126 at
        // density 3.
        int pad = (int) (14 * getContext().getResources().getDisplayMetrics().density);
        view.setPadding(pad * 3, pad, pad * 3, pad);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the dialog is already gone before the action runs, even if
                // the action throws.
                dismiss();
                item.action.onClick();
            }
        });
        list.addView(view);
    }
}
