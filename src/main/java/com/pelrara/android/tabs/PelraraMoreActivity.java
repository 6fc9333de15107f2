/*
 * Builds a settings and information menu screen whose public methods taking a View act as button
 * click handlers, opening web pages, other activities or alert dialogs. A notifications flag is
 * kept in a private SharedPreferences file named after this class under the key
 * "notifications_allowed". onCreate reads the flag to hide one of the activate/deactivate buttons,
 * and activateNotifications and the disable confirmation write it and swap which button shows.
 * ping sends a request through GetJsonAsync and turns the response's boolean "ping" field, via
 * proceedJSONPingResult, into an active, inactive or error dialog. Pressing back asks for
 * confirmation before leaving.
 */
package com.pelrara.android.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelrara.android.ContactUsActivity;
import com.pelrara.android.NameAndEmailActivity;
import com.pelrara.android.PrivacyPolicyActivity;
import com.pelrara.android.R;
import com.pelrara.android.RecommendToFriendActivity;
import com.pelrara.android.SocialMediaActivity;
import com.pelrara.android.notifications.ChatListActivity;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class PelraraMoreActivity extends SherlockActivity {
	/**
	 * Only one of actNotifications and deActNotifications is visible at a time, matching the
	 * stored flag; both are swapped together whenever the flag is written.
	 */
	private Button actNotifications;
	private Button deActNotifications;
	private Button listreceivedmessage;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content,
		// otherwise it throws, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ilooloomore);
		actNotifications = (Button) findViewById(R.id.activateNotifications_more);
		deActNotifications = (Button) findViewById(R.id.deactivateNotifications_more);
		listreceivedmessage = (Button) findViewById(R.id.listMessage_more);

		// The flag defaults to true, so on a fresh install only the deactivate button is shown.
		if (isNotificationAllowed())
			actNotifications.setVisibility(View.GONE);
		else
			deActNotifications.setVisibility(View.GONE);
		listreceivedmessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(),ChatListActivity.class);
				// Passes WAS_ALREADY_IN_APP as true to ChatListActivity; how it is used is decided
				// in that activity.
				in.putExtra("WAS_ALREADY_IN_APP", true);
				startActivity(in);
			}
		});
		
	}

	public void directToPelraraVision(View view) {
		// The page name is built by appending Commun.getLocale(), so a locale of "fr" opens
		// about_fr.html; the implicit VIEW intent lets the system browser handle it.
		Intent viewIntent = new Intent(
				"android.intent.action.VIEW",
				Uri.parse("http://www.adsite.example/menu/about_"+Commun.getLocale()+".html"));
		startActivity(viewIntent);
	}

	public void directToTermsAndConditions(View view) {
		// Same locale suffix scheme as directToPelraraVision, giving rules_<locale>.html.
		Intent viewIntent = new Intent(
				"android.intent.action.VIEW",
				Uri.parse("http://www.adsite.example/menu/rules_"+Commun.getLocale()+".html"));
		startActivity(viewIntent);
	}

	public void directToContactPage(View view) {
		Intent in = new Intent(getApplicationContext(), ContactUsActivity.class);
		startActivity(in);
	}

	public void directToRecommendPage(View view) {
		Intent in = new Intent(getApplicationContext(),
				RecommendToFriendActivity.class);
		startActivity(in);
	}

	/**
	 * Starts an async ping: the progress dialog is shown in onPreExecute and dismissed in
	 * onPostExecute, which then picks one of three result dialogs. If building the ping JSON
	 * throws, the exception is caught below, nothing is sent and no dialog appears.
	 */
	public void ping(View view) {
		try {
			new GetJsonAsync() {
				// Created together with the anonymous task, before execute runs, so it exists by
				// the time onPreExecute shows it.
				final ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(PelraraMoreActivity.this));

				protected void onPreExecute() {
					proDial.setTitle(PelraraMoreActivity.this
							.getApplicationContext().getString(
									R.string.processing));
					proDial.setMessage(PelraraMoreActivity.this
							.getApplicationContext().getString(
									R.string.pleaseWait));
					// Not cancelable, so the user can't dismiss it while the request runs; only
					// onPostExecute closes it.
					proDial.setCancelable(false);
					proDial.setIndeterminate(true);
					proDial.show();
				}

				protected void onPostExecute(JSONObject jsonResult) {
					try {
						if (proDial != null)
							proDial.dismiss();
						// A null result means no JSON came back; "1" shows the active dialog and
						// "0" the inactive one, while any other string shows no dialog.
						String result = proceedJSONPingResult(jsonResult);
						if (result == null) {
							final AlertDialog alertDialog = new AlertDialog.Builder(
									PelraraMoreActivity.this).create();
							alertDialog.setTitle(PelraraMoreActivity.this
									.getApplicationContext().getString(
											R.string.error));
							alertDialog
									.setMessage(PelraraMoreActivity.this
											.getApplicationContext().getString(
													R.string.somWentWrong));
							alertDialog.setIcon(R.drawable.redthumb);
							alertDialog.show();

							// Must be call after show of course
							TextView textView = (TextView) alertDialog
									.findViewById(android.R.id.message);
							textView.setGravity(Gravity.CENTER);
						}

						else if (result.equals("1")) {
							final AlertDialog alertDialog = new AlertDialog.Builder(
									PelraraMoreActivity.this).create();
							alertDialog.setTitle(PelraraMoreActivity.this
									.getApplicationContext().getString(
											R.string.serverStatus));
							alertDialog.setMessage(PelraraMoreActivity.this
									.getApplicationContext().getString(
											R.string.active));
							alertDialog.setIcon(R.drawable.greenlight);
							alertDialog.show();

							// Must be call after show of course
							TextView textView = (TextView) alertDialog
									.findViewById(android.R.id.message);
							textView.setGravity(Gravity.CENTER);
						} else if (result.equals("0")) {
							final AlertDialog alertDialog = new AlertDialog.Builder(
									PelraraMoreActivity.this).create();
							alertDialog.setTitle(PelraraMoreActivity.this
									.getApplicationContext().getString(
											R.string.serverStatus));
							alertDialog.setMessage(PelraraMoreActivity.this
									.getApplicationContext().getString(
											R.string.inactive));
							alertDialog.setIcon(R.drawable.redlight);
							alertDialog.show();

							// Must be call after show of course
							TextView textView = (TextView) alertDialog
									.findViewById(android.R.id.message);
							textView.setGravity(Gravity.CENTER);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						onPostExecute(null);
					}
				}
			}.execute(Commun.createPingJSONObject(), this);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public void directToSocialNetworkPage(View view) {
		Intent in = new Intent(getApplicationContext(), SocialMediaActivity.class);
		startActivity(in);
	}

	public void about(View view) {
		// Reads versionName from the package manager; if the lookup fails, version stays "" and
		// the text ends with "Version " with nothing after it.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.about));
		PackageInfo pInfo;
		String version = "";
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Html.fromHtml renders the bold name and line breaks into styled text for the dialog
		// message.
		alertDialog.setMessage(Html.fromHtml("<b>adsite.example</b>, "
				+ getApplicationContext().getString(R.string.allRights)
				+ "<br><br>Version " + version));
		alertDialog.setIcon(R.drawable.about);
		alertDialog.show();

		// Must be call after show of course
		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	public void credits(View view) {
		// Shows a fixed HTML credits text in a dialog with its message centered.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getApplicationContext().getString(
				R.string.credits));
		alertDialog
				.setMessage(Html
						.fromHtml("<b>Design & Conception :</b><br><br>Jane Doe   <i>@JaneDoe</i>"));
		alertDialog.setIcon(R.drawable.credits);
		alertDialog.show();

		// Must be call after show of course
		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Static, so it works without an activity instance. Null input returns null; otherwise the
	 * boolean "ping" field goes through Commun.transformBooltoString. getBoolean throws
	 * JSONException when the key is missing or not a boolean, and callers must handle it.
	 */
	public static String proceedJSONPingResult(JSONObject o)
			throws org.json.JSONException {
		if (o != null) {
			return Commun.transformBooltoString(o.getBoolean("ping"));
		} else
			return null;
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle(getApplicationContext().getString(R.string.confExit));

		// Setting Dialog Message
		alertDialog.setMessage(getApplicationContext()
				.getString(R.string.areYouSureToExit));

		// Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.exit);

		// On pressing Yes button
		alertDialog.setPositiveButton(
				getApplicationContext().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The qualified super call is needed here, because calling onBackPressed()
						// inside the listener would hit this override again and show another
						// dialog.
						PelraraMoreActivity.super.onBackPressed();
					}
				});

		// on pressing No button
		alertDialog.setNegativeButton(
				getApplicationContext().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Dialog
		alertDialog.show();
	}

	/**
	 * Enabling takes effect at once with no confirmation, unlike disabling, which asks first.
	 */
	public void activateNotifications(View view) {
		realNotificationAllowerDisallower(true);
		actNotifications.setVisibility(View.GONE);
		deActNotifications.setVisibility(View.VISIBLE);
	}

	public void disableNotifications(View view) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog
				.setTitle(getApplicationContext().getString(R.string.confDisable));

		// Setting Dialog Message
		alertDialog.setMessage(getApplicationContext().getString(
				R.string.areYouSureToDisable));

		// Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.warning);

		// On pressing Yes button
		alertDialog.setPositiveButton(
				getApplicationContext().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is written false and the buttons are swapped only after the
						// user confirms.
						realNotificationAllowerDisallower(false);
						deActNotifications.setVisibility(View.GONE);
						actNotifications.setVisibility(View.VISIBLE);
					}
				});

		// on pressing No button
		alertDialog.setNegativeButton(
				getApplicationContext().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Dialog
		alertDialog.show();
	}

	/**
	 * Other code reading this flag must use the same file name (the class's simple name) and key.
	 * commit() writes synchronously and returns a success boolean, which is ignored here.
	 */
	public void realNotificationAllowerDisallower(boolean value) {
		SharedPreferences.Editor editor = getSharedPreferences(
				PelraraMoreActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.edit();
		editor.putBoolean("notifications_allowed", value);
		editor.commit();
	}

	public boolean isNotificationAllowed() {
		SharedPreferences preferences = getSharedPreferences(
				PelraraMoreActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// Missing key defaults to true, matching the initial button state in onCreate.
		return preferences.getBoolean("notifications_allowed", true);
	}

	public void modifyInfos(View view){
		Intent intent = new Intent(getApplicationContext(),
				NameAndEmailActivity.class);
		startActivity(intent);
	}
	
	public void privacyPolicy(View v){
		Intent in = new Intent(getApplicationContext(),PrivacyPolicyActivity.class);
		startActivity(in);
	}
}
