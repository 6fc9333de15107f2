/*
 * Text arrives in the PELRARA_MESSAGE extra, both at launch and when a new intent reaches a
 * running instance, and both paths clear the info notification.
 */
package com.pelrara.android.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelrara.android.R;
import com.pelrara.android.shared.Commun;

/**
 * Displays the text of a "simpleInfoFromPelrara" notification.
 */
public class PelraraOwnNotificationsMessageActivity extends SherlockActivity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iloolooownnotificationsview);
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.ilooloosmessage));
		getSupportActionBar().setLogo(R.drawable.logo);
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33B5E5")));
		// Routes the launch intent through onNewIntent, so the first start and later deliveries
		// under SINGLE_TOP share one path.
		onNewIntent(getIntent());
	}
	
	@Override
    public void onNewIntent(Intent intent) {
       super.onNewIntent(intent);
       ((TextView) findViewById(R.id.pelraraOwnNotificationsMessage)).setText((String) intent.getSerializableExtra("PELRARA_MESSAGE"));
       // Cancels only the info notification ID, leaving chat notifications in place.
       NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
       nm.cancel(Commun.PELRARA_MESSAGE_NOTIFICATION_ID);
	}
	
	public void quit(View v) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
}
