/*
 * Turns a JSON template into a live View tree by recursing from its "view" node. build() creates
 * each widget by reflection, then applies its size, colours, visibility, click listener, text or
 * image bound to ad fields, and finally adds its built children. Views with an id are kept in a
 * map, so getViewById is useful only after json2vieWithRecode has run. A widget that cannot be
 * created drops its whole subtree, while a bad value such as a colour string aborts the build and
 * yields null.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.imageloader.ImageLoader;
import com.elvenor.advlib.__remote__.utils.LogMan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * json2view 引擎：把模板的 "view" 节点树建成 View，记下有 id 的 View。
 * 节点键：widget id width height orientation text textColor textSize background visibility src click children；
 * 文本和图片可写 ${字段} 或 ${序号.字段}（getAds() 中第 n 条广告素材的字段），多个字段以 | 分隔取第一个非空的，如 ${2.title|app_name}。
 */
public class Paser {
    /**
     * Packages are tried in order, so a name found in android.widget wins over the same name in a
     * later package. Each class needs a public constructor that takes a Context.
     */
    private static final String[] WIDGET_PACKAGES = {"android.widget.", "android.view.",
            "com.elvenor.advlib.__remote__.ui.banner.json2view.view.view.overrideview."};

    private final Context mContext;
    private final AdsObject mAdsObject;
    private final Map<String, View.OnClickListener> mListeners;
    /**
     * Filled during build and never cleared, so a second template on the same instance adds to or
     * overwrites the ids from the first.
     */
    private final Map<String, View> mViews = new HashMap<>();

    public interface OnViewListener {
        void onSuccess(View view);
    }

    public Paser(Context context, AdsObject adsObject, Map<String, View.OnClickListener> listeners) {
        this.mContext = context;
        this.mAdsObject = adsObject;
        this.mListeners = listeners;
    }

    /**
     * @param json first 为模板，second 为 true 表示来自本地下发缓存（见 JsonCache）
     * @return 模板无法解析时为 null
     */
    public View json2vieWithRecode(Pair<String, Boolean> json) {
        try {
            // Any parse or build exception, including a missing "view" key, is caught here, so
            // callers only ever see null.
            return build(new JSONObject(json.first).getJSONObject("view"));
        } catch (Exception e) {
            LogMan.e("Paser", "bad " + (Boolean.TRUE.equals(json.second) ? "cached" : "built-in") + " template: " + e);
            return null;
        }
    }

    public View getViewById(String id) {
        return mViews.get(id);
    }

    private View build(JSONObject node) throws Exception {
        // optString gives an empty string for a missing widget key; that fails every lookup and
        // skips the node.
        View view = create(node.optString("widget"));
        if (view == null) {
            LogMan.w("Paser", "unknown widget " + node.optString("widget") + ", skipped");
            return null;
        }
        // Width and height go through size(), which accepts "match", "wrap", an empty value or a
        // number in dp.
        view.setLayoutParams(new ViewGroup.LayoutParams(size(node.optString("width")), size(node.optString("height"))));
        String id = node.optString("id");
        // A later node with the same id replaces the earlier one in the map.
        if (!TextUtils.isEmpty(id)) mViews.put(id, view);
        if (node.has("background")) view.setBackgroundColor(Color.parseColor(node.getString("background")));
        String visibility = node.optString("visibility");
        // Any value other than gone or invisible, including a missing key, makes the view visible.
        view.setVisibility("gone".equals(visibility) ? View.GONE : "invisible".equals(visibility) ? View.INVISIBLE : View.VISIBLE);
        // The click value names a key in the caller's listener map; unknown or missing names leave
        // the view without a listener.
        if (mListeners != null && mListeners.get(node.optString("click")) != null) {
            view.setOnClickListener(mListeners.get(node.optString("click")));
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (node.has("text")) textView.setText(bind(node.getString("text")));
            if (node.has("textColor")) textView.setTextColor(Color.parseColor(node.getString("textColor")));
            // textSize is in sp, the unit that TextView.setTextSize(float) uses.
            if (node.has("textSize")) textView.setTextSize((float) node.getDouble("textSize"));
        }
        if (view instanceof ImageView && node.has("src")) {
            // The image loads asynchronously and appears later; a binding that gives an empty
            // string makes the loader do nothing.
            ImageLoader.get().load(bind(node.getString("src"))).into((ImageView) view);
        }
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setOrientation("vertical".equals(node.optString("orientation")) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        // Children only work on ViewGroup widgets; on any other view the cast throws and the whole
        // template fails.
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            View child = build(children.getJSONObject(i));
            if (child != null) ((ViewGroup) view).addView(child);
        }
        return view;
    }

    private View create(String widget) {
        for (String pkg : WIDGET_PACKAGES) {
            try {
                // Each failed class lookup or constructor call is swallowed and the next package
                // is tried.
                return (View) Class.forName(pkg + widget).getConstructor(Context.class).newInstance(mContext);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private int size(String value) {
        if ("match".equals(value)) return ViewGroup.LayoutParams.MATCH_PARENT;
        if (TextUtils.isEmpty(value) || "wrap".equals(value)) return ViewGroup.LayoutParams.WRAP_CONTENT;
        // Other values are dp numbers, converted to pixels and truncated: "48" at density 2.75
        // gives 132. A value that is not a number throws and fails the template.
        return (int) (Integer.parseInt(value) * mContext.getResources().getDisplayMetrics().density);
    }

    private String bind(String value) {
        // Only a value wrapped whole in ${ } is bound; any other text, even text containing ${, is
        // used as it stands.
        if (!value.startsWith("${") || !value.endsWith("}")) return value;
        String names = value.substring(2, value.length() - 1);
        int dot = names.indexOf('.');
        try {
            // With no dot, indexOf gives -1, the main ad is used, and substring(0) keeps the full
            // name list. For ${2.title|app_name}, the 2 selects getAds().get(2), a zero-based list
            // index.
            AdsObject ad = dot > 0 ? mAdsObject.getAds().get(Integer.parseInt(names.substring(0, dot))) : mAdsObject;
            // Names are tried left to right and the first non-null, non-empty value wins, so an
            // empty title falls back to app_name.
            for (String name : names.substring(dot + 1).split("\\|")) {
                // Reads a public NativeMaterial field by name. An unknown name or a null
                // native_material throws and ends the whole lookup, not just that one name.
                Object field = AdsObject.NativeMaterial.class.getField(name).get(ad.native_material);
                if (field != null && !TextUtils.isEmpty(field.toString())) return field.toString();
            }
        } catch (Exception e) {
            LogMan.w("Paser", "cannot bind " + value + ": " + e);
        }
        // No match or any error binds to an empty string.
        return "";
    }
}
