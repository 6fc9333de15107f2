// Stand-in for Google Play services' GoogleCloudMessaging (not served on any registry here).
// The push service itself is not rebuilt: register hands out a fresh registration id, and a push
// reaches the app as a broadcast of com.google.android.c2dm.intent.RECEIVE with its extras.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String	MESSAGE_TYPE_MESSAGE	= "gcm";
	public static final String	MESSAGE_TYPE_DELETED	= "deleted_messages";
	public static final String	MESSAGE_TYPE_SEND_ERROR	= "send_error";

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds)
	{
		return "stub-" + UUID.randomUUID();
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
