package com.lanvaren.gallery.edit.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.soundcloud.android.crop.Crop;

/**
 * Fronts android-crop's Crop: the result comes back to onActivityResult as request 6709
 * (Crop.REQUEST_CROP), an error as result 404 (Crop.RESULT_ERROR).
 */
public class ImageCropper {
    private final Crop crop;

    private ImageCropper(Crop crop) {
        this.crop = crop;
    }

    public static ImageCropper of(Uri source, Uri destination) {
        return new ImageCropper(Crop.of(source, destination));
    }

    public void start(Activity activity) {
        crop.start(activity);
    }

    public static Uri getOutput(Intent result) {
        return Crop.getOutput(result);
    }

    public static Throwable getError(Intent result) {
        return Crop.getError(result);
    }
}
