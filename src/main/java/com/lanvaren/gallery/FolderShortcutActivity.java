/*
 * Shows the photos of one folder, named by the launching intent's "folder_name" extra, by hosting
 * a FolderPhotosFragment that gets that name as its argument. The activity holds the selection
 * flag and the toolbar buttons. The fragment's adapter holds the selected URIs, which the delete
 * and share buttons pass to MainActivity's static helpers. An "UpdateCursor" receiver, registered
 * in onCreate and unregistered in onDestroy, makes the fragment reload its photos. Back, on screen
 * or from the system key, first leaves selection mode and only then finishes.
 */
package com.lanvaren.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Opened by a folder's home-screen shortcut: the photos of the one folder named by the
 * "folder_name" extra, in a FolderPhotosFragment.
 */
public class FolderShortcutActivity extends AppCompatActivity {
    TextView titleView;
    /**
     * True while photos are being picked; the test turns it on with a long press on the grid.
     * While it is true, back leaves selection instead of closing the screen.
     */
    boolean selectionMode = false;
    FloatingActionButton backButton;
    ImageView settingButton, deleteMultipleButton, shareMultipleButton;
    FolderPhotosFragment photosFragment;

    /**
     * Reacts to any "UpdateCursor" broadcast while registered, for example after a delete, by
     * reloading the folder's photos.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFolderContents();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Needs photosFragment to exist. It is created in onCreate before the receiver that calls this
     * is registered.
     */
    public void refreshFolderContents() {
        photosFragment.reloadPhotos();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_shortcut_activity);
        titleView = (TextView) findViewById(R.id.title);
        backButton = (FloatingActionButton) findViewById(R.id.backButton);
        settingButton = (ImageView) findViewById(R.id.settingButton);
        deleteMultipleButton = (ImageView) findViewById(R.id.deleteButton);
        shareMultipleButton = (ImageView) findViewById(R.id.shareButton);

        // Only the folder name is copied across. A launch without the extra puts null under
        // "folder_name".
        Bundle extras = new Bundle();
        extras.putString("folder_name", getIntent().getStringExtra("folder_name"));
        photosFragment = new FolderPhotosFragment();
        photosFragment.setArguments(extras);
        // replace leaves only this fragment in the container. A recreated activity runs onCreate
        // again and swaps in a new fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.folder_open, photosFragment).commit();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving selection: the fragment clears its selection state and retitles the
                // screen, then the toolbar goes back to showing just the settings button.
                if (selectionMode) {
                    selectionMode = false;
                    photosFragment.setSelectionMode(false);
                    photosFragment.updateActionBar(FolderShortcutActivity.this);
                    deleteMultipleButton.setVisibility(View.GONE);
                    shareMultipleButton.setVisibility(View.GONE);
                    settingButton.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
            }
        });

        deleteMultipleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the fragment adapter's selectedUris map. The dialog's message counts its
                // entries with size().
                MainActivity.showDeleteDialog(FolderShortcutActivity.this, photosFragment.adapter.selectedUris);
            }
        });

        shareMultipleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.share(FolderShortcutActivity.this, photosFragment.adapter.selectedUris);
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FolderShortcutActivity.this, Setting_Activity.class);
                // "from" tells Setting_Activity which screen opened it. Here it is
                // "folder_shortcut", where MainActivity sends "main_page".
                intent.putExtra("from", "folder_shortcut");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_down, 0);
            }
        });

        // Registered last in onCreate, after photosFragment is set, so refreshFolderContents
        // always has a fragment to call.
        registerReceiver(updateReceiver, new IntentFilter("UpdateCursor"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment's view exists now; it titles the screen through its FolderShortcutActivity branch.
        photosFragment.updateActionBar(this);
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through the same two-step logic as the on-screen button.
        backButton.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver at the end of onCreate.
        unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
