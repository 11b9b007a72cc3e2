/*
 * Tests ViewImageActivity over three pictures, red.jpg and green.jpg in Camera and blue.jpg in
 * Trips, opened at position 1 as if from "AllPhotosFragment"; a fresh viewer is started before
 * each test. The tests click the bar buttons and the options menu. They check the title, the
 * intents started (often wrapped in a chooser), the files on storage, the row count of the media
 * store's image table, the adapter and the recycle bin. The helpers page, option, shown and chosen
 * wrap the repeated steps.
 */
package com.lanvaren.gallery;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvaren.gallery.edit.EditImageActivity;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewerTest extends GalleryDevice {
    File red, green, blue;
    ViewImageActivity viewer;

    @Before
    public void pictures() throws Exception {
        red = picture("Camera", "red.jpg", Color.RED);
        green = picture("Camera", "green.jpg", Color.GREEN);
        blue = picture("Trips", "blue.jpg", Color.BLUE);
        // Going by the assertions, position 1 holds green.jpg and position 2 holds red.jpg.
        Intent intent = new Intent(app, ViewImageActivity.class).putExtra("position", 1).putExtra("from", "AllPhotosFragment");
        viewer = start(ViewImageActivity.class, intent);
    }

    private View page(int position) {
        // Pages carry their position as a tag; findViewWithTag gives null for a page the pager has
        // not built.
        return viewer.viewPager.findViewWithTag(position);
    }

    private void option(int id) {
        viewer.optionsButton.performClick();
        // The entry sits in optionsView, so the options button is clicked first; the idle lets
        // posted work run before the caller checks.
        viewer.optionsView.findViewById(id).performClick();
        idle(300);
    }

    private String imageTitle() {
        return text(viewer.getWindow().getDecorView(), R.id.image_title);
    }

    private Bitmap shown(int position) {
        // Casts to BitmapDrawable, so a page showing another drawable type throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) page(position).findViewById(R.id.imgview_viewpager)).getDrawable()).getBitmap();
    }

    private Intent chosen() {
        // A chooser built by Intent.createChooser keeps the real request in EXTRA_INTENT; this
        // unwraps it.
        return nextStarted(viewer).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theViewerPagesFromTheTappedImageTogglesItsBarsAndLoadsTheFullImage() {
        assertEquals("green.jpg", imageTitle());
        PhotoView full = page(1).findViewById(R.id.clear_image_view);
        // Each page has a second, full-image PhotoView besides the main one; the test waits until
        // it is visible with a drawable.
        waitFor(() -> full.getVisibility() == View.VISIBLE && full.getDrawable() != null);

        PhotoView image = page(1).findViewById(R.id.imgview_viewpager);
        // The first tap is expected to hide both bars, and the second to show the top bar again.
        image.getOnViewTapListener().onViewTap(image, 1, 1);
        idle(300);
        assertEquals(View.INVISIBLE, viewer.topView.getVisibility());
        assertEquals(View.INVISIBLE, viewer.bottomView.getVisibility());
        image.getOnViewTapListener().onViewTap(image, 1, 1);
        idle(300);
        assertEquals(View.VISIBLE, viewer.topView.getVisibility());

        viewer.viewPager.setCurrentItem(2);
        idle(300);
        assertEquals("red.jpg", imageTitle());
    }

    @Test
    public void theBarButtonsOpenInfoShareAndTheEditors() {
        viewer.infoButton.performClick();
        Intent info = nextStarted(viewer);
        assertEquals(ImageInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(green.getPath(), info.getStringExtra("image_uri"));

        viewer.shareButton.performClick();
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(green), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A short click goes through a chooser with ACTION_EDIT. A long click starts
        // EditImageActivity directly, so its intent is read without unwrapping.
        viewer.editButton.performClick();
        Intent editWith = chosen();
        assertEquals(Intent.ACTION_EDIT, editWith.getAction());
        assertEquals("image/*", editWith.getType());
        assertEquals(Uri.fromFile(green), editWith.getData());

        viewer.editButton.performLongClick();
        Intent edit = nextStarted(viewer);
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(green.getPath(), edit.getStringExtra("image_uri"));
    }

    @Test
    public void deleteRemovesTheImageForGood() {
        viewer.deleteButton.performClick();
        // Trace: of three images, green at position 1 is deleted for good, so its file and row go
        // (3 rows to 2). The adapter shrinks to 2, and red, which was at 2, now shows at 1.
        dialogButton(R.id.bottomDialog_ok).performClick();
        assertFalse(green.exists());
        assertEquals(2, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals(2, viewer.adapter.getCount());
        assertEquals("red.jpg", imageTitle());
    }

    @Test
    public void theRecycleBinButtonKeepsACopyInTheBin() {
        viewer.deleteButton.performClick();
        dialogButton(R.id.recycle_btn).performClick();
        assertFalse(green.exists());
        assertEquals(2, viewer.adapter.getCount());
        android.database.Cursor bin = new GalleryDbHelper(app).getRecycleCursor();
        assertTrue(bin.moveToFirst());
        // The bin row names the image without its extension and points at a file that still
        // exists, while the original is gone.
        assertEquals("green", bin.getString(bin.getColumnIndex("recycle_image_name")));
        assertTrue(new File(bin.getString(bin.getColumnIndex("recycle_img_path"))).exists());
    }

    @Test
    public void whenTheBinCantBeWrittenTheImageStays() throws Exception {
        // A plain file named RecycleImage is created at the storage root first; the test expects
        // the image to stay, with its row and an empty bin.
        assertTrue(new File(storage, "RecycleImage").createNewFile());
        viewer.deleteButton.performClick();
        dialogButton(R.id.recycle_btn).performClick();
        assertEquals("Image can't be put in the Recycle Bin!", toast());
        assertTrue(green.exists());
        assertEquals(3, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals(0, new GalleryDbHelper(app).getRecycleCursor().getCount());
    }

    @Test
    public void theOptionsCleanViewShortcutRotateWallpaperAndSetAs() {
        option(R.id.clear_image);
        Intent clean = nextStarted(viewer);
        assertEquals(SingleImageShortCut.class.getName(), clean.getComponent().getClassName());
        assertEquals(green.getPath(), clean.getStringExtra("image_uri"));
        assertEquals("green", clean.getStringExtra("image_name"));

        option(R.id.image_shortcut);
        // Index 0 is the first broadcast of this test. Its icon bitmap is expected to be 256 px
        // high, and its launch intent to open SingleImageShortCut.
        Intent install = shadowOf(app).getBroadcastIntents().get(0);
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SingleImageShortCut.class.getName(), open.getComponent().getClassName());
        assertEquals(256, ((Bitmap) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getHeight());

        option(R.id.rotate_image);
        // One rotation is expected to leave a bitmap 48 wide and 64 high. After paging, red gives
        // width 48 as well, so the option acts on the current page.
        assertEquals(48, shown(1).getWidth());
        assertEquals(64, shown(1).getHeight());
        viewer.viewPager.setCurrentItem(2);
        idle(300);
        option(R.id.rotate_image);
        assertEquals(48, shown(2).getWidth());

        option(R.id.set_as_wallpaper);
        // Robolectric's wallpaper shadow keeps the bitmap set for FLAG_SYSTEM; non-null means the
        // option set one.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals("Image Set As Wallpaper", toast());

        option(R.id.use_image_as);
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen().getAction());
    }

    @Test
    public void renameGivesTheFileANewNameAndTellsTheLists() {
        option(R.id.rename_image);
        EditText name = popup().findViewById(R.id.edit_text);
        // The field starts with the name without its extension. The renamed file keeps .jpg in the
        // same folder, the row count stays at 3, and the first broadcast carries the action
        // UpdateCursor.
        assertEquals("green", name.getText().toString());
        name.setText("meadow");
        popup().findViewById(R.id.ok_button).performClick();
        File renamed = new File(green.getParentFile(), "meadow.jpg");
        assertTrue(renamed.exists());
        assertFalse(green.exists());
        assertEquals(3, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals("meadow.jpg", imageTitle());
        assertEquals("UpdateCursor", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void renameAndMoveLeaveAnImageOfTheSameNameAlone() throws Exception {
        long redSize = red.length();
        // red.jpg already exists in Camera, so renaming green to red must fail without touching
        // it; red's length before and after is compared.
        option(R.id.rename_image);
        ((EditText) popup().findViewById(R.id.edit_text)).setText("red");
        popup().findViewById(R.id.ok_button).performClick();
        assertEquals("Image can't be renamed!", toast());
        assertTrue(green.exists());
        assertEquals(redSize, red.length());
        popup().findViewById(R.id.cancel_button).performClick();

        // A three-byte green.jpg in Trips blocks the move, and its unchanged length shows it was
        // not overwritten.
        File other = new File(blue.getParentFile(), "green.jpg");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write(new byte[]{1, 2, 3});
        }
        option(R.id.move_to);
        ((ListView) popup().findViewById(R.id.folder_list)).performItemClick(null, 0, 0);
        assertEquals("Image can't be moved!", toast());
        assertTrue(green.exists());
        assertEquals(3, other.length());
    }

    @Test
    public void moveCopyAndNewFolderPutTheImageInAnotherFolder() {
        option(R.id.move_to);
        ListView folders = popup().findViewById(R.id.folder_list);
        // The list offers Trips at 0; after the move the row count stays at 3, so no row is added.
        assertEquals("Trips", text(folders.getAdapter().getView(0, null, folders), android.R.id.text1));
        folders.performItemClick(null, 0, 0);
        File moved = new File(blue.getParentFile(), "green.jpg");
        assertTrue(moved.exists());
        assertFalse(green.exists());
        assertEquals(3, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        // Green now lives in Trips and item 1 is expected to be Camera. The copy arrives there as
        // Copy_green.jpg, the moved file stays, and a fourth row appears.
        option(R.id.copy_to);
        ((ListView) popup().findViewById(R.id.folder_list)).performItemClick(null, 1, 1);
        assertTrue(new File(red.getParentFile(), "Copy_green.jpg").exists());
        assertTrue(moved.exists());
        assertEquals(4, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        option(R.id.copy_to);
        popup().findViewById(R.id.addFolder).performClick();
        ((EditText) popup().findViewById(R.id.edit_text)).setText("Fresh");
        // The new folder Fresh is created under storage and is expected to hold exactly one entry
        // after the copy.
        popup().findViewById(R.id.ok_button).performClick();
        assertTrue(new File(storage, "Fresh").isDirectory());
        assertEquals(1, new File(storage, "Fresh").list().length);
    }
}
