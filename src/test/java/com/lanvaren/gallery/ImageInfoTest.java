/*
 * Checks the image info screen in two ways. One test writes a 64×48 red JPEG and adds EXIF make,
 * model and ISO tags. It then opens ImageInfoActivity with the file path in the "image_uri" extra
 * and gathers each row's label and value. The other test calls formatFileSize on a bare instance
 * to check decimal and binary units.
 */
package com.lanvaren.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImageInfoTest extends GalleryDevice {

    @Test
    public void theInfoScreenListsTheFileAndItsMetadata() throws Exception {
        File photo = picture("Camera", "red.jpg", Color.RED);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Lanvaren");
        exif.setAttribute(ExifInterface.TAG_MODEL, "L1");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        // saveAttributes rewrites the file after it was scanned, so the screen reads the new tags
        // from disk.
        exif.saveAttributes();
        ImageInfoActivity info = start(ImageInfoActivity.class, new Intent(app, ImageInfoActivity.class).putExtra("image_uri", photo.getPath()));

        // Keys are the label texts, including their trailing " :". Insertion order follows the
        // rows on screen.
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < info.infoContainer.getChildCount(); i++) {
            // Each row is expected to be a LinearLayout with the label as child 0 and the value as
            // child 1.
            LinearLayout row = (LinearLayout) info.infoContainer.getChildAt(i);
            rows.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
        }
        assertEquals("red.jpg", rows.get("Name :"));
        assertEquals("64 pixels", rows.get("Width :"));
        assertEquals("48 pixels", rows.get("Height :"));
        assertEquals("JPEG/JPG", rows.get("Type :"));
        assertEquals("Lanvaren", rows.get("Brand :"));
        assertEquals("L1", rows.get("Model :"));
        assertEquals("200", rows.get("ISO :"));
        // The JPEG's byte size is not fixed, so only the unit suffix is checked.
        assertTrue(rows.get("Size :").endsWith(" B") || rows.get("Size :").endsWith("kB"));
        // The date comes from the device clock, so only the row's presence is checked.
        assertTrue(rows.containsKey("Date :"));
        assertEquals(photo.getPath(), rows.get("File path :"));
    }

    @Test
    public void fileSizesAreShownInDecimalOrBinaryUnits() {
        // Created with new and never started, so formatFileSize must work without views.
        ImageInfoActivity info = new ImageInfoActivity();
        assertEquals("999 B", info.formatFileSize(999, true));
        // 1500 / 1000 = 1.5 gives "1.5 kB", and 1536 / 1024 = 1.5 gives "1.5 KiB". 999 is below
        // one unit and stays in bytes, and 5 000 000 / 1000² gives "5.0 MB".
        assertEquals("1.5 kB", info.formatFileSize(1500, true));
        assertEquals("1.5 KiB", info.formatFileSize(1536, false));
        assertEquals("5.0 MB", info.formatFileSize(5_000_000, true));
    }
}
