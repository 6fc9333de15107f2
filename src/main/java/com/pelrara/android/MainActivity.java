/*
 * Entry screen. It makes sure folders exist on external storage and then, after a delay, lets
 * splashHandler open the next screen. The first launch stores the phone number, sets the
 * "alreadyShowedSplash" preference and waits SPLASHTIME. Later launches post the same message with
 * zero delay. The handler opens NameAndEmailActivity when both the stored name and email are
 * empty, otherwise the tab screen, and finishes the splash either way.
 */
package com.pelrara.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.tabs.AndroidTabLayoutActivity;

import java.io.File;
import java.io.IOException;

public class MainActivity extends SherlockActivity
{
	// Splash screen timer
	private static final int	STOPSPLASH		= 0;

	/**
	 * Splash delay in milliseconds: 5000 ms is 5 seconds, used only on the first launch.
	 */
	private static final long	SPLASHTIME		= 5000;

	/**
	 * Even with zero delay the message goes through the queue, so navigation happens after
	 * onCreate returns.
	 */
	private static final long	GORIGHTAWAY		= 0;

	/**
	 * Created with the activity, so it is bound to the main thread's looper, and handleMessage
	 * runs on the UI thread.
	 */
	private Handler						splashHandler	= new Handler()
																{
																	@Override
																	public void handleMessage(final android.os.Message msg)
																	{
																		switch (msg.what)
																		{
																			case STOPSPLASH:
																				// Setup is asked for only when both values are
																				// empty; if only one of them is set, the app goes
																				// straight to the tabs.
																				if (Commun.getName(MainActivity.this).equals("") && Commun.getEmail(MainActivity.this).equals(""))
																				{
																					final Intent intent = new Intent(getApplicationContext(), NameAndEmailActivity.class);
																					intent.putExtra("FIRST_TIME_SAVING_BASIC_INFOS", true);
																					startActivity(intent);
																					// Finishing removes the splash from the back stack,
																					// so Back does not return to it.
																					finish();
																				}
																				else
																				{
																					final Intent intent = new Intent(getApplicationContext(), AndroidTabLayoutActivity.class);
																					startActivity(intent);
																					finish();
																				}
																				break;
																		}
																		super.handleMessage(msg);
																	}
																};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// The return values are ignored, so a failure to create the folders does not stop startup.
		createPelraraDirIfNotExists();
		createCacheImageDirIfNotExists();
		final Message msg = new Message();
		msg.what = STOPSPLASH;
		if (alreadyShowedSplash())
		{
			splashHandler.sendMessageDelayed(msg, GORIGHTAWAY);
		}
		else
		{
			String thisPhoneNumber = "";
			try
			{
				// Any exception, such as a SecurityException without the phone-state permission,
				// is swallowed, and the empty string stays as the default.
				if (getSystemService(Context.TELEPHONY_SERVICE) != null)
				{
					thisPhoneNumber = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
				}
			}
			catch (final Exception e)
			{
			}
			Commun.setPhoneNumber(this, thisPhoneNumber);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			// The flag is committed before the delay ends, so even a user who leaves during the
			// splash skips it next time.
			editor.putBoolean("alreadyShowedSplash", true);
			editor.commit();
			splashHandler.sendMessageDelayed(msg, SPLASHTIME);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Leaving during the splash drops the pending message, so no screen opens afterwards.
		splashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}

	private boolean alreadyShowedSplash()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("alreadyShowedSplash", false);
	}

	/**
	 * Returns true when the folder already exists or mkdirs creates it, and false only when
	 * creation fails.
	 */
	public boolean createPelraraDirIfNotExists()
	{
		boolean ret = true;
		final File file = new File(Environment.getExternalStorageDirectory(), "pelrara");
		if (!file.exists())
		{
			if (!file.mkdirs())
			{
				ret = false;
			}
		}
		return ret;
	}

	public boolean createCacheImageDirIfNotExists()
	{
		boolean ret = true;
		// mkdirs also creates the parent "pelrara" folder. The .nomedia file is attempted only
		// when the folder exists or was just created, and failure to create it is ignored.
		final File file = new File(Environment.getExternalStorageDirectory() + "/pelrara", "cache");
		if (!file.exists() && !file.mkdirs())
		{
			ret = false;
		}
		else
		{
			try
			{
				new File(Environment.getExternalStorageDirectory() + "/pelrara/cache", ".nomedia").createNewFile();
			}
			catch (IOException e)
			{
			}
		}
		return ret;
	}
}
