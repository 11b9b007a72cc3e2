/*
 * Feeds a RecyclerView with one cell per filter resource id, each showing the source bitmap run
 * through that filter's colour lookup table and a title built from the resource's entry name.
 * applyLut turns a LUT image resource into a 3D RenderScript allocation, runs ScriptIntrinsic3DLUT
 * over the source and caches the result by position, so scrolling back reuses it. Tapping a
 * thumbnail passes the filter's resource id to EditImageActivity.applyLutFilter.
 */
package com.lanvaren.gallery.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsic3DLUT;
import android.support.v8.renderscript.Type;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaren.gallery.R;

public class FilterAdapter extends RecyclerView.Adapter {

    private ScriptIntrinsic3DLUT lutScript;
    /**
     * Holds the filtered thumbnails keyed by adapter position, filled on first bind and never
     * cleared here.
     */
    private SparseArray<Bitmap> bitmapCache;
    private Bitmap sourceBitmap;
    private int[] filterIds;
    private RenderScript renderScript;


    private Context context;

    public Bitmap applyLut(Bitmap bitmap, int lut, int i) {
        Bitmap result = null;

        // A cached bitmap for position i is returned even if a different lut is passed, since the
        // key is the position alone.
        if (bitmapCache.get(i) != null) {

            result = bitmapCache.get(i);

        } else {

            if (lutScript == null) {
                lutScript = ScriptIntrinsic3DLUT.create(renderScript, Element.U8_4(renderScript));
            }

            Allocation inAlloc = null;
            Allocation outAlloc = null;

            // The allocations exist only for a non-null bitmap, and forEach below needs both, so
            // bitmap must not be null.
            if (bitmap != null) {

                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                inAlloc = Allocation.createFromBitmap(renderScript, bitmap);
                outAlloc = Allocation.createFromBitmap(renderScript, result);

            }

            Bitmap b = BitmapFactory.decodeResource(context.getResources(), lut);

            int w = b.getWidth();
            int h = b.getHeight();
            // The LUT image is a strip of square tiles of side h, so w / h is the cube's edge; a
            // 256 by 16 image gives dimension 16 and 4096 pixels, which is 16 cubed.
            int dimension = w / h;
            int[] rgbArray = new int[w * h];
            int[] lutArray = new int[w * h];
            b.getPixels(rgbArray, 0, w, 0, 0, w, h);


            // Rearrange the LUT image pixels into a 3D cube layout
            int index = 0;
            // r walks the columns inside a tile, g the rows, and by steps one tile (h columns) to
            // the right; with w 256 and h 16, r 2, g 3 and by 5 read pixel 2 + 768 + 80. The array
            // is filled only when w equals h times h.
            for (int r = 0; r < dimension; r++) {
                for (int g = 0; g < dimension; g++) {
                    int offset = r + g * w;
                    for (int by = 0; by < dimension; by++) {
                        lutArray[index++] = rgbArray[offset + (by * h)];
                    }
                }
            }

            Type.Builder elementBuilder = new Type.Builder(renderScript, Element.U8_4(renderScript));
            // The innermost loop (by) fills x, g fills y and r fills z, matching the flat order
            // written into lutArray.
            elementBuilder.setX(dimension).setY(dimension).setZ(dimension);
            Type elementType = elementBuilder.create();

            Allocation lutAllocation = Allocation.createTyped(renderScript, elementType);
            lutAllocation.copyFromUnchecked(lutArray);

            lutScript.setLUT(lutAllocation);
            lutScript.forEach(inAlloc, outAlloc);
            // The output is copied into result before the allocations are destroyed, and the LUT
            // bitmap is recycled once its pixels are in lutArray.
            outAlloc.copyTo(result);
            inAlloc.destroy();
            outAlloc.destroy();
            lutAllocation.destroy();
            b.recycle();

            bitmapCache.put(i, result);

        }

        return result;
    }


    public FilterAdapter(Context context, Bitmap sourceBitmap, int[] filterIds, RenderScript renderScript) {
        this.filterIds = filterIds;
        this.sourceBitmap = sourceBitmap;
        this.context = context;
        this.renderScript = renderScript;

        bitmapCache = new SparseArray<Bitmap>();
    }


    public FilterHolder inflateHolder(ViewGroup parent, int viewType) {
        View groupView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_single_layout, parent, false);
        FilterHolder holder = new FilterHolder(groupView);

        return holder;
    }

    public void bindHolder(FilterHolder holder, int position) {
        // Bind Views

        holder.thumb.setImageBitmap(applyLut(sourceBitmap, filterIds[position], position));

        String name = context.getResources().getResourceEntryName(filterIds[position]);

        // The first letter is upper-cased, so an entry named warm shows as Warm.
        holder.title.setText(name.substring(0,1).toUpperCase() + name.substring(1));
        holder.thumb.setTag(position);

        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int)view.getTag();

                ((EditImageActivity)context).applyLutFilter(filterIds[pos]);

            }
        });

    }

    public class FilterHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView thumb;

        public FilterHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.thumbTitle);
            thumb = (ImageView)itemView.findViewById(R.id.imageThumb);
        }
    }


    @Override
    public int getItemCount() {
        return filterIds.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((FilterHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }

}
