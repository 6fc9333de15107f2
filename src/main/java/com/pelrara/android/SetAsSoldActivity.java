package com.pelrara.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the owner mark an ad as sold by entering the ad's password and confirming.
 */
public class SetAsSoldActivity extends SherlockActivity {

	private int id;
	private Button setAsSold;
	private TextView password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.setassold);

		// Retrieve information from the intent that launched this activity
		this.id = (Integer) getIntent().getSerializableExtra("id");

		// Sets the title, subtitle and logo of the action bar ( the one at the top )
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(
				getApplicationContext().getString(R.string.setAsSold));
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On older Android versions, sets the background colour of the action bar
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#33B5E5")));

		setFields();
	}

	/**
	 * Sets what will happen when the user will click on specific buttons
	 */
	public void setFields() {
		password = (TextView) findViewById(R.id.setassoldpassword);
		setAsSold = (Button) findViewById(R.id.setassold);

		/*
		 * Code that will be run when the users click on the set as sold button
		 */
		setAsSold.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				/*
				 * Hides the keyboard
				 */
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before validation, so it also closes when the password
				// field is empty.
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				if (validation()) {

					// The request goes out only after the user confirms with Yes.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							SetAsSoldActivity.this);

					// Set the title and the message
					alertDialog.setTitle(getApplicationContext().getString(
							R.string.confirmation));
					alertDialog.setMessage(getApplicationContext().getString(
							R.string.areYouSureSetToSoldAd));
					alertDialog.setIcon(R.drawable.delete);
					alertDialog.setPositiveButton(getApplicationContext()
							.getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									try {

										GetJsonAsync jsonAsync = new GetJsonAsync() {
											/*
											 * The progress dialog appearing
											 * while the request is running
											 */
											final ProgressDialog proDial = new ProgressDialog(
													Commun.getRightContextProgressDialog(SetAsSoldActivity.this));

											/*
											 * Launched just before sending
											 * the request
											 */
											protected void onPreExecute() {
												proDial.setTitle(getApplicationContext()
														.getString(R.string.processing));
												proDial.setMessage(getApplicationContext()
														.getString(R.string.pleaseWait));
												proDial.setCancelable(false);
												proDial.setIndeterminate(true);
												proDial.show();
											}

											/*
											 * When the request is completed,
											 * this code is launched. It
											 * evaluates the result from the
											 * server.
											 */
											@Override
											protected void onPostExecute(
													JSONObject json) {
												try {

													/*
													 * Close the progress dialog
													 * who was running during
													 * the request
													 */
													if (proDial != null)
														proDial.dismiss();

													/*
													 * ************ Looking for
													 * the result from server
													 */
													String setAsSoldResult = proceedJSONSetAsSoldResult(json);

													// Null means no response at all. "1" means the ad
													// was marked sold, and "0" means the password was
													// rejected. Any other value shows nothing.
													if (setAsSoldResult == null) {
														AlertDialog alertDialog = new AlertDialog.Builder(
																SetAsSoldActivity.this)
																.create();
														alertDialog
																.setTitle(getApplicationContext()
																		.getString(
																				R.string.error));
														alertDialog
																.setMessage(getApplicationContext()
																		.getString(
																				R.string.somWentWrong));
														alertDialog
																.setIcon(R.drawable.redthumb);
														alertDialog.show();

														TextView textView = (TextView) alertDialog
																.findViewById(android.R.id.message);
														textView.setGravity(Gravity.CENTER);
													} else if (setAsSoldResult
															.equals("1")) {
														AlertDialog alertDialog = new AlertDialog.Builder(
																SetAsSoldActivity.this)
																.create();
														alertDialog
																.setTitle(getApplicationContext()
																		.getString(
																				R.string.success));
														alertDialog
																.setMessage(getApplicationContext()
																		.getString(
																				R.string.productSetAsSold));
														alertDialog
																.setIcon(R.drawable.thumbsuccess);
														alertDialog
																.setButton(
																		"OK",
																		new DialogInterface.OnClickListener() {

																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				// The broadcast is sent before leaving, so ad lists
																				// showing this ad can refresh.
																				broadcastIntent();
																				onBackPressed();
																			}
																		});
														alertDialog
																.setCancelable(false);
														alertDialog.show();

														TextView textView = (TextView) alertDialog
																.findViewById(android.R.id.message);
														textView.setGravity(Gravity.CENTER);

													} else if (setAsSoldResult
															.equals("0")) {
														AlertDialog alertDialog = new AlertDialog.Builder(
																SetAsSoldActivity.this)
																.create();
														alertDialog
																.setTitle(getApplicationContext()
																		.getString(
																				R.string.error));
														alertDialog
																.setMessage(getApplicationContext()
																		.getString(
																				R.string.incorrectPassword));
														alertDialog
																.setIcon(R.drawable.redthumb);
														alertDialog.show();

														TextView textView = (TextView) alertDialog
																.findViewById(android.R.id.message);
														textView.setGravity(Gravity.CENTER);
													}

												} catch (org.apache.http.ParseException e) {
													e.printStackTrace();
												} catch (JSONException e) {
													e.printStackTrace();
													onPostExecute(null);
												}

											}
										};

										/*
										 * We call the async task to send the
										 * password in the edit text fields and
										 * flag this ad as being sold
										 */
										jsonAsync.execute(
												Commun.createSetAsSoldJSONObject(
														id,
														password.getText()
																.toString()),
												SetAsSoldActivity.this);

									} catch (JSONException e1) {
										e1.printStackTrace();
									}

								}

							});

					alertDialog.setNegativeButton(getApplicationContext()
							.getString(R.string.no),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Closes the confirmation; no request is sent.
									dialog.cancel();
								}
							});

					alertDialog.show();

				}

			}
		});

	}

	/**
	 * Method simulating when the user press back in the action bar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This method validates the form before sending the password to the
	 * server in order to set the ad as sold
	 * 
	 * @return Boolean where true means every thing is valid and false one of
	 *         the field is not valid or not filled correctly
	 */
	public boolean validation() {

		// Only checks that the password is not empty; its correctness is decided by the server.
		boolean returnValue = true;

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog
				.setTitle(getApplicationContext().getString(R.string.missingData));

		/* check if the password field is filled */
		if (password.getText().length() == 0) {
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.missingPassword));
		}

		if (!returnValue)
			alertDialog.show();
		return returnValue;
	}

	/**
	 * Method who sends back the result of the async task setting the ad as
	 * sold
	 * 
	 * @return String ( 1 if ran properly, 0 otherwise ), or null if there is
	 *         no response
	 * @throws JSONException
	 */
	public String proceedJSONSetAsSoldResult(JSONObject json)
			throws JSONException {

		/* Reads the boolean "result" */
		if (json != null)
			return Commun.transformBooltoString(json
					.getBoolean("result"));
		else
			return null;
	}

	/**
	 * Process that will make the broadcast for sending to the list all ads of
	 * the user to be refreshed
	 */
	public void broadcastIntent() {
		// Receivers must listen for this exact action string and read the ad id from the "id"
		// extra.
		Intent intent = new Intent();
		// The flag of the broadcast
		intent.setAction("ADS_DELETED_OR_SOLD");
		// The content
		intent.putExtra("id", id);
		// Implicit broadcast with no target package: any receiver registered for the action gets
		// it.
		sendBroadcast(intent);
	}

}
