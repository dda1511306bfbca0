/*
 * Downloads an image on a background thread, streams it into a new MediaStore image row and tells
 * a StateListener the outcome on the main thread.
 */
package com.elvenor.advlib.__remote__.framework.imageloader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoaderHelper {
    /** 后台取图存进相册，结果在主线程回给 listener */
    public static void saveImageIntoGallery(final Context context, final String url, final ICliUtils.StateListener listener) {
        HandlerUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean saved;
                Uri uri = null;
                try {
                    URLConnection conn = new URL(url).openConnection();
                    // Both streams are closed by try-with-resources even when copying throws.
                    try (InputStream in = conn.getInputStream()) {
                        String mime = conn.getContentType();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, "qrcode_" + System.currentTimeMillis());
                        // The server's content type is kept only when it is an image type;
                        // otherwise image/jpeg is recorded.
                        values.put(MediaStore.Images.Media.MIME_TYPE, mime != null && mime.startsWith("image/") ? mime : "image/jpeg");
                        ContentResolver resolver = context.getContentResolver();
                        // The row exists before any bytes are copied, which is why a later failure
                        // must delete it.
                        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        try (OutputStream out = resolver.openOutputStream(uri)) {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        }
                    }
                    saved = true;
                } catch (Exception e) {
                    saved = false;
                    // uri is still null when the failure came before the insert, and then nothing
                    // is deleted.
                    if (uri != null) context.getContentResolver().delete(uri, null, null);
                }
                // A final copy, since saved is assigned on two paths and the posted Runnable can
                // only read a final.
                final boolean ok = saved;
                HandlerUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) listener.onSuccess();
                        else listener.onFail();
                    }
                });
            }
        });
    }
}
