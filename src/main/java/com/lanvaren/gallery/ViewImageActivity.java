/*
 * Shows MediaStore images in a full-screen swipeable pager and offers actions on the image at the
 * current page: info, edit, share, delete or recycle, plus an options popup for rename, copy,
 * move, rotate, wallpaper, set-as and home-screen shortcuts. The image set is either every image
 * or one bucket, picked by the launching intent's extras, and is always sorted newest first. Every
 * action reads the current image's path from the adapter cursor at viewPager.getCurrentItem(), so
 * cursor rows and pager pages must stay in the same order. After a file changes, reloadCursor
 * requeries with the same filter and order, and an "UpdateCursor" broadcast tells the source
 * screen. Most popups call onResume when they close, which puts back the immersive system UI flags
 * and the brightness setting.
 */
package com.lanvaren.gallery;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanvaren.gallery.edit.EditImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.senab.photoview.PhotoView;

public class ViewImageActivity extends AppCompatActivity {

    /**
     * Holds one page per cursor row. Code finds a page with findViewWithTag, using the page index
     * as the tag, and casts the result to RelativeLayout before it looks up the two PhotoViews
     * inside.
     */
    ViewPager viewPager;
    /**
     * Start index, read from the "position" extra with a default of 0. The delayed first load in
     * onCreate reads this field and not the pager, so it always loads the page the activity opened
     * on.
     */
    int position;
    ViewImageAdapter adapter;
    /**
     * Value of the "from" extra. When it equals "FolderPhotosFragment", queries filter by the
     * "folder_name" extra. It is sent back in every "UpdateCursor" broadcast. It must be present,
     * because equals is called on it directly.
     */
    String sourceFragment;
    FloatingActionButton backButton;
    ImageView infoButton, editButton, deleteButton, shareButton, optionsButton;
    LinearLayout topView,bottomView;
    FrameLayout mainBackground;
    ImageView adView;
    public InterstitialAd interstitialAd;
    TextView titleView;
    /**
     * Degrees used by the rotate option. onPageSelected sets it back to 0, so each page starts
     * unrotated.
     */
    int rotation = 0;
    /**
     * Database helper that records the images saved to the recycle folder. onDestroy closes it.
     */
    GalleryDbHelper recycleBin;
    PopupWindow optionsPopup;
    /**
     * Root view of the most recently opened options popup. The copy and move popups use it as the
     * anchor for showAtLocation, so they can only open after the options menu has inflated it.
     */
    View optionsView;
    /**
     * The single ThumbnailLoadTask in flight. Before a new load starts, the old task is reset and
     * then cancelled, so a slow load cannot land on a page that is no longer current.
     */
    ThumbnailLoadTask loadTask;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has begun finishing the activity, so the zoom_out exit
        // animation replaces the default transition.
        overridePendingTransition(0, R.anim.zoom_out);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to RecycleImage under external storage, using name
     * as the file name with no extension added, and a number after it when that file is already
     * there. Returns null when the write fails.
     */
    private String saveBitmap(Bitmap bitmap,String name) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/RecycleImage");
        if (!myDir.exists()) {
            // The folder is made before the null check, so the folder exists even when the bitmap
            // is null.
            myDir.mkdirs();
        }
        if (bitmap == null) {
            return null;
        }
        String path = myDir.getPath()+"/"+name;
        // Looks for a free name by adding _1, _2, and so on. Example: with IMG and IMG_1 already
        // present, the image is written as IMG_2.
        for (int n = 1; new File(path).exists(); n++) {
            path = myDir.getPath()+"/"+name+"_"+n;
        }
        // The whole JPEG is encoded in memory first, so the file stream receives only a finished
        // byte array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    /**
     * Sends the launcher INSTALL_SHORTCUT broadcast. The shortcut's launch intent opens
     * SingleImageShortCut with the image path and display name. A custom centered toast follows
     * right after the broadcast, and nothing here waits for a reply from the launcher.
     */
    private void addShortcut(String name, int iconRes,Bitmap customIcon,Uri path) {
        Intent shortcutIntent = new Intent(getApplicationContext(),SingleImageShortCut.class);
        // The Uri passed in comes from Uri.parse on a plain file path, so getPath gives that same
        // path back.
        shortcutIntent.putExtra("image_uri",path.getPath());
        shortcutIntent.putExtra("image_name",name);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // A custom icon is used only when one of its sides is larger than 256. It is then scaled
        // to exactly 256x256, with no regard for aspect ratio. A null or smaller icon falls back
        // to the iconRes resource. Example: a letter icon is 522x522, so it takes the scaled
        // branch.
        if (customIcon != null){
            if (customIcon.getWidth() > 256 || customIcon.getHeight() > 256){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap b = Bitmap.createScaledBitmap(customIcon, 256,256, true);
                b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, b);
            } else {
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), iconRes));
            }
        } else {
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), iconRes));
        }
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
        LayoutInflater inflater = getLayoutInflater();
        // Inflates the same toast_custom layout that the wallpaper action uses, attached to the
        // toast_layout_root view of this activity.
        View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(name +" Shortcut is added to home screen.");
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setMargin(0,0);
        toast.setView(layout);
        toast.show();

    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input.
        // Example: 20 dp at density 2.625 gives 52.5 + 0.5 = 53.0, so 53 px.
        int px = (int) (dp * (displayMetrics.density) + 0.5);
        return px;
    }

    /**
     * Works from outWidth and outHeight, which an earlier bounds-only decode must have filled in.
     * An image that already fits returns 2. A larger image divides its shorter side by the
     * matching requested size and rounds. Example: 4000x3000 against 512x512 gives round(3000 /
     * 512) = 6. A long, narrow 700x200 image gives round(200 / 512) = 0.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 2;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Applies the RenderScript intrinsic blur with radius 15 and returns a new bitmap. The
     * RenderScript context, the script and both allocations are created and destroyed inside each
     * call, so no native blur state outlives the method.
     */
    public Bitmap blurBitmap(Context context, Bitmap bitmap){
        // The output is a new bitmap of the same size and config, separate from the input.
        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        Bitmap outputBitmap = Bitmap.createBitmap(bitmapScaled.getWidth(), bitmapScaled.getHeight(), bitmapScaled.getConfig());
        RenderScript rs = RenderScript.create(context);
        // U8_4 is the four-bytes-per-pixel element that matches the bitmap-backed allocations made
        // below.
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation im = Allocation.createFromBitmap(rs, bitmapScaled);
        Allocation out = Allocation.createFromBitmap(rs, outputBitmap);
        scriptIntrinsicBlur.setRadius(15.0f);
        scriptIntrinsicBlur.setInput(im);
        scriptIntrinsicBlur.forEach(out);
        // The blur result lives in the output allocation until it is copied back. Without this
        // copy the returned bitmap would stay blank.
        out.copyTo(outputBitmap);
        im.destroy();
        out.destroy();
        scriptIntrinsicBlur.destroy();
        rs.destroy();
        return outputBitmap;
    }

    /**
     * Builds a shortcut icon in several steps. It center-crops to 462x462, makes a mutable copy,
     * dims it with a translucent overlay, draws the upper-cased first letter of name in the acme
     * asset font, rounds the corners with radius 60 and adds a 30 px white border, giving 522x522.
     * An empty name makes charAt throw. The shortcut action catches that and falls back to the
     * default icon.
     */
    public Bitmap createLetterIcon(Context context,Bitmap thumb, String name) {
        Bitmap firstBitmap = cropThumbnail(thumb);
        String letterBef = "" + name.charAt(0);
        String letter = letterBef.toUpperCase();
        Bitmap.Config config = firstBitmap.getConfig();
        // copy needs a concrete config, and getConfig can return null, so ARGB_8888 is used in
        // that case.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap secondBitmap = firstBitmap.copy(config, true);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/acme.ttf");
        Canvas canvas = new Canvas(secondBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        // The size is seven times the rounded pixel value of 20 dp. Example: at density 2.625 that
        // is 53 * 7 = 371 px.
        paint.setTextSize(dpToPx(20) * 7);
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        Rect textRect = new Rect();
        paint.getTextBounds(letter, 0, letter.length(), textRect);
        // x centers the glyph bounds horizontally. y is the text baseline, so adding the bounds
        // height before halving puts the glyph box near the vertical middle. Example: text 80 px
        // wide on 462 gives x = 191.
        int xPos = (secondBitmap.getWidth() - textRect.width()) / 2;
        int yPos = (secondBitmap.getHeight() + textRect.height()) / 2;
        canvas.drawColor(Color.parseColor("#2E000000"));
        canvas.drawText(letter, xPos, yPos, paint);
        return addWhiteBorder(roundCorners(secondBitmap, 60), 30);
    }

    public Bitmap cropThumbnail(Bitmap source){
        // Scales and center-crops to a 462x462 square. Options 0 leaves the source bitmap usable
        // after the call.
        return ThumbnailUtils.extractThumbnail(source, 462, 462, 0);
    }

    /**
     * Returns a bitmap larger by twice borderWidth in each direction, filled white, with bmp drawn
     * at the borderWidth offset. Example: 462 + 2 * 30 = 522. Transparent rounded corners in bmp
     * show the white underneath.
     */
    Bitmap addWhiteBorder(Bitmap bmp, int borderWidth) {
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderWidth * 2, bmp.getHeight() + borderWidth * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.parseColor("#FFFFFF"));
        canvas.drawBitmap(bmp, borderWidth, borderWidth, null);
        return bmpWithBorder;
    }

    /**
     * Decodes at full resolution, then calls scaleDownBitmap only when a side is over 4096. A file
     * that cannot be decoded gives null, and the null goes back to the caller, for example to
     * saveBitmap, which then returns null.
     */
    public Bitmap decodeBitmap(String path){
        BitmapFactory.Options options = new BitmapFactory.Options();//Factory
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);//Decode Image By Path as Bitmap
        if (bitmap != null && (bitmap.getWidth() > 4096 || bitmap.getHeight() > 4096)){
            //Bitmap size is too large. adjust to Max size
            bitmap = scaleDownBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * Lists folders through FolderAdapter. Each item is a Uri of an image inside a folder, so the
     * destination folder is the parent of that image's path. Picking a folder moves the current
     * file there under its own name. The add-folder button hands off to showNewFolderPopup in
     * "moveTo" mode. Closing the popup calls onResume.
     */
    public PopupWindow showMoveToPopup(final Uri uri,String title){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View popupView = layoutInflater.inflate(R.layout.copy_move_folders_list, null);
        final PopupWindow alert = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        alert.setTouchable(true);
        alert.setFocusable(true);
        alert.setOutsideTouchable(true);
        alert.setBackgroundDrawable(new BitmapDrawable());
        alert.setAnimationStyle(R.style.PopupWindowAnimation);
        popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The anchor is optionsView, so the options menu must have been opened earlier in this
        // activity, or this call has no view to attach to.
        alert.showAtLocation(optionsView, Gravity.CENTER, 0, 0);
        TextView titleView = (TextView) popupView.findViewById(R.id.title_text);
        titleView.setText(title);
        FloatingActionButton popUpDismiss = (FloatingActionButton) popupView.findViewById(R.id.popUpDismiss);
        ListView folderList = (ListView) popupView.findViewById(R.id.folder_list);
        final FolderAdapter folderAdapter = new FolderAdapter(this);
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alert.dismiss();
                File imageFile = new File(uri.getPath());
                Uri folderImageUri = (Uri) folderAdapter.getItem(position);
                File destinationFolderPath = new File(folderImageUri.getPath());
                String imageName = imageFile.getName();
                // Example: the image /sdcard/DCIM/a.jpg with the folder item
                // /sdcard/Pictures/b.jpg gives the destination /sdcard/Pictures/a.jpg.
                String destinationPath = destinationFolderPath.getParent();
                File destinationFile = new File(destinationPath + "/" + imageName);
                // Choosing the folder the image is already in gives the same path, so nothing is
                // moved and no toast is shown.
                if (!imageFile.getPath().equals(destinationFile.getPath())) {
                    moveFile(destinationFile, imageFile);
                }
            }
        });
        ImageView addImageFolder =(ImageView)popupView.findViewById(R.id.addFolder);
        addImageFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                File imageFile = new File(uri.getPath());
                String imageName = imageFile.getName();
                showNewFolderPopup("moveTo",imageFile,imageName);
            }
        });
        popUpDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onResume();
            }
        });
        alert.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        return alert;
    }

    /**
     * Pre-fills the field with newName, which callers pass without its extension. The new file
     * always gets ".jpg" added, whatever the original extension was. After a rename, the
     * MediaStore row of the current page is updated in place and the cursor is reloaded.
     */
    public PopupWindow showRenamePopup(String newName,Uri uri){
        final File originalFile = new File(uri.getPath());
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View rootView = layoutInflater.inflate(R.layout.enter_text_popup, null);
        final PopupWindow alert = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        alert.setTouchable(true);
        alert.setFocusable(true);
        alert.setOutsideTouchable(true);
        alert.setBackgroundDrawable(new BitmapDrawable());
        TextView title = (TextView) rootView.findViewById(R.id.title);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        final EditText editText = (EditText) rootView.findViewById(R.id.edit_text);
        Button okButton = (Button) rootView.findViewById(R.id.ok_button);
        cancelButton.setVisibility(View.VISIBLE);
        title.setText("Rename Image");
        editText.setHint("Enter new name");
        editText.setText(newName);
        //===================Listeners=================
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                onResume();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editText.getText().toString().equals("")) {
                    File parentDir = originalFile.getParentFile();
                    // Editable.toString gives the entered text, so "holiday" becomes holiday.jpg
                    // in the same folder. Example: photo.png renamed to x becomes x.jpg.
                    File renamedFile = new File(parentDir, editText.getText() + ".jpg");
                    // If the name did not change, no rename or scan happens, but the row is still
                    // updated with the same path. A name that is taken, or a failed rename,
                    // changes nothing and keeps the dialog open.
                    if (!originalFile.getPath().equals(renamedFile.getPath())) {
                        if (renamedFile.exists() || !originalFile.renameTo(renamedFile)) {
                            Toast.makeText(ViewImageActivity.this, "Image can't be renamed!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        MediaScannerConnection.scanFile(ViewImageActivity.this, new String[]{renamedFile.getPath(), originalFile.getPath()}, new String[]{"image/jpeg", "image/*","image/jpg"}, null);
                    }
                    // Points the existing row's DATA column at the new path, found by the _ID of
                    // the current page's cursor row. The row follows the file right away, without
                    // waiting for the scan.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATA, renamedFile.getPath());
                    Cursor c = adapter.getCursor();
                    c.moveToPosition(viewPager.getCurrentItem());
                    // The id comes from the cursor as an int, so the where clause is a plain
                    // numeric comparison.
                    String where = BaseColumns._ID + " = " + c.getInt(c.getColumnIndex(BaseColumns._ID));
                    ContentResolver cr = getContentResolver();
                    cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, where, null);
                    // Reloads here and also tells the source screen, because the row's path
                    // changed even when the file kept its place in the date order.
                    reloadCursor();
                    Intent in = new Intent("UpdateCursor");
                    in.putExtra("from", sourceFragment);
                    sendBroadcast(in);
                    alert.dismiss();
                    onResume();
                } else {
                    Toast.makeText(ViewImageActivity.this, "New name can't be Empty!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //===================Listeners=================
        alert.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for typing. The dismiss listener hides it again and sets
        // the window to keep it hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        rootView.setSystemUiVisibility(8);
        alert.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onResume();
            }
        });
        return alert;
    }

    /**
     * Returns the last path segment with its final extension removed. Example:
     * /sdcard/DCIM/IMG_1.jpg gives IMG_1. A segment with no dot gives lastIndexOf of -1, and
     * substring(0, -1) then throws StringIndexOutOfBoundsException.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        if (result != null){
            result = result.substring(0,result.lastIndexOf("."));
        }
        return result;
    }

    /**
     * Requeries MediaStore with the same filter and DATE_ADDED DESC order that onCreate used, so
     * pager positions keep meaning the same images. swapCursor replaces the adapter's data after a
     * rename, move, copy or delete; the title then names the image at the current position.
     */
    public void reloadCursor() {
        if (sourceFragment.equals("FolderPhotosFragment")) {
            Intent intent = getIntent();
            String[] selectionArgs = new String[]{intent.getStringExtra("folder_name")};
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            String[] projection = new String[]{MediaStore.Images.Media.DATA,MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media._ID};
            Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
            adapter.swapCursor(cursor);
        }else {
            String[] projection = new String[]{MediaStore.Images.Media.DATA,MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media._ID};
            Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            adapter.swapCursor(cursor);
        }
        Cursor c = adapter.getCursor();
        // moveToPosition returns false when the current index is past the end, for example after
        // the last image was deleted. The title is then left unchanged.
        if (c.moveToPosition(viewPager.getCurrentItem())) {
            titleView.setText(new File(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))).getName());
        }
    }

    /**
     * Called for each page as the pager scrolls, where position is the page's offset from center
     * in page widths. Pages at or left of center are drawn normally. A page to the right is moved
     * back by its own offset, so it stays in place while it fades and shrinks. Example: 0.5 gives
     * alpha 0.5, translation -0.5 * width and scale 0.875. Anything beyond one page away is
     * invisible.
     */
    void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        if (position < -1){
            view.setAlpha(0);
        }else if (position <= 0){
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        }else if (position <= 1){
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth * -position);
            float scaleFactor = 0.75f + (1 - Math.abs(position)) * 0.25f;
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }else {
            view.setAlpha(0);
        }
    }

    /**
     * Renames the file and then scans both the old and the new path so MediaStore drops the old
     * entry and indexes the new one. When the destination is taken or the rename fails, a toast
     * says so and nothing is scanned.
     */
    public void moveFile(final File destinationFile, final File imageFile){
        Log.d("_!"," = "+ destinationFile.getPath());
        Log.d("_!"," = "+ imageFile.getPath());
        if (destinationFile.exists() || !imageFile.renameTo(destinationFile)) {
            Toast.makeText(this, "Image can't be moved!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The scanner calls back once for each path. Only the callback for the destination path
        // reloads and broadcasts, so that work runs once for each move.
        MediaScannerConnection.scanFile(this, new String[]{imageFile.getPath(), destinationFile.getPath()},null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String s, Uri uri) {
                Log.d("_!scan"," = "+s);
                // Notifies observers of the images table after each path is scanned, so other
                // cursors on it can requery.
                ViewImageActivity.this.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                if (destinationFile.getPath().equals(s)) {
                    reloadCursor();
                    Intent in = new Intent("UpdateCursor");
                    in.putExtra("from", sourceFragment);
                    sendBroadcast(in);
                }
            }
        });
    }

    /**
     * Makes a folder directly under external storage with the entered name, then moves or copies
     * sourceFile into it under fileName. A copy made this way keeps the plain name and gets no
     * Copy_ prefix. A functionName other than "moveTo" or "copyTo" only creates the folder. An
     * empty name shows a toast and leaves the popup open.
     */
    public void showNewFolderPopup(final String functionName, final File sourceFile, final String fileName){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View rootView = layoutInflater.inflate(R.layout.enter_text_popup, null);
        final PopupWindow alert = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        alert.setTouchable(true);
        alert.setFocusable(true);
        alert.setOutsideTouchable(true);
        alert.setBackgroundDrawable(new BitmapDrawable());
        TextView title = (TextView) rootView.findViewById(R.id.title);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        final EditText editText = (EditText) rootView.findViewById(R.id.edit_text);
        Button okButton = (Button) rootView.findViewById(R.id.ok_button);
        cancelButton.setVisibility(View.VISIBLE);
        title.setText("New Folder");
        editText.setHint("Enter name for folder");
        //===================Listeners=================
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                onResume();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editText.getText().toString().equals("")){
                    // Dismisses before the file work starts, so the dismiss listener hides the
                    // keyboard even when the move or copy later fails.
                    alert.dismiss();
                    String root = Environment.getExternalStorageDirectory().toString();
                    String folderName = editText.getText().toString();
                    File myDir = new File(root + "/"+folderName);
                    myDir.mkdirs();
                    File destination = new File(myDir, fileName);
                    if (functionName.equals("moveTo")){
                        moveFile(destination,sourceFile);
                    } else if (functionName.equals("copyTo")){
                        copyFile(destination,sourceFile);
                    }
                }else {
                    Toast.makeText(ViewImageActivity.this, "Folder name can't be Empty!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //===================Listeners=================
        alert.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        alert.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                onResume();
            }
        });
    }

    /**
     * The argument says whether the controls are visible now, so true hides them and false shows
     * them. The fade starts at once and the back button toggles at once. The visibility change is
     * posted 200 ms later on a new Handler, which binds to the calling thread's looper.
     */
    public void toggleControls(boolean isViewVisible){
        final Handler handler = new Handler();
        if (isViewVisible){
            Animation animation = AnimationUtils.loadAnimation(this,R.anim.fade_out);
            topView.startAnimation(animation);
            bottomView.startAnimation(animation);
            backButton.hide();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    topView.setVisibility(View.INVISIBLE);
                    bottomView.setVisibility(View.INVISIBLE);
                }
            }, 200);
        }else {
            Animation animation = AnimationUtils.loadAnimation(this,R.anim.fade_in);
            topView.startAnimation(animation);
            bottomView.startAnimation(animation);
            backButton.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    topView.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                }
            }, 200);
        }
    }

    @Override
    protected void attachBaseContext(Context c) {
        // Wraps the base context with Calligraphy before the activity uses it, so views inflated
        // in this activity get the library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(c));
    }

    /**
     * Scales so the longer side becomes exactly 4096 and the other side keeps the ratio,
     * truncated. Example: 6000x4000 gives 4096 x (int)(4000 / 6000 * 4096) = 4096x2730. A square
     * gives 4096x4096. It also enlarges smaller inputs, so decodeBitmap calls it only above 4096.
     */
    public Bitmap scaleDownBitmap(Bitmap realImage) {
        int finalH = -1, finalW = -1;
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        if (height > width){
            finalH = 4096;
            finalW = (int) ((float) width / height * finalH);
        }else if (width > height){
            finalW = 4096;
            finalH = (int) ((float) height / width * finalW);
        }else if (height == width){
            finalW = 4096;
            finalH = 4096;
        }
        // filter false scales without bilinear filtering.
        return Bitmap.createScaledBitmap(realImage, finalW, finalH, false);
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the bitmap with SRC_IN, which keeps
     * source pixels only where the mask is opaque. The corners outside the radius stay
     * transparent. Only the mask color's full alpha matters, not its RGB.
     */
    public Bitmap roundCorners(Bitmap bitmap, int outerRadiusPx){
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        paint.setAntiAlias(true);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, outerRadiusPx, outerRadiusPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source and destination rects are the same full-size rect, so the bitmap is drawn 1:1
        // with no scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Works like the move popup, but the destination name gets a Copy_ prefix and there is no
     * same-path check. Example: copying a.jpg into its own folder gives Copy_a.jpg. A second copy
     * finds that file already there, and copyFile refuses with a toast.
     */
    public PopupWindow showCopyToPopup(final Uri uri,String title){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View popupView = layoutInflater.inflate(R.layout.copy_move_folders_list, null);
        final PopupWindow alert = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        alert.setTouchable(true);
        alert.setFocusable(true);
        alert.setOutsideTouchable(true);
        alert.setBackgroundDrawable(new BitmapDrawable());
        alert.setAnimationStyle(R.style.PopupWindowAnimation);
        popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        alert.showAtLocation(optionsView, Gravity.CENTER, 0, 0);
        TextView titleView = (TextView) popupView.findViewById(R.id.title_text);
        titleView.setText(title);
        FloatingActionButton popUpDismiss = (FloatingActionButton) popupView.findViewById(R.id.popUpDismiss);
        ImageView addImageFolder =(ImageView)popupView.findViewById(R.id.addFolder);
        addImageFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                File imageFile = new File(uri.getPath());
                String imageName = imageFile.getName();
                showNewFolderPopup("copyTo",imageFile,imageName);
            }
        });
        ListView folderList = (ListView) popupView.findViewById(R.id.folder_list);
        final FolderAdapter folderAdapter = new FolderAdapter(this);
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alert.dismiss();
                File imageFile = new File(uri.getPath());
                Uri folderImageUri = (Uri) folderAdapter.getItem(position);
                File destinationFolderPath = new File(folderImageUri.getPath());
                String imageName = imageFile.getName();
                String destinationPath = destinationFolderPath.getParent();
                File copyFile = new File(destinationPath + "/"+"Copy_" + imageName);
                copyFile(copyFile,imageFile);
            }
        });
        popUpDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onResume();
            }
        });
        alert.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        return alert;
    }

    /**
     * Copies the whole file through channels, then scans both paths so the copy gets indexed. A
     * destination that is taken, or any exception, shows a toast and skips the scan.
     */
    public void copyFile(final File destinationFile, final File imageFile){
        if (destinationFile.exists()) {
            Toast.makeText(this, "Image can't be copied!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Both channels close at the end of the inner try-with-resources, before the scan is
            // requested, so the scanner sees the finished file.
            try (FileChannel inChannel = new FileInputStream(imageFile).getChannel();
                 FileChannel outChannel = new FileOutputStream(destinationFile).getChannel()) {
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            MediaScannerConnection.scanFile(this, new String[]{imageFile.getPath(), destinationFile.getPath()},null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String s, Uri uri) {
                    Log.d("_!scan"," = "+s);
                    ViewImageActivity.this.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                    if (destinationFile.getPath().equals(s)) {
                        reloadCursor();
                        Intent in = new Intent("UpdateCursor");
                        in.putExtra("from", sourceFragment);
                        sendBroadcast(in);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Image can't be copied!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One try covers the whole setup. An exception at any step is only logged, and every view
        // and listener after that step stays unset.
        try {
            setContentView(R.layout.view_image_activity);
            mainBackground = (FrameLayout) findViewById(R.id.mainBackGround);
            viewPager = (ViewPager) findViewById(R.id.imagePager);
            sourceFragment = getIntent().getStringExtra("from");
            position = getIntent().getIntExtra("position", 0);
            backButton = (FloatingActionButton) findViewById(R.id.backButton);
            infoButton = (ImageView) findViewById(R.id.info_image);
            editButton = (ImageView) findViewById(R.id.edit_image);
            deleteButton = (ImageView) findViewById(R.id.delete_image);
            shareButton = (ImageView) findViewById(R.id.share_image);
            topView = (LinearLayout) findViewById(R.id.topView);
            bottomView = (LinearLayout) findViewById(R.id.bottomView);
            optionsButton = (ImageView) findViewById(R.id.options);
            titleView = (TextView) findViewById(R.id.image_title);
            adView = (ImageView) findViewById(R.id.ad_view);
            recycleBin = new GalleryDbHelper(this);
            // The wallpaper blur has its own try, so a wallpaper that is not a BitmapDrawable, or
            // a failed blur, only leaves the default background and setup goes on.
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                Bitmap decodedBitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                decodedBitmap = blurBitmap(this, decodedBitmap);
                Resources res = this.getResources();
                BitmapDrawable drawable = new BitmapDrawable(res, decodedBitmap);
                mainBackground.setBackground(drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The folder case keeps only rows whose BUCKET_DISPLAY_NAME equals the "folder_name"
            // extra. Both cases sort by DATE_ADDED DESC, the same order reloadCursor uses, so a
            // pager index means the same row after a reload.
            if (sourceFragment.equals("FolderPhotosFragment")) {
                Intent intent = getIntent();
                String[] selectionArgs = new String[]{intent.getStringExtra("folder_name")};
                String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
                Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
                adapter = new ViewImageAdapter(this, cursor);
            }else {
                String[] projection = new String[]{MediaStore.Images.Media.DATA,MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media._ID};
                Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                adapter = new ViewImageAdapter(this, cursor);
            }
            viewPager.setAdapter(adapter);
            // The pager is put on the start page before the title is read from the same cursor
            // row, so the title and the page match.
            viewPager.setCurrentItem(position);
            Cursor c = adapter.getCursor();
            c.moveToPosition(position);
            String photoPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
            File file = new File(photoPath);
            String fileName = file.getName();
            titleView.setText(fileName);
            final Handler handler = new Handler();
            // Waits 300 ms so the pager has built and measured the start page. The loader needs
            // findViewWithTag to find it and needs the PhotoView's measured width and height. Any
            // failure, such as the page not existing yet, is ignored, and the page gets no
            // full-quality load.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (loadTask != null && !loadTask.isCancelled()){
                            loadTask.reset();
                            loadTask.cancel(true);
                        }
                        ViewGroup parent = (RelativeLayout) viewPager.findViewWithTag(position);
                        PhotoView imageView = (PhotoView) parent.findViewById(R.id.imgview_viewpager);
                        PhotoView clearImageView = (PhotoView) parent.findViewById(R.id.clear_image_view);
                        int height = imageView.getMeasuredHeight();
                        int width = imageView.getMeasuredWidth();
                        ThumbnailLoadTask task = new ThumbnailLoadTask(imageView, clearImageView, position, adapter.getCursor(), ViewImageActivity.this, width, height);
                        task.execute();
                        loadTask = task;
                    } catch (Exception ignored) {}
                }
            }, 300);
            adView.setVisibility(View.GONE);
            // Loads the ad_gift drawable into the ad button. The button stays hidden until an
            // interstitial has loaded.
            String url = "android.resource://" + getPackageName() + "/" + R.drawable.ad_gift;
            Uri uri = Uri.parse(url);
            Glide.with(this).load(uri).asGif().into(adView);
            // The interstitial is built on the application context, and one request is sent at
            // once. After each close the listener restores the immersive UI with onResume and
            // requests the next ad, so at most one ad is loaded ahead.
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_ad));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    onResume();
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before an ad has loaded only logs. The button stays hidden until
                    // onAdLoaded, though, so a tap normally comes after a load.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        Log.d("Ads", "The interstitial wasn't loaded yet.");
                    }
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // true asks the pager to draw pages from last to first. The page on the left is drawn
            // over the page on the right, which transformPage holds still behind it.
            viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    ViewImageActivity.this.transformPage(page, position);
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // The position parameter shadows the field. Selecting a page resets rotation, sets
                // the title from that cursor row, cancels the earlier load and starts a
                // full-quality load for the new page. Errors are ignored and leave the page's
                // current image in place.
                @Override
                public void onPageSelected(int position) {
                    rotation = 0;
                    try {
                        Cursor c = adapter.getCursor();
                        c.moveToPosition(position);
                        String photoPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                        File file = new File(photoPath);
                        String fileName = file.getName();
                        titleView.setText(fileName);
                        if (loadTask != null && !loadTask.isCancelled()){
                            loadTask.reset();
                            loadTask.cancel(true);
                        }
                        ViewGroup parent = (RelativeLayout) viewPager.findViewWithTag(position);
                        PhotoView imageView = (PhotoView) parent.findViewById(R.id.imgview_viewpager);
                        PhotoView clearImageView = (PhotoView) parent.findViewById(R.id.clear_image_view);
                        int height = imageView.getMeasuredHeight();
                        int width = imageView.getMeasuredWidth();
                        ThumbnailLoadTask task = new ThumbnailLoadTask(imageView, clearImageView, position, adapter.getCursor(), ViewImageActivity.this, width, height);
                        task.execute();
                        loadTask = task;
                    } catch (Exception ignored) {}
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back button is hidden while the info screen is open. onResume shows it
                    // again on return.
                    backButton.hide();
                    Cursor c = adapter.getCursor();
                    c.moveToPosition(viewPager.getCurrentItem());
                    String photoPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                    // Uri.parse on a plain path keeps the same string in getPath, so the info
                    // screen receives the file path.
                    photoPath = Uri.parse(photoPath).getPath();
                    Intent intent = new Intent(ViewImageActivity.this, ImageInfoActivity.class);
                    intent.putExtra("image_uri", photoPath);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_down, 0);
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater inflater = LayoutInflater.from(ViewImageActivity.this);
                    View rootView = inflater.inflate(R.layout.bottom_dialog, null);
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    // Not cancelable, so only the three buttons in the custom view close the
                    // dialog. Those buttons are found in rootView after show.
                    final BottomDialog dialog = new BottomDialog.Builder(ViewImageActivity.this)
                            .setTitle("Delete photo?")
                            .setCancelable(false)
                            .setContent("Do you really want to delete photo? or you can put photo in Recycle Bin.")
                            .setCustomView(rootView)
                            .show();
                    final Button ok, cancel;
                    final Button recyclebin;
                    ok = (Button) rootView.findViewById(R.id.bottomDialog_ok);
                    cancel = (Button) rootView.findViewById(R.id.bottomDialog_cancel);
                    recyclebin = (Button) rootView.findViewById(R.id.recycle_btn);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            onResume();
                        }
                    });
                    recyclebin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recycle bin path: the image is decoded (capped at 4096), saved as
                            // JPEG under RecycleImage with its extensionless name, and recorded in
                            // the database. Only then is ok clicked, so the MediaStore delete
                            // happens after the copy; when the copy fails, nothing is deleted.
                            dialog.dismiss();
                            Cursor c = adapter.getCursor();
                            c.moveToPosition(viewPager.getCurrentItem());
                            String photoPath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                            Uri photoUri = Uri.parse(photoPath);
                            Bitmap bitmap = decodeBitmap(photoUri.getPath());
                            // The recycle copy is named with the extensionless file name, and that
                            // name and the saved path are what the database records.
                            String imagePath = saveBitmap(bitmap,getFileName(photoUri));
                            if (imagePath != null){
                                recycleBin.insertRecycleImage(imagePath,getFileName(photoUri));
                                ok.performClick();
                            } else {
                                Toast.makeText(ViewImageActivity.this, "Image can't be put in the Recycle Bin!", Toast.LENGTH_SHORT).show();
                            }
                            // Runs whether or not the copy worked, to restore the immersive UI
                            // after the dialog.
                            onResume();
                        }
                    });
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Finds the image's MediaStore row by matching _data to the absolute
                            // path and deletes it by its content Uri. With no matching row,
                            // nothing is deleted. The cursor is reloaded either way, and query
                            // errors are only logged.
                            Cursor c = adapter.getCursor();
                            c.moveToPosition(viewPager.getCurrentItem());
                            String photoPath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                            photoPath = Uri.parse(photoPath).getPath();
                            File file = new File(photoPath);
                            String[] projection = new String[]{MediaStore.Images.Media._ID};
                            try {
                                String[] selectionArgs = new String[]{file.getAbsolutePath()};
                                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                ContentResolver contentResolver = getContentResolver();
                                Cursor c1 = contentResolver.query(contentUri, projection, "_data = ?", selectionArgs, null );
                                // A path can match no row, for example when the scanner has not
                                // indexed it. moveToFirst then returns false and the delete is
                                // skipped.
                                if( c1.moveToFirst() ) {
                                    long id = c1.getLong(c1.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                                    contentResolver.delete( deleteUri, null, null );
                                }
                                c1.close();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            reloadCursor();
                            dialog.dismiss();
                            onResume();
                        }
                    });
                }
            });
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offers external editors through a chooser. The intent carries a file Uri, a
                    // read grant and the raw path in "image_uri". If no activity can start, the
                    // exception is swallowed.
                    Cursor c = adapter.getCursor();
                    c.moveToPosition(viewPager.getCurrentItem());
                    String photoPath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                    Uri uri = Uri.parse(photoPath);
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
                    intent.putExtra("image_uri", uri.getPath());
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(Intent.createChooser(intent, "Edit Image With"));
                    } catch (Exception ignored) {
                    }
                }
            });
            // A long press skips the chooser and opens the in-app EditImageActivity with the file
            // path, returning true so the short-click handler does not also fire.
            editButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Cursor c = adapter.getCursor();
                    c.moveToPosition(viewPager.getCurrentItem());
                    String photoPath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                    Uri uri = Uri.parse(photoPath);
                    Intent intent = new Intent(ViewImageActivity.this, EditImageActivity.class);
                    intent.putExtra("image_uri", uri.getPath());
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.hold);
                    return true;
                }
            });
            // Shares the image as a file Uri built from the DATA column, which holds a plain path.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Cursor c = adapter.getCursor();
                    c.moveToPosition(viewPager.getCurrentItem());
                    String photoPath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                    Uri uri = Uri.parse(photoPath);
                    photoPath = uri.getPath();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    File file = new File(photoPath);
                    if (file.exists()) {
                    }
                    intent.setData(uri);
                    intent.setType("image/*");
                    // The stream extra is a file Uri built from the same path, so receivers that
                    // read EXTRA_STREAM get the image file.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    try {
                        startActivityForResult(Intent.createChooser(intent, "Share Via"), 200);
                    } catch (Exception ignored) {
                    }
                }
            });
            // Each tap inflates a fresh menu view and popup and replaces optionsView and
            // optionsPopup. The uri and the extensionless fileName are captured once for every
            // option in this menu.
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Cursor c = adapter.getCursor();
                    c.moveToPosition(viewPager.getCurrentItem());
                    String photoPath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                    final Uri uri = Uri.parse(photoPath);
                    final String fileName = ViewImageActivity.this.getFileName(uri);
                    optionsView = LayoutInflater.from(ViewImageActivity.this).inflate(R.layout.popup_option_menu, null);
                    optionsPopup = new PopupWindow(optionsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    optionsPopup.setTouchable(true);
                    optionsPopup.setFocusable(true);
                    optionsPopup.setOutsideTouchable(true);
                    optionsPopup.setBackgroundDrawable(new BitmapDrawable());
                    optionsPopup.setAnimationStyle(R.style.PopupWindowAnimation);
                    optionsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    optionsPopup.showAtLocation(optionsView, Gravity.CENTER, 0, 0);
                    TextView clearButton = (TextView) optionsView.findViewById(R.id.clear_image);
                    LinearLayout addShortcut = (LinearLayout) optionsView.findViewById(R.id.image_shortcut);
                    LinearLayout rotateImage = (LinearLayout) optionsView.findViewById(R.id.rotate_image);
                    LinearLayout rename = (LinearLayout) optionsView.findViewById(R.id.rename_image);
                    TextView setAsWallpaper = (TextView) optionsView.findViewById(R.id.set_as_wallpaper);
                    TextView setAs = (TextView) optionsView.findViewById(R.id.use_image_as);
                    LinearLayout copyTo = (LinearLayout) optionsView.findViewById(R.id.copy_to);
                    LinearLayout moveTo = (LinearLayout) optionsView.findViewById(R.id.move_to);
                    FloatingActionButton popUpDismiss = (FloatingActionButton) optionsView.findViewById(R.id.popUpDismiss);
                    // Opens SingleImageShortCut with the current image's path and name, the same
                    // extras the home-screen shortcut uses.
                    clearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            optionsPopup.dismiss();
                            onResume();
                            Intent intent = new Intent(ViewImageActivity.this, SingleImageShortCut.class);
                            intent.putExtra("image_uri", uri.getPath());
                            intent.putExtra("image_name", fileName);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in,R.anim.hold);
                            Toast.makeText(ViewImageActivity.this, "Image is now completely Clean.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Restores the immersive flags and brightness whenever the menu closes.
                    // Several options also call onResume themselves, so it can run twice.
                    optionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            onResume();
                        }
                    });
                    popUpDismiss.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            optionsPopup.dismiss();
                            onResume();
                        }
                    });
                    moveTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu is dismissed first, but optionsView stays set, so the move
                            // popup can still use it as its anchor.
                            optionsPopup.dismiss();
                            onResume();
                            showMoveToPopup(uri,"Move to");
                        }
                    });
                    copyTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            optionsPopup.dismiss();
                            onResume();
                            showCopyToPopup(uri,"Copy to");
                        }
                    });
                    rename.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            optionsPopup.dismiss();
                            onResume();
                            // Passes the extensionless name, so the rename field shows the name
                            // without its extension.
                            showRenamePopup(fileName,uri);
                        }
                    });
                    setAs.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            optionsPopup.dismiss();
                            // ACTION_ATTACH_DATA hands the image to apps that use an image for
                            // something else, such as a contact photo, with a jpg MIME type and a
                            // "mimeType" extra.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(Uri.parse("file:///" + uri.getPath()), "image/jpg");
                            intent.putExtra("mimeType", "image/jpg");
                            try {
                                startActivityForResult(Intent.createChooser(intent, "Set As"), 200);
                            } catch (Exception ignored) {

                            }
                            onResume();
                        }
                    });
                    setAsWallpaper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            optionsPopup.dismiss();
                            WallpaperManager wallPaperManager = WallpaperManager.getInstance(getApplicationContext());
                            try {
                                File imageToBeSet = new File(uri.getPath());
                                // Streams the file's bytes straight to WallpaperManager. The
                                // stream closes when setStream returns, and the success toast
                                // follows only after that.
                                try (FileInputStream stream = new FileInputStream(imageToBeSet)) {
                                    wallPaperManager.setStream(stream);
                                }
                                LayoutInflater inflater = getLayoutInflater();
                                View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.toast_layout_root));
                                TextView text = (TextView) layout.findViewById(R.id.text);
                                text.setText("Image Set As Wallpaper");
                                Toast toast = new Toast(getApplicationContext());
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setMargin(0,0);
                                toast.setView(layout);
                                toast.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            onResume();
                        }
                    });
                    addShortcut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Decodes in two passes. The first reads only the bounds, then
                            // calculateInSampleSize picks a sample size for a 512x512 target, and
                            // the second pass decodes the smaller bitmap used for the letter icon.
                            // Any exception, including one from createLetterIcon, falls back to a
                            // shortcut with the no_image resource.
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(uri.getPath(), options);
                                options.inSampleSize = calculateInSampleSize(options, 512, 512);
                                options.inJustDecodeBounds = false;
                                Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
                                addShortcut(fileName, R.drawable.no_image,createLetterIcon(ViewImageActivity.this,bitmap,fileName),uri);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                addShortcut(fileName, R.drawable.no_image,null,uri);
                            }
                            optionsPopup.dismiss();
                            onResume();
                        }
                    });
                    rotateImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rotation is a field that grows by 90 each tap and is reset when
                            // the page changes. The image is re-decoded from the file each time,
                            // so the angle is applied to the unrotated original. Example: taps
                            // give 90, 180, 270, 360. The file on disk is never changed.
                            ViewGroup parent = (RelativeLayout) viewPager.findViewWithTag(viewPager.getCurrentItem());
                            PhotoView imageView = (PhotoView) parent.findViewById(R.id.imgview_viewpager);
                            PhotoView clearImageView = (PhotoView) parent.findViewById(R.id.clear_image_view);
                            rotation += 90;
                            Bitmap bitmap = decodeBitmap(uri.getPath());
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);
                            // Makes a new bitmap through the rotation matrix with filtering on. A
                            // 90 or 270 degree turn swaps width and height.
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            imageView.setImageBitmap(bitmap);
                            // The same bitmap goes into both PhotoViews so either layer shows the
                            // rotated image.
                            clearImageView.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancels the load task without the reset used on page changes, drops the images from views
     * and closes the database. Everything sits in one try that ignores errors, so a field left
     * null by a failed onCreate cannot crash teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (loadTask != null && !loadTask.isCancelled()){
                loadTask.cancel(true);
            }
            mainBackground.setBackground(null);
            infoButton.setImageBitmap(null);
            editButton.setImageBitmap(null);
            deleteButton.setImageBitmap(null);
            shareButton.setImageBitmap(null);
            optionsButton.setImageBitmap(null);
            adView.setImageBitmap(null);
            recycleBin.close();
        }catch (Exception ignored){}
    }

    /**
     * Reapplied on every resume and by many popup closes. It shows the back button, hides the
     * system bars in sticky immersive mode and, unless the smart_brightness preference is false,
     * sets the window to full brightness.
     */
    @Override
    protected void onResume() {
        super.onResume();
        backButton.show();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        SharedPreferences sharedPreferences = getSharedPreferences("setting_data",MODE_PRIVATE);
        // The preference defaults to true, so a fresh install runs at full brightness here until
        // the setting is turned off.
        if (sharedPreferences.getBoolean("smart_brightness",true)){
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.screenBrightness = 1;
            getWindow().setAttributes(attributes);
        }
    }
}
