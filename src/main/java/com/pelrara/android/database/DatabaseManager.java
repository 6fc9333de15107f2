package com.pelrara.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database shared by every caller: opened by the first openDatabase and closed when the last
 * open is closed.
 */
public class DatabaseManager
{
	private static DatabaseManager	instance;
	private SQLiteOpenHelper		mDatabaseHelper;
	private SQLiteDatabase			mDatabase;
	private int						mOpenCounter;

	/**
	 * The newest helper is the one used the next time the database is opened from closed.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper)
	{
		if (instance == null)
			instance = new DatabaseManager();
		instance.mDatabaseHelper = helper;
	}

	public static synchronized DatabaseManager getInstance()
	{
		if (instance == null)
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance first.");
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase()
	{
		mOpenCounter++;
		if (mOpenCounter == 1)
			mDatabase = mDatabaseHelper.getWritableDatabase();
		return mDatabase;
	}

	public synchronized void closeDatabase()
	{
		mOpenCounter--;
		if (mOpenCounter == 0)
			mDatabase.close();
	}
}
