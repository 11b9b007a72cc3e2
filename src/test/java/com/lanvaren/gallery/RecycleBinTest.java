/*
 * Checks RecycleActivity against files placed straight into LanvaRen/RecycleImage, each with a
 * matching GalleryDbHelper row. Tapping a tile opens a dialog. recycle_btn restores the image as a
 * JPEG in LanvaRen/RestoredImages and adds it to the media store, while bottomDialog_ok deletes it
 * for good. Other tests cover a file that cannot be decoded, which stays in the bin, and
 * blurBitmap, which must return a new bitmap.
 */
package com.lanvaren.gallery;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class RecycleBinTest extends GalleryDevice {

    private File binned(String name, int color) throws Exception {
        // Named without an extension, as the delete flow names files it moves into the bin.
        File file = new File(storage, "LanvaRen/RecycleImage/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Adds the bin row so the screen lists the file, as after a real move into the bin.
        new GalleryDbHelper(app).insertRecycleImage(file.getPath(), name);
        return file;
    }

    @Test
    public void theBinRestoresDeletesAndShowsWhenEmpty() throws Exception {
        File blue = binned("blue", Color.BLUE);
        File red = binned("red", Color.RED);
        RecycleActivity bin = start(RecycleActivity.class);
        assertEquals("Recycle Bin (2)", title(bin));
        assertEquals(2, bin.gridView.getCount());

        // Blue was binned first and sits at position 0, so it is the one restored.
        bin.gridView.performItemClick(bin.gridView.getChildAt(0), 0, 0);
        dialogButton(R.id.recycle_btn).performClick();
        File restored = new File(storage, "LanvaRen/RestoredImages/blue.jpeg");
        assertTrue(restored.exists());
        assertFalse(blue.exists());
        // Nothing else was scanned in this test, so the single media row is the restored blue
        // file.
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals(1, new GalleryDbHelper(app).getRecycleCursor().getCount());
        assertEquals("Recycle Bin (1)", title(bin));

        // Lets the grid rebuild after the restore before the next tap.
        idle(300);
        bin.gridView.performItemClick(bin.gridView.getChildAt(0), 0, 0);
        dialogButton(R.id.bottomDialog_ok).performClick();
        assertEquals(0, new GalleryDbHelper(app).getRecycleCursor().getCount());
        assertFalse(red.exists());
        assertEquals("Recycle Bin (0)", title(bin));
        assertEquals(View.GONE, bin.gridView.getVisibility());
        assertEquals(View.VISIBLE, bin.emptyView.getVisibility());
    }

    @Test
    public void anImageThatCantBeReadStaysInTheBin() throws Exception {
        File broken = binned("broken", Color.BLUE);
        // Overwrites the JPEG with four bytes that cannot be decoded as an image.
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        RecycleActivity bin = start(RecycleActivity.class);
        bin.gridView.performItemClick(bin.gridView.getChildAt(0), 0, 0);
        dialogButton(R.id.recycle_btn).performClick();
        assertEquals("Image can't be restored!", toast());
        assertTrue(broken.exists());
        assertEquals(1, new GalleryDbHelper(app).getRecycleCursor().getCount());
    }

    @Test
    public void theBlurredBackgroundLeavesTheWallpaperAsItWas() {
        int[] colors = new int[16];
        Arrays.fill(colors, Color.RED);
        // Index 5 in a 4-wide array is row 1, column 1, the pixel read below.
        colors[5] = Color.BLUE;
        Bitmap wallpaper = Bitmap.createBitmap(colors, 4, 4, Bitmap.Config.ARGB_8888);
        Bitmap blurred = start(RecycleActivity.class).blurBitmap(app, wallpaper);
        // The blurred bitmap must be a separate object. The original keeps its blue pixel, and the
        // blurred one mixes in the red around it.
        assertNotSame(wallpaper, blurred);
        assertEquals(Color.BLUE, wallpaper.getPixel(1, 1));
        assertNotEquals(Color.BLUE, blurred.getPixel(1, 1));
    }
}
