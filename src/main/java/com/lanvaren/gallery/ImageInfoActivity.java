/*
 * Lists details of one image file as stacked label and value rows built in code. onCreate takes
 * the path from the "image_uri" extra and adds a Name row. showMetadata then reads the file's
 * metadata and adds a row for each recognised tag, and a File path row ends the list. Each row
 * comes from addInfoRow and is one eighth of the screen tall. The back button slides in after a
 * short delay and finishes the activity with a slide-up transition.
 */
package com.lanvaren.gallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ImageInfoActivity extends AppCompatActivity {
    LinearLayout infoContainer;
    int rowHeight;
    FloatingActionButton backButton;
    String imagePath;
    private void showMetadata(String path){
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new File(path));
            // One flag per field, cleared once its row is added, so each field appears at most
            // once even when several metadata directories carry the same tag. Rows follow the
            // order in which the tags are met.
            boolean date=true,size=true,width=true,height=true,imageType=true,brand=true,model=true,flash=true,aperture=true,focalLength=true,iso=true;
            for (Directory directory : metadata.getDirectories()) {
                for (Tag tag : directory.getTags()) {
                    if(tag.getTagName().trim().equals("File Modified Date") && date==true){
                        date=false;
                        addInfoRow("Date :",tag.getDescription());
                    }
                    if(tag.getTagName().trim().equals("File Size") && size==true){
                        size=false;
                        // Keeps only the digits of the description and formats them with SI units.
                        // For example, "2456789 bytes" becomes 2456789, which shows as "2.5 MB".
                        addInfoRow("Size :",formatFileSize(Long.parseLong(tag.getDescription().replaceAll("[^0-9]", "")),true));
                    }
                    // Directories whose name contains "thumbnail" are skipped, so a thumbnail's
                    // dimensions are not reported as the image's own.
                    if(tag.getTagName().equals("Image Width") && !directory.getName().toLowerCase().contains("thumbnail") && width==true){
                        width=false;
                        addInfoRow("Width :",tag.getDescription());
                    }
                    if(tag.getTagName().equals("Image Height") && !directory.getName().toLowerCase().contains("thumbnail") && height==true){
                        height=false;
                        addInfoRow("Height :",tag.getDescription());
                    }
                    // The type comes from the first directory whose name contains "png" or "jpeg".
                    // The check runs per tag, so a directory with no tags never sets it.
                    if (directory.getName().toLowerCase().contains("png") && imageType==true){
                        imageType=false;
                        addInfoRow("Type :","PNG");
                    }
                    else if (directory.getName().toLowerCase().contains("jpeg") && imageType==true){
                        imageType=false;
                        addInfoRow("Type :","JPEG/JPG");
                    }
                    if(tag.getTagName().trim().equals("Make") && brand==true){
                        brand=false;
                        addInfoRow("Brand :",tag.getDescription());
                    }
                    if(tag.getTagName().trim().equals("Model") && model==true){
                        model=false;
                        addInfoRow("Model :",tag.getDescription());
                    }
                    if(tag.getTagName().trim().equals("Flash") && flash==true){
                        flash=false;
                        addInfoRow("Flash :",tag.getDescription());
                    }
                    if(tag.getTagName().trim().equals("Focal Length") && focalLength==true){
                        focalLength=false;
                        addInfoRow("Focal Length :",tag.getDescription());
                    }
                    if(tag.getTagName().trim().equals("Aperture Value") && aperture==true){
                        aperture=false;
                        addInfoRow("Aperture :",tag.getDescription());
                    }
                    if(tag.getTagName().trim().equals("ISO Speed Ratings") && iso==true){
                        iso=false;
                        addInfoRow("ISO :",tag.getDescription());
                    }
                }
            }

        }
        catch (Exception e){
            // A read failure, or a File Size description with no digits making parseLong throw, is
            // printed here and stops any further metadata rows. Rows already added stay.
            e.printStackTrace();
        }
    }
    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds to the
     * nearest pixel. At density 2.0, 70 dp gives 140 px and 0.5 dp gives (int)1.5 = 1 px.
     */
    public int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density) + 0.5);
        return px;
    }
    /**
     * exp is the largest power of unit not above bytes, and it picks the prefix letter. With si
     * true, 1500 gives exp 1 and "1.5 kB"; with si false, 1536 gives "1.5 KiB". Values below one
     * unit return early as a raw " B" count, which keeps exp at least 1 for charAt.
     */
    public String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    /**
     * Appends one vertical row to infoContainer: a bold label, the value, then a 0.5 dp white
     * line, all rowHeight tall. The empty click listener makes the row clickable, so its ripple
     * background reacts to touch. The font asset is loaded again on every call.
     */
    public void addInfoRow(String title, String content){
        Typeface acme = Typeface.createFromAsset(getAssets(), "fonts/acme.ttf");
        LinearLayout linearLayout=new LinearLayout(getBaseContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,rowHeight));
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        linearLayout.setBackground(getResources().getDrawable(R.drawable.ripple_effect_white));
        TextView labelview = new TextView(getBaseContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        labelview.setText(title);
        params.setMargins(0,dpToPx(2),0,dpToPx(2));
        labelview.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
        labelview.setTextColor(Color.WHITE);
        labelview.setTypeface(acme,Typeface.BOLD);
        params.gravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
        labelview.setLayoutParams(params);
        linearLayout.addView(labelview);
        TextView content_tv = new TextView(getBaseContext());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.weight=1f;
        content_tv.setTypeface(acme);
        content_tv.setText(content);
        content_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
        content_tv.setTextColor(Color.WHITE);
        params2.gravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
        content_tv.setLayoutParams(params2);
        linearLayout.addView(content_tv);
        View border_bottom=new View(getBaseContext());
        LinearLayout.LayoutParams params3=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dpToPx(0.5f));
        params3.gravity=Gravity.CENTER_VERTICAL | Gravity.LEFT;
        border_bottom.setLayoutParams(params3);
        border_bottom.setBackgroundColor(Color.WHITE);
        linearLayout.addView(border_bottom);
        infoContainer.addView(linearLayout);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 0 gives the activity underneath no enter animation while this one slides up and out.
        overridePendingTransition(0,R.anim.slide_up);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.image_info_activity);
            infoContainer=(LinearLayout)findViewById(R.id.addInfo);
            rowHeight=dpToPx(70);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Replaces the 70 dp value set above: each row is one eighth of the screen height, so
            // 240 px on a display 1920 px tall.
            rowHeight=displayMetrics.heightPixels/8;
            backButton=(FloatingActionButton)findViewById(R.id.backButton);
            imagePath=getIntent().getStringExtra("image_uri");
            // The name is the text after the last '/'. With no slash, lastIndexOf gives -1 and the
            // whole path is used.
            String name=imagePath.substring(imagePath.lastIndexOf("/")+1);
            addInfoRow("Name :",name);
            // Metadata rows land between the Name and File path rows because rows are appended in
            // call order.
            showMetadata(imagePath);
            addInfoRow("File path :",imagePath);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // The height is still 0 before layout, so this drops the button about 100 dp. After
            // 350 ms the posted runnable eases it back to its place.
            backButton.animate().translationY(backButton.getHeight()+dpToPx(100)).setInterpolator(new AccelerateInterpolator(1)).start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1)).start();
                }
            },350);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the info screen full screen in sticky immersive mode each time it resumes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
