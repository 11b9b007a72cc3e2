// Device stand-in: the device's media store, which Robolectric lacks. A content provider for the
// authority "media" over SQLite, answering MediaStore.Images.Media, MediaStore.Video.Media and
// MediaStore.Video.Thumbnails with the columns the app reads. Selections are taken as they are,
// wrapped in parentheses as Android's SQLiteQueryBuilder does. Deleting an image or video row
// deletes its file, as the device does. The start and the tests register it; the app never names it.
package com.lanvaren.gallery.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String MEDIA = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, orientation INTEGER DEFAULT 0,"
            + " date_added INTEGER, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT, title TEXT, mime_type TEXT)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database, so the rows last only as long as this provider, unlike the
        // device's media store, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images " + MEDIA);
        db.execSQL("CREATE TABLE video " + MEDIA);
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, video_id INTEGER)");
        return true;
    }

    /** content://media/external/images/media, .../video/media or .../video/thumbnails, with an optional row id. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(1).equals("images")) {
            return "images";
        }
        return segments.get(2).equals("thumbnails") ? "thumbnails" : "video";
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 4) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        Cursor cursor = builder.query(db, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (!table.equals("thumbnails")) {
            Cursor files = query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            while (files.moveToNext()) {
                new File(files.getString(0)).delete();
            }
            files.close();
        }
        int count = db.delete(table, where(uri, selection), args(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor row = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            row.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub; Android's media provider gives MIME types for these URIs.
        return null;
    }
}
