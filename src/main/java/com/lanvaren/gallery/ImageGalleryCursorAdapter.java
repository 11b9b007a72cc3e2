/*
 * Lists recycle bin entries from a cursor over the GalleryDbHelper table. newView inflates a cell
 * and caches its thumbnail ImageView in a holder, and bindView reads the row's stored path. A file
 * that exists is read fully into memory and handed to Glide as bytes. A missing one shows no_image
 * and has its row deleted, so later queries no longer return it.
 */
package com.lanvaren.gallery;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageGalleryCursorAdapter extends CursorAdapter {

    private GalleryDbHelper recycleBin;

    public ImageGalleryCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);


        recycleBin = new GalleryDbHelper(context);
    }



    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ThumbnailHolder holder = (ThumbnailHolder) view.getTag();

        String path = cursor.getString(cursor.getColumnIndex(recycleBin.recycleImagePathColumn));

        File file = new File(path);

        if(file.exists()) {

            long size  = file.length();
            // The whole file becomes one byte array as long as the file, e.g. a 2,000,000 byte
            // JPEG gives a 2,000,000 element array.
            byte[] bytes = new byte[(int)size];

            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // asBitmap decodes the bytes to a bitmap, and no_image shows until the load finishes.
            Glide.with(context)
                    .load(bytes)
                    .asBitmap()
                    .thumbnail(0.01f)
                    .centerCrop()
                    .placeholder(R.drawable.no_image)
                    .priority(Priority.IMMEDIATE)
                    .into(holder.thumbnail);

        } else {

            // The file is gone, so drop its recycle bin entry
            holder.thumbnail.setImageResource(R.drawable.no_image);
            int id = cursor.getInt(cursor.getColumnIndex(recycleBin.recycleIdColumn));
            recycleBin.deleteRecycleImage(id);

        }




    }



    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating with a null parent means the layout params of the root are not taken from any
        // parent.
        View retView = LayoutInflater
                .from(context)
                .inflate(R.layout.single_image_gallery, null);

        ThumbnailHolder holder = new ThumbnailHolder();

        holder.thumbnail = (ImageView)retView.findViewById(R.id.thumbnail_image);

        retView.setTag(holder);

        return retView;
    }

    // inner view holder class
    private class ThumbnailHolder {
        ImageView thumbnail;

    }



}
