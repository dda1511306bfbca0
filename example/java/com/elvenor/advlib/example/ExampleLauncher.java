/*
 * Runs HostActivity under Robolectric while an AdNetworkStub built on the example/files directory
 * is running, then drives the page load by hand and prints what happened. The shadowed WebView
 * loads nothing, so run() fetches the activity's URL itself, pulls out the page title, and calls
 * onReceivedTitle and onPageFinished on the clients the activity installed. It then prints the
 * visible texts of the guess-app item, idles the main looper, and lists what the stub received.
 * The stub is stopped in the finally block even when a step throws.
 */
package com.elvenor.advlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvenor.advlib.stubs.AdNetworkStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts HostActivity under Robolectric with the ad-network stand-in as the HTTP proxy, then prints
 * what the stand-in received. Robolectric's WebView draws nothing and loads nothing, so the launcher
 * plays the WebView's part: it fetches the page through the stand-in and reports its title and finish.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        AdNetworkStub stub = new AdNetworkStub(new File("example/files"));
        try {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            // This is the URL the WebView shadow last recorded as loaded, which the launcher then
            // fetches itself.
            String url = activity.webView.getUrl();
            String page;
            try (InputStream in = new URL(url).openStream()) {
                // With the "\A" delimiter, next() returns the whole stream as one token; an empty
                // body makes next() throw instead.
                page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            // Without DOTALL the greedy group only matches a title that sits on one line; with no
            // match an empty title is passed on.
            Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
            // The title is reported before the finish, in the order a real WebView would report
            // them.
            shadowOf(activity.webView).getWebChromeClient().onReceivedTitle(activity.webView, title.find() ? title.group(1) : "");
            shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
            System.out.print("the guess-app item shows:");
            printTexts(activity.guessAppItemView);
            System.out.println();
            // One hundred rounds of 20 ms, about two seconds in all, give background work time to
            // post to the main looper, and each idle() runs whatever has been posted so far.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("the stand-in received:");
            for (String received : stub.received()) {
                System.out.println("  " + received);
            }
        } finally {
            stub.stop();
        }
    }

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews are printed, so hidden parts of the item do not appear
        // in the output.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.print(" [" + ((TextView) view).getText() + "]");
        }
        // The instanceof test in the loop condition guards the cast; for a view that is not a
        // group the body never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
