/*
 * Shows the recycle bin as a grid of the bin's rows from GalleryDbHelper, laid over a blurred copy
 * of the wallpaper, with a native ad and a tap-to-show interstitial. Tapping a cell reads that
 * row's id, path and name from the adapter's current cursor and opens a bottom dialog. From there
 * the image is either restored, by decoding the bin copy and writing it through saveBitmap into
 * the restored folder, or deleted for good. Each finished action removes the row, hands the
 * adapter a fresh cursor and calls onResume. onResume recomputes the title count and the empty
 * view and reapplies the column count that Setting_Activity stores in the shared "setting_data"
 * preferences.
 */
package com.lanvaren.gallery;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RecycleActivity extends AppCompatActivity {

    FloatingActionButton backButton;
    TextView titleView;
    TextView emptyView;
    /**
     * Opened in onCreate and used by every dialog action, both to query the bin cursor and to
     * delete a row by id.
     */
    GalleryDbHelper galleryDatabase;
    GridView gridView;
    ImageGalleryCursorAdapter adapter;
    ImageView adImage;
    Cursor cursor;
    /**
     * Holds the blurred wallpaper as its background; onDestroy clears it so the large bitmap is no
     * longer referenced.
     */
    public FrameLayout mainBackground;
    /**
     * The close listener requests a new ad after each close, so the gift image can show one again
     * later.
     */
    public InterstitialAd interstitialAd;


    // writes the bitmap as a JPEG into the restored images folder and asks the media scanner to
    // index it; returns false when the image could not be written
    private boolean saveBitmap(Bitmap bitmap, String imageName) {
        // The folder is built under the external storage root and mkdirs runs every time with its
        // result unchecked; if the folder can't be made, opening the stream below throws and the
        // method returns false.
        String root = Environment.getExternalStorageDirectory().toString();
        File directory = new File(root + "/LanvaRen/RestoredImages");
        directory.mkdirs();
        File file = new File(directory, imageName + ".jpeg");
        // An earlier restore with the same name is replaced, not numbered: restoring "cat" twice
        // leaves a single cat.jpeg.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting; a false return is turned into an exception
            // so the catch block removes the partial file.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                throw new IOException("JPEG not written");
            }
            // Closing here, before the scan requests, puts the bytes on disk before the scanner
            // reads the file.
            outputStream.flush();
            outputStream.close();
            String filePath = file.getPath();
            // Two notices go out: a direct scan request through MediaScannerConnection, plus a
            // broadcast chosen by API level below.
            MediaScannerConnection.scanFile(this, new String[]{filePath},
                    new String[]{"image/jpeg"}, null);
            // From KitKat on, only this one file is announced; older versions get a mount
            // broadcast for the whole external storage root instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                RecycleActivity.this.sendBroadcast(mediaScanIntent);
            } else {
                RecycleActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup sits in one try, so an exception part-way leaves the later views and listeners
        // unset.
        try {
            setContentView(R.layout.recycle_activity);

            mainBackground = (FrameLayout) findViewById(R.id.mainBackGround);
            backButton = (FloatingActionButton) findViewById(R.id.backButton);
            titleView = (TextView) findViewById(R.id.title);
            emptyView = (TextView) findViewById(R.id.recycle_empty);
            adImage = (ImageView) findViewById(R.id.ad_view);

            // If the wallpaper is not a BitmapDrawable the cast throws, and the unblurred drawable
            // is used as the background instead.
            Drawable wallpaperDrawable = WallpaperManager.getInstance(RecycleActivity.this).getDrawable();
            Drawable blurredDrawable;
            try {
                Bitmap blurredBitmap = blurBitmap(RecycleActivity.this, ((BitmapDrawable) wallpaperDrawable).getBitmap());
                blurredDrawable = new BitmapDrawable(getResources(), blurredBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                blurredDrawable = wallpaperDrawable;
            }

            //for native ad
            final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
            AdRequest request = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(request);

            galleryDatabase = new GalleryDbHelper(RecycleActivity.this);
            // This cursor is the first one the adapter shows. Later restores and deletes hand the
            // adapter fresh cursors, which closes the one before, so this field is not updated.
            cursor = galleryDatabase.getRecycleCursor();
            adapter = new ImageGalleryCursorAdapter(RecycleActivity.this, cursor);
            gridView = (GridView) findViewById(R.id.recycle_gridView);
            mainBackground.setBackground(blurredDrawable);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecycleActivity.this.onBackPressed();
                }
            });

            gridView.setAdapter(adapter);

            // The gift image starts hidden and is made visible by the interstitial's onAdLoaded
            // below.
            adImage.setVisibility(View.GONE);
            // Builds a resource URI from the drawable id so Glide can load it and play it as an
            // animated GIF.
            String adImageUri = "android.resource://" + getPackageName() + "/" + R.drawable.ad_gift;
            Uri resourceUri = Uri.parse(adImageUri);
            Glide.with(RecycleActivity.this).load(resourceUri).asGif().into(adImage);

            //for interstitial ad
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_video));
            AdRequest adReq = new AdRequest.Builder().build();
            interstitialAd.loadAd(adReq);
            interstitialAd.setAdListener(new AdListener() {
                // After the ad closes, onResume is called to bring back immersive mode and refresh
                // the title, and a new ad is requested for the next tap.
                public void onAdClosed() {
                    super.onAdClosed();
                    RecycleActivity.this.onResume();
                    AdRequest adReq = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adReq);
                }

                public void onAdLoaded() {
                    super.onAdLoaded();
                    adImage.setVisibility(View.VISIBLE);
                }
            });
            adImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        Log.d("Ads", "The interstitial wasn't loaded yet.");
                    }
                }
            });

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's current cursor is used, not the field, because changeCursor
                    // replaces it after each restore or delete.
                    Cursor cursor = adapter.getCursor();
                    // The grid position maps straight to a cursor row because the adapter is bound
                    // to this same cursor.
                    cursor.moveToPosition(position);
                    final int recycleId = cursor.getInt(cursor.getColumnIndex(galleryDatabase.recycleIdColumn));
                    final String imagePath = cursor.getString(cursor.getColumnIndex(galleryDatabase.recycleImagePathColumn));
                    final String imageName = cursor.getString(cursor.getColumnIndex(galleryDatabase.recycleImageNameColumn));
                    // The custom view is inflated without a parent and given to the dialog; it
                    // uses the same immersive flags as onResume so the bars stay hidden while it
                    // shows.
                    View dialogView = LayoutInflater.from(RecycleActivity.this).inflate(R.layout.bottom_dialog, null);
                    dialogView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    // Not cancelable, so the dialog closes only through the dismiss calls in its
                    // button handlers.
                    final BottomDialog dialog = new BottomDialog.Builder(RecycleActivity.this)
                            .setTitle("Restore photo?")
                            .setCancelable(false)
                            .setContent("You can restore or delete this image, deleted image can not restored.")
                            .setCustomView(dialogView)
                            .show();

                    Button clsBtn = (Button) dialogView.findViewById(R.id.bottomDialog_cancel);
                    clsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // onResume is called by hand to reapply immersive mode and the title
                            // after the dialog.
                            RecycleActivity.this.onResume();
                        }
                    });


                    Button recycleBtn = (Button) dialogView.findViewById(R.id.recycle_btn);
                    recycleBtn.setText("Restore");
                    recycleBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            File restoreImage = new File(imagePath);
                            // If the bin file is missing, the copy step is skipped and the code
                            // falls through to removing the row.
                            if(restoreImage.exists()){
                                byte[] buf = new byte[0];
                                try {
                                    // The array is sized to the file length cast to int. Read
                                    // errors are only logged, and whatever buf holds still goes to
                                    // the decoder.
                                    buf = new byte[(int) restoreImage.length()];
                                    BufferedInputStream bistr = new BufferedInputStream(new FileInputStream(restoreImage));
                                    bistr.read(buf, 0, buf.length);
                                    bistr.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Decoding and re-encoding means the restored file is always a
                                // JPEG named imageName.jpeg, whatever the source format was.
                                Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                                if (!saveBitmap(bitmap, imageName)) {
                                    Toast.makeText(RecycleActivity.this, "Image can't be restored!", Toast.LENGTH_SHORT).show();
                                    // Returning here leaves the dialog open, so the user can still
                                    // cancel or delete.
                                    return;
                                }
                            }
                            // The order matters. The bin row is removed first, then the grid gets
                            // a fresh cursor, and only then is the source file deleted. The row
                            // goes even when the file was already missing; when the restored copy
                            // can't be written, the row and the file stay.
                            galleryDatabase.deleteRecycleImage(recycleId);
                            adapter.changeCursor(galleryDatabase.getRecycleCursor());
                            restoreImage.delete();
                            dialog.dismiss();
                            RecycleActivity.this.onResume();
                        }
                    });

                    Button okBtn = (Button) dialogView.findViewById(R.id.bottomDialog_ok);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Permanent delete removes the bin row and the bin's copy at imagePath.
                            galleryDatabase.deleteRecycleImage(recycleId);
                            new File(imagePath).delete();
                            // The fresh cursor makes the grid drop the deleted cell; onResume then
                            // updates the count and the empty view.
                            adapter.changeCursor(galleryDatabase.getRecycleCursor());
                            dialog.dismiss();
                            RecycleActivity.this.onResume();
                        }
                    });
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Runs RenderScript's intrinsic blur with radius 15 over the bitmap and returns a new bitmap
     * of the same width, height and config. It creates and destroys its own RenderScript context
     * on every call.
     */
    public Bitmap blurBitmap(final Context context, final Bitmap bitmap) {
        // Scaling to the same width and height may hand back the wallpaper bitmap itself; it is only
        // read.
        Bitmap outBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        Bitmap blurredBitmap = Bitmap.createBitmap(outBitmap.getWidth(), outBitmap.getHeight(), outBitmap.getConfig());
        RenderScript rs = RenderScript.create(context);

        // The U8_4 element describes four bytes per pixel, matching the RGBA layout of the
        // allocations made from the bitmaps.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, outBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, blurredBitmap);
        theIntrinsic.setRadius(15.f);

        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // forEach writes into the output allocation; copyTo moves the result back into the Java
        // bitmap before everything is destroyed.
        tmpOut.copyTo(blurredBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return blurredBitmap;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Drops the large background and ad image references and closes the bin's cursor. Exceptions
     * are ignored because the views may be null if onCreate failed early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mainBackground.setBackground(null);
            adImage.setImageBitmap(null);
            adapter.getCursor().close();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //setting no of column setting
        SharedPreferences preferences = getSharedPreferences("setting_data", Context.MODE_PRIVATE);
        // Reads the column count that Setting_Activity stores, defaulting to 3, on every resume so
        // a change made there shows on return.
        gridView.setNumColumns(preferences.getInt("noOfColumns", 3));
        // Immersive flags are reapplied here because dialogs and ads can bring the bars back;
        // several handlers call onResume for exactly this.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The count is the adapter's row count; four rows give "Recycle Bin (4)".
        titleView.setText("Recycle Bin (" + adapter.getCount() + ")");
        // Rows are only ever removed on this screen, so the switch only needs to go one way, to
        // the empty view.
        if (adapter.getCount() == 0) {
            gridView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The screen being returned to enters from the left and this one leaves to the right.
        RecycleActivity.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
    }
}
