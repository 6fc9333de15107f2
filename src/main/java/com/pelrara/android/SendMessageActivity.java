package com.pelrara.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen from which a user who does not own an ad sends a first message to its advertiser. On
 * success the chat and the message are also stored in the local database.
 */
public class SendMessageActivity extends SherlockActivity {

	/**
	 * Reference to the object in the database containing the methods
	 * interacting with the SQlite db
	 */
	private PelraraDataSource datasource;

	/**
	 * The base context of this activity
	 */
	private static Context context;

	private String title, details, ownerDeviceID, recipientEmail,
			ownerLangage;

	private int id, ownerPlatformID;

	private TextView email, name, message;

	private Button send;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmessage);

		// The user will interact directly with the database through this object
		datasource = new PelraraDataSource(this);

		// Kept in a static field because the click handler and isTheOwner read the device id
		// through it. It must be set before setFields attaches the handler.
		SendMessageActivity.context = getBaseContext();

		/*
		 * Retrieve information from the intent that launched this activity
		 */
		this.title = (String) getIntent().getSerializableExtra("title");
		this.details = (String) getIntent().getSerializableExtra("details");
		this.ownerDeviceID = (String) getIntent().getSerializableExtra(
				"ownerDeviceID");
		// The cast unboxes, so the launching intent must always supply this extra; a missing value
		// throws NullPointerException here.
		this.ownerPlatformID = (Integer) getIntent().getSerializableExtra(
				"ownerPlatform");
		
		this.recipientEmail = (String) getIntent().getSerializableExtra("email");
		this.ownerLangage = (String) getIntent().getSerializableExtra(
				"ownerLanguage");
		// Same rule as the platform id: the ad id must be present, or unboxing throws.
		this.id = (Integer) getIntent().getSerializableExtra("id");

		// Sets the title, subtitle and logo of the action bar ( the one at the top )
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(
				getApplicationContext().getString(R.string.messageOwner));
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On older Android versions, sets the background colour of the action bar
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#33B5E5")));

		// Must follow setContentView, because setFields looks the views up by id.
		setFields();
	}

	/**
	 * Sets what will happen when the user will click on specific buttons
	 */
	public void setFields() {
		this.email = (TextView) findViewById(R.id.messageemail);
		this.name = (TextView) findViewById(R.id.messagename);
		this.message = (TextView) findViewById(R.id.messagemessage);

		send = (Button) findViewById(R.id.messagesend);

		// Presets the fields with the values saveNameAndEmail stored after an earlier successful
		// send.
		this.email.setText(Commun.getEmail(this));
		this.name.setText(Commun.getName(this));

		/*
		 * Code run when the user click on the send button
		 */
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The owner check runs first, and evaluation stops at the first true result. Since
				// each check shows its own dialog, the user sees at most one of them, and the
				// database is not queried for the device that owns the ad.
				if (!isTheOwner() && !chatAlreadyExistForThisAd(id)) {
					/*
					 * We verify that the user make a send only if the fields
					 * are valid
					 */
					if (validation()) {

						/*
						 * ************ Code run when the user send the message
						 * to the advertiser
						 */

						/*
						 * Hides the keyboard after the user click on send
						 */
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

						// If the request object cannot be built, the exception is only logged:
						// nothing is sent and the user sees no dialog.
						try {
							GetJsonAsync jsonAsync = new GetJsonAsync() {
								/*
								 * The progress dialog appearing while the
								 * message is being sent
								 */
								final ProgressDialog proDial = new ProgressDialog(
										Commun.getRightContextProgressDialog(SendMessageActivity.this));

								/*
								 * Launched just before sending the message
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
								 * When the sending is completed, this code
								 * is launched. It evaluates the result from the
								 * server.
								 */
								@Override
								protected void onPostExecute(JSONObject json) {
									try {

										/*
										 * Close the progress dialog who was
										 * running during the sending
										 */
										if (proDial != null)
											proDial.dismiss();
										/*
										 * ************ Looking for the result
										 * from server
										 */
										String sendMessageResult = proceedJSONSendMessageResult(json);

										/*
										 * ********* Getting the result from
										 * server
										 */
										if (sendMessageResult != null
												&& !sendMessageResult.equals("0")) {

											// Only "1" leads on to storing the chat. A non-null
											// value other than "0" and "1" ends here with no
											// dialog.
											if (sendMessageResult
													.equals("1")) {// The message was sent to the advertiser

												/*
												 * ----------- We save the name
												 * and the email in the
												 * preferences Shared so that we
												 * can preset it for the next
												 * time
												 */
												saveNameAndEmail();

												/*
												 * ---- Get the latest unique
												 * id inserted in the
												 * chatmessage table
												 */
												String uniqueMessageID = datasource
														.getLastoccurenceOfUniqueMessageID();

												/*
												 * ----- If a unique message id
												 * already exists locally
												 */
												if (!(uniqueMessageID == null || uniqueMessageID
														.length() == 0)) {

													/*
													 * ---------- To evaluate
													 * the unique message id
													 * referencing the last
													 * conversation so that we
													 * add _1 to add the
													 * continuer of the
													 * conversation
													 */
													uniqueMessageID += "_1";

													/*
													 * --------- We insert
													 * first in our local chat
													 * table so that we can find
													 * the ID of the conversation
													 * and we the id, we insert
													 * in chatmessage table
													 */
													int idchat = datasource
															.insertInChat(id,
																	title,
																	ownerDeviceID,
																	ownerPlatformID,
																	"", true);

													/*
													 * ---------- We insert the
													 * message in the local
													 * chatmessage table
													 */
													datasource
															.insertInChatMessage(
																	idchat,
																	uniqueMessageID,
																	message.getText()
																			.toString(),
																	false,
																	new SimpleDateFormat(
																			"yyyy-MM-dd HH:mm:ss")
																			.format(new Date()),
																	true, true);

													/*
													 * -------- Showing the
													 * success dialog to the user
													 */
													showSuccess();

												}
												/*
												 * ---- Starting the process to
												 * get the unique message id from
												 * server to have then back on
												 * the client side
												 */
												else {

													// Reached when no unique message id exists locally
													// yet, so the id is requested from the server before
													// anything is stored.
													try {
														GetJsonAsync jsonAsync = new GetJsonAsync() {
															/*
															 * The progress
															 * dialog appearing
															 * while the unique
															 * message id is
															 * requested
															 */
															final ProgressDialog proDial = new ProgressDialog(
																	Commun.getRightContextProgressDialog(SendMessageActivity.this));

															/*
															 * Launched just
															 * before requesting
															 * the unique message
															 * id
															 */
															protected void onPreExecute() {
																proDial.setTitle(getApplicationContext()
																		.getString(
																				R.string.processing));
																proDial.setMessage(getApplicationContext()
																		.getString(
																				R.string.pleaseWait));
																proDial.setCancelable(false);
																proDial.setIndeterminate(true);
																proDial.show();
															}

															/*
															 * When the request
															 * is completed, this
															 * code is launched.
															 * It evaluates the
															 * result from the
															 * server.
															 */
															@Override
															protected void onPostExecute(
																	JSONObject json) {
																try {
																	/*
																	 * Close the
																	 * progress
																	 * dialog who
																	 * was running
																	 * during the
																	 * request
																	 */
																	if (proDial != null)
																		proDial.dismiss();

																	/*
																	 * ************
																	 * Looking for
																	 * the result
																	 * from server
																	 */
																	String uniqueMessageID = null;

																	// An empty response keeps the id null, which leads
																	// to the error dialog below. A response without
																	// "result" throws JSONException instead, which
																	// shows the same error dialog.
																	if (json == null) {
																		uniqueMessageID = null;
																	} else
																		uniqueMessageID = json
																				.getString("result");

																	/*
																	 * ********* Getting
																	 * the result
																	 * from
																	 * server
																	 */
																	if (uniqueMessageID == null) {
																		showError();
																	} else {
																		// We insert first in our local chat table
																		// so that we can find the id, and with
																		// the id we can insert in chatmessage table
																		int idchat = datasource
																				.insertInChat(
																						id,
																						title,
																						ownerDeviceID,
																						ownerPlatformID,
																						"",
																						true);

																		// The message text is read from the field when the
																		// response arrives, not when Send was tapped.
																		datasource
																				.insertInChatMessage(
																						idchat,
																						uniqueMessageID,
																						message.getText()
																								.toString(),
																						false,
																						new SimpleDateFormat(
																								"yyyy-MM-dd HH:mm:ss")
																								.format(new Date()),
																						true,
																						true);

																		showSuccess();
																	}

																} catch (org.apache.http.ParseException e) {
																	e.printStackTrace();
																} catch (JSONException e) {
																	e.printStackTrace();
																	showError();
																}
															}
														};

														jsonAsync
																.execute(
																		Commun.createGetUniqueMessageIDJSONObject(),
																		SendMessageActivity.this);

													} catch (JSONException e) {
														e.printStackTrace();
													}

												}

											}
										} else {
											// Reached when the response was empty or the server
											// returned "0".
											AlertDialog alertDialog = new AlertDialog.Builder(
													SendMessageActivity.this)
													.create();
											alertDialog.setTitle(getApplicationContext()
													.getString(R.string.error));
											alertDialog.setMessage(getApplicationContext()
													.getString(
															R.string.somWentWrong));
											alertDialog
													.setIcon(R.drawable.redthumb);
											alertDialog.show();

											// The message view can only be looked up after show(),
											// because the dialog content is built then.
											TextView textView = (TextView) alertDialog
													.findViewById(android.R.id.message);
											textView.setGravity(Gravity.CENTER);
										}

									} catch (org.apache.http.ParseException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
										showError();
									}

								}
							};

							/*
							 * Launch the async task responsible of sending the
							 * message to the server when the user taps on Send
							 */
							jsonAsync
									.execute(
											Commun.createSendMessageJSONObject(
													email.getText().toString(),
													name.getText().toString(),
													recipientEmail,
													message.getText()
															.toString(),
													title, details,
													ownerDeviceID,
													ownerPlatformID, id,
													Commun.getIdInTable(
															Commun.getGCMPreferences(context),
															context),
													ownerLangage),
											SendMessageActivity.this);

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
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
		// The action bar's up arrow behaves exactly like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * This method validates the form before sending the message to the
	 * server
	 * 
	 * @return Boolean where true means every thing is valid and false one of
	 *         the field is not valid or not filled correctly
	 */
	public boolean validation() {
		// Fields are checked in order: email, then name, then message. Only the first failing
		// field is reported.
		boolean returnValue = true;

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.missingData));

		String regex = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";

		if (!email.getText().toString().matches(regex)) {

			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.emailErr));

		}
		/* check if the name field is filled */
		else if (name.getText().length() == 0) {
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.nameErr));
		}
		/* check if the message field is filled */
		else if (message.getText().length() == 0) {
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.messageErr));
		}

		// The dialog is built on every call but shown only when a field failed.
		if (!returnValue)
			alertDialog.show();
		return returnValue;
	}

	/**
	 * Checks in the database whether a chat already exists for this
	 * advertisement, and shows an error dialog if it does

	 * @param adID The id of the advertisement
	 * 
	 * @return boolean exist
	 */
	public boolean chatAlreadyExistForThisAd(int adID) {

		// If a chat exists, the dialog cannot be cancelled, and its OK button leaves the screen.
		// The user can therefore never open a second chat for the same ad.
		boolean exist = datasource.chatAlreadyExistForThisAd(adID);
		
		if (exist) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getApplicationContext().getString(R.string.error));
			alertDialog.setMessage(getApplicationContext().getString(
					R.string.chatAlreadyExist));
			alertDialog.setIcon(R.drawable.redthumb);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
				}
			});
			alertDialog.setCancelable(false);
			alertDialog.show();

			TextView textView = (TextView) alertDialog
					.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
		}

		return exist;
	}

	/**
	 * Checks whether the current device is the owner of the advertisement,
	 * and shows an error dialog if it is
	 * 
	 * @return boolean true if the current device is the owner
	 */
	public boolean isTheOwner() {
		// Compares the ad owner's device id with this device's id, read from the same preferences
		// used in the send request.
		boolean exist = ownerDeviceID.equals(Commun.getIdInTable(
				Commun.getGCMPreferences(context), context));

		if (exist) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getApplicationContext().getString(R.string.error));
			alertDialog.setMessage(getApplicationContext().getString(
					R.string.isTheOwner));
			alertDialog.setIcon(R.drawable.redthumb);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
				}
			});
			alertDialog.setCancelable(false);
			alertDialog.show();

			TextView textView = (TextView) alertDialog
					.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
		}

		return exist;

	}

	/**
	 * Reads the result of the send message request returned by the server
	 * 
	 * @return String ( 1 if the message was sent, 0 otherwise ), or null if
	 *         there is no response
	 * @throws JSONException
	 */
	public static String proceedJSONSendMessageResult(JSONObject json)
			throws JSONException {

		/* Reads the boolean "result" */
		if (json != null)
			return Commun.transformBooltoString(json
					.getBoolean("result"));
		else
			return null;
	}

	/**
	 * Its OK button leaves the screen, and the dialog cannot be dismissed any other way.
	 */
	private void showSuccess() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.success));
		alertDialog.setMessage(getApplicationContext().getString(
				R.string.messageSentToAdvertiser));
		alertDialog.setIcon(R.drawable.thumbsuccess);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.show();
		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Has no button and stays cancelable, so the user remains on the form and can try again.
	 */
	public void showError() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.error));
		alertDialog.setMessage(getApplicationContext().getString(R.string.somWentWrong));
		alertDialog.setIcon(R.drawable.redthumb);
		alertDialog.show();
		TextView textView = (TextView) alertDialog
				.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Method to save the name and the email for an future profile setup
	 */
	public void saveNameAndEmail() {
		// Stores the values exactly as typed. They were validated before the request was sent.
		Commun.setEmail(this, email.getText().toString());
		Commun.setName(this, name.getText().toString());

	}

}
