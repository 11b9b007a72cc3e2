/*
 * A full-screen photo editor. A background task loads an image, either from a file path passed as
 * an extra or from an ACTION_EDIT intent, and scales it so neither side exceeds 2048 px. The user
 * can then crop it, apply 3D-LUT filters, adjust brightness, contrast, hue and saturation with
 * RenderScript, rotate or mirror it, and finally write it out as a JPEG. currentBitmap holds the
 * committed image and editImageView shows a preview; each tool writes only the preview, Save
 * copies the preview into currentBitmap, and Done writes currentBitmap to storage and closes the
 * activity. Three bottom panels (filters, adjust, rotate) each track an open flag and a ready
 * flag, and onBackPressed closes whichever one is open, discarding its uncommitted preview.
 */
package com.lanvaren.gallery.edit;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.Matrix3f;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsic3DLUT;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.ScriptIntrinsicColorMatrix;
import android.support.v8.renderscript.Type;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanvaren.gallery.R;
import com.soundcloud.android.crop.Crop;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditImageActivity extends AppCompatActivity {

    /**
     * Horizontal strip of filter thumbnails; it gets a fresh adapter each time the filter panel
     * opens.
     */
    RecyclerView filterList;
    FloatingActionButton backButton;
    /**
     * Tool buttons and the two image views: editImageView shows the working preview, and
     * compareImageView shows the untouched original while the compare button is being dragged.
     */
    ImageView brightnessImage, contrastImage, hueImage, saturationImage, rotateLeft, rotateRight, mirrorHorizontal, mirrorVertical, filterImage, adjustImage, cropImage, compareImage, rotateImage, saveImage, editImageView, compareImageView, adView;
    SeekBar seekBar;
    TextView seekBarText, doneEditing;
    LinearLayout adjustLayout, seekBarLayout, rotateLayout;
    /**
     * Shared RenderScript context used by every adjustment and LUT method; onDestroy destroys it.
     */
    RenderScript renderScript;
    /**
     * The committed working image. It is replaced by load, crop and Save, and every adjustment,
     * filter, panel close and the final JPEG write all start from it.
     */
    Bitmap currentBitmap = null;
    /**
     * The image as first loaded and scaled. It is assigned only in the load task, so compare keeps
     * showing it even after crops and saves.
     */
    Bitmap originalBitmap = null;
    Uri sourceUri;
    /**
     * Each panel has a pair of flags: "ready" true means the next tap on its button opens it, and
     * "open" tells onBackPressed which panel to close. imageEdited records that something was
     * committed since the last Done, which drives the Done button and the exit dialog.
     * hasPendingChange marks a preview that differs from currentBitmap.
     */
    boolean filterReady = true, imageEdited = false, hasPendingChange = false, rotateReady = true, adjustReady = true, filterPanelOpen = false, rotatePanelOpen = false, adjustPanelOpen = false;
    FrameLayout mainBackground;
    public InterstitialAd interstitialAd;
    /**
     * Created lazily on the first applyLut call and reused for every later filter.
     */
    ScriptIntrinsic3DLUT lut3DScript;
    /**
     * Path extra from the starting intent. When it is null, the load task falls back to
     * ACTION_EDIT handling.
     */
    String imageUri;

    /**
     * Linearly maps progress from [min, max] onto [currentMin, currentMax]. Example with the
     * contrast call: progress 50, max 100, min 0, currentMax 0.25, currentMin -0.25 gives 50 * 0.5
     * / 100 - 0.25 = 0, while 0 and 100 give -0.25 and 0.25. max must differ from min, because
     * equal values divide by zero in float arithmetic and give infinity or NaN.
     */
    private float interpolate(int progress, int max, int min, float currentMax, float currentMin) {
        return (progress - min) * (currentMax - currentMin) / (max - min) + currentMin;
    }

    /**
     * Detaches the bitmaps from every image view and the window background, then destroys the
     * RenderScript context. The catch absorbs any failure, including null fields left when
     * onCreate threw before all views were found.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mainBackground.setBackground(null);
            adView.setImageBitmap(null);
            editImageView.setImageBitmap(null);
            cropImage.setImageBitmap(null);
            filterImage.setImageBitmap(null);
            saveImage.setImageBitmap(null);
            rotateImage.setImageBitmap(null);
            adjustImage.setImageBitmap(null);
            rotateLeft.setImageBitmap(null);
            rotateRight.setImageBitmap(null);
            mirrorHorizontal.setImageBitmap(null);
            mirrorVertical.setImageBitmap(null);
            compareImage.setImageBitmap(null);
            compareImageView.setImageBitmap(null);
            saturationImage.setImageBitmap(null);
            hueImage.setImageBitmap(null);
            contrastImage.setImageBitmap(null);
            brightnessImage.setImageBitmap(null);
            renderScript.destroy();
        } catch (Exception ignored) {
        }
    }


    /**
     * Makes the 150 x 150 centre-cropped preview passed to the filter adapter. Option 0 leaves the
     * input bitmap unrecycled, so currentBitmap stays usable.
     */
    public Bitmap extractThumbnail(final Bitmap bitmap) {
        return ThumbnailUtils.extractThumbnail(bitmap, 150, 150, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies sticky immersive full-screen. The ad-closed callback, the load task and the
        // exit dialog's cancel button also call this method to hide the system bars again.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Finds all views, blurs the wallpaper into the background, starts the async image load, wires
     * every tool button and sets up the interstitial ad. A failure anywhere in the outer try is
     * only logged, which leaves the activity running with whatever was set up before the failure.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.edit_image_activity);
            mainBackground = findViewById(R.id.mainBackGround);
            editImageView = findViewById(R.id.edit_image_view);
            backButton = findViewById(R.id.backButton);
            cropImage = findViewById(R.id.crop_image);
            filterList = findViewById(R.id.filterListView);
            filterImage = findViewById(R.id.filter_image);
            saveImage = findViewById(R.id.save_image);
            doneEditing = findViewById(R.id.done_editing);
            rotateLayout = findViewById(R.id.rotate_layout);
            rotateImage = findViewById(R.id.rotate_image);
            rotateLeft = findViewById(R.id.rotate_left);
            rotateRight = findViewById(R.id.rotate_right);
            mirrorHorizontal = findViewById(R.id.mirror_h);
            mirrorVertical = findViewById(R.id.mirror_v);
            compareImage = findViewById(R.id.compare_image);
            compareImageView = findViewById(R.id.compare_imageView);
            seekBar = findViewById(R.id.seekBar);
            seekBarText = findViewById(R.id.seekBarText);
            adjustLayout = findViewById(R.id.adjust_layout);
            adjustImage = findViewById(R.id.adjust_image);
            brightnessImage = findViewById(R.id.brightness);
            saturationImage = findViewById(R.id.saturation);
            hueImage = findViewById(R.id.hue);
            contrastImage = findViewById(R.id.contras);
            seekBarLayout = findViewById(R.id.seekBarLayout);
            adView = findViewById(R.id.ad_view);
            // The current system wallpaper becomes the backdrop. If it is not a BitmapDrawable,
            // the cast throws, the catch keeps the unblurred drawable, and that is set instead.
            Drawable wallpaperDrawable = WallpaperManager.getInstance(this).getDrawable();
            try {
                Context context = EditImageActivity.this;
                Bitmap bitmap = blurBitmap(context, ((BitmapDrawable) wallpaperDrawable).getBitmap());
                wallpaperDrawable = new BitmapDrawable(getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mainBackground.setBackground(wallpaperDrawable);
            // A non-null path here skips the intent parsing in the load task entirely.
            imageUri = getIntent().getStringExtra("image_uri");
            // Created before the load task starts, because every later RenderScript call relies on
            // this context.
            renderScript = RenderScript.create(this);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);


            // Loads the image off the UI thread under a spinner dialog. The UI callbacks run in
            // this order: onPreExecute shows the dialog, doInBackground delegates to loadImage,
            // and onPostExecute delegates to showLoadedImage.
            new AsyncTask<Void, Void, Void>() {

                private SpotsDialog asyncDialog;

                // Runs on the background thread. It resolves sourceUri, decodes currentBitmap if
                // it is still null, caps the size at 2048 px and records originalBitmap. Toasts
                // are posted through runOnUiThread because this thread cannot show them directly.
                protected Void loadImage(final Void[] voids) {
                    try {
                        if (imageUri == null) {
                            final Intent intent = getIntent();
                            String action = intent.getAction();
                            Log.d("_!all data", action + " = " + intent.getType());
                            // Only ACTION_EDIT is parsed. Any other action with no path extra
                            // leaves sourceUri unset for the decode below.
                            if (Intent.ACTION_EDIT.equals(action)) {
                                // The stream extra is tried first, then the intent data. If both
                                // are missing, the user is told and the activity finishes without
                                // loading anything.
                                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                                if (uri == null) {
                                    uri = intent.getData();
                                    if (uri == null) {
                                        runOnUiThread(() -> Toast.makeText(EditImageActivity.this, "This action cannot be performed", Toast.LENGTH_SHORT).show());
                                        finish();
                                        return null;
                                    }
                                }
                                try {
                                    final File file = new File(uri.getPath());
                                    final String img_id = file.getName();
                                    // The bitmap is decoded here through the content resolver, so
                                    // the null check below skips the file decode for edit intents.
                                    currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                    final String[] selectionArgs = {img_id};
                                    final String selection = MediaStore.Images.Media._ID + "= ?";

                                    // Looks up the row with that _ID to find the file path in the
                                    // DATA column. When the cursor is null or empty, sourceUri
                                    // keeps the file URI built from the raw path on the next line.
                                    final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
                                    sourceUri = Uri.fromFile(new File(uri.getPath()));
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
                                            final String imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                            sourceUri = Uri.parse(imageLocation);
                                            sourceUri = Uri.fromFile(new File(sourceUri.getPath()));
                                        }
                                        cursor.close();
                                    }

                                } catch (final Exception e) {
                                    e.printStackTrace();
                                    // Any failure in the lookup still leaves a usable sourceUri
                                    // built from the intent's own path.
                                    sourceUri = Uri.fromFile(new File(uri.getPath()));
                                }
                            }
                        } else {
                            sourceUri = Uri.fromFile(new File(imageUri));
                        }
                        if (currentBitmap == null)
                            currentBitmap = BitmapFactory.decodeFile(sourceUri.getPath());
                        // scaleDown always makes the longer side exactly 2048, so it is only
                        // called when a side is larger than that; smaller images keep their size.
                        if (currentBitmap.getWidth() > 2048 || currentBitmap.getHeight() > 2048) {
                            currentBitmap = scaleDown(currentBitmap);
                        }
                        // Both fields refer to the same bitmap at this point. Later edits replace
                        // currentBitmap with new bitmaps, so originalBitmap keeps the loaded
                        // pixels.
                        originalBitmap = currentBitmap;


                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> Toast.makeText(EditImageActivity.this, "Sorry! Something went wrong.", Toast.LENGTH_SHORT).show());
                        // With no image there is nothing to edit, so the editor closes.
                        finish();
                    }
                    return null;
                }

                // Runs on the UI thread after loading: it dismisses the spinner, restores
                // immersive mode and shows the bitmap.
                protected void showLoadedImage(Void result) {
                    super.onPostExecute(result);
                    asyncDialog.dismiss();

                    onResume();
                    if (currentBitmap != null) {
                        editImageView.setImageBitmap(currentBitmap);
                    } else {
                        // Fallback display straight from sourceUri when no bitmap was decoded.
                        editImageView.setImageURI(sourceUri);
                    }
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    return loadImage(voids);
                }

                @Override
                protected void onPostExecute(Void result) {
                    showLoadedImage(result);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog cannot be dismissed by tapping outside, so it stays up until
                    // loading finishes.
                    asyncDialog = new SpotsDialog(EditImageActivity.this, "Loading Image..", R.style.CustomDialog);
                    asyncDialog.setCanceledOnTouchOutside(false);
                    // The window is marked not focusable while it is shown and given the
                    // activity's system UI flags, and only then is the flag cleared. In this order
                    // the dialog appears without bringing back the hidden system bars.
                    asyncDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    asyncDialog.show();
                    asyncDialog.getWindow().getDecorView().setSystemUiVisibility(EditImageActivity.this.getWindow().getDecorView().getSystemUiVisibility());
                    asyncDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }.execute();


            // Cropping always works from the file at sourceUri, not from currentBitmap, so a crop
            // result replaces any edits committed before it. The output goes to a fixed file in
            // the cache directory named "cropped".
            cropImage.setOnClickListener(v -> {
                final Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "cropped"));

                // Starts the crop activity; its result comes back through onActivityResult with
                // Crop.REQUEST_CROP.
                Crop.of(sourceUri, destinationUri).start(EditImageActivity.this);
            });

            // The ad button stays hidden until onAdLoaded makes it visible.
            adView.setVisibility(View.GONE);
            final Uri path = Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.ad_gift);
            Glide.with(this).load(path).asGif().into(adView);

            // Create the InterstitialAd and set the adUnitId.
            interstitialAd = new InterstitialAd(getApplicationContext());
            // The ad unit id comes from a string resource.
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_ad));

            final AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // After an interstitial closes, immersive mode is restored and the next ad is
                    // requested, so the button has a loaded ad to show again.
                    onResume();
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setOnClickListener(v -> {
                // A tap before loading has finished only logs a message.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.d("Ads", "The interstitial wasn't loaded yet.");
                }
            });
            // Moves the three panels below the screen at start. Before the first layout pass
            // getHeight() returns 0, so here the offset comes from the 50 dp term alone.
            filterList.animate().translationY(filterList.getHeight() + dpToPx(50)).setInterpolator(new AccelerateInterpolator(1.0f)).start();
            adjustLayout.animate().translationY(adjustLayout.getHeight() + dpToPx(50)).setInterpolator(new AccelerateInterpolator(1.0f)).start();
            rotateLayout.animate().translationY(rotateLayout.getHeight() + dpToPx(50)).setInterpolator(new AccelerateInterpolator(1.0f)).start();

            filterImage.setOnClickListener(v -> {
                // Only one panel is open at a time. onBackPressed closes the other open panel and
                // discards its preview before this one toggles.
                if (rotatePanelOpen || adjustPanelOpen)
                    onBackPressed();
                if (filterReady) {
                    setFilterPanelVisible(true);
                    filterPanelOpen = true;
                    FilterAdapter adapter;
                    // The adapter gets a thumbnail of the committed image, the filter icon ids and
                    // the shared RenderScript context.
                    adapter = new FilterAdapter(this, extractThumbnail(currentBitmap), getFilterIcons(), renderScript);
                    final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                    filterList.setLayoutManager(layoutManager);
                    filterList.setItemAnimator(new DefaultItemAnimator());
                    filterList.setAdapter(adapter);
                    // The next tap takes the else branch, which closes the panel and puts
                    // currentBitmap back on screen, discarding any unsaved filter preview.
                    filterReady = false;
                } else {
                    setFilterPanelVisible(false);
                    filterPanelOpen = false;
                    editImageView.setImageBitmap(currentBitmap);
                    filterReady = true;
                    hasPendingChange = false;
                    setSaveVisible(false);
                    setDoneVisible(imageEdited);
                }
            });

            adjustImage.setOnClickListener(v -> {
                if (rotatePanelOpen || filterPanelOpen)
                    onBackPressed();
                // Opening only reveals the buttons; the seek bar appears once a specific
                // adjustment is tapped.
                if (adjustReady) {
                    setAdjustPanelVisible(true);
                    adjustReady = false;
                    adjustPanelOpen = true;
                } else {
                    // Closing restores the committed bitmap, so an adjustment that was not saved
                    // is dropped.
                    editImageView.setImageBitmap(currentBitmap);
                    setAdjustPanelVisible(false);
                    adjustPanelOpen = false;
                    adjustReady = true;
                    hasPendingChange = false;
                    setSaveVisible(false);
                    setDoneVisible(imageEdited);
                }
            });
            compareImage.setOnClickListener(v -> {

                Log.d("this is ", "just for ripple");

            });
            // While the finger moves, the original is shown in place of the preview; lifting the
            // finger switches back. ACTION_DOWN alone does not swap the views.
            compareImage.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        compareImageView.setVisibility(View.GONE);
                        compareImageView.setImageBitmap(null);
                        editImageView.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        compareImageView.setVisibility(View.VISIBLE);
                        compareImageView.setImageBitmap(originalBitmap);
                        editImageView.setVisibility(View.GONE);
                        break;
                }
                // Returning true consumes each touch event, so the view's own onTouchEvent does
                // not receive it.
                return true;
            });
            // Same open and close pattern as the filter and adjust buttons; closing discards
            // rotations and mirrors that were not saved.
            rotateImage.setOnClickListener(v -> {
                if (filterPanelOpen || adjustPanelOpen)
                    onBackPressed();
                if (rotateReady) {
                    setRotatePanelVisible(true);
                    rotatePanelOpen = true;
                    rotateReady = false;
                } else {
                    editImageView.setImageBitmap(currentBitmap);
                    setRotatePanelVisible(false);
                    rotatePanelOpen = false;
                    rotateReady = true;
                    hasPendingChange = false;
                    setSaveVisible(false);
                    setDoneVisible(imageEdited);
                }
            });
            rotateRight.setOnClickListener(v -> {
                try {
                    // Rotates whatever the preview currently shows, not currentBitmap, so repeated
                    // taps accumulate: two taps give 180 degrees until Save commits the result or
                    // closing the panel discards it.
                    final Bitmap bitmap = drawableToBitmap(editImageView.getDrawable());
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // The matrix form of createBitmap swaps width and height for a 90-degree turn
                    // and returns a new bitmap.
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    editImageView.setImageBitmap(rotatedBitmap);
                    hasPendingChange = true;
                    setSaveVisible(true);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            });

            // Each tap on an adjustment makes a fresh input allocation from currentBitmap and one
            // output bitmap. Every slider move renders from that untouched input into the same
            // output, so moving the slider back and forth does not stack the effect.
            brightnessImage.setOnClickListener(v -> {
                showSeekBar();
                final Bitmap bitmap = currentBitmap;
                editImageView.setImageBitmap(bitmap);
                final Allocation inAllocation = Allocation.createFromBitmap(renderScript, bitmap);
                final Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                final Allocation outAllocation = Allocation.createFromBitmap(renderScript, outBitmap);
                // The old listener is removed first, so resetting progress and max below does not
                // render with the previous adjustment's listener.
                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setProgress(0);
                seekBarText.setText("0");
                // Range 0..255 with neutral 0; applyBrightness divides by 255, so 255 gives
                // strength 1.0 and 128 gives about 0.502.
                seekBar.setMax(255);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // outBitmap is overwritten in place and set on the view again, so the
                        // preview follows the slider live.
                        applyBrightness(inAllocation, outAllocation, outBitmap, progress);
                        seekBarText.setText(progress + "");
                        editImageView.setImageBitmap(outBitmap);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Stopping on the neutral value 0 counts as no change, so Save is hidden
                        // and Done follows imageEdited.
                        if (seekBar.getProgress() != 0) {
                            hasPendingChange = true;
                            setSaveVisible(true);
                        } else {
                            hasPendingChange = false;
                            setSaveVisible(hasPendingChange);
                            setDoneVisible(imageEdited);
                        }
                    }
                });
            });

            // Contrast uses range 0..100 with neutral 50, which interpolate maps onto -0.25..0.25,
            // so 50 gives 0.
            contrastImage.setOnClickListener(v -> {
                showSeekBar();
                final Bitmap bitmap = currentBitmap;
                editImageView.setImageBitmap(bitmap);
                final Allocation inAllocation = Allocation.createFromBitmap(renderScript, bitmap);
                final Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                final Allocation outAllocation = Allocation.createFromBitmap(renderScript, outBitmap);

                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setProgress(50);
                seekBar.setMax(100);
                seekBarText.setText("50");
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        applyContrast(inAllocation, outAllocation, outBitmap, interpolate(progress, 100, 0, 0.25f, -0.25f));
                        seekBarText.setText(progress + "");
                        editImageView.setImageBitmap(outBitmap);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // 50 is the neutral position for contrast, hue and saturation, so
                        // releasing there clears the pending change.
                        if (seekBar.getProgress() != 50) {
                            hasPendingChange = true;
                            setSaveVisible(true);
                        } else {
                            hasPendingChange = false;
                            setSaveVisible(hasPendingChange);
                            setDoneVisible(imageEdited);
                        }
                    }
                });
            });

            // Hue uses range 0..100 with neutral 50; progressToAngle turns this into radians, -pi
            // to pi, with 50 giving 0.
            hueImage.setOnClickListener(v -> {
                showSeekBar();
                final Bitmap bitmap = currentBitmap;
                editImageView.setImageBitmap(bitmap);

                final Allocation inAllocation = Allocation.createFromBitmap(renderScript, bitmap);
                final Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                final Allocation outAllocation = Allocation.createFromBitmap(renderScript, outBitmap);
                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setMax(100);
                seekBar.setProgress(50);
                seekBarText.setText("50");
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        applyHue(inAllocation, outAllocation, outBitmap, progressToAngle(progress));
                        seekBarText.setText(progress + "");
                        editImageView.setImageBitmap(outBitmap);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (seekBar.getProgress() != 50) {
                            hasPendingChange = true;
                            setSaveVisible(true);
                        } else {
                            hasPendingChange = false;
                            setSaveVisible(hasPendingChange);
                            setDoneVisible(imageEdited);
                        }
                    }
                });
            });

            // Saturation uses range 0..100; progressToSaturation maps it to 0.0..2.0, so 50 gives
            // the neutral 1.0.
            saturationImage.setOnClickListener(v -> {
                showSeekBar();
                final Bitmap bitmap = currentBitmap;
                editImageView.setImageBitmap(bitmap);
                final Allocation inAllocation = Allocation.createFromBitmap(renderScript, bitmap);
                final Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                final Allocation outAllocation = Allocation.createFromBitmap(renderScript, outBitmap);

                seekBar.setOnSeekBarChangeListener(null);
                seekBar.setMax(100);
                seekBar.setProgress(50);
                seekBarText.setText("50");
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        applySaturation(inAllocation, outAllocation, outBitmap, progressToSaturation(progress));
                        seekBarText.setText(progress + "");
                        editImageView.setImageBitmap(outBitmap);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (seekBar.getProgress() != 50) {
                            hasPendingChange = true;
                            setSaveVisible(true);
                        } else {
                            hasPendingChange = false;
                            setSaveVisible(hasPendingChange);
                            setDoneVisible(imageEdited);
                        }
                    }
                });
            });
            // The counter-clockwise twin of rotateRight: -90 degrees applied to the current
            // preview.
            rotateLeft.setOnClickListener(v -> {
                try {
                    final Bitmap bitmap = drawableToBitmap(editImageView.getDrawable());
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(-90);
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    editImageView.setImageBitmap(rotatedBitmap);
                    hasPendingChange = true;
                    setSaveVisible(true);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            });
            mirrorHorizontal.setOnClickListener(v -> {
                try {
                    final Bitmap bitmap = drawableToBitmap(editImageView.getDrawable());
                    final Matrix matrix = new Matrix();
                    // A preScale of (-1, 1) mirrors left to right; createBitmap translates the
                    // result back into positive coordinates.
                    matrix.preScale(-1.0f, 1.0f);
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    editImageView.setImageBitmap(rotatedBitmap);
                    hasPendingChange = true;
                    setSaveVisible(true);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            });
            mirrorVertical.setOnClickListener(v -> {
                try {
                    final Bitmap bitmap = drawableToBitmap(editImageView.getDrawable());
                    final Matrix matrix = new Matrix();
                    // A preScale of (1, -1) mirrors top to bottom.
                    matrix.preScale(1.0f, -1.0f);
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    editImageView.setImageBitmap(rotatedBitmap);
                    hasPendingChange = true;
                    setSaveVisible(true);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            });

            saveImage.setOnClickListener(v -> {
                // Save commits a copy of the preview on screen as the new currentBitmap, which the
                // seek bars' output bitmaps no longer write into. Later edits start from it.
                currentBitmap = drawableToBitmap(editImageView.getDrawable()).copy(Bitmap.Config.ARGB_8888, true);
                imageEdited = true;
                hasPendingChange = false;
                setSaveVisible(false);
                setDoneVisible(true);
            });
            // Writes currentBitmap, so a preview that was never Saved is not included, then closes
            // with a fade. saveBitmap runs on the UI thread before finish.
            doneEditing.setOnClickListener(v -> {
                imageEdited = false;
                setDoneVisible(false);
                saveBitmap(currentBitmap);


                finish();
               overridePendingTransition(R.anim.hold, R.anim.fade_out);

            });
            backButton.setOnClickListener(v -> onBackPressed());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library so inflated views get its custom
        // fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Handles the crop result: the cropped file becomes the new currentBitmap and counts as a
     * committed edit, so Done appears at once with no Save step.
     */
    private void onCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            final Uri resultUri = Crop.getOutput(result);
            try {
                // A null output URI or a failed decode throws at this point or at getWidth, which
                // sends control to the catch.
                currentBitmap = BitmapFactory.decodeFile(resultUri.getPath());
                if (currentBitmap.getWidth() > 2048 || currentBitmap.getHeight() > 2048) {
                    currentBitmap = scaleDown(currentBitmap);
                }
                editImageView.setImageBitmap(currentBitmap);
            } catch (final Exception e) {
                // Fallback: the view loads the URI itself, and the bitmap is read back from its
                // drawable.
                editImageView.setImageURI(Crop.getOutput(result));
                currentBitmap = drawableToBitmap(editImageView.getDrawable());
            }
            imageEdited = true;
            hasPendingChange = false;
            setSaveVisible(false);
            setDoneVisible(true);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A new script object is built from the raw resource on every slider change, and the result is
     * copied back into the given bitmap. Strength is fixed at 0, and the ratio passed in, from
     * -0.25 to 0.25, sets the contrast.
     */
    private void applyContrast(final Allocation inAllocation, final Allocation outAllocation, final Bitmap currentBitmap, final float contrast) {
        final LutBlendScript lutScript = new LutBlendScript(renderScript, getResources(), R.raw.brightcontrastfilter);
        lutScript.setInputAllocation(inAllocation);
        lutScript.setOutputAllocation(outAllocation);
        lutScript.setStrength(0.0f);
        lutScript.setRatio(contrast);
        lutScript.setScript(lutScript);
        lutScript.invokeScript();
        outAllocation.copyTo(currentBitmap);
    }

    /**
     * Like applyContrast but with the brightness resource; progress 0..255 becomes strength 0..1.
     */
    private void applyBrightness(final Allocation inAllocation, final Allocation outAllocation, final Bitmap currentBitmap, final int progress) {
        final LutScript lutScript = new LutScript(renderScript, getResources(), R.raw.brightness);
        lutScript.setInputAllocation(inAllocation);
        lutScript.setOutputAllocation(outAllocation);
        lutScript.setScript(lutScript);
        lutScript.setStrength(progress / 255.0f);
        lutScript.invokeScript();
        outAllocation.copyTo(currentBitmap);
    }

    /**
     * Builds a 3x3 colour matrix that rotates hue by the given angle in radians around the axis
     * weighted by 0.299, 0.587 and 0.114. At angle 0, u = 1 and w = 0, so the diagonal terms are
     * .299+.701, .587+.413 and .114+.886, all 1, and the off-diagonal terms cancel to 0, giving
     * the identity. That is why slider position 50 leaves the image unchanged.
     */
    private void applyHue(final Allocation inAllocation, final Allocation outAllocation, final Bitmap currentBitmap, final float hue) {
        final float u = (float) Math.cos(hue);
        final float w = (float) Math.sin(hue);
        final Matrix3f matrixHue = new Matrix3f();
        matrixHue.set(0, 0, (float) (.299 + .701 * u + .168 * w));
        matrixHue.set(1, 0, (float) (.587 - .587 * u + .330 * w));
        matrixHue.set(2, 0, (float) (.114 - .114 * u - .497 * w));
        matrixHue.set(0, 1, (float) (.299 - .299 * u - .328 * w));
        matrixHue.set(1, 1, (float) (.587 + .413 * u + .035 * w));
        matrixHue.set(2, 1, (float) (.114 - .114 * u + .292 * w));
        matrixHue.set(0, 2, (float) (.299 - .300 * u + 1.25 * w));
        matrixHue.set(1, 2, (float) (.587 - .588 * u - 1.05 * w));
        matrixHue.set(2, 2, (float) (.114 + .886 * u - .203 * w));
        // A new colour-matrix intrinsic is created on each call, with 8-bit RGBA elements to match
        // the ARGB_8888 bitmaps.
        final ScriptIntrinsicColorMatrix intrinsicHue = ScriptIntrinsicColorMatrix.create(renderScript, Element.U8_4(renderScript));
        intrinsicHue.setColorMatrix(matrixHue);
        intrinsicHue.forEach(inAllocation, outAllocation);
        outAllocation.copyTo(currentBitmap);
    }

    /**
     * Maps 0..100 linearly onto -pi..pi radians: 0 gives -pi, 50 gives 0, 100 gives pi.
     */
    private float progressToAngle(final int progress) {
        return (float) (-3.1415927410125732 + 2 * 3.1415927410125732 * (progress / 100.0));
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into LanvaRen/SaveImages on external storage, has
     * the media scanner index it, and shows a custom centred toast with the file name. Any failure
     * is logged and reported with a plain toast.
     */
    private void saveBitmap(final Bitmap currentBitmap) {
        final String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        final File file = new File(extStorageDirectory + "/LanvaRen/SaveImages");
        // The result of mkdirs is not checked; if the folder cannot be made, opening the stream
        // throws and the catch reports the error.
        file.mkdirs();
        // Pattern day, month, year, underscore, hour, minute, second, giving names of the form
        // IM_ddMMyyyy_HHmmss.jpg.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");
        // Names carry the seconds, so a second save in the same minute keeps the first file.
        final String imgName = "IM_" + simpleDateFormat.format(new Date()) + ".jpg";
        final File img = new File(file, imgName);
        if (img.exists())
            img.delete();
        try (final FileOutputStream outputStream = new FileOutputStream(img)) {
            // compress returns false when it fails to encode; turning that into an IOException
            // sends it to the same error toast as I/O failures.
            if (!currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                throw new IOException("JPEG not written");
            }
            outputStream.flush();
            outputStream.close();
            // Both the scanner connection and the scan broadcast are used so that galleries pick
            // up the new file.
            MediaScannerConnection.scanFile(this, new String[]{img.getPath()}, new String[]{"image/jpeg"}, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(img));
                this.sendBroadcast(mediaScanIntent);
            } else {
                // Before KitKat, a media-mounted broadcast for the whole external storage triggers
                // a full rescan.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }

            final LayoutInflater inflater = LayoutInflater.from(EditImageActivity.this);
            // The toast layout is inflated from a resource and filled with the saved file name.
            final View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.toast_layout_root));

            final TextView text = layout.findViewById(R.id.text);
            text.setText(imgName + " is saved.");
            final Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setMargin(0, 0);
            toast.setView(layout);
            toast.show();
        } catch (final Exception e) {
            e.printStackTrace();
            Toast.makeText(EditImageActivity.this, "Sorry! Something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A SaturationFilter is built from the raw resource on each call; 1.0 is the neutral value
     * chosen by progressToSaturation.
     */
    private void applySaturation(final Allocation inAllocation, final Allocation outAllocation, final Bitmap currentBitmap, final float saturation) {
        final SaturationFilter saturationFilter = new SaturationFilter(renderScript, getResources(), R.raw.saturation);
        saturationFilter.setSaturation(saturation);
        saturationFilter.apply(inAllocation, outAllocation);
        outAllocation.copyTo(currentBitmap);
    }

    /**
     * Maps 0..100 linearly onto 0.0..2.0; for example 25 gives 0.5 and 50 gives 1.0.
     */
    private float progressToSaturation(final int progress) {
        return (float) (0.0 + progress / 100.0 * 2.0);
    }

    /**
     * Converts dp to pixels, rounding to nearest; for example 50 dp at density 2.75 gives (int)
     * (137.5 + 0.5) = 138.
     */
    public int dpToPx(final int dp) {
        final float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5);
    }

    /**
     * Gaussian-blurs a bitmap at radius 18 into a new bitmap of the same size and config. It uses
     * its own RenderScript context and destroys it afterwards, so the activity's shared context is
     * never touched.
     */
    public Bitmap blurBitmap(final Context context, final Bitmap bitmap) {
        // The bitmap to blur, at the same size, and a new output bitmap of the same size and config
        final Bitmap outBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        final Bitmap outputBitmap = Bitmap.createBitmap(outBitmap.getWidth(), outBitmap.getHeight(), outBitmap.getConfig());

        // Instantiate a new Renderscript
        final RenderScript rs = RenderScript.create(context);
        // Create an Intrinsic Blur Script using the Renderscript
        final ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        // Create the Allocations (in/out) with the Renderscript and the in/out bitmaps
        final Allocation allIn = Allocation.createFromBitmap(rs, outBitmap);
        final Allocation allOut = Allocation.createFromBitmap(rs, outputBitmap);

        // Set the radius of the Blur
        blurScript.setRadius(18.0f);

        // Perform the Renderscript
        blurScript.setInput(allIn);
        blurScript.forEach(allOut);

        // Copy the final bitmap created by the out Allocation to the outputBitmap
        allOut.copyTo(outputBitmap);
        allIn.destroy();
        allOut.destroy();
        blurScript.destroy();
        rs.destroy();
        return outputBitmap;
    }

    /**
     * Scales so the longer side becomes exactly 2048 and the aspect ratio is kept. For example,
     * 4000 x 3000 takes the width > height branch and becomes 2048 x (int) (0.75 * 2048) = 2048 x
     * 1536, while a square becomes 2048 x 2048.
     */
    public Bitmap scaleDown(final Bitmap originalImage) {
        final int width = originalImage.getWidth();
        final int height = originalImage.getHeight();
        int newWidth = -1;
        int newHeight = -1;
        final int maxSize = 2048;

        if (height > width) {
            // The ratio is computed in float before the cast truncates it; 3000 x 4000 gives (int)
            // (0.75 * 2048) = 1536 for the width.
            newWidth = (int) (width / (float) height * maxSize);
            newHeight = maxSize;
        } else if (width > height) {
            newWidth = maxSize;
            newHeight = (int) (height / (float) width * maxSize);
        } else if (height == width) {
            newWidth = maxSize;
            newHeight = maxSize;
        }
        // The three branches cover every width and height, so the -1 placeholders never reach this
        // call. Filtering is off, so pixels are sampled without smoothing.
        return Bitmap.createScaledBitmap(originalImage, newWidth, newHeight, false);
    }

    /**
     * Applies a colour lookup table stored as an image of n square slices placed side by side, h
     * pixels tall and w = n * h wide, and returns a new bitmap; the input is left untouched.
     */
    public Bitmap applyLut(final Bitmap bitmap, final int filterResId) {

        if (lut3DScript == null) {
            lut3DScript = ScriptIntrinsic3DLUT.create(renderScript, Element.U8_4(renderScript));
        }

        Bitmap bmpOut = null;
        Allocation allIn = null;
        Allocation allOut = null;
        // Load input bitmap
        if (bitmap != null) {
            bmpOut = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            allIn = Allocation.createFromBitmap(renderScript, bitmap);
            allOut = Allocation.createFromBitmap(renderScript, bmpOut);
        }
        // Read LUT bitmap
        final Bitmap bmpLUT = BitmapFactory.decodeResource(getResources(), filterResId);
        final int w = bmpLUT.getWidth();
        final int h = bmpLUT.getHeight();
        // n is the slice count. The reorder below reads n * n * n texels, which fill the w * h
        // arrays only when w equals h * h; for example a 256 x 16 image gives n = 16 and 4096
        // entries.
        final int n = w / h;
        final int[] pixels = new int[w * h];
        final int[] nLut = new int[w * h];
        bmpLUT.getPixels(pixels, 0, w, 0, 0, w, h);
        // Reorder the side-by-side slices of the LUT image into 3D LUT order
        for (int col = 0, idx = 0; col < n; col++)
            for (int row = 0; row < n; row++) {
                // Position of the pixel at column col and row row inside the first slice; adding
                // slice * h steps across to the same pixel in a later slice.
                int col_base = col + row * w;

                for (int slice = 0; slice < n; slice++) {
                    int lut_idx = slice * h + col_base;
                    // The slice index varies fastest, then row, then col, so the entry at x =
                    // slice, y = row, z = col lands at col * n * n + row * n + slice. For example,
                    // with n = 16, col 1, row 2, slice 3 reads pixel 48 + 1 + 512 = 561 into entry
                    // 256 + 32 + 3 = 291.
                    nLut[idx++] = pixels[lut_idx];
                }
            }
        // Build 3D LUT
        final Type.Builder tb = new Type.Builder(renderScript, Element.U8_4(renderScript));
        // An n x n x n cube of 8-bit RGBA entries, matching the order filled above.
        tb.setX(n).setY(n).setZ(n);
        final Type t = tb.create();
        final Allocation alloc = Allocation.createTyped(renderScript, t);
        // The unchecked copy moves the int ARGB values into the U8_4 cells without checking
        // element types.
        alloc.copyFromUnchecked(nLut);
        lut3DScript.setLUT(alloc);
        // Each input pixel is looked up in the cube and written to allOut, which is then copied
        // into the new bitmap.
        lut3DScript.forEach(allIn, allOut);
        allOut.copyTo(bmpOut);
        return bmpOut;
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable with a bitmap. Any other
     * drawable is painted onto a new ARGB_8888 bitmap at its intrinsic size, or onto a 1 x 1
     * bitmap when it reports no size.
     */
    public Bitmap drawableToBitmap(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Shows a bottom sheet that cannot be cancelled, with three actions: Save delegates to the
     * Done button, which writes the image and finishes; Exit finishes without writing; Cancel only
     * dismisses and restores immersive mode.
     */
    public void showExitDialog() {
        View customView = LayoutInflater.from(this).inflate(R.layout.bottom_dialog, null);
        // The inflated view gets the immersive flags so the system bars stay hidden while the
        // sheet is up.
        customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final BottomDialog bottomDialog = new BottomDialog.Builder(this)
                .setTitle("Save Edited Image?")
                .setCancelable(false)
                .setContent("Do you want exit without saving edited image?")
                .setCustomView(customView)
                .show();

        // The custom layout's button ids are reused, and their labels are set here as Save and
        // Exit.
        Button save = customView.findViewById(R.id.bottomDialog_ok);
        save.setText("Save");
        Button cancel = customView.findViewById(R.id.bottomDialog_cancel);
        Button exit = customView.findViewById(R.id.recycle_btn);
        exit.setText("Exit");
        cancel.setOnClickListener(v -> {
            bottomDialog.dismiss();
            onResume();
        });
        exit.setOnClickListener(v -> {
            bottomDialog.dismiss();
            finish();
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
        });
        save.setOnClickListener(v -> {
            bottomDialog.dismiss();
            // Clicking Done in code reuses its save-and-finish path, so the two stay in step.
            doneEditing.performClick();
        });
    }

    /**
     * Handles back in priority order: close the open panel (filter, then rotate, then adjust) and
     * restore the committed bitmap; otherwise ask about unsaved commits if imageEdited is set;
     * otherwise leave with a fade. The panel buttons also call this method to close another panel
     * before opening their own.
     */
    @Override
    public void onBackPressed() {
        if (filterPanelOpen) {
            filterPanelOpen = false;
            setFilterPanelVisible(false);
            editImageView.setImageBitmap(currentBitmap);
            filterReady = true;
            hasPendingChange = false;
            setSaveVisible(false);
            setDoneVisible(imageEdited);
        } else if (rotatePanelOpen) {
            setRotatePanelVisible(false);
            rotatePanelOpen = false;
            editImageView.setImageBitmap(currentBitmap);
            rotateReady = true;
            hasPendingChange = false;
            setSaveVisible(false);
            setDoneVisible(imageEdited);
        } else if (adjustPanelOpen) {
            setAdjustPanelVisible(false);
            adjustPanelOpen = false;
            editImageView.setImageBitmap(currentBitmap);
            adjustReady = true;
            hasPendingChange = false;
            setSaveVisible(false);
            setDoneVisible(imageEdited);
        } else if (imageEdited) {
            showExitDialog();
        } else {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
        }
    }

    /**
     * Shows the Done button for true and removes it from the layout for false.
     */
    public void setDoneVisible(boolean visible) {
        if (visible) {
            doneEditing.setVisibility(View.VISIBLE);
        } else {
            doneEditing.setVisibility(View.GONE);
        }
    }


    /**
     * Fades the seek-bar row in over 200 ms. setAdjustPanelVisible hides it again when the adjust
     * panel closes.
     */
    public void showSeekBar() {
        final AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setDuration(200);
        fade.setInterpolator(new LinearInterpolator());
        seekBarLayout.startAnimation(fade);
        seekBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the 25 drawable ids, in display order, that the filter panel's adapter receives.
     */
    public int[] getFilterIcons() {
        return new int[]{R.drawable.cakepie, R.drawable.blabby, R.drawable.creame, R.drawable.suan, R.drawable.fruition, R.drawable.tedlr, R.drawable.vivan, R.drawable.zaptor, R.drawable.darkblack, R.drawable.darkmoon, R.drawable.lightblack, R.drawable.beforedark, R.drawable.meoan, R.drawable.vintage, R.drawable.fume, R.drawable.pumpkin, R.drawable.royal, R.drawable.sokkis, R.drawable.absolute, R.drawable.hanhot, R.drawable.lavish, R.drawable.nature, R.drawable.swaan, R.drawable.vankin, R.drawable.nappins};
    }


    /**
     * Public entry point for applying a LUT resource to currentBitmap. Each call starts from the
     * committed image, so picking another filter replaces the preview instead of stacking on top
     * of it; Save commits the result.
     */
    public void applyLutFilter(final int resId) {
        final Bitmap bitmap = applyLut(currentBitmap, resId);
        editImageView.setImageBitmap(bitmap);
        hasPendingChange = true;
        setSaveVisible(true);
    }

    /**
     * Save and Done are never shown together: showing Save removes Done, and hiding Save brings
     * Done back only when imageEdited is set.
     */
    public void setSaveVisible(final boolean visible) {
        if (visible) {
            saveImage.setVisibility(View.VISIBLE);
            doneEditing.setVisibility(View.GONE);
        } else {
            saveImage.setVisibility(View.GONE);
            setDoneVisible(imageEdited);
        }
    }

    /**
     * Hiding slides the panel below the screen by its height plus 50 dp and hides the seek bar;
     * showing makes it visible and slides it back to its laid-out position.
     */
    public void setAdjustPanelVisible(final boolean visible) {
        if (!visible) {
            adjustLayout.animate().translationY(adjustLayout.getHeight() + dpToPx(50)).setInterpolator(new AccelerateInterpolator(1.0f)).start();
            seekBarLayout.setVisibility(View.INVISIBLE);
        } else {
            adjustLayout.setVisibility(View.VISIBLE);
            adjustLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1.0f)).start();
        }
    }

    /**
     * Same slide-out and slide-in as the adjust panel, for the rotate buttons.
     */
    public void setRotatePanelVisible(final boolean visible) {
        if (!visible) {
            rotateLayout.animate().translationY(rotateLayout.getHeight() + dpToPx(50)).setInterpolator(new AccelerateInterpolator(1.0f)).start();
        } else {
            rotateLayout.setVisibility(View.VISIBLE);
            rotateLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1.0f)).start();
        }
    }

    /**
     * Same slide-out and slide-in as the other panels, for the filter strip.
     */
    public void setFilterPanelVisible(final boolean visible) {
        if (!visible) {
            filterList.animate().translationY(filterList.getHeight() + dpToPx(50)).setInterpolator(new AccelerateInterpolator(1.0f)).start();
        } else {
            filterList.setVisibility(View.VISIBLE);
            filterList.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1.0f)).start();
        }
    }

    /**
     * Only crop results are handled; other request codes are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        switch (requestCode) {
            case Crop.REQUEST_CROP:
                onCropResult(resultCode, result);
                break;
        }
    }

}
