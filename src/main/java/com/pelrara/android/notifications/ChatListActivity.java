/*
 * Shows one row per conversation, rebuilt from the local database by refresh. refresh runs on
 * every onResume and whenever a NEW_NOTIFICATION_MESSAGE local broadcast arrives, and each time it
 * clears and refills the same infos list that the adapter wraps. Tapping a row opens
 * ChatMessageListActivity with that row's message. Back and Up choose between the previous screen
 * and MainActivity from how the activity was started.
 */
package com.pelrara.android.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelrara.android.MainActivity;
import com.pelrara.android.MyReceiver;
import com.pelrara.android.R;
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.ChatMessage;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.widgets.ChatArrayAdapter;

import java.util.ArrayList;

/**
 * The conversations: one row per chat with its last message. Opened from the More tab with
 * WAS_ALREADY_IN_APP, or from the chat notification without it.
 */
public class ChatListActivity extends SherlockActivity {
	/**
	 * The adapter is built on this exact list, so refresh changes it in place and never replaces
	 * it.
	 */
	private ArrayList<ChatMessage> infos = new ArrayList<ChatMessage>();
	private ChatArrayAdapter adapter;
	private TextView noMessages;
	private PelraraDataSource datasource;
	private MyReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatlist);
		datasource = new PelraraDataSource(this);

		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(
				getApplicationContext().getString(R.string.myMessages));
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On API 10 and below the bar gets an explicit solid background; newer versions keep the
		// theme's.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#33B5E5")));

		noMessages = (TextView) findViewById(R.id.chatlist_info);
		noMessages.setText(getApplicationContext().getString(R.string.noMessages));
		adapter = new ChatArrayAdapter(this, infos);
		ListView listView = (ListView) findViewById(R.id.chatlist_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in = new Intent(getApplicationContext(),
						ChatMessageListActivity.class);
				// position indexes infos directly, which matches the rows only because the adapter
				// shares this list.
				in.putExtra("info", infos.get(position));
				startActivity(in);
			}
		});

		// Registered through LocalBroadcastManager, so only broadcasts sent through that manager
		// reach it, and onDestroy must unregister it with the same manager.
		receiver = new MyReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Commun.NEW_NOTIFICATION_MESSAGE);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here, not only in onCreate, picks up messages read or received while another
		// screen was in front.
		refresh();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void refresh() {
		infos.clear();
		infos.addAll(datasource.getAllLastMessages());
		adapter.notifyDataSetChanged();
		// The empty-state text shows only when the database returned no conversations.
		noMessages.setVisibility(infos.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stores the unread count where GcmIntentService counts new messages, and shows it as the
	 * badge.
	 */
	public static void updateNotificationsCount(Context context) {
		// A fresh data source is built from the given context, so this static method needs no open
		// ChatListActivity.
		int count = new PelraraDataSource(context).countUnread();
		SharedPreferences.Editor editor = context.getSharedPreferences(
				ChatMessageListActivity.class.getSimpleName(),
				Context.MODE_PRIVATE).edit();
		editor.putInt(Commun.NOTIFICATIONS_NUMBER, count);
		// commit writes synchronously, so the count is stored before the badge changes.
		editor.commit();
		GcmIntentService.setBadge(context, count);
	}

	/**
	 * Opened from a notification, Back goes to the app's start instead of leaving the app.
	 */
	@Override
	public void onBackPressed() {
		// Only the extra's presence is tested: any value, even false, counts as already in the
		// app.
		if (getIntent().getSerializableExtra(Commun.WAS_ALREADY_IN_APP) == null) {
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
		} else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up behaves exactly like Back, including the jump to MainActivity.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
