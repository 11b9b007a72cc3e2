/*
 * Feeds a grid of video thumbnails from a MediaStore cursor. For each row it looks up the
 * thumbnail whose VIDEO_ID equals the row's _id and loads it with Glide; when none exists it shows
 * a no-image drawable and hides the play icon. swapCursor lets the owner replace the cursor and
 * get the previous one back to close.
 */
package com.lanvaren.gallery;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

public class ThumbnailAdapter extends BaseAdapter{
    Context context;
    Cursor cursor;

    public ThumbnailAdapter(Context c,Cursor cursor){
        this.context = c;
        this.cursor = cursor;
    }

    public Cursor swapCursor(Cursor c) {
        //if the cursor is the same
        if (c == cursor) {
            // Returning null for the same cursor keeps the caller from closing the cursor still in
            // use.
            return null;
        }
        Cursor oldCursor = cursor;
        this.cursor = c;
        if (c != null) {
            // Notifies on the UI thread so swapCursor may be called from a background thread. A
            // context that is not an Activity fails the cast and falls into the catch, which
            // notifies on the calling thread. A null cursor sets the field but sends no
            // notification.
            try{
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();
                }
            });
            }catch(Exception e) {
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }

        }
        return oldCursor;
    }


    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int i) {
        cursor.moveToPosition(i);
        int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // Returns the DATA path as a String; the Uri.parse and toString round-trip gives back the
        // same text.
        String imagePath = Uri.parse(cursor.getString(dataColumnIndex)).toString();
        return imagePath;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        ViewHolder vh;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.single_image_gallery, null);
            vh = new ViewHolder();
            vh.thumbnail = (ImageView)v.findViewById(R.id.thumbnail_image);
            vh.playIcon = (ImageView)v.findViewById(R.id.videoPlay);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        String thumbnailPath = null;
        cursor.moveToPosition(i);
        // The play icon is shown first and hidden again below only when no thumbnail is found, so
        // a recycled view does not keep an earlier row's visibility.
        vh.playIcon.setVisibility(View.VISIBLE);
        String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
        int videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
        // Runs one provider query per cell bind; that cursor is closed before the view is filled.
        Cursor thumbCursor = context.getContentResolver().query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId, null, null);
        if (thumbCursor.moveToFirst()) {
            thumbnailPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            Log.v("_!", thumbnailPath);

        }
        thumbCursor.close();
        int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        int titleColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
        int typeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE);
        //getting the video path
        String videoPath = cursor.getString(dataColumnIndex);
        //getting information of the video
        String title = cursor.getString(titleColumnIndex);
        String type = cursor.getString(typeColumnIndex);
        Log.v("_!", title);
        Log.v("_!", type);
        if(thumbnailPath != null)
        {
            Uri thumbnailUri = Uri.parse(thumbnailPath);
            if(videoPath!= null){
                // thumbnail(0.01f) first shows a copy at 1% of full size while the full thumbnail
                // loads, and IMMEDIATE priority puts these requests ahead of lower-priority ones.
                Glide.with(context).load(thumbnailUri.toString()).thumbnail(0.01f).centerCrop().crossFade().error(R.drawable.no_image).priority(Priority.IMMEDIATE).into(vh.thumbnail);}
        }
        else{
            vh.thumbnail.setImageResource(R.drawable.no_image);
            vh.playIcon.setVisibility(View.GONE);
        }
        return v;
    }

    class ViewHolder {
        ImageView thumbnail;
        ImageView playIcon;
    }
}
