/*
 * A settings screen whose values live in two places. The "setting_data" preferences hold the grid
 * column count and the smart brightness flag, and GalleryDbHelper holds whether a gallery password
 * is set and whether the lock is on. onCreate reads both to set each row's text, colour and
 * visibility. It then wires click handlers that write each change straight back. Several rows
 * first go back out of this screen and then start another activity, so the new screen takes this
 * one's place instead of stacking on it.
 */
package com.lanvaren.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Setting_Activity extends AppCompatActivity {
    FloatingActionButton backButton;
    ImageView minusColumn, plusColumn;
    TextView numberOfColumn, brightnessToggle, openCameraView, rateUsView, galleryOnOff;
    TextView aboutUsView, resetGalleryPass, clearCacheView;
    LinearLayout recycleBinLayout, setGalleryPassLayout, galleryLockLayout, fromMainLayout;
    GalleryDbHelper galleryDatabase;
    /**
     * Must match the file name RecycleActivity reads the column count from.
     */
    String prefsName = "setting_data";
    SharedPreferences preferences;
    /**
     * Working copy of the stored column count; the plus and minus handlers change it and write it
     * back each time.
     */
    int columnCount = 3;
    /**
     * Taken from the starting intent; only the value "main_page" shows the fromMain section.
     */
    String from;
    /**
     * Rounds by adding 0.5 before truncating: 100 dp at density 2.625 gives 262.5 + 0.5 = 263 px.
     */
    public int dpToPx(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Errors are logged and dropped; the click handler shows its success toast whatever happens
     * here.
     */
    public void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteRecursively(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first because a directory must be empty before it can be removed. It stops and
     * returns false at the first failure, and on success it removes the given directory itself
     * too. A null or nonexistent path returns false.
     */
    public boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // No enter animation is given; this screen leaves with slide_up.
        Setting_Activity.this.overridePendingTransition(0, R.anim.slide_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Window features must be requested before setContentView, so this call comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.setting_activity);
            from = getIntent().getStringExtra("from");

            galleryDatabase = new GalleryDbHelper(Setting_Activity.this.getApplicationContext());

            backButton = (FloatingActionButton) findViewById(R.id.backButton);
            preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // Falls back to 3 when the key has never been written, the same default
            // RecycleActivity uses.
            columnCount = preferences.getInt("noOfColumns", 3);
            plusColumn = (ImageView) findViewById(R.id.plus_column);
            minusColumn = (ImageView) findViewById(R.id.minus_column);
            numberOfColumn = (TextView) findViewById(R.id.number_of_column);
            openCameraView = (TextView) findViewById(R.id.openCamera);
            galleryOnOff = (TextView) findViewById(R.id.gallery_on_off);
            setGalleryPassLayout = (LinearLayout) findViewById(R.id.set_gallery_pass);
            resetGalleryPass = (TextView) findViewById(R.id.reset_gallery_pass);
            galleryLockLayout = (LinearLayout) findViewById(R.id.gallery_lock);

            brightnessToggle = (TextView) findViewById(R.id.brightness_toggle);
            clearCacheView = (TextView) findViewById(R.id.clear_cache);
            recycleBinLayout = (LinearLayout) findViewById(R.id.recycle_bin);
            rateUsView = (TextView) findViewById(R.id.rate_us);
            aboutUsView = (TextView) findViewById(R.id.about_us);
            fromMainLayout = (LinearLayout) findViewById(R.id.fromMain);

            numberOfColumn.setText(columnCount + "");

            // At 4 the plus button is hidden and at 2 the minus button is hidden; any other stored
            // value leaves both as the layout defines them.
            if (columnCount == 4) {
                plusColumn.setVisibility(View.INVISIBLE);
                minusColumn.setVisibility(View.VISIBLE);
            } else if (columnCount == 2) {
                plusColumn.setVisibility(View.VISIBLE);
                minusColumn.setVisibility(View.INVISIBLE);
            } else if (columnCount == 3) {
                plusColumn.setVisibility(View.VISIBLE);
                minusColumn.setVisibility(View.VISIBLE);
            }

            // Smart brightness defaults to on; the toggle handler uses the same default, so both
            // agree before the key is first written.
            if (preferences.getBoolean("smart_brightness", true)) {
                brightnessToggle.setText("On");
                brightnessToggle.setTextColor(getResources().getColor(R.color.LightGreen));
            } else {
                brightnessToggle.setText("Off");
                brightnessToggle.setTextColor(getResources().getColor(R.color.OrangeRed));
            }

            if (from.equals("main_page")) {
                fromMainLayout.setVisibility(View.VISIBLE);
            } else {
                fromMainLayout.setVisibility(View.GONE);
            }

            // Once a password is set, the set-password row gives way to the reset and lock rows,
            // and the lock label mirrors the stored state.
            if (galleryDatabase.isPassSet()) {
                resetGalleryPass.setVisibility(View.VISIBLE);
                galleryLockLayout.setVisibility(View.VISIBLE);
                setGalleryPassLayout.setVisibility(View.GONE);
                if (galleryDatabase.isGalleryLocked()) {
                    galleryOnOff.setText("On");
                    galleryOnOff.setTextColor(getResources().getColor(R.color.LightGreen));
                } else {
                    galleryOnOff.setText("Off");
                    galleryOnOff.setTextColor(getResources().getColor(R.color.OrangeRed));
                }
            } else {
                resetGalleryPass.setVisibility(View.GONE);
                galleryLockLayout.setVisibility(View.GONE);
                setGalleryPassLayout.setVisibility(View.VISIBLE);
            }

            setGalleryPassLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Settings is closed first so the lock screen opens on top of the screen
                    // beneath, not on top of settings.
                    Setting_Activity.this.onBackPressed();
                    Intent intentLock = new Intent(Setting_Activity.this, GalleryLockActivity.class);
                    intentLock.putExtra("setPass", true);
                    startActivity(intentLock);
                    Setting_Activity.this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

                }
            });

            resetGalleryPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset reuses the set-password path with the same extra and transition.
                    setGalleryPassLayout.performClick();
                }
            });

            galleryOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap reads the stored flag, not the label, and writes the opposite: 1
                    // turns the lock on, 0 turns it off.
                    if (!galleryDatabase.isGalleryLocked()) {
                        galleryOnOff.setText("On");
                        galleryOnOff.setTextColor(getResources().getColor(R.color.LightGreen));
                        galleryDatabase.setGalleryLock(1);
                    } else {
                        galleryOnOff.setText("Off");
                        galleryOnOff.setTextColor(getResources().getColor(R.color.OrangeRed));
                        galleryDatabase.setGalleryLock(0);
                    }
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Setting_Activity.this.onBackPressed();
                }
            });

            openCameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes settings through the back button's handler, then launches the capture
                    // intent; a failure to start it, such as no app handling the intent, is
                    // ignored.
                    backButton.performClick();
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        startActivityForResult(intentCamera, 100);
                    } catch (Exception e) {

                    }
                }
            });

            recycleBinLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Setting_Activity.this.onBackPressed();
                    // Like the password row, this closes settings before opening the recycle bin,
                    // so back from the bin skips settings.
                    Intent intent = new Intent(Setting_Activity.this, RecycleActivity.class);
                    startActivity(intent);
                    Setting_Activity.this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
                }
            });

            clearCacheView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearCache(Setting_Activity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    // Builds a centred toast from a custom layout with 21 sp text rather than a
                    // plain Toast.makeText.
                    View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.toast_layout_root));
                    TextView textView = (TextView) layout.findViewById(R.id.text);
                    textView.setText("Cache cleared successfully.");
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setMargin(0, 0);
                    toast.setView(layout);
                    toast.show();
                }
            });

            plusColumn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is no bound check here; the button is hidden once the count reaches 4.
                    // Going from 3 to 4 hides plus and stores 4.
                    columnCount++;
                    minusColumn.setVisibility(View.VISIBLE);
                    if (columnCount == 4) {
                        plusColumn.setVisibility(View.INVISIBLE);
                    } else {
                        plusColumn.setVisibility(View.VISIBLE);
                    }

                    numberOfColumn.setText(columnCount + "");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("noOfColumns", columnCount);
                    // commit writes to disk before returning, so RecycleActivity reads the new
                    // count on its next resume.
                    editor.commit();
                }
            });

            brightnessToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // The stored flag, not the label, decides which way the toggle flips.
                    if (preferences.getBoolean("smart_brightness", true)) {
                        brightnessToggle.setText("Off");
                        brightnessToggle.setTextColor(getResources().getColor(R.color.OrangeRed));
                        editor.putBoolean("smart_brightness", false);
                    } else {
                        brightnessToggle.setText("On");
                        brightnessToggle.setTextColor(getResources().getColor(R.color.LightGreen));
                        editor.putBoolean("smart_brightness", true);
                    }
                    editor.commit();
                }
            });

            minusColumn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the plus handler: the minus button is hidden once the count reaches
                    // 2, so going from 3 to 2 hides it and stores 2.
                    columnCount--;
                    plusColumn.setVisibility(View.VISIBLE);
                    if (columnCount == 2) {
                        minusColumn.setVisibility(View.INVISIBLE);
                    } else {
                        minusColumn.setVisibility(View.VISIBLE);
                    }

                    numberOfColumn.setText(columnCount + "");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("noOfColumns", columnCount);
                    editor.commit();
                }
            });
            // The back button is pushed down by its height plus 100 dp and slid back after 350 ms,
            // so it rises into view as the screen opens. Before layout its height may still be 0,
            // leaving just the 100 dp offset.
            backButton.animate().translationY(backButton.getHeight() + dpToPx(100)).setInterpolator(new AccelerateInterpolator(1)).start();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1)).start();
                }
            }, 350);

            rateUsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The store app link is tried first; if no activity takes it, the web page for
                    // the same package is opened, and if that fails too nothing happens.
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Setting_Activity.this.getApplication().getPackageName()));
                    try {
                        startActivity(rateIntent);
                    } catch (Exception e) {
                        Intent rateIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Setting_Activity.this.getApplication().getPackageName()));
                        try {
                            startActivity(rateIntent2);
                        }catch (Exception e1){}
                    }
                }
            });

            aboutUsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Setting_Activity.this);
                    dialogBuilder.setCancelable(true);
                    View dialogView = LayoutInflater.from(Setting_Activity.this).inflate(R.layout.about_dialog, null);
                    dialogView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    dialogBuilder.setView(dialogView);
                    // Dismissing the about dialog restores immersive mode by calling onResume.
                    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Setting_Activity.this.onResume();
                        }
                    });
                    final AlertDialog alertDialog = dialogBuilder.create();
                    // Title removal and fullscreen flags are applied before show, which the dialog
                    // window needs for these settings.
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    alertDialog.show();
                    Button okBtn = (Button) dialogView.findViewById(R.id.buttonOk);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Clearing images and backgrounds drops their drawable references; the catch covers
            // views left null when onCreate failed early.
            minusColumn.setImageBitmap(null);
            plusColumn.setImageBitmap(null);
            setGalleryPassLayout.setBackground(null);
            galleryLockLayout.setBackground(null);
            recycleBinLayout.setBackground(null);
            resetGalleryPass.setBackground(null);
            brightnessToggle.setBackground(null);
            aboutUsView.setBackground(null);
            // Closes the helper opened in onCreate.
            galleryDatabase.close();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume because dialogs and other screens can bring the system bars
        // back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
