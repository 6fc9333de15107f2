/*
 * Shows one conversation's messages from the local database, lets the user send a reply, and keeps
 * an unsent draft across pauses. onCreate reads the ChatMessage passed as the "info" extra,
 * publishes its ad, correspondent and platform in static fields that GcmIntentService reads to
 * decide whether an incoming message plays sound, then loads the list through DataBaseQuery. The
 * same query reruns when a local NEW_NOTIFICATION_MESSAGE broadcast matches this chat, and after
 * the server accepts a reply. Messages live in a static list shared by every instance and emptied
 * on pause.
 */
package com.pelrara.android.notifications;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelrara.android.MyReceiver;
import com.pelrara.android.R;
import com.pelrara.android.SendMessageActivity;
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.ChatMessage;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;
import com.pelrara.android.tabs.AndroidTabLayoutActivity;
import com.pelrara.android.widgets.ChatMessageArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageListActivity extends SherlockActivity {
	private ChatMessageArrayAdapter adapter;
	private ListView listView;
	/**
	 * Static, so every instance of this activity and its adapter share one list; onPostExecute
	 * replaces its contents and onPause empties it.
	 */
	private static ArrayList<ChatMessage> infos = new ArrayList<ChatMessage>();
	private PelraraDataSource datasource;
	/**
	 * Read by GcmIntentService: a new message plays sound and vibration unless this flag is true
	 * and the three IDs below match the message's ad, correspondent and platform.
	 */
	public static boolean activityIsForeground = false;
	public static int activityIsForegroundAdID = 0;
	public static String activityIsForegroundCorID = "";
	public static int activityIsForegroundCorPlat = 0;
	private EditText textBox;
	private Button send;
	private ChatMessage completeInfos;
	private MyReceiver receiver;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatmessagelist);
		datasource = new PelraraDataSource(this);
		ChatMessageListActivity.activityIsForeground = true;
		// The caller must put this ChatMessage under "info"; every later step reads its IDs and
		// canChat flag.
		completeInfos = (ChatMessage) getIntent().getSerializableExtra("info");
		String suffix = "";
		if (completeInfos.getCorrespondantName() != null
				&& !completeInfos.getCorrespondantName().equals(""))
			suffix = getApplicationContext().getString(R.string.with,
					completeInfos.getCorrespondantName().toUpperCase());
		if (completeInfos.getCanChat()) {
			getSupportActionBar().setTitle("Chat " + suffix);
			getSupportActionBar().setSubtitle(completeInfos.getAdTitle());
		} else {
			getSupportActionBar().setTitle("Chat");
			getSupportActionBar().setSubtitle(
					getApplicationContext().getString(
							R.string.userswithnochat));
		}
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#33B5E5")));

		adapter = new ChatMessageArrayAdapter(this, infos);
		listView = (ListView) findViewById(R.id.chatmessagelistlistview);
		listView.setAdapter(adapter);
		this.registerForContextMenu(listView);

		textBox = (EditText) findViewById(R.id.chat_message_msg_edit);
		send = (Button) findViewById(R.id.chat_message_send_btn);
		textBox.setGravity(Gravity.CENTER);
		// An empty box is centered, and it switches to top-left alignment as soon as it holds
		// text, returning to center when cleared.
		textBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0)
					textBox.setGravity(Gravity.LEFT | Gravity.TOP);
				else
					textBox.setGravity(Gravity.CENTER);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Empty input never reaches send, so no blank reply is posted.
				if (textBox.getText().toString().length() > 0)
					send(ChatMessageListActivity.this);
			}
		});
		refresh();
		// Restores a draft stored by saveCurrentMessage for this ad and correspondent, puts the
		// cursor at its end, then removes it from preferences; onPause stores it again if the box
		// is still non-empty.
		String previousPotentialTextForThisChat = getCurrentMessage();
		if (previousPotentialTextForThisChat.length() > 0) {
			textBox.setText(previousPotentialTextForThisChat);
			textBox.setSelection(previousPotentialTextForThisChat.length());
			deleteCurrentMessageSavedForThisChat();
		}
		// GcmIntentService compares these with each incoming message.
		ChatMessageListActivity.activityIsForegroundAdID = completeInfos
				.getAdID();
		ChatMessageListActivity.activityIsForegroundCorID = completeInfos
				.getCorrespondantID();
		ChatMessageListActivity.activityIsForegroundCorPlat = completeInfos
				.getCorrespondantPlatform();
		receiver = new MyReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Refreshes only when this window has focus and the broadcast's ad ID,
				// correspondent ID and platform, put there by
				// GcmIntentService.broadcastNewMessageIntent, equal this chat's.
				if (hasWindowFocus()
						&& (Integer) intent.getSerializableExtra("adid") == completeInfos
								.getAdID()
						&& ((String) intent
								.getSerializableExtra("correspondantid"))
								.equals(completeInfos.getCorrespondantID())
						&& ((Integer) intent
								.getSerializableExtra("correspondantplatform")) == completeInfos
								.getCorrespondantPlatform()) {
					refresh();
				}
			}
		};
		// Registered with the local broadcast manager, so only broadcasts sent inside this app
		// arrive; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("NEW_NOTIFICATION_MESSAGE");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				filter);
	}

	/**
	 * Each call starts a new DataBaseQuery with this activity as params[0], which doInBackground
	 * uses to reach the notification service.
	 */
	private void refresh() {
		new DataBaseQuery().execute(ChatMessageListActivity.this);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private class DataBaseQuery extends
			AsyncTask<Object, Void, ArrayList<ChatMessage>> {

		@Override
		protected ArrayList<ChatMessage> doInBackground(Object... params) {
			ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
			// A chat with canChat true loads and marks read only its own messages by database ID;
			// otherwise all messages without a chat are loaded and marked read together.
			if (completeInfos.getCanChat()) {
				messages = datasource
						.getAllMessagesRelatedToChat(completeInfos.getId());
				// the conversation is currently opened, so set all its
				// messages to read
				datasource.setAllToRead(completeInfos.getId());
			} else {
				messages = datasource.getAllMessagesWithNoChat();
				datasource.setAllToReadNoChat();
			}
			ChatListActivity
					.updateNotificationsCount(ChatMessageListActivity.this);
			// and cancel notification because the messages have been read
			NotificationManager mNotificationManager = (NotificationManager) ((ChatMessageListActivity) params[0])
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Chat notifications share one ID, so this clears the chat notification as a whole,
			// not only this conversation's part.
			mNotificationManager.cancel(Commun.REPLY_NOTIFICATION_ID);
			return messages;

		}

		@Override
		protected void onPostExecute(ArrayList<ChatMessage> messages) {
			// Copies into the list the adapter already holds rather than replacing it, so
			// notifyDataSetChanged sees the new rows.
			infos.clear();
			for (ChatMessage tmp : messages)
				infos.add(tmp);

			// The first loaded message decides which input bar shows: a null canChat shows the
			// send controls, any non-null value shows the cannot-send panel.
			if (infos.get(0).getCanChat() == null) {
				findViewById(R.id.chat_message_cannot_send_combo)
						.setVisibility(View.GONE);
				findViewById(R.id.chat_message_send_combo).setVisibility(
						View.VISIBLE);
			} else {
				findViewById(R.id.chat_message_cannot_send_combo)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.chat_message_send_combo)
						.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like Back.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		// Pausing also leaves the screen through onBackPressed, then clears the foreground flag so
		// GcmIntentService plays sound for any chat, and empties the shared list.
		onBackPressed();
		ChatMessageListActivity.activityIsForeground = false;
		infos.clear();
		adapter.notifyDataSetChanged();

		// Only a non-empty box is stored; an empty one leaves preferences unchanged.
		if (textBox.getText().toString().length() != 0)
			saveCurrentMessage();
		super.onPause();
	}

	/**
	 * Drafts share the preferences file named after AndroidTabLayoutActivity, keyed by ad and
	 * correspondent: ad 42 with correspondent "abc" is stored under CHAT_MESSAGE_42_abc. The
	 * platform is not part of the key.
	 */
	public void saveCurrentMessage() {
		SharedPreferences settings = getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("CHAT_MESSAGE_" + completeInfos.getAdID() + "_"
				+ completeInfos.getCorrespondantID(), textBox.getText()
				.toString());
		editor.commit();
	}

	/**
	 * Returns the draft for this chat, or an empty string when none exists, using the same key as
	 * saveCurrentMessage.
	 */
	public String getCurrentMessage() {
		SharedPreferences settings = getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		return settings.getString("CHAT_MESSAGE_" + completeInfos.getAdID()
				+ "_" + completeInfos.getCorrespondantID(), "");
	}

	public void deleteCurrentMessageSavedForThisChat() {
		SharedPreferences settings = getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("CHAT_MESSAGE_" + completeInfos.getAdID() + "_"
				+ completeInfos.getCorrespondantID());
		editor.commit();
	}

	public void send(Context context) {
		// The button stays hidden while the request is in flight, blocking a second tap;
		// onCancelled and onPostExecute show it again.
		send.setVisibility(View.INVISIBLE);
		try {
			new GetJsonAsync() {
				String lastMessageId = "";

				@Override
				protected void onPreExecute() {
					// Read on the UI thread before the request runs; the local copy of the sent
					// message gets this ID plus "_1", so "m9" becomes "m9_1".
					lastMessageId = datasource
							.getLastoccurenceOfUniqueMessageID();
				}

				@Override
				protected void onCancelled() {
					send.setVisibility(View.VISIBLE);
					showError();
				}

				@Override
				protected void onPostExecute(JSONObject jsonResult) {
					try {
						send.setVisibility(View.VISIBLE);
						String result = SendMessageActivity
								.proceedJSONSendMessageResult(jsonResult);
						// A null or "0" result shows an error; "1" stores the reply locally with
						// the current local time, clears the box and reloads the list; any other
						// value only restores the button.
						if (result != null && !result.equals("0")) {
							if (result.equals("1")) {
								datasource.insertInChatMessage(
										completeInfos.getId(), lastMessageId
												+ "_1", textBox.getText()
												.toString(), false, new SimpleDateFormat(
												"yyyy-MM-dd HH:mm:ss")
												.format(new Date()), true, true);
								// empty the textbox
								textBox.setText("");
								// and refresh the listview
								refresh();
							}
						} else {
							showError();
						}
					} catch (ParseException e) {
						// A ParseException is only logged, with no dialog.
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						showError();
					}
				}
			}.execute(Commun.createChatReplyMessageJSONObject(Commun
					.getName(this), textBox.getText().toString(),
					completeInfos.getAdTitle(),
					completeInfos.getCorrespondantID(),
					completeInfos.getCorrespondantPlatform(),
					completeInfos.getAdID(), Commun.getIdInTable(
							Commun.getGCMPreferences(context), context)), this);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	public void showError() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.error));
		alertDialog.setMessage(getApplicationContext().getString(
				R.string.somWentWrong));
		alertDialog.setIcon(R.drawable.redthumb);
		alertDialog.show();
		// center the message text of the dialog
		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		// The message view exists only after show(), so centering must follow it.
		textView.setGravity(Gravity.CENTER);
	}
}
