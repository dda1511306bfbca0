/*
 * Fetches an image URL on a background thread, decodes it with BitmapFactory and posts the bitmap
 * to the main thread to set on the ImageView. load() builds a one-shot Request and into() starts
 * the work. There is no caching, cancellation or resizing, so each call downloads the image again.
 */
package com.elvenor.advlib.__remote__.framework.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;
import com.elvenor.advlib.__remote__.utils.LogMan;

import java.io.InputStream;
import java.net.URL;

/**
 * 图片加载：后台线程取图，主线程设置到 ImageView
 */
public class ImageLoader {
    private static final ImageLoader sInstance = new ImageLoader();

    public static ImageLoader get() {
        return sInstance;
    }

    public Request load(String url) {
        return new Request(url);
    }

    public static class Request {
        private final String url;

        Request(String url) {
            this.url = url;
        }

        public void into(final ImageView imageView) {
            // An empty URL or a null view makes the call a silent no-op, with nothing logged.
            if (TextUtils.isEmpty(url) || imageView == null) return;
            HandlerUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = new URL(url).openStream()) {
                        // decodeStream returns null for data it cannot decode, and that null is
                        // still posted, which clears the view's image.
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        HandlerUtil.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        // Any network or decode exception is only logged, and the view keeps
                        // whatever it showed before.
                        LogMan.w("ImageLoader", "load " + url + " failed: " + e);
                    }
                }
            });
        }
    }
}
