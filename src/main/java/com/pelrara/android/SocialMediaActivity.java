package com.pelrara.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Screen of links to the app's social media pages and blog.
 */
public class SocialMediaActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.socialmedias);

		// Sets the title, subtitle and logo of the action bar ( the one at the top )
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(
				getApplicationContext().getString(
						R.string.followUsSocialNetwork));
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On older Android versions, sets the background colour of the action bar
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#33B5E5")));

	}

	/**
	 * Opens the Facebook page
	 */
	public void redirectToFacebook(View view) {

		// ACTION_VIEW lets the system pick an app able to open the link. If no app can handle it,
		// startActivity throws ActivityNotFoundException.
		Intent facebookIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("https://www.facebook.com/exampleapp"));
		startActivity(facebookIntent);

	}

	/**
	 * Opens the Twitter page
	 */
	public void redirectToTwitter(View view) {

		Intent twitterIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("https://twitter.com/exampleapp"));
		startActivity(twitterIntent);
	}

	/**
	 * Opens the YouTube channel
	 */
	public void redirectToYoutube(View view) {

		Intent youtubeIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("http://www.youtube.com/user/exampleapp/videos"));
		startActivity(youtubeIntent);

	}

	/**
	 * Opens the blog
	 */
	public void redirectToBlog(View view) {

		Intent blogIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("http://blog.exampleapp.example/"));
		startActivity(blogIntent);
	}

	/**
	 * Method simulating when the user press back in the action bar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The up arrow behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

}
