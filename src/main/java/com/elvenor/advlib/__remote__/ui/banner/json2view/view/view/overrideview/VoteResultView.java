/*
 * Draws a two-colour horizontal bar: the left part, progress times width, in orange and the rest
 * in grey. setProgress clamps its value to 0..1 and redraws; the default is 0.5.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 喜欢/一般 的比例条，progress 为喜欢所占比例 0..1
 */
public class VoteResultView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress = 0.5f;

    public VoteResultView(Context context) {
        super(context);
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a width of 300 and a progress of 0.4 put the split at x = 120.
        float split = getWidth() * mProgress;
        mPaint.setColor(0xFFF98D00);
        canvas.drawRect(0, 0, split, getHeight(), mPaint);
        mPaint.setColor(0xFFD6D6D6);
        canvas.drawRect(split, 0, getWidth(), getHeight(), mPaint);
    }
}
