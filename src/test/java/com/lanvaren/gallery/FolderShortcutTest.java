/*
 * Opens FolderShortcutActivity the way a home-screen shortcut would, with an ACTION_MAIN intent
 * naming the "Camera" folder. A third photo in "Trips" checks that other folders are left out of
 * the count. The test then takes one selection through share, leaves selection with back, and
 * takes a second selection through delete. It ends with the settings button and a final back that
 * finishes the screen.
 */
package com.lanvaren.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class FolderShortcutTest extends GalleryDevice {

    @Test
    public void theShortcutOpensItsFolderWithSelectionShareDeleteAndBack() throws Exception {
        File red = picture("Camera", "red.jpg", Color.RED);
        File green = picture("Camera", "green.jpg", Color.GREEN);
        picture("Trips", "blue.jpg", Color.BLUE);
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClass(app, FolderShortcutActivity.class).putExtra("folder_name", "Camera");
        FolderShortcutActivity screen = start(FolderShortcutActivity.class, shortcut);
        assertEquals("Camera (2)", title(screen));

        // Calls the grid's long-click listener directly, selecting the first cell without a touch.
        GridView grid = screen.photosFragment.gridView;
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertTrue(screen.selectionMode);
        assertEquals("Selected (1)", title(screen));
        assertEquals(View.GONE, screen.settingButton.getVisibility());
        screen.shareMultipleButton.performClick();
        // The started intent is the chooser; the ACTION_SEND_MULTIPLE intent is its EXTRA_INTENT.
        Intent send = nextStarted(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        screen.backButton.performClick();
        assertFalse(screen.selectionMode);
        assertEquals("Camera (2)", title(screen));
        assertEquals(View.GONE, screen.deleteMultipleButton.getVisibility());
        assertEquals(View.VISIBLE, screen.settingButton.getVisibility());

        idle(300);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        screen.deleteMultipleButton.performClick();
        dialogButton(R.id.bottomDialog_ok).performClick();
        // The delete is waited on through the title dropping to "Camera (1)". The first cell held
        // green.jpg, so green is gone and red remains.
        waitFor(() -> title(screen).equals("Camera (1)"));
        assertFalse(green.exists());
        assertTrue(red.exists());

        screen.settingButton.performClick();
        Intent settings = nextStarted(screen);
        assertEquals(Setting_Activity.class.getName(), settings.getComponent().getClassName());
        // Here "from" is "folder_shortcut", not the main screen's value.
        assertNotEquals("main_page", settings.getStringExtra("from"));
        screen.backButton.performClick();
        assertTrue(screen.isFinishing());
    }
}
