/*
 * Shows a contact form prefilled with the stored name and email, checks it, and sends it to the
 * server through GetJsonAsync while a progress dialog blocks the screen. onCreate sets up the
 * action bar and then calls setFields, which binds the views and wires the button to send. send
 * runs validation first and only on success hides the keyboard and starts the request. The
 * response is reduced to a result string by proceedJSONContactUsResult and mapped to an alert. On
 * "1" the name and email are saved back through Commun, and OK leaves the screen.
 */
package com.pelrara.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@TargetApi(11)
public class ContactUsActivity extends SherlockActivity
{
	/**
	 * Form views, assigned in setFields; they stay null until onCreate has run it, and send and
	 * validation read them.
	 */
	private TextView	email;

	private TextView	name;

	private TextView	message;

	private Button		send;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactus);
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.contactUs));
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On API 10 (Gingerbread MR1) and below the action bar gets a fixed colour; newer versions
		// keep the theme's background.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33B5E5")));
		}
		// Must follow setContentView, because findViewById looks only in the layout that call
		// installed.
		setFields();
	}

	public void setFields()
	{
		email = (TextView) findViewById(R.id.contactus_email);
		name = (TextView) findViewById(R.id.contactus_name);
		message = (TextView) findViewById(R.id.contactus_message);
		send = (Button) findViewById(R.id.contactus_send);
		// Prefilled from the values Commun stores, which saveNameAndEmail overwrites after each
		// successful send.
		email.setText(Commun.getEmail(this));
		name.setText(Commun.getName(this));
		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				send();
			}
		});
	}

	public void send()
	{
		// validation shows its own dialog when it fails, so nothing else happens here in that
		// case.
		if (validation())
		{
			final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			try
			{
				// The request body is built from name, Commun.DEFAULT_USER, email, message and an
				// id read through getIdInTable from the GCM preferences, and the activity is
				// passed as the second argument. The task object is constructed before these
				// arguments are evaluated, so if building the body throws JSONException, the
				// progress dialog is never shown and the user sees no message.
				new GetJsonAsync()
				{
					// Created once, when the anonymous task is constructed, so onPreExecute and
					// onPostExecute work on the same dialog.
					final ProgressDialog	proDial	= new ProgressDialog(Commun.getRightContextProgressDialog(ContactUsActivity.this));

					@Override
					protected void onPreExecute()
					{
						proDial.setTitle(getApplicationContext().getString(R.string.processing));
						proDial.setMessage(getApplicationContext().getString(R.string.pleaseWait));
						// Not cancelable, so the user cannot dismiss it and use the form again
						// until a response arrives.
						proDial.setCancelable(false);
						proDial.setIndeterminate(true);
						proDial.show();
					}

					@Override
					protected void onPostExecute(final JSONObject response)
					{
						try
						{
							if (proDial != null)
							{
								proDial.dismiss();
							}
							// null leads to the generic error, "1" to success and "0" to a retry
							// message; any other string shows no dialog at all.
							final String result = proceedJSONContactUsResult(response);
							if (result == null)
							{
								final AlertDialog alertDialog = new AlertDialog.Builder(ContactUsActivity.this).create();
								alertDialog.setTitle(getApplicationContext().getString(R.string.error));
								alertDialog.setMessage(getApplicationContext().getString(R.string.somWentWrong));
								alertDialog.setIcon(R.drawable.redthumb);
								alertDialog.show();
								((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
							}
							else if (result.equals("1"))
							{
								// Saved only on success, so the next visit prefills the values
								// that were actually sent.
								saveNameAndEmail();
								final AlertDialog alertDialog = new AlertDialog.Builder(ContactUsActivity.this).create();
								alertDialog.setTitle(getApplicationContext().getString(R.string.success));
								alertDialog.setMessage(getApplicationContext().getString(R.string.contactUsMessageReceived));
								alertDialog.setIcon(R.drawable.thumbsuccess);
								// Back cannot dismiss this dialog. Its only button is OK, which
								// closes the screen through onBackPressed.
								alertDialog.setCancelable(false);
								alertDialog.setButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int which)
									{
										onBackPressed();
									}
								});
								alertDialog.show();
								((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
							}
							else if (result.equals("0"))
							{
								final AlertDialog alertDialog = new AlertDialog.Builder(ContactUsActivity.this).create();
								alertDialog.setTitle(getApplicationContext().getString(R.string.error));
								alertDialog.setMessage(getApplicationContext().getString(R.string.messageNotSentRetry));
								alertDialog.setIcon(R.drawable.redthumb);
								alertDialog.show();
								((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
							}
						}
						catch (final ParseException e)
						{
							// No dialog is shown in this case, although the progress dialog has
							// already been dismissed.
							e.printStackTrace();
						}
						catch (final JSONException e)
						{
							e.printStackTrace();
							onPostExecute(null);
						}
					}
				}.execute(Commun.createContactUsJSONObject(name.getText().toString(), Commun.DEFAULT_USER, email.getText().toString(), message.getText()
						.toString(), Commun.getIdInTable(Commun.getGCMPreferences(Commun.getRightContextProgressDialog(this)), Commun.getRightContextProgressDialog(this))), this);
			}
			catch (final JSONException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The home (up) button behaves exactly like the back button.
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				onBackPressed();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public boolean validation()
	{
		boolean returnValue = true;
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.missingData));
		if (name.getText().length() == 0)
		{
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.nameErr));
		}
		else if (!(email.getText().toString().matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")))
		{
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.emailErr));
		}
		else if (message.getText().length() == 0)
		{
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.messageErr));
		}
		if (!returnValue)
		{
			alertDialog.show();
		}
		return returnValue;
	}

	/**
	 * Returns null for a null response. A response without "result" throws JSONException, which
	 * onPostExecute catches and answers with the error dialog of a null response.
	 */
	public String proceedJSONContactUsResult(final JSONObject json) throws JSONException
	{
		if (json != null)
		{
			return json.getString("result");
		}
		else
		{
			return null;
		}
	}

	/**
	 * Called only from the success branch, after the server has answered "1".
	 */
	public void saveNameAndEmail()
	{
		Commun.setEmail(this, email.getText().toString());
		Commun.setName(this, name.getText().toString());
	}
}
