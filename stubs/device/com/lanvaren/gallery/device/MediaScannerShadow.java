// Device stand-in: the device's media scanner, which Robolectric lacks, as a shadow of
// MediaScannerConnection.scanFile. For each path it adds or updates the media store row of a file
// that exists (its bucket is its folder) and drops the row of one that is gone, then calls the
// listener with the path, as the device does. A video also gets a thumbnail row, pointing at a
// plain frame image written here, since no video can be decoded.
package com.lanvaren.gallery.device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {
    private static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg",
            "png", "image/png", "gif", "image/gif", "webp", "image/webp", "bmp", "image/bmp",
            "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska", "webm", "video/webm");

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // The listener is called on the calling thread before scanFile returns, unlike Android,
        // where the scan runs in the media scanner service and the listener is called later.
        for (String path : paths) {
            Uri uri = scan(context.getContentResolver(), new File(path));
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    static Uri scan(ContentResolver resolver, File file) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String mime = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        boolean video = mime != null && mime.startsWith("video/");
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri row = null;
        Cursor cursor = resolver.query(table, new String[]{"_id"}, "_data = ?", new String[]{path}, null);
        if (cursor.moveToFirst()) {
            row = ContentUris.withAppendedId(table, cursor.getLong(0));
        }
        cursor.close();
        if (!file.exists()) {
            if (row != null) {
                resolver.delete(row, null, null);
            }
            return null;
        }
        if (mime == null) {
            return null;
        }
        File folder = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("date_added", file.lastModified() / 1000);
        values.put("datetaken", file.lastModified());
        values.put("bucket_id", String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
        values.put("bucket_display_name", folder.getName());
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("mime_type", mime);
        if (row != null) {
            resolver.update(row, values, null, null);
            return row;
        }
        row = resolver.insert(table, values);
        if (video) {
            addThumbnail(resolver, folder, name, ContentUris.parseId(row));
        }
        return row;
    }

    private static void addThumbnail(ContentResolver resolver, File folder, String name, long videoId) {
        File frame = new File(new File(folder, ".thumbnails"), name + ".png");
        frame.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(frame)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues values = new ContentValues();
        values.put("_data", frame.getAbsolutePath());
        values.put("video_id", videoId);
        resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
    }
}
