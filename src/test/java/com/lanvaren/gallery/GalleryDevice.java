/*
 * Gives each Robolectric test a fresh device: the application, a TrackedMediaStore registered for
 * the "media" authority with its cursor list emptied, and the external storage directory.
 * picture() writes a small JPEG, makes its modification time newer than the one before, and hands
 * it to the shadowed media scanner. start() and idle() move the main looper forward in 100 ms
 * steps, with short real sleeps between steps so that background threads can progress. waitFor()
 * polls a condition through idle(). The remaining helpers read what a test needs to check: the
 * title, the latest toast, dialog or popup, the next started intent, and row and open-cursor
 * counts.
 */
package com.lanvaren.gallery;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvaren.gallery.device.MediaImagesShadow;
import com.lanvaren.gallery.device.MediaScannerShadow;
import com.lanvaren.gallery.device.MediaStoreProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device the tests run on: the media store and scanner, pictures on its storage, the looper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerShadow.class, MediaImagesShadow.class}, qualifiers = "w400dp-h800dp-xhdpi")
public abstract class GalleryDevice {
    protected Application app;
    protected File storage;
    // Starts from a fixed epoch-millisecond value. JUnit makes a new instance for each test, so
    // every test starts here again.
    private long clock = 1_600_000_000_000L;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // The media store URIs use the "media" authority, so resolver queries for images reach
        // this provider.
        Robolectric.setupContentProvider(TrackedMediaStore.class, "media");
        // The list is static and outlives a single test, so it is emptied here to make
        // openCursors() count only this test's cursors.
        TrackedMediaStore.cursors.clear();
        storage = Environment.getExternalStorageDirectory();
    }

    /** Writes a JPEG of one colour into the folder and has the media scanner index it; each one is newer. */
    protected File picture(String folder, String name, int color) throws IOException {
        File file = new File(new File(storage, folder), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The clock moves 10 s before each stamp, so the third picture of a test is stamped base +
        // 30 000 ms and sorts ahead of the first two by date.
        clock += 10_000;
        file.setLastModified(clock);
        // Scanning comes after the file is written and stamped, so the index sees the finished
        // file.
        scan(file);
        return file;
    }

    /** The media store, keeping each cursor it hands out so that a test can count those left open. */
    public static class TrackedMediaStore extends MediaStoreProvider {
        /**
         * Static because Robolectric creates the provider instance, so tests reach the recorded
         * cursors through the class.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Every cursor is recorded, including ones the caller closes later. openCursors()
            // decides which ones still count by checking isClosed().
            cursors.add(cursor);
            return cursor;
        }
    }

    // Counts the recorded cursors that are still open: three recorded with one closed gives 2.
    protected static int openCursors() {
        int open = 0;
        for (Cursor cursor : TrackedMediaStore.cursors) {
            open += cursor.isClosed() ? 0 : 1;
        }
        return open;
    }

    protected void scan(File file) {
        MediaScannerConnection.scanFile(app, new String[]{file.getPath()}, null, null);
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible. The
        // 500 ms idle then lets its first loads finish.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle(500);
        return started;
    }

    protected <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(app, activity));
    }

    /** Runs the main looper for a while, letting background threads (AsyncTask, Glide) work too. */
    protected void idle(long millis) {
        // Runs in whole 100 ms steps. For example, 250 runs three steps (0, 100, 200), so the time
        // rounds up, and zero or less runs no step.
        for (long spent = 0; spent < millis; spent += 100) {
            // idleFor only runs work posted to the main looper. The real 10 ms sleep gives worker
            // threads, which the shadow clock does not drive, a chance to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrows as an unchecked exception so the helper needs no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    protected void waitFor(BooleanSupplier done) {
        // Allows at most 200 rounds of idle(100): 20 s of looper time and about 2 s of real
        // sleeping.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(100);
        }
        // Checks once more after the loop, so a condition that turned true on the last round still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    protected int rows(Uri table) {
        Cursor cursor = app.getContentResolver().query(table, null, null, null, null);
        int count = cursor.getCount();
        // Closes the cursor right after counting, so the check leaves no cursor of its own open.
        cursor.close();
        return count;
    }

    protected static String text(View root, int id) {
        // The id must name a TextView under root. Otherwise this throws a NullPointerException or
        // a ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String title(Activity activity) {
        // Searches the whole decor view, so the title is found wherever the layout puts it.
        return text(activity.getWindow().getDecorView(), R.id.title);
    }

    /** The text of the app's custom toast, or of a plain one. */
    protected static String toast() {
        View view = ShadowToast.getLatestToast().getView();
        // A toast with its own view is read from its R.id.text child. A toast without a view falls
        // back to its plain text.
        return view == null ? ShadowToast.getTextOfLatestToast() : text(view, R.id.text);
    }

    protected static View dialogButton(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    protected Intent nextStarted(Activity activity) {
        // Each call takes the intent off the shadow's queue, so a second call returns the next
        // intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }
}
