/*
 * Loads the image at the file path in the "image_uri" extra into a zoomable PhotoView with Glide.
 * The window title comes from the "image_name" extra.
 */
package com.lanvaren.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bumptech.glide.Glide;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.senab.photoview.PhotoView;

/**
 * One image, full screen and without controls: the "image_uri" extra is its file path, the
 * "image_name" extra its name.
 */
public class SingleImageShortCut extends AppCompatActivity {
    PhotoView imageView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_image_shortcut);
        imageView = (PhotoView) findViewById(R.id.imgview_viewpager);
        setTitle(getIntent().getStringExtra("image_name"));
        // The extra is a plain path string. If Glide fails to load it, the no_image drawable is
        // shown.
        Glide.with(this).load(getIntent().getStringExtra("image_uri")).error(R.drawable.no_image).into(imageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so the image stays full screen after anything has covered it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
