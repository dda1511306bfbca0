/*
 * Orange download button drawing a DownloadMan's state as a label over a horizontal progress bar.
 * bind registers it as a listener once and sets the label from the current status; the callbacks,
 * which DownloadMan posts on the main thread, then update the percent and switch the label to the
 * install or retry text.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadMan;

import java.io.File;

public class DownloadBar2 extends FrameLayout implements DownloadMan.DownloadProgressListener {
    private final ProgressBar mProgressBar;
    private final TextView mTextView;

    public DownloadBar2(Context context) {
        super(context);
        setBackgroundColor(0xFFF98D00);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setText("下载");
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The whole bar is the click target.
     */
    public View getDownloadTrigger() {
        return this;
    }

    /** 听这个下载的进度，并显示它现在的状态 */
    public void bind(DownloadMan downloadMan) {
        // setDownloadProgressListener always appends, so this check keeps the view from being
        // added twice.
        if (!downloadMan.getDownloadProgressListener().contains(this)) {
            downloadMan.setDownloadProgressListener(this);
        }
        // The label shows the status at bind time; STATUS_NOT_START and unknown values keep the
        // initial download text.
        switch (downloadMan.getDownloadManStatus()) {
            case DownloadMan.STATUS_DOWNLOADING:
                mTextView.setText("下载中");
                break;
            case DownloadMan.STATUS_PAUSE:
                mTextView.setText("继续");
                break;
            case DownloadMan.STATUS_FINISH:
                mTextView.setText("安装");
                break;
            default:
                mTextView.setText("下载");
        }
    }

    @Override
    public void onProgress(DownloadMan downloadMan, long currentBytes, long totalBytes) {
        // DownloadMan posts progress only with a positive total, so the division is defined; 32768
        // of 65536 gives 50.
        int percent = (int) (currentBytes * 100 / totalBytes);
        mProgressBar.setProgress(percent);
        mTextView.setText(percent + "%");
    }

    @Override
    public void onFinish(DownloadMan downloadMan, File file) {
        mProgressBar.setProgress(100);
        mTextView.setText("安装");
    }

    @Override
    public void onFailed(DownloadMan downloadMan, String reason) {
        mTextView.setText("重试");
    }
}
