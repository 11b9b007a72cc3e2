/*
 * Lists image folders by name, one row per bucket, with the folder holding the newest photo first,
 * from a MediaStore query that groups images by bucket. Each row is a plain white text item.
 * getItem gives a file path from that folder as a Uri.
 */
package com.lanvaren.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class FolderAdapter extends BaseAdapter{
    Context context;
    Cursor cursor;
    int dataIndex,bucketNameIndex;

    public FolderAdapter(Context c)
    {
        String[] projection = {MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
                , MediaStore.Images.ImageColumns.DATE_TAKEN,MediaStore.Images.ImageColumns.DATA};
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The selection closes the provider's WHERE parenthesis early, giving "WHERE (1) GROUP BY
        // 1,(2)", which groups by the first two projection columns, bucket id and bucket name.
        // Ordering by MAX(datetaken) then puts the folder with the most recent photo first.
        cursor = c.getContentResolver().query(images, projection, "1) GROUP BY 1,(2", null, "MAX(datetaken) DESC");
        bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        // Indexes are looked up once, since the projection stays fixed for the cursor's life;
        // getItem and getView both move the shared cursor before reading.
        dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        context = c;
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        cursor.moveToPosition(position);
        return Uri.parse((cursor.getString(dataIndex)));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
            vh = new ViewHolder();
            vh.label = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(vh);
        }
        else {
            vh = (ViewHolder) convertView.getTag();
        }
        cursor.moveToPosition(position);
        String titleName = cursor.getString(bucketNameIndex);
        Uri.parse(cursor.getString(dataIndex));
        vh.label.setText(titleName);
        vh.label.setTextColor(Color.WHITE);
        return convertView;
    }

    class ViewHolder {
        TextView label;
    }
}
