/*
 * Resumable HTTP download of one file per download key, with one shared instance per key in a
 * static map. Builder.build reuses or creates the instance from its DownloadDao record;
 * startDownload runs download on a background thread, which resumes the partial file with a Range
 * request, posts progress and failures to listeners on the main thread, and ends in finish, which
 * also watches for the package install. A run counter, bumped by each start and pause and checked
 * under the instance lock, makes a superseded thread stop.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;

import com.elvenor.advlib.__remote__.framework.DownloadManUtils.db.DownloadDao;
import com.elvenor.advlib.__remote__.framework.DownloadManUtils.util.HandlerUtil;
import com.elvenor.advlib.__remote__.framework.UniBundle;
import com.elvenor.advlib.__remote__.ui.ADBrowserHelper;
import com.elvenor.advlib.__remote__.ui.elements.ProgressIndicatorDialog;
import com.elvenor.advlib.__remote__.ui.incite.EventBus;
import com.elvenor.advlib.__remote__.ui.incite.EventMsg;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.utils.network.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadMan {
    public static final int STATUS_NOT_START = 64173;
    public static final int STATUS_DOWNLOADING = 64206;
    public static final int STATUS_PAUSE = 47789;
    public static final int STATUS_FINISH = 64237;

    /**
     * One instance per download key for the whole process, guarded by locking the map itself; the
     * map is private and nothing removes from it, so a key keeps its instance and listeners until
     * the process ends.
     */
    private static final Map<String, DownloadMan> sDownloadMans = new HashMap<>();

    public interface DownloadProgressListener {
        void onProgress(DownloadMan downloadMan, long currentBytes, long totalBytes);

        void onFinish(DownloadMan downloadMan, File file);

        void onFailed(DownloadMan downloadMan, String reason);
    }

    private final Context mContext;
    private final String mUrl;
    private final String mPackageName;
    private final Map<Object, Object> mCustomMap;
    private final DownloadEntity mEntity;
    /**
     * Copy-on-write lets the main thread iterate while another thread adds a listener; duplicates
     * are kept, so DownloadBar2.bind checks contains before adding.
     */
    private final List<DownloadProgressListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the background thread writes it while callers of getDownloadManStatus read
     * it without the lock.
     */
    private volatile int mStatus;
    private int mRun; // 每次开始/暂停加一，旧的下载线程见到变了就停
    private BroadcastReceiver mInstallReceiver;
    private boolean mInstalled;

    private DownloadMan(Builder b) {
        mContext = b.context.getApplicationContext();
        mUrl = b.downloadUrl;
        mPackageName = b.packageName;
        mCustomMap = b.customMap;
        // A persisted record keeps storage path, file name and total; a new record is saved only
        // once a download gets a response.
        DownloadEntity entity = DownloadDao.getInstance(mContext).queryByDownloadKey(b.downloadKey);
        if (entity == null) {
            entity = new DownloadEntity();
            entity.downloadKey = b.downloadKey;
            entity.storagePath = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            entity.fileName = b.fileName;
        }
        mEntity = entity;
        // Example: no complete file but 40960 bytes on disk gives STATUS_PAUSE, so the next start
        // resumes.
        mStatus = DownloadFileUtils.isDownloadFinish(entity) ? STATUS_FINISH
                : file().length() > 0 ? STATUS_PAUSE : STATUS_NOT_START;
    }

    /** 内存里这个 key 的下载，没有则 null */
    public static DownloadMan getDownloadMan(String downloadKey) {
        synchronized (sDownloadMans) {
            return sDownloadMans.get(downloadKey);
        }
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public String getDownloadKey() {
        return mEntity.downloadKey;
    }

    public int getDownloadManStatus() {
        return mStatus;
    }

    public void setDownloadProgressListener(DownloadProgressListener listener) {
        mListeners.add(listener);
    }

    public List<DownloadProgressListener> getDownloadProgressListener() {
        return mListeners;
    }

    /** 开始或续传；文件已完整时直接拉起安装 */
    public void startDownload(Context context, String from) {
        if (DownloadFileUtils.isDownloadFinish(mEntity)) {
            finish();
            return;
        }
        final int run;
        synchronized (this) {
            // A new run number under the lock makes a thread from an earlier start quit at its
            // next check.
            run = ++mRun;
            mStatus = STATUS_DOWNLOADING;
        }
        report("DOWNLOAD_START");
        HandlerUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                download(run);
            }
        });
    }

    /** 停下正在进行的下载，保留已下的部分 */
    public synchronized void setPauseState() {
        // Only a running download pauses: the bump stops its thread before the next chunk is
        // written, and the partial file stays for a Range resume.
        if (mStatus == STATUS_DOWNLOADING) {
            mRun++;
            mStatus = STATUS_PAUSE;
        }
    }

    private File file() {
        return new File(mEntity.storagePath, mEntity.fileName);
    }

    private void download(int run) {
        File file = file();
        HttpURLConnection conn = null;
        try {
            long done;
            synchronized (this) {
                if (run != mRun) return;
                // Reading the length under the lock means no earlier thread can still be writing
                // when the resume offset is taken.
                done = file.length();
            }
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (done > 0) conn.setRequestProperty("Range", "bytes=" + done + "-");
            int code = conn.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code);
            // A server that ignores Range answers 200 with the whole body, so the offset drops to
            // 0 and the file below is overwritten, not appended.
            if (code != HttpURLConnection.HTTP_PARTIAL) done = 0;
            long length = conn.getContentLengthLong(); // 分块或压缩传输时为 -1，总长读完才知道
            // The total includes bytes already on disk: with 40960 bytes the request asks
            // bytes=40960-, and a 206 with Content-Length 24576 gives 65536; an unknown length
            // stays -1.
            final long total = length < 0 ? -1 : done + length;
            mEntity.totalBytes = total;
            DownloadDao.getInstance(mContext).save(mEntity);
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                byte[] buf = new byte[8192];
                int n;
                long percent = -1;
                while ((n = in.read(buf)) > 0) {
                    // Writing only after the run check, under the same lock as pause and start,
                    // means a bumped mRun stops this thread before another byte lands.
                    synchronized (this) {
                        if (run != mRun) return;
                        out.write(buf, 0, n);
                    }
                    done += n;
                    // Progress is posted once per whole-percent step and never when the total is
                    // unknown; example: 655 of 65536 bytes is 0 percent, 656 is 1.
                    if (total > 0 && done * 100 / total != percent) {
                        percent = done * 100 / total;
                        final long current = done;
                        HandlerUtil.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                for (DownloadProgressListener l : mListeners) l.onProgress(DownloadMan.this, current, total);
                            }
                        });
                    }
                }
            }
            // With no Content-Length the size is known only here, so it is stored as the total.
            if (total < 0) {
                mEntity.totalBytes = done;
                DownloadDao.getInstance(mContext).save(mEntity);
            } else if (done != total) {
                throw new IOException("incomplete " + done + "/" + total);
            }
            finish();
        } catch (final Exception e) {
            synchronized (this) {
                // A superseded thread reports nothing; otherwise the status drops to paused so the
                // next start resumes.
                if (run != mRun) return;
                mStatus = STATUS_PAUSE;
            }
            HandlerUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadProgressListener l : mListeners) l.onFailed(DownloadMan.this, String.valueOf(e.getMessage()));
                }
            });
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void finish() {
        mStatus = STATUS_FINISH;
        report("DOWNLOAD_FINISH");
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Listeners get the file first; the install receiver is registered before the
                // install jump so the package-added broadcast can be caught.
                for (DownloadProgressListener l : mListeners) l.onFinish(DownloadMan.this, file());
                registerInstallReceiver();
                new ADBrowserHelper.Builder()
                        .jumpPmInstall(mContext, null, (String) mCustomMap.get("MAP_KEY_SEARCH_ID"), file().getAbsolutePath())
                        .jump();
            }
        });
    }

    /** 安装完成：记时间、发事件 23、上报、请求一次激活地址 */
    private void registerInstallReceiver() {
        // Registers at most once per instance, and not at all without a package name to match.
        if (mInstallReceiver != null || TextUtils.isEmpty(mPackageName)) return;
        mInstallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For data package:com.adv.app the scheme-specific part is com.adv.app, which must
                // equal the package name.
                if (mInstalled || intent.getData() == null || !mPackageName.equals(intent.getData().getSchemeSpecificPart())) return;
                mInstalled = true;
                mContext.unregisterReceiver(this);
                UniBundle.putLong("sp_time_app_add", System.currentTimeMillis());
                EventBus.get().postEvent(new EventMsg(ProgressIndicatorDialog.EVENT_APP_INSTALLED, mPackageName));
                report("DOWNLOAD_INSTALLED");
                // The activation URL is requested only when the custom map holds a non-empty
                // value; no handler is passed for the response.
                Object activationUrl = mCustomMap.get("MAP_KEY_ACTIVATION_URL");
                if (activationUrl != null && !TextUtils.isEmpty(activationUrl.toString())) {
                    HttpLite.get().doGetRequest(activationUrl.toString(), null, null);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // PACKAGE_ADDED broadcasts carry package: data, and a filter without that scheme would
        // match none of them.
        filter.addDataScheme("package");
        mContext.registerReceiver(mInstallReceiver, filter);
    }

    /** 上报带上 customMap：MAP_KEY_SEARCH_ID -> search_id */
    private void report(String tag) {
        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<Object, Object> e : mCustomMap.entrySet()) {
            if (e.getValue() != null) {
                // Keys lose the MAP_KEY_ prefix and are lowercased, e.g. MAP_KEY_ACTIVATION_URL
                // becomes activation_url; null values are dropped.
                params.put(String.valueOf(e.getKey()).replace("MAP_KEY_", "").toLowerCase(), e.getValue());
            }
        }
        NetUtils.AsyncRcvReport(mContext, null, tag, params);
    }

    public static class Builder {
        private final Context context;
        private String fileName;
        private String downloadUrl;
        private String packageName;
        private String downloadKey;
        private Map<Object, Object> customMap = new HashMap<>();

        Builder(Context context) {
            this.context = context;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder downloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        /** 名称与图标给通知栏用，这里不显示通知 */
        public Builder appName(String appName) {
            return this;
        }

        public Builder logoUrl(String logoUrl) {
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder customMap(Map<Object, Object> customMap) {
            this.customMap = customMap;
            return this;
        }

        public Builder downloadKey(String downloadKey) {
            this.downloadKey = downloadKey;
            return this;
        }

        /** 这个 key 已有下载就用它，否则按 DownloadDao 里的记录新建 */
        public DownloadMan build() {
            synchronized (sDownloadMans) {
                // The first build for a key wins: later builders with the same key get the
                // existing instance, and their URL, file name, package and custom map are ignored.
                DownloadMan man = sDownloadMans.get(downloadKey);
                if (man == null) {
                    man = new DownloadMan(this);
                    sDownloadMans.put(downloadKey, man);
                }
                return man;
            }
        }
    }
}
