/*
 * Builds a task-center welfare view from the cached layout named by the slot style, using the
 * bundles passed to AggregateView. getAdsObjects turns the first bundle into an AdsObject and
 * appends each later one to the ads list of that object's Response. The result is kept only if
 * getAds() then holds at least SHOW_ITEM_NUM entries. getView calls the listener only when the
 * layout, the merged ads and the parsed view are all present; otherwise it calls nothing.
 */
package com.elvenor.advlib.__remote__.ui.incite.taskcenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.response.Response;
import com.elvenor.advlib.__remote__.ui.banner.json2view.Paser;
import com.elvenor.advlib.__remote__.ui.banner.json2view.cache.JsonCache;
import com.elvenor.advlib.core.ICliBundle;

import java.util.List;

public class TaskCenterWelfareNewView extends AggregateView {
    /**
     * Minimum number of merged ads needed before a view is built.
     */
    private static final int SHOW_ITEM_NUM = 4;
    private View mBaseView;

    public TaskCenterWelfareNewView(Context context, List<ICliBundle> iCliBundleList, String adslotStyle) {
        super(context, iCliBundleList, adslotStyle);
    }

    @Override
    public void getView(Paser.OnViewListener onViewListener) {
        Pair<String, Boolean> localJsonWithRecode = JsonCache.hasLocalJsonWithRecode(this.mAdslotStyle, 0, null);
        if (localJsonWithRecode != null && !TextUtils.isEmpty(localJsonWithRecode.first)) {
            AdsObject adsObjects = getAdsObjects();
            if (adsObjects != null) {
                Paser paser = new Paser(this.mContext, adsObjects, null);
                this.mBaseView = paser.json2vieWithRecode(localJsonWithRecode);
                if (this.mBaseView != null) {
                    onViewListener.onSuccess(this.mBaseView);
                }
            }
        }
    }

    private AdsObject getAdsObjects() {
        AdsObject adsObject = null;
        if (!(this.mICliBundleList == null || this.mICliBundleList.isEmpty())) {
            try {
                // With 5 bundles, the first becomes the host and the other four join its
                // Response's ads list. A null conversion, Response or list is skipped.
                for (ICliBundle iCliBundle : this.mICliBundleList) {
                    if (adsObject == null) {
                        adsObject = AdsObject.fromICliBundle(iCliBundle);
                    } else {
                        AdsObject nextAd = AdsObject.fromICliBundle(iCliBundle);
                        Response response = adsObject.getResponseReference();
                        if (response != null) {
                            List<AdsObject> list = response.ads;
                            if (!(list == null || nextAd == null)) {
                                list.add(nextAd);
                            }
                        }
                    }
                }
                if (adsObject != null) {
                    List<AdsObject> ads = adsObject.getAds();
                    // Fewer than 4 ads, e.g. 3, discards the host, so getView builds nothing.
                    if (ads == null || ads.isEmpty() || ads.size() < SHOW_ITEM_NUM) {
                        adsObject = null;
                    }
                } else {
                    adsObject = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                adsObject = null;
            }
        }
        return adsObject;
    }
}
