/*
 * Exercises MainActivity's pager, which holds the all-photos grid on page 0 and the folder tiles
 * on page 1. It covers selection mode, sharing, permanent and recycle-bin deletion, the
 * "UpdateCursor" broadcast and folder shortcuts. Before each test, red and green are written to
 * Camera and then blue to Trips, in that order, so blue is newest and Trips lists first. The
 * helpers long-press or tick grid items, capture the share chooser's stream URIs, and open a
 * folder tile. Outcomes are read from the "Label (count)" title, files on storage, media store
 * rows and the recycle bin's rows.
 */
package com.lanvaren.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends GalleryDevice {
    File red, green, blue;
    MainActivity main;

    @Before
    public void pictures() throws Exception {
        // The write order sets the dates, so the grid shows blue, green, red from the top.
        red = picture("Camera", "red.jpg", Color.RED);
        green = picture("Camera", "green.jpg", Color.GREEN);
        blue = picture("Trips", "blue.jpg", Color.BLUE);
    }

    private void longPress(GridView grid, int position) {
        // Calls the listener directly, passing the position also as the id. The idle lets the
        // selection UI update.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        idle(300);
    }

    private void select(GridView grid, int position) {
        grid.getChildAt(position).findViewById(R.id.select_image).performClick();
    }

    private ArrayList<Uri> shared(int button) {
        main.findViewById(button).performClick();
        // Sharing starts a chooser that wraps the actual ACTION_SEND_MULTIPLE intent.
        Intent chooser = nextStarted(main);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private void openFolder(int tile) {
        // Page 1 is the folders page.
        main.pager.setCurrentItem(1);
        idle(300);
        // Each folder takes two children of the container (two folders give four children), so
        // tile n is child 2n. Tile 1 is Camera, and the long idle lets its photos load.
        main.folderFragment.container.getChildAt(2 * tile).findViewById(R.id.first_frame).performClick();
        idle(1000);
    }

    @Test
    public void theGridShowsEveryImageNewestFirstInTheColumnsOfSettings() {
        // The grid reads "noOfColumns" from the "setting_data" preferences when it starts, so the
        // value is written first.
        app.getSharedPreferences("setting_data", 0).edit().putInt("noOfColumns", 2).commit();
        main = start(MainActivity.class);
        assertEquals("All Photos (3)", title(main));
        GridView grid = main.allPhotosFragment.gridView;
        assertEquals(2, grid.getNumColumns());
        // Adapter items are file paths, newest first: blue at 0, green at 1, red at 2.
        assertEquals(blue.getPath(), grid.getAdapter().getItem(0));
        assertEquals(red.getPath(), grid.getAdapter().getItem(2));
        assertEquals(3, grid.getChildCount());
    }

    @Test
    public void theViewersUpdateBroadcastReloadsTheGridAndTheOpenFolder() throws Exception {
        main = start(MainActivity.class);
        // White is written after the screen has loaded, so the grid only learns of it from the
        // broadcast.
        picture("Camera", "white.jpg", Color.WHITE);
        // From a folder shortcut's viewer, with no folder ever opened here.
        app.sendBroadcast(new Intent("UpdateCursor").putExtra("from", "FolderPhotosFragment"));
        idle(300);
        assertEquals("All Photos (4)", title(main));

        openFolder(1);
        picture("Camera", "black.jpg", Color.BLACK);
        // With Camera open, the broadcast reloads the folder (red, green, white, black = 4) and
        // the all-photos grid (5).
        app.sendBroadcast(new Intent("UpdateCursor").putExtra("from", "FolderPhotosFragment"));
        idle(300);
        assertEquals("Camera (4)", title(main));
        assertEquals(5, main.allPhotosFragment.gridView.getAdapter().getCount());
    }

    @Test
    public void theFirstPageReloadsAfterADeleteInAFolder() {
        main = start(MainActivity.class);
        openFolder(1);
        // Position 0 in Camera is green, the newer of its two pictures.
        longPress(main.folderFragment.photosFragment.gridView, 0);
        main.deleteButton.performClick();
        dialogButton(R.id.bottomDialog_ok).performClick();
        // Deletion finishes off the main thread, so the test polls for the folder's new count.
        waitFor(() -> title(main).equals("Camera (1)"));
        main.onBackPressed();
        main.onBackPressed();
        // After leaving the folder, page 0 must show the count reloaded after the delete: 2.
        main.pager.setCurrentItem(0);
        idle(300);
        assertEquals("All Photos (2)", title(main));
        assertEquals(2, main.allPhotosFragment.gridView.getAdapter().getCount());
    }

    @Test
    public void aLongPressSelectsAndBackLeavesSelection() {
        main = start(MainActivity.class);
        GridView grid = main.allPhotosFragment.gridView;
        longPress(grid, 0);
        assertEquals("Selected (1)", title(main));
        // The long press selected blue at 0. Ticking position 2 adds red, and both go out in the
        // share intent.
        select(grid, 2);
        assertEquals("Selected (2)", title(main));
        assertEquals(View.VISIBLE, main.deleteButton.getVisibility());
        ArrayList<Uri> streams = shared(R.id.shareButton);
        assertEquals(2, streams.size());
        assertTrue(streams.contains(Uri.fromFile(red)));

        // Back leaves selection mode and brings back the normal toolbar buttons.
        main.onBackPressed();
        assertFalse(main.pagerSelectionMode);
        assertEquals("All Photos (3)", title(main));
        assertEquals(View.GONE, main.deleteButton.getVisibility());
        assertEquals(View.GONE, main.shareButton.getVisibility());
        assertEquals(View.VISIBLE, main.settingButton.getVisibility());
    }

    @Test
    public void deleteRemovesTheSelectionForGood() {
        main = start(MainActivity.class);
        GridView grid = main.allPhotosFragment.gridView;
        longPress(grid, 0);
        select(grid, 1);
        main.deleteButton.performClick();
        // bottomDialog_ok deletes the selection (blue and green) from disk and from the media
        // store, leaving only red.
        dialogButton(R.id.bottomDialog_ok).performClick();
        waitFor(() -> title(main).equals("All Photos (1)"));
        assertFalse(blue.exists());
        assertFalse(green.exists());
        assertTrue(red.exists());
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertFalse(main.pagerSelectionMode);
    }

    @Test
    public void theRecycleBinButtonMovesTheSelectionIntoTheBin() {
        main = start(MainActivity.class);
        longPress(main.allPhotosFragment.gridView, 0);
        main.deleteButton.performClick();
        // recycle_btn moves the file to LanvaRen/RecycleImage under its name without extension and
        // adds one bin row.
        dialogButton(R.id.recycle_btn).performClick();
        waitFor(() -> title(main).equals("All Photos (2)"));
        assertFalse(blue.exists());
        assertTrue(new File(storage, "LanvaRen/RecycleImage/blue").exists());
        assertEquals(1, new GalleryDbHelper(app).getRecycleCursor().getCount());
    }

    @Test
    public void twoImagesOfOneNameGetTwoCopiesInTheBin() throws Exception {
        // Other/blue.jpg is newest, so positions 0 and 1 are the two files named "blue". The bin
        // must store them under different paths.
        File otherBlue = picture("Other", "blue.jpg", Color.CYAN);
        main = start(MainActivity.class);
        GridView grid = main.allPhotosFragment.gridView;
        longPress(grid, 0);
        select(grid, 1);
        main.deleteButton.performClick();
        dialogButton(R.id.recycle_btn).performClick();
        waitFor(() -> title(main).equals("All Photos (2)"));
        assertFalse(otherBlue.exists());
        Cursor bin = new GalleryDbHelper(app).getRecycleCursor();
        assertEquals(2, bin.getCount());
        bin.moveToFirst();
        File first = new File(bin.getString(bin.getColumnIndex("recycle_img_path")));
        bin.moveToNext();
        File second = new File(bin.getString(bin.getColumnIndex("recycle_img_path")));
        assertNotEquals(first, second);
        assertTrue(first.exists());
        assertTrue(second.exists());
    }

    @Test
    public void whenTheBinCantBeWrittenTheSelectionStays() throws Exception {
        new File(storage, "LanvaRen").mkdirs();
        // A plain file now sits where the bin folder would be, so moving into the bin cannot
        // succeed.
        assertTrue(new File(storage, "LanvaRen/RecycleImage").createNewFile());
        main = start(MainActivity.class);
        longPress(main.allPhotosFragment.gridView, 0);
        main.deleteButton.performClick();
        dialogButton(R.id.recycle_btn).performClick();
        // The title stays the same here, so the wait is for selection mode to end instead.
        waitFor(() -> !main.pagerSelectionMode);
        assertTrue(blue.exists());
        assertEquals("All Photos (3)", title(main));
        assertEquals(0, new GalleryDbHelper(app).getRecycleCursor().getCount());
    }

    @Test
    public void resumingTheScreensLeavesNoCursorOpen() {
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        idle(500);
        openFolder(1);
        // Open cursors are counted after the folder opens. Two pause–resume cycles must not raise
        // the count.
        int open = openCursors();
        screen.pause().resume();
        screen.pause().resume();
        idle(300);
        assertEquals(open, openCursors());
    }

    @Test
    public void theFoldersPageHasATilePerFolderThatOpensItsPhotos() {
        main = start(MainActivity.class);
        main.pager.setCurrentItem(1);
        idle(300);
        assertEquals("All Folders (2)", title(main));
        assertEquals(4, main.folderFragment.container.getChildCount());
        // Trips holds the newest picture, so it is child 0, and Camera follows at child 2.
        assertEquals("Trips", text(main.folderFragment.container.getChildAt(0), R.id.folder_name));
        assertEquals("Camera", text(main.folderFragment.container.getChildAt(2), R.id.folder_name));

        openFolder(1);
        assertEquals("Camera (2)", title(main));
        // Opening a folder swaps the pager for folderOpenPanel. backButton below swaps them back.
        assertEquals(View.VISIBLE, main.folderOpenPanel.getVisibility());
        assertEquals(View.GONE, main.pager.getVisibility());
        assertEquals(2, main.folderFragment.photosFragment.gridView.getChildCount());

        main.backButton.performClick();
        assertEquals(View.GONE, main.folderOpenPanel.getVisibility());
        assertEquals(View.VISIBLE, main.pager.getVisibility());
        assertEquals("All Folders (2)", title(main));
    }

    @Test
    public void inAFolderSelectionSharesAndDeletes() {
        main = start(MainActivity.class);
        openFolder(1);
        GridView grid = main.folderFragment.photosFragment.gridView;
        longPress(grid, 0);
        assertTrue(main.folderSelectionMode);
        assertEquals("Selected (1)", title(main));
        assertEquals(1, shared(R.id.shareButton).size());

        main.deleteButton.performClick();
        dialogButton(R.id.bottomDialog_ok).performClick();
        waitFor(() -> title(main).equals("Camera (1)"));
        assertFalse(green.exists());
        assertTrue(red.exists());
        assertFalse(main.folderSelectionMode);
    }

    @Test
    public void theShortcutButtonPutsAShortcutToTheFolder() {
        main = start(MainActivity.class);
        openFolder(1);
        main.shortcutFolderButton.performClick();
        // The first broadcast the app sent is the launcher's install-shortcut request.
        Intent install = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Camera", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(FolderShortcutActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Camera", open.getStringExtra("folder_name"));
        Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        assertEquals(256, icon.getWidth());
        assertEquals("Camera Shortcut is added to home screen.", toast());
    }
}
