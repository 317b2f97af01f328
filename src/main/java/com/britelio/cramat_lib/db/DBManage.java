/*
 * Owns the SQLite database "mapper" that every DB* subclass shares. It holds the table schemas,
 * creates the tables through a SQLiteOpenHelper on first use and rebuilds them when the version
 * changes. Subclasses reach the database through the public db field, which stays null until
 * open() stores the writable handle, and close() releases that handle. Each instance builds its
 * own helper.
 */
package com.britelio.cramat_lib.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManage {

	// Database name
	private static final String DATABASE_NAME = "mapper";
	/**
	 * Stays null until open() runs, so any subclass query made before that throws a
	 * NullPointerException.
	 */
	public SQLiteDatabase db;
	// Sqlite version
	private static final int DATABASE_VERSION = 61;
	// create a geolog table
	private static final String DATABASE_CREATE_GEOLOG = "create table geolog (_id integer primary key autoincrement, "
			+ "masterId text, "
			+ "lat text, "
			+ "lon text, "
			+ "accuracy text, "
			+ "altitude text, "
			+ "imageName text, "
			+ "category text, "
			+ "categoryId text, "
			+ "description text, "
			+ "loginId text, "
			+ "sessionId text, "
			+ "capturedTimeStamp text, "
			+ "gpsTimeStamp text, "
			+ "status text, "
			+ "attempt text, "
			+ "extraData text, "
			+ "UNIQUE(imageName) ON CONFLICT ABORT);";
	/**
	 * These schemas are protected so subclasses can recreate them. With UNIQUE(id) ON CONFLICT
	 * ABORT, an insert that repeats an id fails instead of replacing the stored row.
	 */
	protected static final String DATABASE_CREATE_MASTER = "create table master (_id integer primary key autoincrement, "
			+ "id integer, " + "formId text, " + "name text, " + "cameraButtons text, "
			+ "status text, " + "extras text, " + "UNIQUE(id) ON CONFLICT ABORT);";
	/**
	 * parentId, actionId, activityType and odrId have no declared type, so SQLite keeps each value
	 * with the type it was given.
	 */
	protected static final String DATABASE_CREATE_CATS = "create table cats (_id integer primary key autoincrement, "
			+ "id integer, "
			+ "formId text, "
			+ "name text, "
			+ "def text, "
			+ "parentId, "
			+ "actionId, "
			+ "activityType, "
			+ "odrId, "
			+ "UNIQUE(id) ON CONFLICT ABORT);";
	protected static final String DATABASE_CREATE_CITIES = "create table cities (_id integer primary key autoincrement, "
			+ "id integer not null, "
			+ "name text not null, "
			+ "lat text not null, "
			+ "lon text not null, "
			+ "UNIQUE(id) ON CONFLICT ABORT);";
	protected static final String DATABASE_CREATE_CITY_CATS = "create table city_cats (_id integer primary key autoincrement, "
			+ "id integer not null, "
			+ "catId integer not null, "
			+ "cityId integer not null, "
			+ "UNIQUE(id) ON CONFLICT ABORT);";
	/**
	 * No unique constraint applies here, so one formId can own many json rows.
	 */
	protected static final String DATABASE_CREATE_FORM_FIELDS = "create table form_fields (_id integer primary key autoincrement, "
			+ "formId text, " + "json text);";
	protected static final String DATABASE_CREATE_FORM_DATA = "create table form_data (_id integer primary key autoincrement, "
			+ "masterId text, " + "catId text, " + "json text, " + "status text);";

	private final Context context;
	private DatabaseHelper dbHelper;


	public DBManage(Context ctx) {
		this.context = ctx;
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * The helper compares DATABASE_VERSION with the version stored in the file and calls onCreate
	 * or onUpgrade the first time the database is opened.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The seven tables are created in the same order in which onUpgrade drops them.
			db.execSQL(DATABASE_CREATE_GEOLOG);
			db.execSQL(DATABASE_CREATE_MASTER);
			db.execSQL(DATABASE_CREATE_CATS);
			db.execSQL(DATABASE_CREATE_CITIES);
			db.execSQL(DATABASE_CREATE_CITY_CATS);
			db.execSQL(DATABASE_CREATE_FORM_FIELDS);
			db.execSQL(DATABASE_CREATE_FORM_DATA);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every upgrade drops all tables and calls onCreate, whatever the old version was, so
			// all stored rows, including geolog, are lost.
			db.execSQL("DROP TABLE IF EXISTS geolog");
			db.execSQL("DROP TABLE IF EXISTS master");
			db.execSQL("DROP TABLE IF EXISTS cats");
			db.execSQL("DROP TABLE IF EXISTS cities");
			db.execSQL("DROP TABLE IF EXISTS city_cats");
			db.execSQL("DROP TABLE IF EXISTS form_fields");
			db.execSQL("DROP TABLE IF EXISTS form_data");
			onCreate(db);
		}
	}

	public DBManage open() throws SQLException {
		// This call may create or upgrade the file and throws if it cannot be opened. Returning
		// this allows chaining such as new DBMaster(ctx).open().
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closes the helper's database, but db still refers to that closed handle.
		dbHelper.close();
	}
}
