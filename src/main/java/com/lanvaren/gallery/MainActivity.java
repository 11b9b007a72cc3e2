/*
 * Hosts the main gallery: a ViewPager with AllPhotosFragment at page 0 and FolderListFragment at
 * page 1, plus a folder panel that takes the pager's place and shows an open folder's photos. Two
 * flags record whether the grid or the open folder is selecting photos. selectedUris picks the
 * matching adapter map for the delete and share helpers, which FolderShortcutActivity also calls
 * statically. Each back press undoes one level: grid selection, then folder selection, then the
 * open panel. After that, system back leaves normally. An "UpdateCursor" broadcast reloads
 * whatever is showing.
 */
package com.lanvaren.gallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.javiersantos.bottomdialogs.BottomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The main screen: a pager with the photo grid and the folder list, and the panel in which an
 * opened folder shows its photos. The back button leaves grid selection, then folder selection,
 * then the open folder.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * selectedUris tests folderSelectionMode first, while the back button tests pagerSelectionMode
     * first.
     */
    boolean pagerSelectionMode = false, folderSelectionMode = false;
    TextView titleView;
    FloatingActionButton exitButton, backButton;
    ImageView settingButton, deleteButton, shareButton, shortcutFolderButton;
    ViewPager pager;
    FrameLayout folderOpenPanel;
    AllPhotosFragment allPhotosFragment;
    FolderListFragment folderFragment;

    // ViewImageActivity sends "UpdateCursor" after a rename, move or copy: the grid and an open folder reload.
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The grid reloads on every broadcast, even when another page is showing, so it is up
            // to date when the user returns to it.
            allPhotosFragment.reloadCursor();
            if (folderOpenPanel.getVisibility() == View.VISIBLE) {
                // An open folder comes first. The folder list is only retitled when it is the page
                // in view.
                folderFragment.photosFragment.reloadPhotos();
            } else if (pager.getCurrentItem() == 1) {
                folderFragment.updateFolderTitle();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 5 dp gives 7.5, plus 0.5 is 8.0, which
        // truncates to 8.
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5);
    }

    /**
     * Leaves grid selection and hides delete and share. Unlike the back button, it does not
     * retitle the grid or touch settings, exit or the folder side.
     */
    public void resetToMainView() {
        pagerSelectionMode = false;
        allPhotosFragment.refreshViews();
        deleteButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
    }

    HashMap<Integer, Uri> selectedUris() {
        // While the open folder is selecting, its adapter's map is returned. Otherwise the grid's
        // map is returned, even when it is empty.
        if (folderSelectionMode) {
            return folderFragment.photosFragment.adapter.selectedUris;
        }
        return allPhotosFragment.adapter.selectedUris;
    }

    /**
     * The delete dialog of a selection, as the viewer's: for good (DeleteImagesTask), into the
     * recycle bin (DeleteImagesTask2), or cancel. FolderShortcutActivity uses it too.
     */
    static void showDeleteDialog(final AppCompatActivity activity, final HashMap<Integer, Uri> selected) {
        // The inflated layout supplies the three buttons wired below: cancel, ok and recycle.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.bottom_dialog, null);
        dialogView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final BottomDialog dialog = new BottomDialog.Builder(activity)
                .setTitle("Delete photos?")
                .setCancelable(false)
                .setContent("Do you really want to delete " + selected.size() + " photos? or you can put them in Recycle Bin.")
                .setCustomView(dialogView)
                .show();
        dialogView.findViewById(R.id.bottomDialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only cancel puts the window back into immersive mode. The two delete buttons
                // dismiss and then start their task.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });
        dialogView.findViewById(R.id.bottomDialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismissed before the task starts, so the dialog is gone while the files are
                // handled.
                new DeleteImagesTask(activity, selected).execute();
            }
        });
        dialogView.findViewById(R.id.recycle_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new DeleteImagesTask2(activity, selected).execute();
            }
        });
    }

    /**
     * Sends all selected photos in one ACTION_SEND_MULTIPLE intent through a "Share Via" chooser.
     * An empty map sends an empty stream list.
     */
    static void share(Activity activity, HashMap<Integer, Uri> selected) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        ArrayList<Uri> streams = new ArrayList<>();
        for (Uri uri : selected.values()) {
            streams.add(Uri.fromFile(new File(uri.getPath())));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        activity.startActivity(Intent.createChooser(intent, "Share Via"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        titleView = (TextView) findViewById(R.id.title);
        exitButton = (FloatingActionButton) findViewById(R.id.exitButton);
        backButton = (FloatingActionButton) findViewById(R.id.backButton);
        settingButton = (ImageView) findViewById(R.id.settingButton);
        deleteButton = (ImageView) findViewById(R.id.deleteButton);
        shareButton = (ImageView) findViewById(R.id.shareButton);
        shortcutFolderButton = (ImageView) findViewById(R.id.shortcutFolderButton);
        pager = (ViewPager) findViewById(R.id.pager);
        folderOpenPanel = (FrameLayout) findViewById(R.id.folder_open);

        allPhotosFragment = new AllPhotosFragment();
        folderFragment = new FolderListFragment();
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(allPhotosFragment);
        fragments.add(folderFragment);
        // The list order fixes the page numbers the listeners test: 0 is the photo grid, 1 the
        // folder list.
        pager.setAdapter(new FolderPagerAdapter(getSupportFragmentManager(), fragments));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    // The grid re-queries its cursor each time its page is selected.
                    allPhotosFragment.reloadCursor();
                } else {
                    folderFragment.updateFolderTitle();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the most recent state first: grid selection, then folder selection, then
                // the open folder panel.
                if (pagerSelectionMode) {
                    pagerSelectionMode = false;
                    allPhotosFragment.refreshViews();
                    allPhotosFragment.updateTitle();
                } else if (folderSelectionMode) {
                    folderSelectionMode = false;
                    folderFragment.photosFragment.setSelectionMode(false);
                    folderFragment.photosFragment.updateActionBar(MainActivity.this);
                    // The folder stays open after selection ends, so its shortcut button shows
                    // again.
                    shortcutFolderButton.setVisibility(View.VISIBLE);
                } else if (folderOpenPanel.getVisibility() == View.VISIBLE) {
                    folderOpenPanel.setVisibility(View.GONE);
                    shortcutFolderButton.setVisibility(View.GONE);
                    pager.setVisibility(View.VISIBLE);
                    folderFragment.updateFolderTitle();
                }
                // Delete and share are hidden after any of the branches.
                deleteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                // Back on the pager: settings and exit return, and the back button slides down by
                // its own height plus 100 dp. At 56 px high and density 2 that is 56 + 200 = 256
                // px.
                if (folderOpenPanel.getVisibility() != View.VISIBLE) {
                    settingButton.setVisibility(View.VISIBLE);
                    exitButton.show();
                    backButton.animate().translationY(backButton.getHeight() + dpToPx(100)).setInterpolator(new AccelerateInterpolator(1)).start();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedUris is read at click time, so the dialog gets whichever selection is
                // active then.
                showDeleteDialog(MainActivity.this, selectedUris());
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(MainActivity.this, selectedUris());
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Setting_Activity.class);
                intent.putExtra("from", "main_page");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_down, 0);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        registerReceiver(updateReceiver, new IntentFilter("UpdateCursor"));
    }

    @Override
    public void onBackPressed() {
        // Checks the same three states the back button handles. With none of them active, the
        // default back closes the activity.
        if (pagerSelectionMode || folderSelectionMode || folderOpenPanel.getVisibility() == View.VISIBLE) {
            backButton.performClick();
        } else {
            super.onBackPressed();
        }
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
