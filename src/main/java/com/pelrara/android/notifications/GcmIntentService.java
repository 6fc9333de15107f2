/*
 * Handles incoming GCM pushes delivered by the wakeful broadcast receiver and turns them into
 * local chat records and system notifications. onHandleIntent passes regular data messages to
 * createNotification. For a chat message, that method stores it in the local database, bumps an
 * unread counter kept in preferences, updates the launcher badge, posts or replaces the single
 * reply notification, and broadcasts NEW_NOTIFICATION_MESSAGE so an open ChatMessageListActivity
 * for the same chat reloads. It reads that activity's static foreground fields to stay silent when
 * the user is already viewing the conversation. Info pushes get their own notification that opens
 * PelraraOwnNotificationsMessageActivity.
 */
package com.pelrara.android.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelrara.android.R;
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.ChatMessage;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.tabs.PelraraMoreActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GcmIntentService extends IntentService {
	public GcmIntentService() {
		// The string names the worker thread IntentService uses; pushes are handled one at a time
		// on it.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Intents with empty extras are ignored, but the wake lock is still released below, also
		// when createNotification throws.
		try {
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				/*
				 * Filter messages based on message type: only regular messages
				 * create a notification, other message types are ignored.
				 */
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
				
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
				
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					createNotification(extras);
				}
			}
		} finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	public void createNotification(Bundle b) {
		PelraraDataSource datasource = new PelraraDataSource(this);
		// Flag in PelraraMoreActivity's preferences, defaulting to true; when it is off the push
		// is dropped entirely and nothing is stored in the database.
		if (isNotificationAllowed()) {
			String action = b.getString("action");
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this);
			// Only the "message" and "simpleInfoFromPelrara" actions do anything; any other action
			// is ignored. Payload values arrive as strings, so IDs are parsed with
			// Integer.valueOf, and canChat is true only for the exact string "true".
			if (action.equals("message")) {
				String adTitle = b.getString("adTitle");
				String senderName = b.getString("sdrName");
				String text = b.getString("msg");
				int adID = Integer.valueOf(b.getString("adID"));
				String ownerDeviceID = b.getString("sdrDvcID");
				int ownerPlatformID = Integer.valueOf(b.getString("sdrPlat"));
				String unkMsgID = b.getString("unkMsgID");
				Boolean canChat = b.getString("canChat").equals("true");

				// look up whether this chat already exists in the local DB
				ChatMessage chatMessageInfos = new ChatMessage();

				// A sender without chat rights and without a device ID is never looked up, so it
				// always gets a new chat row.
				if (canChat || !(ownerDeviceID == null || ownerDeviceID.equals("")))
					chatMessageInfos = datasource.getLastOccurenceChatAndChatMessage(
							adID, ownerDeviceID, ownerPlatformID);
				else
					chatMessageInfos.setId(Commun.NO_OCCURENCE_CHAT_MESSAGE);

				if (chatMessageInfos.getId() == Commun.NO_OCCURENCE_CHAT_MESSAGE) {
					// does not exist yet locally: create the chat, then
					// insert the chat message
					int chatID = datasource.insertInChat(adID, adTitle,
							ownerDeviceID, ownerPlatformID, senderName, canChat);
					datasource
							.insertInChatMessage(
									chatID,
									unkMsgID,
									text,
									true,
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
											.format(new Date()), false, true);
				} else {
					datasource
							.insertInChatMessage(
									chatMessageInfos.getId(),
									unkMsgID,
									text,
									true,
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
											.format(new Date()), false, true);
					// A stored correspondent name wins over the pushed one for the notification
					// text; an empty stored name is filled from the push.
					if (chatMessageInfos.getCorrespondantName().equals(""))
						datasource.updateChatCorName(senderName,
								chatMessageInfos.getId());
					else
						senderName = chatMessageInfos.getCorrespondantName();
				}
				Intent intent = new Intent(this, ChatListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pIntent = PendingIntent.getActivity(this, 0,
						intent, 0);

				// change notifications number
				SharedPreferences settings = getSharedPreferences(ChatMessageListActivity.class.getSimpleName(),Context.MODE_PRIVATE);
				// Unread counter stored in preferences named after ChatMessageListActivity; it is
				// incremented before the text is chosen.
				int notificationsNumber = settings.getInt("notifications_number", 0);
				notificationsNumber += 1;
				SharedPreferences.Editor editor = getSharedPreferences(ChatMessageListActivity.class.getSimpleName(),Context.MODE_PRIVATE).edit();
				editor.putInt("notifications_number", notificationsNumber);
				editor.commit();
				// The first unread message (count 1) shows the ad title and who wrote what; from
				// the second on, for example at count 3, a summary reports the count instead.
				if (notificationsNumber < 2)
					mBuilder.setContentTitle(getApplicationContext().getString(
							R.string.createAnswerTitleNotification, adTitle))
							.setContentText(
									getApplicationContext().getString(
											R.string.xWroteYNotifications,
											senderName, text));
				else
					mBuilder.setContentTitle(
							getApplicationContext().getString(
									R.string.replyToYourAdsNotifications))
							.setContentText(
									getApplicationContext().getString(
											R.string.xPeopleInterestedNotifications,notificationsNumber));
				// Launchers that listen for BADGE_COUNT_UPDATE show the same count on the app
				// icon.
				setBadge(this, notificationsNumber);
				mBuilder.setSmallIcon(R.drawable.ic_launcher);
				mBuilder.setContentIntent(pIntent);
				mBuilder.setAutoCancel(true);

				// Sound and vibration are skipped only when ChatMessageListActivity is in front
				// showing exactly this ad, correspondent and platform.
				if (ChatMessageListActivity.activityIsForeground == false
						|| ChatMessageListActivity.activityIsForegroundAdID != adID
						|| !ChatMessageListActivity.activityIsForegroundCorID
								.equals(ownerDeviceID)
						|| ChatMessageListActivity.activityIsForegroundCorPlat != ownerPlatformID) {
					mBuilder.setDefaults(Notification.DEFAULT_SOUND
							| Notification.DEFAULT_VIBRATE);
				}

				// Reusing REPLY_NOTIFICATION_ID replaces the earlier chat notification instead of
				// stacking new ones.
				mNotificationManager.notify(Commun.REPLY_NOTIFICATION_ID, mBuilder.build());
				broadcastNewMessageIntent(adID, ownerDeviceID, ownerPlatformID);
			} else if (action.equals("simpleInfoFromPelrara")) {
				String text = b.getString("msg");
				Intent intent = new Intent(this,
						PelraraOwnNotificationsMessageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("PELRARA_MESSAGE", text);
				// FLAG_UPDATE_CURRENT makes the pending intent carry this message's text rather
				// than the extras of an earlier one with the same request code.
				PendingIntent pIntent = PendingIntent.getActivity(this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setContentTitle(
						getApplicationContext().getString(
								R.string.ilooloosmessage))
						.setContentText(text);
				mBuilder.setSmallIcon(R.drawable.ic_launcher);
				mBuilder.setContentIntent(pIntent);
				mBuilder.setAutoCancel(true);
				mBuilder.setDefaults(Notification.DEFAULT_SOUND
						| Notification.DEFAULT_VIBRATE);
				// ID 1 is kept apart from chat notifications.
				// PelraraOwnNotificationsMessageActivity cancels it.
				mNotificationManager.notify(Commun.PELRARA_MESSAGE_NOTIFICATION_ID, mBuilder.build());
			} 
		}
	}

	public boolean isNotificationAllowed() {
		SharedPreferences settings = this.getSharedPreferences(
				PelraraMoreActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		return settings.getBoolean("notifications_allowed", true);
	}

	/**
	 * Splits on spaces and joins the first two pieces with the localized "at" word, so "A B"
	 * becomes "A <at> B"; the input needs at least one space.
	 */
	public static String parseDate(String s, Context context) {
		String[] tmp = s.split(" ");
		return tmp[0] + " "
				+ context.getApplicationContext().getString(R.string.atNotifications) + " "
				+ tmp[1];
	}
	
	/**
	 * The extras match what ChatMessageListActivity's receiver reads: an Integer ad ID, a String
	 * correspondent ID and an Integer platform.
	 */
	public void broadcastNewMessageIntent(int adID, String correspondantID, int correspondantPlatform) {
		  Intent intent = new Intent();
		  intent.setAction("NEW_NOTIFICATION_MESSAGE");
		  intent.putExtra("adid", adID);
		  intent.putExtra("correspondantid", correspondantID);
		  intent.putExtra("correspondantplatform", correspondantPlatform);
		  LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Does nothing when no launcher activity of this package is found.
	 */
	public static void setBadge(Context context, int count) {
	    String launcherClassName = getLauncherClassName(context);
	    if (launcherClassName == null) {
	        return;
	    }
	    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
	    intent.putExtra("badge_count", count);
	    intent.putExtra("badge_count_package_name", context.getPackageName());
	    intent.putExtra("badge_count_class_name", launcherClassName);
	    context.sendBroadcast(intent);
	}

	/**
	 * Returns the first launcher entry whose package equals this app's, compared ignoring case, or
	 * null.
	 */
	public static String getLauncherClassName(Context context) {

	    PackageManager pm = context.getPackageManager();

	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);

	    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
	    for (ResolveInfo resolveInfo : resolveInfos) {
	        String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
	        if (pkgName.equalsIgnoreCase(context.getPackageName())) {
	            return resolveInfo.activityInfo.name;
	        }
	    }
	    return null;
	}
}
