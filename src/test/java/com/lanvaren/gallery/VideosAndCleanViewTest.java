/*
 * Tests two media screens. One is the "All Videos" tile on the folders page, which leads to
 * AllVideosGallery, where tapping a cell asks to play the clip. The other is SingleImageShortCut,
 * which draws the image whose path arrives in its "image_uri" extra.
 */
package com.lanvaren.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

public class VideosAndCleanViewTest extends GalleryDevice {

    @Test
    public void theAllVideosTileOpensTheVideoGridAndATapPlays() throws Exception {
        picture("Camera", "red.jpg", Color.RED);
        File clip = new File(storage, "Movies/clip.mp4");
        clip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // The clip holds only an eight-byte box header of type ftyp; the test checks indexing
            // and intents, not playback.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        scan(clip);
        MainActivity main = start(MainActivity.class);
        main.pager.setCurrentItem(1);
        idle(300);
        assertEquals("All Folders (1)", title(main));
        View tile = main.folderFragment.container.getChildAt(0);
        assertEquals("All Videos", text(tile, R.id.folder_name));
        tile.findViewById(R.id.first_frame).performClick();

        AllVideosGallery videos = start(AllVideosGallery.class, nextStarted(main));
        assertEquals("All Videos (1)", title(videos));
        GridView grid = videos.gridView;
        View cell = grid.getChildAt(0);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.videoPlay).getVisibility());
        // Building cell 0 again with no convert view must leave the count of open cursors
        // unchanged.
        int open = openCursors();
        grid.getAdapter().getView(0, null, grid);
        assertEquals(open, openCursors());
        grid.performItemClick(cell, 0, 0);
        Intent play = nextStarted(videos);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(clip.getPath(), play.getData().getPath());
    }

    @Test
    public void theCleanViewShowsTheImageOfItsExtras() throws Exception {
        File red = picture("Camera", "red.jpg", Color.RED);
        Intent intent = new Intent(app, SingleImageShortCut.class).putExtra("image_uri", red.getPath()).putExtra("image_name", "red");
        SingleImageShortCut clean = start(SingleImageShortCut.class, intent);
        ImageView image = clean.findViewById(R.id.imgview_viewpager);
        // The drawable is set later, so the test waits for it before sampling.
        waitFor(() -> image.getDrawable() != null);
        Drawable shown = image.getDrawable();
        Bitmap pixels = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, 4, 4);
        shown.draw(new Canvas(pixels));
        // The drawable is drawn into a 4×4 bitmap and the middle pixel is sampled; the delta of 8
        // leaves room for JPEG rounding around pure red and zero green.
        int color = pixels.getPixel(2, 2);
        assertEquals(255, Color.red(color), 8);
        assertEquals(0, Color.green(color), 8);
    }
}
