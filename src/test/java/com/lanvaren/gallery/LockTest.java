/*
 * Drives GalleryLockActivity as an unlock screen and, with the "setPass" extra, as a set-password
 * screen, including the path from settings into it. Codes are stored through
 * GalleryDbHelper.setPassword and typed by clicking the keypad buttons one digit at a time.
 * Results are read from the next started intent, the vibrator shadow's duration, the latest toast,
 * the password field and the hint popup. In set mode, a code must be entered twice and then given
 * a hint before anything is stored.
 */
package com.lanvaren.gallery;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockTest extends GalleryDevice {
    /**
     * Ordered by digit value, so KEYS[3] is btn_three.
     */
    private static final int[] KEYS = {R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four,
            R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine};

    private static void type(GalleryLockActivity lock, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' turns '7' into 7. Any character other than 0–9 would index outside KEYS.
            lock.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    private long vibrated() {
        // The shadow reports the duration of the most recent vibrate call.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private GalleryLockActivity setMode() {
        Intent intent = new Intent(app, GalleryLockActivity.class).putExtra("setPass", true);
        return start(GalleryLockActivity.class, intent);
    }

    @Test
    public void withoutLockTheMainScreenOpensAtOnce() {
        GalleryLockActivity lock = start(GalleryLockActivity.class);
        // With no password stored, the lock passes straight through to MainActivity and finishes
        // itself.
        assertEquals(MainActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void theRightCodeOpensTheMainScreen() {
        new GalleryDbHelper(app).setPassword("1234", "cat");
        GalleryLockActivity lock = start(GalleryLockActivity.class);
        // With a password stored, nothing starts until the code is typed.
        assertNull(nextStarted(lock));
        type(lock, "1234");
        assertEquals(MainActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
    }

    @Test
    public void aWrongCodeVibratesToastsAndClears() {
        new GalleryDbHelper(app).setPassword("1234", "cat");
        GalleryLockActivity lock = start(GalleryLockActivity.class);
        type(lock, "12");
        lock.removeButton.performClick();
        assertEquals("1", lock.passwordView.getText().toString());
        // After "12" and one remove, the field holds "1". Typing 5, 6, 7 makes "1567", a full
        // four-digit wrong code that is checked at once.
        type(lock, "567");
        assertEquals(80, vibrated());
        assertEquals("Wrong Password! Try again.", toast());
        assertEquals("", lock.passwordView.getText().toString());
        assertNull(nextStarted(lock));
    }

    @Test
    public void theHintButtonShowsTheHint() {
        new GalleryDbHelper(app).setPassword("1234", "cat");
        GalleryLockActivity lock = start(GalleryLockActivity.class);
        lock.findViewById(R.id.hint_text).performClick();
        assertEquals("Hint : cat", toast());
    }

    @Test
    public void settingsSetsThePasswordAfterConfirmationAndHint() {
        Setting_Activity settings = start(Setting_Activity.class, new Intent(app, Setting_Activity.class).putExtra("from", "main_page"));
        // Settings opened from the main page starts the lock screen in set mode. The started
        // intent is taken and then run below.
        settings.findViewById(R.id.set_gallery_pass).performClick();
        Intent intent = nextStarted(settings);
        assertTrue(intent.getBooleanExtra("setPass", false));

        GalleryLockActivity lock = start(GalleryLockActivity.class, intent);
        assertEquals("Set Password", text(lock.getWindow().getDecorView(), R.id.password_label));
        type(lock, "2468");
        assertEquals("Confirm Password", text(lock.getWindow().getDecorView(), R.id.password_label));
        type(lock, "2468");
        // The hint popup appears only after the confirmation matches. Its field is kept here so it
        // can be filled before the second OK.
        EditText hint = popup().findViewById(R.id.edit_text);
        // OK with an empty hint is refused, and nothing is stored yet.
        popup().findViewById(R.id.ok_button).performClick();
        assertEquals("Hint is mandatory for lock", toast());
        GalleryDbHelper store = new GalleryDbHelper(app);
        assertFalse(store.isPassSet());

        hint.setText("even");
        popup().findViewById(R.id.ok_button).performClick();
        assertEquals("2468", store.getPassword());
        assertEquals("even", store.getHint());
        assertTrue(store.isGalleryLocked());
        assertTrue(lock.isFinishing());
        // The lock data lives in the app's own database path under ".gallery_memory", not in a
        // hidden folder on external storage.
        assertTrue(app.getDatabasePath(".gallery_memory").exists());
        assertFalse(new File(storage, ".important/.gallery_memory").exists());
    }

    /** A wallpaper that this app may not read. */
    @Implements(WallpaperManager.class)
    public static class UnreadableWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            throw new SecurityException("no permission to read the wallpaper");
        }
    }

    @Test
    @Config(shadows = UnreadableWallpaper.class)
    public void theKeypadWorksWhenTheWallpaperCantBeRead() {
        new GalleryDbHelper(app).setPassword("1234", "cat");
        GalleryLockActivity lock = start(GalleryLockActivity.class);
        type(lock, "1234");
        assertEquals(MainActivity.class.getName(), nextStarted(lock).getComponent().getClassName());
    }

    @Test
    public void aMismatchedConfirmationIsRefused() {
        GalleryLockActivity lock = setMode();
        type(lock, "1111");
        // The confirmation differs from the first entry, so it is rejected and the field is
        // cleared.
        type(lock, "2222");
        assertEquals("Password and Confirm password must match", toast());
        assertEquals(80, vibrated());
        assertEquals("", lock.passwordView.getText().toString());
        // No popup means the hint step was never reached.
        assertNull(shadowOf(app).getLatestPopupWindow());
        assertFalse(new GalleryDbHelper(app).isPassSet());
    }
}
