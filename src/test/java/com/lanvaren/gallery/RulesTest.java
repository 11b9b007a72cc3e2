/*
 * Calls the helpers beneath the screens directly: GalleryDbHelper's lock row and recycle table,
 * file-name trimming, sample-size choice and scaling down. The activities, fragment and task are
 * created with new and never started, so these methods are checked without any views.
 */
package com.lanvaren.gallery;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanvaren.gallery.edit.EditImageActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the jobs: the lock's rows, file names, sample sizes and scaling down. */
public class RulesTest extends GalleryDevice {

    @Test
    public void thePasswordHintAndLockLiveInOneRowThatOutlivesThePreferences() {
        GalleryDbHelper store = new GalleryDbHelper(app);
        // A fresh database has no password, is not locked, and returns null for the password.
        assertFalse(store.isPassSet());
        assertFalse(store.isGalleryLocked());
        assertNull(store.getPassword());
        // Setting the lock flag before any password exists does not lock the gallery.
        store.setGalleryLock(1);
        assertFalse(store.isGalleryLocked());

        store.setPassword("1111", "first");
        // A second setPassword replaces the first, so image_info still holds exactly one row.
        store.setPassword("2222", "second");
        Cursor rows = store.getReadableDatabase().rawQuery("SELECT * FROM image_info", null);
        assertEquals(1, rows.getCount());
        rows.close();
        store.setGalleryLock(0);
        assertFalse(store.isGalleryLocked());

        // Clearing the "setting_data" preferences leaves the password, hint and flags intact,
        // because they live in the database.
        app.getSharedPreferences("setting_data", 0).edit().clear().commit();
        GalleryDbHelper reopened = new GalleryDbHelper(app);
        assertEquals("2222", reopened.getPassword());
        assertEquals("second", reopened.getHint());
        assertTrue(reopened.isPassSet());
        assertFalse(reopened.isGalleryLocked());
    }

    @Test
    public void recycleRowsAreAddedAndDroppedById() {
        GalleryDbHelper bin = new GalleryDbHelper(app);
        bin.insertRecycleImage("/a/one", "one");
        bin.insertRecycleImage("/a/two", "two");
        Cursor rows = bin.getRecycleCursor();
        assertTrue(rows.moveToFirst());
        // Deletes the first row by its id, which leaves only "two".
        bin.deleteRecycleImage(rows.getInt(rows.getColumnIndex(bin.recycleIdColumn)));
        rows.close();
        rows = bin.getRecycleCursor();
        assertEquals(1, rows.getCount());
        assertTrue(rows.moveToFirst());
        assertEquals("two", rows.getString(rows.getColumnIndex(bin.recycleImageNameColumn)));
    }

    @Test
    public void fileNamesLoseOnlyTheirLastExtension() {
        // Only the last extension is cut, so "a.b.jpg" becomes "a.b".
        assertEquals("a.b", new ViewImageActivity().getFileName(Uri.parse("/sdcard/DCIM/a.b.jpg")));
        // The second argument is null because only the name helper is used here.
        DeleteImagesTask2 recycle = new DeleteImagesTask2(app, null);
        assertEquals("IMG_1", recycle.getFileNameWithoutExtension(Uri.parse("/sdcard/DCIM/IMG_1.jpg")));
        // A name without a dot comes back unchanged.
        assertEquals("noextension", recycle.getFileNameWithoutExtension(Uri.parse("/sdcard/DCIM/noextension")));
    }

    @Test
    public void sampleSizesFollowTheShorterSideAndAreTwoForSmallImages() {
        BitmapFactory.Options landscape = new BitmapFactory.Options();
        landscape.outWidth = 4000;
        landscape.outHeight = 3000;
        BitmapFactory.Options small = new BitmapFactory.Options();
        small.outWidth = 300;
        small.outHeight = 400;
        BitmapFactory.Options portrait = new BitmapFactory.Options();
        portrait.outWidth = 1000;
        portrait.outHeight = 4000;
        ViewImageActivity viewer = new ViewImageActivity();
        FolderPhotosFragment folder = new FolderPhotosFragment();
        // For 4000×3000 against 512×512, the expected result is 6, so the size is not limited to
        // powers of two.
        assertEquals(6, viewer.calculateInSampleSize(landscape, 512, 512));
        assertEquals(6, folder.calculateInSampleSize(landscape, 512, 512));
        // 300×400 is already below the request, yet the expected size is still 2. Portrait
        // 1000×4000, with a shorter side of 1000, also gives 2.
        assertEquals(2, viewer.calculateInSampleSize(small, 512, 512));
        assertEquals(2, folder.calculateInSampleSize(portrait, 512, 512));
    }

    @Test
    public void scalingDownKeepsTheAspectOnTheLongSide() {
        Bitmap wide = Bitmap.createBitmap(5000, 100, Bitmap.Config.ARGB_8888);
        Bitmap tall = Bitmap.createBitmap(100, 5000, Bitmap.Config.ARGB_8888);
        Bitmap viewerWide = new ViewImageActivity().scaleDownBitmap(wide);
        // The viewer caps the long side at 4096. The short side scales with it and drops its
        // fraction: 100 × 4096 / 5000 = 81.92, which gives 81.
        assertEquals(4096, viewerWide.getWidth());
        assertEquals(81, viewerWide.getHeight());
        assertEquals(81, new ViewImageActivity().scaleDownBitmap(tall).getWidth());
        Bitmap editorTall = new EditImageActivity().scaleDown(tall);
        // The editor caps the long side at 2048: 100 × 2048 / 5000 = 40.96, which gives 40.
        assertEquals(40, editorTall.getWidth());
        assertEquals(2048, editorTall.getHeight());
        assertEquals(2048, new EditImageActivity().scaleDown(wide).getWidth());
    }
}
