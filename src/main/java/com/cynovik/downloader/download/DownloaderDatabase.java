/*
 * Stores the downloader's state in SQLite through one process-wide helper. saveDownload writes the
 * downloads table one whole row per uid, and getDownload reads it back as ContentValues.
 * FileDownloader uses that row to rebuild a finished download and to check whether a resume still
 * matches. The blocks table keeps one position per uid and thread_id: saveBlock writes it as
 * blocks advance and getBlocks reads it before a restart. deleteDownload clears a uid from both
 * tables.
 */
package com.cynovik.downloader.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynovik.downloader.util.ContentValuesFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The downloader's records: one row per download (its request, target file, size and status) and
 * the resume position of each block of a ranged download.
 */
public class DownloaderDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "downloader.db";
    private static final int DB_VERSION = 1;

    static final String TABLE_DOWNLOADS = "downloads";
    static final String TABLE_BLOCKS = "blocks";
    static final String COL_UID = "uid";
    static final String COL_URL = "url";
    static final String COL_POST_DATA = "post_data";
    static final String COL_FILE_DIR = "file_dir";
    static final String COL_FILE_NAME = "file_name";
    static final String COL_FILE_SIZE = "file_size";
    static final String COL_STATUS = "status";
    static final String COL_TIMESTAMP = "timestamp";
    static final String COL_THREAD_ID = "thread_id";
    static final String COL_POSITION = "position";

    /**
     * Shared by every caller of getInstance, so all reads and writes go through one
     * SQLiteOpenHelper.
     */
    private static DownloaderDatabase sInstance = null;

    public static synchronized DownloaderDatabase getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the helper does not hold on to the activity or
            // service that first asked for it.
            sInstance = new DownloaderDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    private DownloaderDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " (" + COL_UID + " TEXT PRIMARY KEY, " + COL_URL + " TEXT, "
                + COL_POST_DATA + " TEXT, " + COL_FILE_DIR + " TEXT, " + COL_FILE_NAME + " TEXT, "
                + COL_FILE_SIZE + " INTEGER, " + COL_STATUS + " INTEGER, " + COL_TIMESTAMP + " TEXT)");
        // The two-column key allows one row per block of a download, so saveBlock replaces an
        // older position instead of adding a row.
        db.execSQL("CREATE TABLE " + TABLE_BLOCKS + " (" + COL_UID + " TEXT, " + COL_THREAD_ID + " INTEGER, "
                + COL_POSITION + " INTEGER, PRIMARY KEY (" + COL_UID + ", " + COL_THREAD_ID + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes the download's row, replacing an older row of the same uid.
     */
    public void saveDownload(FileDownloader downloader) {
        // The COL_POST_DATA column is filled from getIcon, which returns the request body.
        ContentValues values = new ContentValuesFactory()
                .put(COL_UID, downloader.getDownloadUid())
                .put(COL_URL, downloader.getDownloadUrl())
                .put(COL_POST_DATA, downloader.getIcon())
                .put(COL_FILE_DIR, downloader.getFileDir())
                .put(COL_FILE_NAME, downloader.getFileName())
                .put(COL_FILE_SIZE, downloader.getFileSize())
                .put(COL_STATUS, downloader.getStatus())
                .put(COL_TIMESTAMP, downloader.getTimestamp())
                .getValues();
        // REPLACE removes any row with the same uid first, so one call both inserts and updates,
        // writing every column each time.
        getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The row of a download, or null if there is none.
     */
    public ContentValues getDownload(String uid) {
        // The uid is bound as an argument rather than joined into the SQL text.
        Cursor cursor = getReadableDatabase().query(TABLE_DOWNLOADS, null, COL_UID + " = ?", new String[]{uid},
                null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            // Copies each column of the row into values under its column name, which the COL_ keys
            // used by callers match.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        } finally {
            // Runs on every path, the early null return included.
            cursor.close();
        }
    }

    /**
     * Drops the download's row and its block positions.
     */
    public void deleteDownload(String uid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DOWNLOADS, COL_UID + " = ?", new String[]{uid});
        // A download's blocks go with it, so a new download of the same uid never resumes from old
        // positions.
        deleteBlocks(uid);
    }

    public void saveBlock(String uid, int threadId, int position) {
        ContentValues values = new ContentValuesFactory()
                .put(COL_UID, uid)
                .put(COL_THREAD_ID, threadId)
                .put(COL_POSITION, position)
                .getValues();
        // There is one row per uid and thread_id, so a later position of the same block overwrites
        // the earlier one.
        getWritableDatabase().insertWithOnConflict(TABLE_BLOCKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Block id (1-based) to the file position that block has reached.
     */
    public Map<Integer, Integer> getBlocks(String uid) {
        Map<Integer, Integer> blocks = new HashMap<>();
        Cursor cursor = getReadableDatabase().query(TABLE_BLOCKS, new String[]{COL_THREAD_ID, COL_POSITION},
                COL_UID + " = ?", new String[]{uid}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Indexes 0 and 1 follow the projection order, thread_id then position. An unknown
                // uid gives an empty map, never null.
                blocks.put(cursor.getInt(0), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        return blocks;
    }

    public void deleteBlocks(String uid) {
        getWritableDatabase().delete(TABLE_BLOCKS, COL_UID + " = ?", new String[]{uid});
    }
}
