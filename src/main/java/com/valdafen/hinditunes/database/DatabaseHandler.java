/*
 * Stores favourite station ids in a one-column SQLite table: addFav inserts an id, delFav deletes
 * it and getFavouriteRadios returns every stored id in ascending order. addFav and delFav open and
 * close the database on each call.
 */
package com.valdafen.hinditunes.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "hindi_tunes_db";
    private static final String TABLE_FAV_RADIO = "tbl_fav_radio";
    private static final String KEY_ID = "id";
    private Context context;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping the table first lets onUpgrade reuse this method, so any version change
        // recreates the table empty and loses stored favourites.
        String sql = "DROP TABLE IF EXISTS " + TABLE_FAV_RADIO;
        db.execSQL(sql);
        sql = "CREATE TABLE " + TABLE_FAV_RADIO + "("
                + KEY_ID + " INTEGER PRIMARY KEY )";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        onCreate(db);
    }

    // Add a new Favourite
    public void addFav(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        // id is the primary key, so adding an id that is already stored makes insert fail and
        // return -1 instead of creating a duplicate row.
        db.insert(TABLE_FAV_RADIO, null, values);
        db.close();
    }

    public ArrayList<Integer> getFavouriteRadios() {
        ArrayList<Integer> list = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_FAV_RADIO +
                " ORDER BY " + KEY_ID;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        //looping through cursor to add all favourites
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is the table's only column, id.
                int id = cursor.getInt(0);
                list.add(id);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    //del-fav
    public void delFav(int id){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_FAV_RADIO + " WHERE " + KEY_ID + " = " + id);
        db.close();
    }
}
