/*
 * Abstract base for views built from a list of ad bundles: the constructor stores the context, the
 * bundles and the slot style for subclasses to read.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import android.content.Context;

import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.core.ICliBundle;

import java.util.List;

public abstract class AggregateView {
    protected Context mContext;
    protected List<ICliBundle> mICliBundleList;
    protected String mAdslotStyle;

    public AggregateView(Context context, List<ICliBundle> iCliBundleList, String adslotStyle) {
        this.mContext = context;
        this.mICliBundleList = iCliBundleList;
        this.mAdslotStyle = adslotStyle;
    }

    /**
     * Returns void, so a subclass hands its result back only through the listener.
     */
    public abstract void getView(Paser.OnViewListener onViewListener);
}
