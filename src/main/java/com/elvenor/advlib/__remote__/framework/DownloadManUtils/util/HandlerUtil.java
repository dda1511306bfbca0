/*
 * Gives out a main-looper Handler and a shared pool of three threads for background work.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HandlerUtil {
    /**
     * A fixed pool of three threads; further tasks wait in the pool's unbounded queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    public static Handler getMainHandler() {
        // A new Handler is made on each call, and every one of them posts to the main thread.
        return new Handler(Looper.getMainLooper());
    }

    /** 后台线程执行 */
    public static void runInBackground(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
