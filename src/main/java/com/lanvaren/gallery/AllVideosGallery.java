package com.lanvaren.gallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Every video on the device, newest first, with its thumbnail; a tap hands the video to a player.
 */
public class AllVideosGallery extends AppCompatActivity {
    GridView gridView;
    ThumbnailAdapter adapter;
    TextView titleView;
    FloatingActionButton backButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_videos_gallery);
        gridView = (GridView) findViewById(R.id.gallery_grid);
        titleView = (TextView) findViewById(R.id.title);
        backButton = (FloatingActionButton) findViewById(R.id.backButton);
        // DATA is the file path column. The click handler casts the adapter's item to a String and
        // wraps it in a File, so the adapter must hand back that path.
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE};
        // A null selection takes every video row. Ordering by DATE_ADDED DESC puts the newest
        // first.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        adapter = new ThumbnailAdapter(this, cursor);
        gridView.setAdapter(adapter);
        // Read only when the screen is created, so a column count changed in settings shows the
        // next time this activity is built.
        gridView.setNumColumns(getSharedPreferences("setting_data", MODE_PRIVATE).getInt("noOfColumns", 3));
        titleView.setText("All Videos (" + cursor.getCount() + ")");
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File((String) adapter.getItem(position))), "video/*");
                // If no app can take the intent, startActivity throws. The catch swallows that and
                // any other exception, so the tap then does nothing.
                try {
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has started finishing, so the leaving screen slides out to the right.
        overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume rather than once, so full screen comes back after another activity
        // or a dialog has been on top.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
