package com.lanvaren.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Background task that copies each selected image into the recycle bin folder, records it, then
 * removes it from the media store.
 */
public class DeleteImagesTask2 extends AsyncTask {

    HashMap<Integer, Uri> uriMap;
    SpotsDialog progressDialog;
    Context context;
    GalleryDbHelper recycleBin;


    public DeleteImagesTask2(Context context, HashMap<Integer, Uri> uriMap) {

        this.context = context;
        this.uriMap = uriMap;

        recycleBin = new GalleryDbHelper(context);

    }


    /**
     * Re-encodes the bitmap as JPEG at quality 100 and writes it under the recycle folder; null
     * is returned when there is no bitmap or the write failed.
     */
    private String saveRecycleImage(Bitmap finalBitmap, String imageName) {


       String root = Environment.getExternalStorageDirectory().toString();
       File myDir = new File(root + "/LanvaRen/RecycleImage");
       if (!myDir.exists()) {


            myDir.mkdirs();
        }

        // The name has no extension, so two images with the same base name would map to the same
        // file; a number after the name keeps the later one from overwriting it.
        if (finalBitmap == null) {
            return null;
        }
        String fname = myDir.getPath() + "/" + imageName;
        for (int n = 1; new File(fname).exists(); n++) {
            fname = myDir.getPath() + "/" + imageName + "_" + n;
        }


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] array = bos.toByteArray();

        try (FileOutputStream fos = new FileOutputStream(fname)) {
            fos.write(array);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        return fname;
    }



    public Bitmap decodeFile(String imageUri)
    {

        BitmapFactory.Options opts = new BitmapFactory.Options();


        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(imageUri, opts);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }


        return bitmap;
    }

    /**
     * Returns the last path segment with its final extension removed, e.g. "/a/b/photo.jpg" gives
     * "photo".
     */
    public String getFileNameWithoutExtension(Uri uri) {
        String fileName = uri.getPath();
        int cut = fileName.lastIndexOf('/');
        if (cut != -1) {
            fileName = fileName.substring(cut + 1);
        }

        if (fileName != null) {
            int dot = fileName.lastIndexOf(".");
            if (dot != -1) {
                fileName = fileName.substring(0, dot);
            }
        }

        return fileName;
    }



    @Override
    protected Object doInBackground(Object[] objects) {

        try {

            if(uriMap != null) {

                for (Integer i : uriMap.keySet()) {
                    Uri uri = uriMap.get(i);


                    // An image that can't be decoded or written gets no copy, so it is kept and
                    // the loop goes on with the next one.
                    String fileName = saveRecycleImage(decodeFile(uri.getPath()), getFileNameWithoutExtension(uri));

                    if (fileName != null) {

                        recycleBin.insertRecycleImage(fileName, getFileNameWithoutExtension(uri));

                    } else {
                        continue;
                    }

                    File file = new File(uri.getPath());

                    String[] projection = { MediaStore.Images.Media._ID };

                    // Match on the file path
                    String selection = MediaStore.Images.Media.DATA + " = ?";
                    String[] selectionArgs = new String[] { file.getAbsolutePath() };

                    // Query for the ID of the media matching the file path
                    Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver contentResolver = context.getContentResolver();
                    // The query can return null, in which case moveToFirst throws; that image is
                    // skipped and the loop goes on.
                    try (Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null)) {
                        if (c.moveToFirst()) {
                            // We found the ID, delete the item via the content provider
                            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                            contentResolver.delete(deleteUri, null, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // progressDialog is only created in onPreExecute, so this task must be started through
        // execute().
        progressDialog.dismiss();

        try {


            try {

                // The context is taken to be MainActivity; if a cast fails, the catch treats it as
                // FolderShortcutActivity.
                if(!((MainActivity) context).folderSelectionMode)
                    ((MainActivity) context).allPhotosFragment.reloadCursor();
                else
                    ((MainActivity) context).folderFragment.photosFragment.reloadPhotos();


                ((MainActivity) context).backButton.performClick();


            } catch (Exception e) {
                ((FolderShortcutActivity) context).backButton.performClick();
                ((FolderShortcutActivity) context).refreshFolderContents();
            }


        } catch (Exception e)
        {
            e.printStackTrace();

        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new SpotsDialog(context, "Move to Recycle bin", R.style.CustomDialog);
        progressDialog.setCanceledOnTouchOutside(false);

        // The dialog is shown non-focusable so it does not disturb the activity's system UI flags;
        // those flags are copied onto it and focus is restored afterwards.
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        progressDialog.show();
        progressDialog.getWindow().getDecorView().setSystemUiVisibility(((Activity)context).getWindow().getDecorView().getSystemUiVisibility());
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }


}
