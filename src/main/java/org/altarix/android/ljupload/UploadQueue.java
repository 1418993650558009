package org.altarix.android.ljupload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import java.io.File;

/** Upload queue backed by an SQLite database. */
public class UploadQueue {

    /** File name for queue database. */
    private static final String DB_FILE_NAME = "upload-queue.sqlite";

    /** Maximum number of retries before giving up on a photo. */
    private static final int maxRetries = 5;

    private final Context context;
    private final SQLiteDatabase db;

    public UploadQueue(Context _context) {
        context = _context;
        File dir = context.getFilesDir();
        db = SQLiteDatabase.openOrCreateDatabase(new File(dir, DB_FILE_NAME), null);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS photos"
                       + " (uri, isPublic INTEGER, maxWidth INTEGER,"
                       + " maxHeight INTEGER, numRetries INTEGER,"
                       + " insertionTime INTEGER);");
        }
        catch (RuntimeException e) {
            // Only the "already exists" failure is swallowed; any other error from creating the
            // table still reaches the caller.
            if (e.getMessage().contains("table photos already exists")) {
                return; // table already exists, so no problem
            }
            else {
                throw e;
            }
        }
    }

    /** Close database connection. */
    public synchronized void close() {
        db.close();
    }

    /** Insert a new photo. */
    public void insert(Uri uri, boolean isPublic, Upload.Limit limit) {
        Time t = new Time();
        t.setToNow();

        ContentValues cv = new ContentValues();
        cv.put("uri", uri.toString());
        cv.put("isPublic", isPublic ? 1 : 0);
        // A missing limit is stored as -1 in both columns, and extract() turns a negative maxWidth
        // back into a null limit.
        cv.put("maxWidth", limit==null ? -1 : limit.getMaxWidth());
        cv.put("maxHeight", limit!=null ? limit.getMaxHeight() : -1);
        cv.put("numRetries", 0);
        // Wall-clock milliseconds, which extract() compares against the current time minus five
        // minutes.
        cv.put("insertionTime", t.toMillis(false));
        db.beginTransaction();
        try {
            // insert() returns -1 on failure, so the transaction is committed only when a row was
            // actually added.
            if (db.insert("photos", null, cv) >= 0)
                db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /** Object representing photo with upload parameters. */
    public class Photo {
        public final Uri uri;
        public final boolean isPublic;
        public final Upload.Limit limit;

        public Photo(Uri _uri, boolean _isPublic, Upload.Limit _limit) {
            uri = _uri;
            isPublic = _isPublic;
            limit = _limit;
        }

        public Intent mkUploadIntent() {
            return Upload.mkUploadIntent(context, uri, isPublic, false,
                                         limit);
        }
    }

    /** Extract the next photo from the queue.  Return a Photo object
        if there is a waiting photo, and null otherwise.  Each extraction
        counts as a retry; once a photo reaches the maximum number of
        retries it is removed from the queue.  Also note that this method
        temporarily locks the database, so may take some time to return.
    */
    public Photo extract() {
        final String columns[] = { "uri", "isPublic", "maxWidth",
                                   "maxHeight", "numRetries" };
        Time t = new Time();
        t.setToNow();
        final long timeout = 5 * 60 * 1000; // 5 minutes
        // Bound to the two placeholders in order. A row qualifies only with fewer than maxRetries
        // attempts and an insertion time more than 300000 ms in the past, so a new photo waits
        // five minutes first.
        String whereArgs[] = { Integer.toString(maxRetries),
                               Long.toString(t.toMillis(false) - timeout) };
        db.beginTransaction();
        try {
            // Ordering by numRetries with a limit of 1 picks a least-retried eligible photo. Ties
            // come back in no defined order.
            Cursor c = db.query("photos",
                                columns, "numRetries<? and insertionTime<?",
                                whereArgs, null, null,
                                "numRetries", "1");
            if (c.moveToFirst() == false) { // empty cursor
                c.close();
                return null;
            }
            String uriString = c.getString(0);
            Uri uri = Uri.parse(uriString);
            boolean isPublic = c.getInt(1) != 0;
            int maxWidth = c.getInt(2);
            int maxHeight = c.getInt(3);
            int numRetries = c.getInt(4); // current number of retries
            c.close();
            String whereArg[] = { uriString };
            // The extraction itself counts as an attempt. With maxRetries 5, a photo at 4 retries
            // is returned once more and deleted in the same transaction, so it is handed out at
            // most five times.
            if (numRetries + 1 == maxRetries) {
                Log.d("ljupload.UploadQueue.extract()",
                      "photo has reached max retries: " + uri);
                // Matching on uri affects every row with that URI, so duplicate entries share the
                // count and are removed together.
                db.delete("photos", "uri=?", whereArg);
            }
            else {
                ContentValues cv = new ContentValues();
                cv.put("numRetries", numRetries + 1);
                db.update("photos", cv, "uri=?", whereArg);
            }
            // Committed even when the row was deleted, because this final attempt is still
            // returned to the caller.
            db.setTransactionSuccessful();
            return new Photo(uri, isPublic,
                             maxWidth < 0 ? null
                             : new Upload.Limit(maxWidth, maxHeight)
                             );
        }
        finally {
            db.endTransaction();
        }
    }

    /** Call when a photo is successfully uploaded, to remove it from
        the queue.
    */
    public void success(Uri uri) {
        String whereArg[] = { uri.toString() };
        db.beginTransaction();
        try {
            // Removes every queued row for this URI, including duplicates.
            db.delete("photos", "uri=?", whereArg);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /** Is photo present in queue? */
    public boolean isPresent(Uri uri) {
        String columns[] = { "uri" };
        String whereArgs[] = { uri.toString() };
        db.beginTransaction();
        boolean result;
        try {
            Cursor c = db.query("photos", columns, "uri=?", whereArgs,
                                null, null, null, "1");
            // The limit of 1 is enough because only existence matters.
            result = c.getCount() > 0;
            c.close();
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        return result;
    }
}
