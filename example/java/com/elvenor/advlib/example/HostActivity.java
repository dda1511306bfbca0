/*
 * Builds the host screen from the /ad.json classpath resource. The JSON is parsed into an
 * AdsObject, and a Ch4omeLite that takes the remaining height is given that ad and a listener that
 * prints each event; a GuessAppItemView for the same ad sits below it. The landing page is loaded
 * only after setContentView, from the JSON's landing_url key. The webView and guessAppItemView
 * fields are package-visible so that ExampleLauncher can reach them, and back presses go to the
 * web view first.
 */
package com.elvenor.advlib.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.Ch4omeLite;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.view.IWebviewProxy;
import com.elvenor.advlib.__remote__.ui.incite.taskcenter.GuessAppItemView;
import com.elvenor.advlib.core.ICliBundle;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The host app's part: shows one ad's landing page in a Ch4omeLite and its guess-app item under it.
 */
public class HostActivity extends Activity {
    Ch4omeLite webView;
    View guessAppItemView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The leading slash looks the resource up from the classpath root; if it is absent, the
        // Scanner below fails and the error is rethrown as a RuntimeException.
        try (InputStream in = getClass().getResourceAsStream("/ad.json")) {
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The same JSON text is parsed twice: here into the AdsObject, and again below to read
            // landing_url.
            AdsObject ad = AdsObject.fromICliBundle(new ICliBundle(json));
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            webView = new Ch4omeLite(this);
            webView.setWebViewEventListener(new PrintingListener());
            // passSelf comes before loadWebUrl, so the view already holds the ad when the load
            // starts.
            webView.passSelf(ad);
            // A height of 0 with weight 1 makes the web view take whatever height the item view
            // below leaves free.
            layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            guessAppItemView = new GuessAppItemView(this, ad).getView();
            layout.addView(guessAppItemView);
            setContentView(layout);
            // getString throws if landing_url is missing, which ends onCreate with a
            // RuntimeException.
            webView.loadWebUrl(new JSONObject(json).getString("landing_url"));
        } catch (Exception e) {
            // Any failure while building the screen aborts creation of the activity rather than
            // showing a partial layout.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling, which finishes the activity, runs only when keyDownEventCallBack
        // returns false.
        if (!webView.keyDownEventCallBack()) super.onBackPressed();
    }

    /**
     * Prints one line per event with the prefix "event:". onCh4omeResizing prints height before
     * width, and onLoadFinish prints only effectUrl.
     */
    static class PrintingListener implements Ch4omeLite.WebViewEventListener {
        public void onTitleAvailable(IWebviewProxy webview, String title, Bundle extraBundle) {
            System.out.println("event: onTitleAvailable " + title);
        }

        public void onDownloadFileStart(Bundle bundle) {
            System.out.println("event: onDownloadFileStart " + bundle);
        }

        public void onDownloadFileProgress(Bundle extraBundle) {
            System.out.println("event: onDownloadFileProgress " + extraBundle);
        }

        public void onDownloadFileFinish(Bundle extraBundle) {
            System.out.println("event: onDownloadFileFinish " + extraBundle);
        }

        public void onDownloadFileFailed(Bundle extraBundle) {
            System.out.println("event: onDownloadFileFailed " + extraBundle);
        }

        public void onCh4omeResizing(IWebviewProxy webview, int targetHeight, int targetWidth) {
            System.out.println("event: onCh4omeResizing " + targetHeight + "x" + targetWidth);
        }

        public void onCh4omeRequestFinish(IWebviewProxy webview) {
            System.out.println("event: onCh4omeRequestFinish");
        }

        public void onLoadBegin(IWebviewProxy webview, String currentUrl) {
            System.out.println("event: onLoadBegin " + currentUrl);
        }

        public void onLoadFinish(IWebviewProxy webview, String effectUrl, String currentUrl) {
            System.out.println("event: onLoadFinish " + effectUrl);
        }
    }
}
