/*
 * Defines the SQLite schema for a single songs table and its lifecycle. The helper creates the
 * table on first open, and on any version change up or down it drops and recreates the table,
 * losing stored rows.
 */
package com.telmero.iransound;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DatabaseHelper extends SQLiteOpenHelper {

// If you change the database schema, you must increment the database version.
	public static final String COMMA_SEP = ",", TEXT_TYPE = " TEXT",INT_TYPE = " INT",Float_TYPE = " FLOAT",BLOB_TYPE = " BLOB";
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "ss.db";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * BaseColumns contributes _ID, which the songs table uses as its primary key.
	 */
	public interface IColumn extends BaseColumns {
		//Moment In Time
		public static final String REGISTER_DATE = "REGISTER_DATE";
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SongsTable.SQL_CREATE_ENTRIES);
	}

	public static class SongsTable implements IColumn {
		public static final String TABLE_NAME = "tblSongs";
		public static final String SONG_NAME = "song_name";
		public static final String SONG_ARTIST = "song_artist";
		public static final String COVER_IMAGE = "cover_image";
		/**
		 * Builds CREATE TABLE tblSongs with _id INTEGER PRIMARY KEY plus text columns for register
		 * date, song name, artist and cover image.
		 */
		public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " +  TABLE_NAME + " (" +
				_ID + " INTEGER PRIMARY KEY," +
				REGISTER_DATE + TEXT_TYPE + COMMA_SEP +
				SONG_NAME + TEXT_TYPE + COMMA_SEP +
				SONG_ARTIST + TEXT_TYPE + COMMA_SEP +
				COVER_IMAGE + TEXT_TYPE +
				")";
		public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Discard the data and start over
		db.execSQL(SongsTable.SQL_DELETE_ENTRIES);
		onCreate(db);
	}

	/**
	 * Drops the table without recreating it; this is not a SQLiteOpenHelper callback, so it runs
	 * only when called.
	 */
	public void onDelete(SQLiteDatabase db) {
		db.execSQL(SongsTable.SQL_DELETE_ENTRIES);
	}

	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}
}
