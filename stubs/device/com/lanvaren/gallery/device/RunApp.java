// The host's stand-in: Android loads this app by its launcher activity; here Robolectric does.
// `mvn test -Dtest=RunApp -Dpictures=FOLDER` copies the pictures and videos of FOLDER onto the
// device's external storage (in a folder of that name), indexes them through the media scanner,
// starts GalleryLockActivity as the launcher does, follows it into the activity it opens, lets the
// main looper run and writes the window as target/screen.png.
package com.lanvaren.gallery.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lanvaren.gallery.GalleryLockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerShadow.class, MediaImagesShadow.class}, qualifiers = "w400dp-h800dp-xhdpi")
public class RunApp {

    @Test
    public void start() throws Exception {
        File pictures = new File(System.getProperty("pictures", "pictures"));
        File[] files = pictures.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("no folder of pictures at " + pictures.getAbsolutePath() + " (give -Dpictures=FOLDER)");
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File folder = new File(Environment.getExternalStorageDirectory(), pictures.getName());
        folder.mkdirs();
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            File copy = new File(folder, file.getName());
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            paths.add(copy.getAbsolutePath());
        }
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), paths.toArray(new String[0]), null, null);
        Activity shown = Robolectric.buildActivity(GalleryLockActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Only one hop is followed. An activity that the second activity starts is not built here,
        // though the device would start it.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        View window = shown.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Glide's cross-fades start at a first drawing and end at one drawn a second later.
        window.draw(new Canvas(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        window.draw(new Canvas(screen));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out.getAbsolutePath() + " of " + shown.getClass().getSimpleName());
    }
}
