/*
 * Shows every external-storage image in a grid, newest first, from a MediaStore cursor of path,
 * orientation and id that it hands to a GalleryAdapter. Tapping a cell opens ViewImageActivity at
 * that position. A long press switches the hosting MainActivity into selection mode and swaps its
 * toolbar buttons. The fragment shares state with MainActivity through its pagerSelectionMode flag
 * and its titleView, which shows either the photo count or the selected count. onResume rereads
 * the column count and requeries only when the image count has changed.
 */
package com.lanvaren.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

public class AllPhotosFragment extends Fragment {
    GridView gridView;
    GalleryAdapter adapter;
    /**
     * Cursor the adapter currently shows; reloadCursor keeps it in step with the adapter, so
     * updateTitle counts the rows on screen.
     */
    Cursor cursor;
    boolean autoRefresh = true;
    String settingsName = "setting_data";

    public void refreshViews(){
        // Copies MainActivity's mode into the adapter before redrawing, so every visible cell is
        // rebuilt in the current mode rather than only cells scrolled in later.
        adapter.setSelectionMode(((MainActivity) getActivity()).pagerSelectionMode);
        gridView.invalidateViews();
    }

    public void reloadCursor(){
        String data = MediaStore.Images.ImageColumns.DATA;
        String orientation = MediaStore.Images.ImageColumns.ORIENTATION;
        String _ID = MediaStore.Images.ImageColumns._ID;
        String[] projection = { data,orientation,_ID };
        Cursor c = getActivity().getApplicationContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // Closes the cursor the adapter hands back, so each reload releases the previous query; a
        // null return means there is nothing to close. The field is updated before updateTitle
        // because that method reads its count.
        Cursor oldCursor = adapter.swapCursor(c);
        if (oldCursor != null)
            oldCursor.close();
        cursor = c;
        updateTitle();

    }

    public void updateTitle(){
        // Outside selection mode the title shows the total, e.g. "All Photos (42)" for 42 rows; in
        // selection mode it shows the size of the adapter's selectedUris.
        if(!((MainActivity) getActivity()).pagerSelectionMode)
            ((MainActivity) getActivity()).titleView.setText("All Photos (" + cursor.getCount() + ")");
        else
            ((MainActivity) getActivity()).titleView.setText("Selected" + " (" + adapter.selectedUris.size() + ")");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View gridViewFragment = inflater.inflate(R.layout.custom_gallery_fragment, container, false);
        gridView = (GridView)gridViewFragment.findViewById(R.id.gallery_grid);
        String data = MediaStore.Images.ImageColumns.DATA;
        String orientation = MediaStore.Images.ImageColumns.ORIENTATION;
        String _ID = MediaStore.Images.ImageColumns._ID;
        String[] projection = { data,orientation,_ID };

        cursor = getActivity().getApplicationContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        adapter = new GalleryAdapter(getActivity(),cursor);
        ((MainActivity) getActivity()).titleView.setText("All Photos" + " (" + cursor.getCount() + ")");
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent openImageView = new Intent(getActivity(), ViewImageActivity.class);
                // Only the grid position and a source tag travel in the intent, not the image
                // path.
                openImageView.putExtra("position",position);
                openImageView.putExtra("from","AllPhotosFragment");
                getActivity().startActivity(openImageView);
                getActivity().overridePendingTransition(R.anim.zoom_in,R.anim.hold);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Vibrator mVibrator;
                mVibrator = ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE));
                mVibrator.vibrate(50);
                ((MainActivity) getActivity()).pagerSelectionMode = true;
                refreshViews();
                updateTitle();
                // Fires the click handler of the pressed cell's select_image view, so the
                // long-pressed item goes through the same path as a tap on its selector.
                view.findViewById(R.id.select_image).performClick();
                ((MainActivity) getActivity()).exitButton.hide();
                ((MainActivity) getActivity()).settingButton.setVisibility(View.GONE);
                ((MainActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).deleteButton.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).shareButton.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).backButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1.0f)).start();
                // Builds a custom-layout toast centred on screen announcing multi-select.
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View toastLayout = inflater.inflate(R.layout.toast_custom, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
                TextView text = (TextView) toastLayout.findViewById(R.id.text);
                text.setText("Select Multiple Images!");
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setMargin(0, 0);
                toast.setView(toastLayout);
                toast.show();
                // Returning true consumes the long press, so the item click listener does not also
                // open the viewer.
                return true;
            }
        });

       // The adapter reports each change in selection count, and the title is rewritten from that
       // count directly rather than through updateTitle.
       adapter.setSelectionListener(new GalleryAdapter.SelectionListener() {
           @Override
           public void onSelectionChanged(int selectionCount) {
               ((MainActivity) getActivity()).titleView.setText("Selected"+ " (" + selectionCount + ")");
           }
       });

        return gridViewFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getActivity().getSharedPreferences(settingsName,Context.MODE_PRIVATE);
        // The column count is read from the "setting_data" preferences on every resume, defaulting
        // to 3, so a change made elsewhere shows on return.
        gridView.setNumColumns(prefs.getInt("noOfColumns",3));
        String data = MediaStore.Images.ImageColumns.DATA;
        String orientation = MediaStore.Images.ImageColumns.ORIENTATION;
        String _ID = MediaStore.Images.ImageColumns._ID;
        String[] projection = { data,orientation,_ID };
        // This query is used only for its row count and is closed at once. A reload follows only
        // when that count differs from the adapter's, so a change that keeps the total equal, such
        // as one image removed and one added, leaves the grid as it was.
        Cursor c = getActivity().getApplicationContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        int count = c.getCount();
        c.close();
        if(count != adapter.getCount()){
            reloadCursor();
        }
    }
}
