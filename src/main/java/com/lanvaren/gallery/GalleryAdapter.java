/*
 * Shows a grid of images from a cursor whose rows carry a file path in the MediaStore DATA column,
 * one cell per row, loading each thumbnail through Glide. Every cell has a badge overlay, and
 * while selection mode is on, tapping a badge toggles that position in selectedUris and reports
 * the new count to the listener. setSelectionMode empties the selection and shows or hides the
 * badges, and swapCursor replaces the backing cursor and refreshes the grid.
 */
package com.lanvaren.gallery;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {

    Context context;
    Cursor cursor;
    SelectionListener listener;
    /**
     * Holds View.VISIBLE or View.GONE and is applied to every badge at bind time; it starts as
     * GONE, so badges stay hidden until selection mode is switched on.
     */
    int overlayVisibility;
    /**
     * Selected items are keyed by adapter position, each mapped to a Uri parsed from its DATA
     * path, the same map shape DeleteImagesTask2 takes.
     */
    HashMap<Integer, Uri> selectedUris;

    public interface SelectionListener {
        public void onSelectionChanged(int selectionCount);
    }


    public GalleryAdapter(Context context, Cursor cursor) {

        this.context = context;
        this.cursor = cursor;
        selectedUris = new HashMap<>();
        overlayVisibility = View.GONE;
    }

    public Cursor swapCursor(Cursor newCursor) {

        // Passing the current cursor again returns null rather than that cursor, so a caller that
        // closes the returned cursor won't close the one still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (newCursor != null) {

            // When context is not an Activity the cast throws, and the catch then notifies on the
            // calling thread instead.
            try {

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                        notifyDataSetInvalidated();
                    }
                });

            } catch (Exception e) {
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        }

        // The caller owns the returned cursor; it is null when no cursor was set before.
        return oldCursor;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectionMode(boolean selectionModeOn) {
        // Switching the mode either way drops any earlier selection; views already on screen pick
        // up the new badge visibility on their next bind.
        selectedUris.clear();
       if(selectionModeOn)
           overlayVisibility = View.VISIBLE;
        else
           overlayVisibility = View.GONE;
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int i) {
        cursor.moveToPosition(i);
        return Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))).toString();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View v, ViewGroup viewGroup) {


        ItemHolder holder;

        // A new view caches its two ImageViews in an ItemHolder, and a recycled view reuses that
        // holder from its tag, so findViewById is not run on every bind.
        if(v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.single_image_gallery , null);
            holder = new ItemHolder();
            holder.thumbnail = (ImageView)v.findViewById(R.id.thumbnail_image);
            holder.selectBadge = (ImageView)v.findViewById(R.id.select_image);
            v.setTag(holder);
        } else {
            holder =  (ItemHolder)v.getTag();
        }


        cursor.moveToPosition(i);
        Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));


        holder.selectBadge.setVisibility(overlayVisibility);

        // The badge look is set on every bind because a recycled view may still show the state of
        // the position it held before.
        if(selectedUris.containsKey(i)) {
            holder.selectBadge.setBackgroundColor(Color.parseColor("#80000000"));
            holder.selectBadge.setImageResource(R.drawable.white_border);
        } else {
            holder.selectBadge.setBackgroundColor(Color.parseColor("#00000000"));
            holder.selectBadge.setImageBitmap(null);
        }


        // The position is kept on the badge and read back at click time, so the listener acts on
        // the position this view shows now.
        holder.selectBadge.setTag(i);


        final ItemHolder holderRef = holder;

        holder.selectBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer)holderRef.selectBadge.getTag();

                cursor.moveToPosition(position);
                Uri selectedUri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));

                // The first tap adds the position with a 50% black tint and a white border; a
                // second tap removes it and clears both.
                if(!selectedUris.containsKey(position)) {
                    selectedUris.put(position, selectedUri);
                    holderRef.selectBadge.setBackgroundColor(Color.parseColor("#80000000"));
                    holderRef.selectBadge.setImageResource(R.drawable.white_border);
                } else {
                    selectedUris.remove(position);
                    holderRef.selectBadge.setBackgroundColor(Color.parseColor("#00000000"));
                    holderRef.selectBadge.setImageBitmap(null);
                }

                try {
                    listener.onSelectionChanged(selectedUris.size());
                } catch (Exception e) {
                }

            }
        });


        try {

            // thumbnail(0.01f) shows a 1% scale copy first; both callbacks return false, so Glide
            // still sets the image or the no_image error drawable itself.
            Glide.with(context)
                    .load(uri.toString())
                    .thumbnail(0.01f)
                    .centerCrop()
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            e.printStackTrace();
                            return false;
                        }
                    })
                    .error(R.drawable.no_image)
                    .priority(Priority.IMMEDIATE)
                    .into(holder.thumbnail);

        }catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    class ItemHolder {
        ImageView thumbnail;
        ImageView selectBadge;

    }


}
