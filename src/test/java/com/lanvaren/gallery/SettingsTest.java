/*
 * Drives the settings screen under Robolectric: each test opens Setting_Activity with extra "from"
 * set to "main_page" and clicks its views. It then checks the texts and visibilities, the values
 * stored in the "setting_data" preferences, the lock state read back through GalleryDbHelper, the
 * intents the clicks start, and the deletion of the cache directory.
 */
package com.lanvaren.gallery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends GalleryDevice {

    private Setting_Activity open() {
        return start(Setting_Activity.class, new Intent(app, Setting_Activity.class).putExtra("from", "main_page"));
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the assertions read the column count and the brightness
        // flag from this file.
        return app.getSharedPreferences("setting_data", 0);
    }

    @Test
    public void columnsStayBetweenTwoAndFour() {
        Setting_Activity settings = open();
        // One click on plus is expected to give 4 and hide plus, so the screen starts at 3. Two
        // minus clicks then go 4 to 3 to 2, hiding minus at the bottom and showing plus again.
        settings.plusColumn.performClick();
        assertEquals("4", settings.numberOfColumn.getText().toString());
        assertEquals(View.INVISIBLE, settings.plusColumn.getVisibility());
        // The default of 0 makes this check fail if the click stored nothing.
        assertEquals(4, prefs().getInt("noOfColumns", 0));
        settings.minusColumn.performClick();
        settings.minusColumn.performClick();
        assertEquals(2, prefs().getInt("noOfColumns", 0));
        assertEquals(View.INVISIBLE, settings.minusColumn.getVisibility());
        assertEquals(View.VISIBLE, settings.plusColumn.getVisibility());
    }

    @Test
    public void brightnessAndTheLockToggle() {
        // A password is stored before the screen opens, so the lock starts on: the toggle reads
        // "On" and the set-password layout is gone.
        new GalleryDbHelper(app).setPassword("1234", "cat");
        Setting_Activity settings = open();
        settings.brightnessToggle.performClick();
        assertEquals("Off", settings.brightnessToggle.getText().toString());
        // The default of true means only a stored false passes.
        assertFalse(prefs().getBoolean("smart_brightness", true));

        assertEquals(View.GONE, settings.setGalleryPassLayout.getVisibility());
        assertEquals("On", settings.galleryOnOff.getText().toString());
        settings.galleryOnOff.performClick();
        assertEquals("Off", settings.galleryOnOff.getText().toString());
        // The lock state is read back after each toggle, so both Off and On must reach the
        // database.
        assertFalse(new GalleryDbHelper(app).isGalleryLocked());
        settings.galleryOnOff.performClick();
        assertTrue(new GalleryDbHelper(app).isGalleryLocked());

        settings.resetGalleryPass.performClick();
        // A missing extra reads as false, so the reset must start an activity with setPass set to
        // true.
        assertTrue(nextStarted(settings).getBooleanExtra("setPass", false));
    }

    @Test
    public void cameraRecycleBinRateUsAndAbout() {
        Setting_Activity settings = open();
        settings.openCameraView.performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(settings).getAction());
        settings = open();
        settings.recycleBinLayout.performClick();
        assertEquals(RecycleActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        settings = open();
        settings.rateUsView.performClick();
        assertEquals("market://details?id=com.lanvaren.gallery", nextStarted(settings).getData().toString());
        settings.aboutUsView.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialogButton(R.id.buttonOk).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void clearCacheDeletesTheCacheDepthFirst() throws Exception {
        File nested = new File(app.getCacheDir(), "glide/part");
        nested.mkdirs();
        assertTrue(new File(nested, "x.bin").createNewFile());
        Setting_Activity settings = open();
        settings.clearCacheView.performClick();
        // cache/glide still held a folder with a file, and File.delete fails on a non-empty
        // directory, so its absence means the contents were removed first.
        assertFalse(nested.getParentFile().exists());
        assertEquals("Cache cleared successfully.", toast());

        // Null or a missing path gives false; an existing plain file gives true and is removed.
        assertFalse(settings.deleteRecursively(null));
        assertFalse(settings.deleteRecursively(new File(storage, "missing")));
        File file = new File(storage, "one.txt");
        assertTrue(file.createNewFile());
        assertTrue(settings.deleteRecursively(file));
        assertFalse(file.exists());
    }
}
