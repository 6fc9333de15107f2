/*
 * A broadcast receiver whose onReceive ignores every intent it is given and does nothing.
 */
package com.pelrara.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
	}
}
