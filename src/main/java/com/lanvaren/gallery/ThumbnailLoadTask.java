/*
 * Decodes a downscaled bitmap of one cursor row's image off the UI thread, then has Glide load the
 * same file into a target ImageView at the decoded size. A placeholder view is hidden shortly
 * after the image arrives. doInBackground calls loadBitmap, which reads the path at the given
 * position and samples the file toward the requested size, and onPostExecute hands the result to
 * displayBitmap. reset shows the placeholder again and clears the target.
 */
package com.lanvaren.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ThumbnailLoadTask extends AsyncTask{
        /**
         * Set by loadBitmap on the background thread and read by displayBitmap, so it stays null
         * if loading failed before the path was read.
         */
        Uri uri;
        int position;
        Context context;
        private ImageView target,placeholder;
        private int reqWidth = 0, reqHeight = 0;
        Cursor cursor;
        ThumbnailLoadTask(ImageView placeholder, ImageView target, int position, Cursor cursor,Context context,int imageWidth,int imageHeight) {
        this.position = position;
        this.target = target;
        this.placeholder = placeholder;
        this.cursor = cursor;
        this.context = context;
        this.reqWidth = imageWidth;
        this.reqHeight = imageHeight;
        }

        /**
         * Picks the factor from the shorter side only. For a 4000x3000 image and a 200x200
         * request, width is larger, so the factor is round(3000/200) = 15. An image within the
         * request on both sides keeps 1.
         */
        private int calculateInSampleSize(BitmapFactory.Options options,
        int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

        // Calculate ratios of height and width to requested height and width
        if(width > height){
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }else {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        }

        return inSampleSize;
        }

        private Bitmap decodeSampledBitmap(String pathName,
                                           int reqWidth, int reqHeight) {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight without allocating pixels, so the
            // sample factor can be worked out before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(pathName, options);
        }

    /**
     * Decodes a sampled bitmap of the image at the task's cursor position.
     *
     * @return the decoded bitmap, or null if decoding failed
     */
    protected Bitmap loadBitmap() {
        int dataColumnIndex;
        Bitmap bitmap = null;
        try {
            // The cursor is shared with its owner, so the position is set right before reading.
            // Any failure here is printed and leaves the result null.
            cursor.moveToPosition(position);
            dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            uri = Uri.parse(cursor.getString(dataColumnIndex));
            bitmap = decodeSampledBitmap(cursor.getString(dataColumnIndex), reqWidth, reqHeight);
        } catch (Exception e)
        { e.printStackTrace();
        }
        return bitmap;
    }

        public void reset(){
            placeholder.setVisibility(View.VISIBLE);
            target.setVisibility(View.GONE);
            target.setImageBitmap(null);
            context = null;
        }
    /**
     * Loads the image into the target view and hides the placeholder once it is ready.
     *
     * @param bitmap decoded bitmap whose size is used for the request
     */
    protected void displayBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try
            {
                // A null bitmap from a failed decode leaves both views as they are, so the
                // placeholder stays visible.
                if (bitmap != null)
                {
                    // The decoded bitmap is used only for its width and height in override; Glide
                    // loads the file again from the path in uri, showing the placeholder view's
                    // current drawable meanwhile.
                    Glide.with(context)
                            .load(uri.toString())
                            .error(R.drawable.no_image)
                            .placeholder(placeholder != null?placeholder.getDrawable():null)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> glideTarget, boolean isFromMemoryCache, boolean isFirstResource) {
                                    target.setVisibility(View.VISIBLE);
                                    Handler handler = new Handler();
                                    // The placeholder is hidden 300 ms after the target becomes
                                    // visible, so both views show during that time.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            placeholder.setVisibility(View.GONE);
                                        }
                                    }, 300);
                                    // Returning false lets Glide still set the image on the target
                                    // itself.
                                    return false;
                                }

                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> glideTarget, boolean isFirstResource) {
                                    // Returning false lets Glide go on to show the no_image error
                                    // drawable.
                                    return false;
                                }
                            }).override(bitmap.getWidth(),bitmap.getHeight()).priority(Priority.IMMEDIATE).into(target);
                }
            }
            catch (Exception e)
            { e.printStackTrace(); }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
       return loadBitmap();
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        displayBitmap((Bitmap) bitmap);
    }
}
