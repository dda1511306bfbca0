/*
 * SQLite store of DownloadEntity rows in one table keyed by download_key, reached through a lazily
 * created process-wide instance. save overwrites any row with the same key, and queryByDownloadKey
 * returns null when there is no row. The file name and schema version are fixed in the
 * constructor, and onCreate makes the table the first time the database is opened.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvenor.advlib.__remote__.framework.DownloadManUtils.DownloadEntity;

public class DownloadDao extends SQLiteOpenHelper {
    private static final String TABLE = "download";
    private static DownloadDao sInstance;

    private DownloadDao(Context context) {
        super(context, "advlib_download.db", null, 1);
    }

    public static synchronized DownloadDao getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the shared instance does not hold on to
            // whichever Activity asked first.
            sInstance = new DownloadDao(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (download_key TEXT PRIMARY KEY, storage_path TEXT, file_name TEXT, total_bytes INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public DownloadEntity queryByDownloadKey(String downloadKey) {
        // The first database access creates the file and runs onCreate; the cursor is closed by
        // try-with-resources.
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"storage_path", "file_name", "total_bytes"},
                "download_key = ?", new String[]{downloadKey}, null, null, null)) {
            // Returns null when no row has this key.
            if (!c.moveToFirst()) return null;
            DownloadEntity entity = new DownloadEntity();
            entity.downloadKey = downloadKey;
            entity.storagePath = c.getString(0);
            entity.fileName = c.getString(1);
            entity.totalBytes = c.getLong(2);
            return entity;
        }
    }

    public void save(DownloadEntity entity) {
        ContentValues values = new ContentValues();
        values.put("download_key", entity.downloadKey);
        values.put("storage_path", entity.storagePath);
        values.put("file_name", entity.fileName);
        values.put("total_bytes", entity.totalBytes);
        // replace works as insert-or-replace, so saving a key again rewrites its whole row.
        getWritableDatabase().replace(TABLE, null, values);
    }
}
