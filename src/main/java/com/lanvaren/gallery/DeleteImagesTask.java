package com.lanvaren.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.WindowManager;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.HashMap;

/**
 * Deletes every image in the map through MediaStore, matching each one by file path. The context
 * must be an Activity, because onPreExecute casts it. After deletion it refreshes either a
 * MainActivity or a FolderShortcutActivity.
 */
public class DeleteImagesTask extends AsyncTask{
    Context context;
    SpotsDialog progressDialog;
    HashMap<Integer,Uri> uris;
    public DeleteImagesTask(Context c,HashMap<Integer,Uri> uris){
        context = c;
        this.uris = uris;
    }
    @Override
    protected Object doInBackground(Object[] params) {

        try{
            // A null map deletes nothing, but onPostExecute still runs and refreshes the screen.
            // The map's keys are used only to walk its values.
            if(uris != null) {
                for (Integer key:uris.keySet()) {
                    Uri mediaUri = uris.get(key);
                    // delete image from gallery
                    File file = new File(mediaUri.getPath());
                    String[] projection = {MediaStore.Images.Media._ID};

                    // Match on the file path
                    String selection = MediaStore.Images.Media.DATA + " = ?";
                    String[] selectionArgs = new String[]{file.getAbsolutePath()};

                    // Query for the ID of the media matching the file path
                    Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver contentResolver = context.getContentResolver();
                    // Each image is looked up and deleted on its own, so one that fails leaves the
                    // rest to go on, and its cursor is closed either way.
                    try (Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null)) {

                        // When no MediaStore row has this path, the image is skipped without any
                        // error.
                        if (c.moveToFirst()) {
                            // We found the ID. Deleting the item via the content provider will also remove the file
                            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                            contentResolver.delete(deleteUri, null, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // The dialog is dismissed before the refresh, so a refresh that fails cannot leave it on
        // screen.
        progressDialog.dismiss();
        try {
            try {
                // Any exception in the MainActivity branch sends control to the
                // FolderShortcutActivity branch. That includes the cast failing when the host is a
                // different activity. Which fragment reloads depends on folderSelectionMode.
                if(!((MainActivity)context).folderSelectionMode) {
                    ((MainActivity) context).allPhotosFragment.reloadCursor();
                }
                else{
                    ((MainActivity)context).folderFragment.photosFragment.reloadPhotos();
                }
                ((MainActivity) context).backButton.performClick();
            }catch (Exception e){
                ((FolderShortcutActivity)context).backButton.performClick();
                ((FolderShortcutActivity)context).refreshFolderContents();
            }
        }catch (Exception e){e.printStackTrace();}
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new SpotsDialog(context,R.style.CustomDialog);
        progressDialog.setTitle("Deleting\u2026");
        progressDialog.setCanceledOnTouchOutside(false);
        // The window is made not focusable before show(), so showing the dialog does not take
        // focus. The activity's system UI flags can then be copied over.
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        progressDialog.show();
        progressDialog.getWindow().getDecorView().setSystemUiVisibility(((Activity)context).getWindow().getDecorView().getSystemUiVisibility());
        // Make the dialog focusable again after copying the activity's system UI flags
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
