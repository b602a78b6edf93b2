/*
 * Creates and opens the local SQLite database that holds the playlist, one row per track in the
 * table playListTable. The public string constants are the column names, and the create statement
 * is built from them. The column named _id is the key that a CursorAdapter needs in order to list
 * the rows.
 */
package com.lanrezo.mymusicplayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static final String LOG_TAG = "M2P";
    public static final String id = "_id";
    public static final String fileName = "fileName";
    public static final String fullPath = "fullPath";
    public static final String duration = "duration";
    public static final String lastModifyTime = "lastModifyTime";

	/**
	 * Opens the database file MyMusicPlayerDB at schema version 2, and SQLiteOpenHelper calls
	 * onCreate only when that file does not exist yet.
	 */
	public DBHelper(Context context) {
	    // конструктор суперкласса
	    super(context, "MyMusicPlayerDB", null, 2);
	  }

	/**
	 * Duration is stored as display text, while lastModifyTime is stored as an integer.
	 */
	public void onCreate(SQLiteDatabase db) {
		Log.d(LOG_TAG, "--- onCreate database ---");
	    // создаем таблицу с полями
	    db.execSQL("create table playListTable (" 
	        + id + " integer primary key autoincrement,"
	        + fileName + " text,"
	        + fullPath + " text,"
	        + duration + " text,"
	        + lastModifyTime + " integer"
	        + ");");
	  }

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	  }
}
