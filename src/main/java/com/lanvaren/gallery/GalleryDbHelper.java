/*
 * Stores the gallery lock in a private SQLite database: one row of image_info holds the password,
 * a password-set flag, the lock flag and a hint, and recycle_table holds path and name pairs.
 * Password, hint and lock flag are also written to the "setting_data" preferences, and the getters
 * read those first, falling back to the first table row. The constructor relocates an older
 * database file before anything opens it, and onCreate builds both tables from the column maps.
 */
package com.lanvaren.gallery;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class GalleryDbHelper extends SQLiteOpenHelper{

    public String imageTable = "image_info";
    public String recycleTable = "recycle_table";
    public String idColumn = "_id";
    public String passwordColumn = "password";
    public String passSetColumn = "is_pass_set";
    public String lockColumn = "galley_lock";
    public String hintColumn = "password_hint";
    public String recycleIdColumn = "_id";
    public String recycleImagePathColumn = "recycle_img_path";
    public String recycleImageNameColumn = "recycle_image_name";
    String settingsName = "setting_data";
    /**
     * Double-brace initializer. It runs after the column-name fields above are assigned because
     * field initializers run in textual order, so the keys are the real names; placing these maps
     * above those fields would put null keys in them.
     */
    final HashMap<String, String> imageColumns = new HashMap<String, String>()
    {{
            put(idColumn,"INTEGER primary key autoincrement");
            put(passwordColumn,"TEXT");
            put(passSetColumn,"INTEGER");
            put(lockColumn,"INTEGER");
            put(hintColumn,"TEXT");
        }};
    final HashMap<String, String> recycleColumns = new HashMap<String, String>()
    {
        {
            put(recycleIdColumn,"INTEGER primary key autoincrement");
            put(recycleImagePathColumn,"TEXT");
            put(recycleImageNameColumn,"TEXT");
        }
    };
    SharedPreferences prefs;

    public GalleryDbHelper(Context context)
    {
        // SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
        // getWritableDatabase call, so the move below completes before the database is ever
        // opened.
        super(context, ".gallery_memory", null, 1);
        prefs = context.getSharedPreferences(
                settingsName, Context.MODE_PRIVATE);
        moveSharedDatabase(context);
    }

    /**
     * Moves the database that earlier versions kept on shared storage, where other apps could read
     * the password, into the app's own storage, so a lock that was set still opens.
     */
    private static void moveSharedDatabase(Context context) {
        File shared = new File(Environment.getExternalStorageDirectory(), ".important" + File.separator + ".gallery_memory");
        File own = context.getDatabasePath(".gallery_memory");
        // Nothing moves when there is no old file or when a database already exists here, so an
        // existing private copy is never overwritten.
        if (!shared.exists() || own.exists()) {
            return;
        }
        own.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(shared); OutputStream out = new FileOutputStream(own)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read stops returning a positive count.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy removes the partial file and keeps the shared one, so the next
            // construction tries again. The shared file is deleted only after a complete copy.
            own.delete();
            return;
        }
        shared.delete();
    }


@Override
    public void onCreate(SQLiteDatabase db) {
        this.createTable(db,imageTable,imageColumns);
        this.createTable(db,recycleTable,recycleColumns);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Updates the lock flag on the first row only and mirrors it into the is_gallery_lock
     * preference. With an empty table, neither the row nor the preference changes, so setPassword
     * has to run first.
     */
    public void setGalleryLock(int lock){
        SQLiteDatabase db = GalleryDbHelper.this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM " + imageTable + " ;";
        Cursor c = db.rawQuery(sqlQuery, null);
        if (c.moveToFirst()) {
            int _id = c.getInt(c.getColumnIndex(idColumn));
            db = GalleryDbHelper.this.getWritableDatabase();
            ContentValues updatedValues = new ContentValues();
            updatedValues.put(lockColumn,lock);
            db.update(imageTable, updatedValues, idColumn + " = " + _id, null);
            SharedPreferences.Editor editor = prefs.edit();
            // Any nonzero lock counts as locked; for example, 2 stores true.
            if(lock == 0)
            editor.putBoolean("is_gallery_lock",false);
            else
                editor.putBoolean("is_gallery_lock",true);
            editor.commit();
        }
        c.close();
    }

    public void createTable(SQLiteDatabase database,String tableName,HashMap<String,String> tableColumns){
        // Builds the statement from the map's entries in HashMap iteration order, so the table's
        // column order is not the declaration order. For recycleColumns it yields, in some order,
        // "CREATE TABLE IF NOT EXISTS recycle_table ( _id INTEGER primary key autoincrement ,
        // recycle_img_path TEXT , recycle_image_name TEXT  );". The map must not be empty, since
        // lastIndexOf would then return -1.
        String vquery = "CREATE TABLE IF NOT EXISTS "+tableName+" (";
        for(Map.Entry<String,String> values:tableColumns.entrySet()){
            vquery+=" "+values.getKey()+" "+values.getValue()+" ,";
        }
        vquery = vquery.substring(0,vquery.lastIndexOf(","));
        vquery+=" );";
        database.execSQL(vquery);
    }

    public void setPassword(String pass,String hint){
        // Deletes the current first row before inserting, so a table holding one password row
        // still holds one afterwards, under a new _id.
        int _id = getFirstId();
        deleteImage(_id);
        SQLiteDatabase db = GalleryDbHelper.this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(passwordColumn, pass);
        values.put(passSetColumn, 1);
        values.put(lockColumn, 1);
        values.put(hintColumn, hint);
        db.insert(imageTable, null, values);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gallery_password",pass);
        editor.putString("lock_hint",hint);
        editor.putBoolean("is_gallery_lock",true);
        editor.commit();
    }

    public boolean isGalleryLocked(){
        boolean isLocked = false;
        // A true preference settles it without touching the database. A false or missing one falls
        // through to the first row's lock column, and an empty table counts as unlocked.
        if(!prefs.getBoolean("is_gallery_lock",false)) {
            SQLiteDatabase db = GalleryDbHelper.this.getReadableDatabase();
            String sqlQuery = "SELECT * FROM " + imageTable + " ;";
            Cursor c = db.rawQuery(sqlQuery, null);
            if (c.moveToFirst()) {
                int lock = c.getInt(c.getColumnIndex(lockColumn));
                if (lock == 0) {
                    isLocked = false;
                } else {
                    isLocked = true;
                }
            }
            c.close();
        }else{
            isLocked = true;
        }
        return isLocked;
    }

    public int getFirstId(){
        SQLiteDatabase db = GalleryDbHelper.this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM " + imageTable + " ;";
        Cursor c = db.rawQuery(sqlQuery, null);
        if(c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(idColumn));
            c.close();
            return id;
        }
        c.close();
        // -999 marks an empty table; deleteImage treats it as nothing to delete.
        return -999;
    }

    public void deleteImage(int id){
        if(id!=-999) {
            SQLiteDatabase db = GalleryDbHelper.this.getWritableDatabase();
            db.delete(imageTable, idColumn + "=" + id, null);
        }
    }

    public void insertRecycleImage(String imagePath,String imageName){
        SQLiteDatabase db = GalleryDbHelper.this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(recycleImagePathColumn, imagePath);
        values.put(recycleImageNameColumn, imageName);
        db.insert(recycleTable, null, values);
    }

    public String getPassword(){
        String password = null;
        // The preference wins when present; otherwise the first row's password, or null when there
        // is no row.
        if(prefs.getString("gallery_password",null) == null){
            SQLiteDatabase db = GalleryDbHelper.this.getReadableDatabase();
            String sqlQuery = "SELECT * FROM " + imageTable + " ;";
            Cursor c = db.rawQuery(sqlQuery, null);
            if(c.moveToFirst()) {
                password = c.getString(c.getColumnIndex(passwordColumn));
            }
            c.close();
        }else{
            password =  prefs.getString("gallery_password",null);
        }
        return password;
    }

    public void deleteRecycleImage(int id){
        SQLiteDatabase db = GalleryDbHelper.this.getWritableDatabase();
        db.delete(recycleTable, recycleIdColumn + "=" + id, null);
    }

    /**
     * Reads only from the table, never from preferences; no row means false.
     */
    public boolean isPassSet(){
        boolean isPassSet = false;
        SQLiteDatabase db = GalleryDbHelper.this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM " + imageTable + " ;";
        Cursor c = db.rawQuery(sqlQuery, null);
        if(c.moveToFirst()) {
            int isPass = c.getInt(c.getColumnIndex(passSetColumn));
            if(isPass==0){
                isPassSet = false;

            }else{
                isPassSet = true;
            }
        }
        c.close();
        return isPassSet;
    }

    public String getHint(){
        String hint = null;
        if(prefs.getString("lock_hint",null) == null){
            SQLiteDatabase db = GalleryDbHelper.this.getReadableDatabase();
            String sqlQuery = "SELECT * FROM " + imageTable + " ;";
            Cursor c = db.rawQuery(sqlQuery, null);
            if(c.moveToFirst()) {
                hint = c.getString(c.getColumnIndex(hintColumn));
            }
            c.close();
        }else{
            hint = prefs.getString("lock_hint","No Hint Available!");
        }
        return hint;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getRecycleCursor(){
        SQLiteDatabase db = GalleryDbHelper.this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + recycleTable + " ;", null);
        return c;
    }
}
