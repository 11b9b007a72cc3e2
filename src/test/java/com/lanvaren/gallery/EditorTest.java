/*
 * Drives EditImageActivity under Robolectric using helpers inherited from GalleryDevice, such as
 * start, picture, waitFor, idle, toast, rows and dialogButton. Each test writes an image into
 * storage, opens the editor on it and waits until the edit view holds a drawable. It then presses
 * the editor's buttons and checks the shown bitmap's centre pixel or size. The tests cover
 * filters, the four adjustments, rotation and mirroring, the compare overlay, the crop round trip,
 * the unsaved-edit prompt and ACTION_EDIT intents with and without an image.
 */
package com.lanvaren.gallery;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanvaren.gallery.edit.EditImageActivity;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends GalleryDevice {
    /**
     * Its red, green and blue all differ, so greying, hue turns and saturation changes all show in
     * one pixel.
     */
    private static final int COLOUR = Color.rgb(200, 100, 50);
    EditImageActivity editor;
    File photo;

    /**
     * Waits until the edit view has a drawable, so shown() and centre() have a bitmap to read.
     */
    private EditImageActivity edit(Intent intent) {
        editor = start(EditImageActivity.class, intent);
        ImageView view = editor.findViewById(R.id.edit_image_view);
        waitFor(() -> view.getDrawable() != null);
        return editor;
    }

    private EditImageActivity editPhoto() throws Exception {
        // A single-colour image, so the centre pixel stands for the whole picture and can be
        // compared with COLOUR.
        photo = picture("Camera", "photo.png", COLOUR);
        return edit(new Intent(app, EditImageActivity.class).putExtra("image_uri", photo.getPath()));
    }

    private Bitmap shown() {
        // Expects a BitmapDrawable in the edit view; the cast fails with any other drawable.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.edit_image_view)).getDrawable()).getBitmap();
    }

    private int centre() {
        Bitmap bitmap = shown();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private boolean visible(int id) {
        return editor.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens an adjustment and lets go of its bar at the given progress. */
    private int adjust(int tool, int progress) {
        editor.findViewById(tool).performClick();
        return drag(progress);
    }

    /** Lets go of the open adjustment's bar at the given progress. */
    private int drag(int progress) {
        SeekBar bar = editor.findViewById(R.id.seekBar);
        bar.setProgress(progress);
        // Calls the bar's own onStopTrackingTouch, which reports the release to its listener as a
        // lifted finger would. This is where the test expects the adjustment to be applied.
        ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
        return centre();
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (1,1) with no meta state. Only the action matters to the compare
        // button.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void aFilterIsPreviewedSavedAndDoneWritesAJpeg() throws Exception {
        editPhoto();
        editor.findViewById(R.id.filter_image).performClick();
        idle(500);
        android.support.v7.widget.RecyclerView filters = editor.findViewById(R.id.filterListView);
        // 25 filter entries are expected. The first two thumbnails must differ at (5,5), showing
        // each is drawn with its own filter.
        assertEquals(25, filters.getAdapter().getItemCount());
        ImageView first = filters.getChildAt(0).findViewById(R.id.imageThumb);
        ImageView second = filters.getChildAt(1).findViewById(R.id.imageThumb);
        Bitmap firstThumb = ((BitmapDrawable) first.getDrawable()).getBitmap();
        Bitmap secondThumb = ((BitmapDrawable) second.getDrawable()).getBitmap();
        assertNotEquals(firstThumb.getPixel(5, 5), secondThumb.getPixel(5, 5));

        first.performClick();
        // The ints are compared as doubles with a delta of 0x030303 (197379), so packed colours
        // within that numeric distance pass.
        assertEquals(firstThumb.getPixel(5, 5), centre(), 0x030303);
        assertNotEquals(COLOUR, centre());
        // An applied but unsaved filter shows save and hides done. Pressing save swaps the two.
        assertTrue(visible(R.id.save_image));
        assertFalse(visible(R.id.done_editing));
        editor.findViewById(R.id.save_image).performClick();
        assertFalse(visible(R.id.save_image));
        assertTrue(visible(R.id.done_editing));

        editor.findViewById(R.id.done_editing).performClick();
        // The save goes under LanvaRen/SaveImages in storage, named IM_ then an 8-digit group, an
        // underscore, a 6-digit group and .jpg.
        File[] saved = new File(storage, "LanvaRen/SaveImages").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("IM_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(saved[0].getName() + " is saved.", toast());
        // Two image rows: the source photo and the newly saved file.
        assertEquals(2, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theAdjustmentsChangeTheColoursAndLeaveThemAtTheirNeutralPoint() throws Exception {
        editPhoto();
        editor.findViewById(R.id.adjust_image).performClick();

        // Brightness is neutral at 0: the colour is unchanged and save stays hidden. Contrast, hue
        // and saturation are neutral at 50 below.
        assertEquals(COLOUR, adjust(R.id.brightness, 0));
        assertFalse(visible(R.id.save_image));
        int brighter = adjust(R.id.brightness, 128);
        // At 128, COLOUR's green of 100 must pass 150 and its blue of 50 must pass 120.
        assertTrue(Color.green(brighter) > 150 && Color.blue(brighter) > 120);
        assertTrue(visible(R.id.save_image));

        assertEquals(COLOUR, adjust(R.id.contras, 50), 0x020202);
        assertFalse(visible(R.id.save_image));
        int contrast = adjust(R.id.contras, 100);
        // Full contrast pushes red from 200 above 250 and blue from 50 below 10.
        assertTrue(Color.red(contrast) > 250 && Color.blue(contrast) < 10);

        assertEquals(COLOUR, adjust(R.id.hue, 50), 0x020202);
        int turned = adjust(R.id.hue, 0);
        // Hue at 0 turns the red-led colour until blue outweighs red.
        assertTrue(Color.blue(turned) > Color.red(turned));

        int grey = adjust(R.id.saturation, 0);
        // Saturation 0 is grey: red and blue within 2 of each other.
        assertEquals(Color.red(grey), Color.blue(grey), 2);
        assertEquals(COLOUR, adjust(R.id.saturation, 50), 0x020202);
        int vivid = adjust(R.id.saturation, 100);
        assertTrue(Color.red(vivid) > 240 && Color.blue(vivid) < 10);

        // A saved step stays as saved when the same bar is dragged again and discarded.
        grey = drag(0);
        // Saving fixes the grey result. The later drag to 100 is unsaved, so back discards it and
        // the screen returns exactly to grey.
        editor.findViewById(R.id.save_image).performClick();
        drag(100);
        editor.onBackPressed();
        assertEquals(grey, centre());
    }

    @Test
    public void rotateMirrorAndCompare() throws Exception {
        photo = new File(storage, "Camera/halves.png");
        photo.getParentFile().mkdirs();
        // A 40x20 image with the left half red and the right half blue, so every turn and flip
        // moves a known colour to a known place.
        Bitmap halves = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                halves.setPixel(x, y, Color.BLUE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit(new Intent(app, EditImageActivity.class).putExtra("image_uri", photo.getPath()));
        editor.findViewById(R.id.rotate_image).performClick();
        editor.findViewById(R.id.rotate_right).performClick();
        // Turning right gives 20 wide by 40 tall. Red at (10,5), near the top, shows the old left
        // half is now on top.
        assertEquals(20, shown().getWidth());
        assertEquals(Color.RED, shown().getPixel(10, 5));
        editor.findViewById(R.id.rotate_left).performClick();
        assertEquals(40, shown().getWidth());
        editor.findViewById(R.id.mirror_h).performClick();
        // Back at 40x20, the horizontal mirror puts blue on the left.
        assertEquals(Color.BLUE, shown().getPixel(5, 10));
        editor.findViewById(R.id.mirror_v).performClick();
        // The vertical mirror keeps blue on the left side, so (5,18) near the bottom is still
        // blue.
        assertEquals(Color.BLUE, shown().getPixel(5, 18));

        View compare = editor.findViewById(R.id.compare_image);
        // A MOVE shows the compare view in place of the edit view, and UP restores the edit view.
        touch(compare, MotionEvent.ACTION_MOVE);
        assertTrue(visible(R.id.compare_imageView));
        assertFalse(visible(R.id.edit_image_view));
        touch(compare, MotionEvent.ACTION_UP);
        assertFalse(visible(R.id.compare_imageView));
        assertTrue(visible(R.id.edit_image_view));
    }

    @Test
    public void theCropScreenTakesTheImageAndGivesBackTheCrop() throws Exception {
        editPhoto();
        editor.findViewById(R.id.crop_image).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The editor must start CropImageActivity with request code 6709 and the source file as
        // the intent's data.
        assertEquals(6709, crop.requestCode);
        assertEquals(photo.getPath(), crop.intent.getData().getPath());

        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap cropped = Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.MAGENTA);
        // Writes a 10x6 magenta PNG at the EXTRA_OUTPUT path, as the crop screen would, before
        // returning RESULT_OK with that output.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        assertEquals(10, shown().getWidth());
        assertEquals(Color.MAGENTA, centre());
        assertTrue(visible(R.id.done_editing));

        // Result code 404 with an "error" extra: the exception's message is shown as a toast.
        shadowOf(editor).receiveResult(crop.intent, 404, new Intent().putExtra("error", new IllegalStateException("no room")));
        assertEquals("no room", toast());
    }

    @Test
    public void leavingAsksOnlyWhenAnEditIsUnsaved() throws Exception {
        editPhoto();
        editor.findViewById(R.id.rotate_image).performClick();
        editor.findViewById(R.id.rotate_right).performClick();
        // One back with an unsaved rotation undoes it and keeps the editor open. The width is back
        // to the photo's 64 and save is hidden.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals(64, shown().getWidth());
        assertFalse(visible(R.id.save_image));

        editor.findViewById(R.id.rotate_image).performClick();
        editor.findViewById(R.id.rotate_right).performClick();
        editor.findViewById(R.id.save_image).performClick();
        // After a save, two backs still leave the editor open. The dialog's recycle_btn then
        // finishes it without writing anything to LanvaRen/SaveImages.
        editor.onBackPressed();
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        dialogButton(R.id.recycle_btn).performClick();
        assertTrue(editor.isFinishing());
        assertFalse(new File(storage, "LanvaRen/SaveImages").exists());

        // A freshly opened, unedited photo finishes on the first back.
        EditImageActivity unchanged = editPhoto();
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
    }

    @Test
    public void anEditIntentWithNoImageToastsOnceAndFinishes() {
        // ACTION_EDIT with no data: after the first toast and another 300 ms, exactly one toast
        // has been shown and the editor is finishing.
        editor = start(EditImageActivity.class, new Intent(Intent.ACTION_EDIT).setClass(app, EditImageActivity.class));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        idle(300);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("This action cannot be performed", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anEditIntentFromAnotherAppOpensTheMediaStoreImage() throws Exception {
        File file = picture("Camera", "shared.png", COLOUR);
        // Only this one picture has been written, so the first row's id is that picture's.
        Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, null);
        assertTrue(row.moveToFirst());
        Uri content = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        row.close();
        edit(new Intent(Intent.ACTION_EDIT).setClass(app, EditImageActivity.class).setDataAndType(content, "image/*"));
        assertEquals(COLOUR, centre());
        editor.findViewById(R.id.crop_image).performClick();
        // The content URI is resolved to the file's path, which then becomes the crop intent's
        // data.
        assertEquals(file.getPath(), shadowOf(editor).getNextStartedActivityForResult().intent.getData().getPath());
    }
}
