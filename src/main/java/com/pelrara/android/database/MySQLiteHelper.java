/*
 * Defines the SQLite schema of the local "favorites.db" file: a favorites table of ad ids, a chat
 * table with one row per conversation, and a chat_message table whose chatid points at chat._id.
 * The column-name constants are shared with the data source that queries these tables. onCreate
 * and onUpgrade run the same CREATE TABLE IF NOT EXISTS statements in the order favorites, chat,
 * chat_message. An upgrade therefore only adds tables that are missing and leaves existing tables,
 * rows and columns as they are.
 */
package com.pelrara.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper 
{
	public static final String TABLE_FAVORITES = "favorites";
	public static final String TABLE_CHAT = "chat";
	
	/**
	 * The _id and adid names are shared: favorites and chat both have them, and chat_message also
	 * has _id.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_AD_ID = "adid";
	public static final String COLUMN_AD_TITLE = "adtitle";
	public static final String COLUMN_CORRESPONDANT_ID = "correspondantid";
	public static final String COLUMN_CORRESPONDANT_PLATFORM = "correspondantplatform";
	public static final String COLUMN_CORRESPONDANT_NAME = "correspondantname";
	public static final String COLUMN_CAN_CHAT = "canchat";
	
	public static final String COLUMN_CHAT_ID = "chatid";
	public static final String COLUMN_UNIQUE_MESSAGE_ID = "uniquemessageid";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_FOR_ME = "forme";
	public static final String COLUMN_TIME_ACTION = "timeaction";
	public static final String COLUMN_ALREADY_READ = "alreadyread";
	public static final String COLUMN_MESSAGE_GONE = "messagegone";
	
	public static final String TABLE_CHAT_MESSAGE = "chat_message";

	private static final String DATABASE_NAME = "favorites.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. onUpgrade
	 * only creates missing tables, so a column change to an existing table does not reach those
	 * installs.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String FAVORITES_DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_FAVORITES + "(" + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_AD_ID
			+ " INTEGER NOT NULL);";
	
	private static final String CHAT_DATABASE_CREATE = " CREATE TABLE IF NOT EXISTS "
			+ TABLE_CHAT + "("+COLUMN_ID
			+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_AD_ID + " INTEGER NOT NULL, "
			+ COLUMN_AD_TITLE + " TEXT, "
			+ COLUMN_CORRESPONDANT_ID + " TEXT, "
			+ COLUMN_CORRESPONDANT_PLATFORM + " INTEGER, "
			+ COLUMN_CORRESPONDANT_NAME + " TEXT, "
			+ COLUMN_CAN_CHAT + " INTEGER);";
	
	/**
	 * chatid is the only required column. The foreign key ties each message to a chat row, which
	 * is why chat is created before chat_message in onCreate.
	 */
	private static final String CHAT_MESSAGE_DATABASE_CREATE = " CREATE TABLE IF NOT EXISTS "
			+ TABLE_CHAT_MESSAGE + "("+COLUMN_ID
			+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_CHAT_ID + " INTEGER NOT NULL, "
			+ COLUMN_UNIQUE_MESSAGE_ID + " TEXT, "
			+ COLUMN_MESSAGE + " TEXT, "
			+ COLUMN_FOR_ME + " INTEGER, "
			+ COLUMN_TIME_ACTION + " TEXT, "
			+ COLUMN_ALREADY_READ + " INTEGER, "
			+ COLUMN_MESSAGE_GONE + " INTEGER, "
			+ " FOREIGN KEY ("+COLUMN_CHAT_ID+") REFERENCES "+TABLE_CHAT+" ("+COLUMN_ID+")"+");";

	public MySQLiteHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(FAVORITES_DATABASE_CREATE);
		database.execSQL(CHAT_DATABASE_CREATE);
		database.execSQL(CHAT_MESSAGE_DATABASE_CREATE);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

}
