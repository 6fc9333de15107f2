/*
 * Deletes an ad, identified by the "id" extra, after the user enters a password and an optional
 * reason. A button click hides the keyboard, requires a non-empty password and then asks for
 * confirmation. Only "Yes" starts GetJsonAsync with the body from Commun.createDeleteJSONObject.
 * The boolean "result" of the response is turned into a string by Commun.transformBooltoString and
 * compared with "1" and "0". On "1", OK broadcasts ADS_DELETED_OR_SOLD with the id and then leaves
 * the screen.
 */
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

public class DeleteAdActivity extends SherlockActivity
{
	private TextView	password;

	private TextView	reason;

	private Button		delete;

	/**
	 * Id of the ad to delete. It goes into the request and into the broadcast.
	 */
	private int				id;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deletead);
		// The extra must be present and must be an Integer; otherwise unboxing or the cast throws
		// and onCreate fails.
		id = (Integer) getIntent().getSerializableExtra("id");
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.deleteThisAd));
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33B5E5")));
		}
		setFields();
	}

	public void setFields()
	{
		password = (TextView) findViewById(R.id.deletepassword);
		reason = (TextView) findViewById(R.id.deletereason);
		delete = (Button) findViewById(R.id.deletead);
		delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final InputMethodManager inputManager = (InputMethodManager) DeleteAdActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before validation, so it closes even when the password is
				// missing.
				inputManager.hideSoftInputFromWindow(DeleteAdActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				if (validation())
				{
					// Confirmation step: nothing is sent until the user presses the positive
					// button.
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(DeleteAdActivity.this);
					alertDialog.setTitle(getApplicationContext().getString(R.string.confDeletion));
					alertDialog.setMessage(getApplicationContext().getString(R.string.areYouSureDelAd));
					alertDialog.setIcon(R.drawable.delete);
					alertDialog.setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							try
							{
								// The request carries id, password and reason, and
								// DeleteAdActivity.this is passed as the second argument. A
								// JSONException while building it is only printed, and no dialog
								// appears.
								new GetJsonAsync()
								{
									// One instance, shared by onPreExecute and onPostExecute. It
									// is created before execute is called.
									final ProgressDialog	proDial	= new ProgressDialog(Commun.getRightContextProgressDialog(DeleteAdActivity.this));

									@Override
									protected void onPreExecute()
									{
										proDial.setTitle(getApplicationContext().getString(R.string.processing));
										proDial.setMessage(getApplicationContext().getString(R.string.pleaseWait));
										// Not cancelable, so the screen stays blocked until
										// onPostExecute dismisses it.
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
											// null leads to the generic error, "1" to success and
											// "0" to the incorrect-password message; any other
											// string shows nothing.
											final String result = proceedJSONDeleteResult(response);
											if (result == null)
											{
												final AlertDialog alertDialog = new AlertDialog.Builder(DeleteAdActivity.this).create();
												alertDialog.setTitle(getApplicationContext().getString(R.string.error));
												alertDialog.setMessage(getApplicationContext().getString(R.string.somWentWrong));
												alertDialog.setIcon(R.drawable.redthumb);
												alertDialog.show();
												((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
											}
											else if (result.equals("1"))
											{
												final AlertDialog alertDialog = new AlertDialog.Builder(DeleteAdActivity.this).create();
												alertDialog.setTitle(getApplicationContext().getString(R.string.success));
												alertDialog.setMessage(getApplicationContext().getString(R.string.confTrueDel));
												alertDialog.setIcon(R.drawable.thumbsuccess);
												alertDialog.setCancelable(false);
												alertDialog.setButton("OK", new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(final DialogInterface dialog, final int which)
													{
														// The broadcast goes out before leaving, so
														// receivers for ADS_DELETED_OR_SOLD learn the
														// deleted id.
														broadcastIntent();
														onBackPressed();
													}
												});
												alertDialog.show();
												((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
											}
											else if (result.equals("0"))
											{
												final AlertDialog alertDialog = new AlertDialog.Builder(DeleteAdActivity.this).create();
												alertDialog.setTitle(getApplicationContext().getString(R.string.error));
												alertDialog.setMessage(getApplicationContext().getString(R.string.incorrectPassword));
												alertDialog.setIcon(R.drawable.redthumb);
												alertDialog.show();
												((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
											}
										}
										catch (final ParseException e)
										{
											// Only printed; the progress dialog is already gone
											// and no alert appears.
											e.printStackTrace();
										}
										catch (final JSONException e)
										{
											e.printStackTrace();
											onPostExecute(null);
										}
									}
								}.execute(Commun.createDeleteJSONObject(id, password.getText().toString(), reason.getText().toString()), DeleteAdActivity.this);
							}
							catch (final JSONException e1)
							{
								e1.printStackTrace();
							}
						}
					});
					// "No" only closes the confirmation, and no request is sent.
					alertDialog.setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							dialog.cancel();
						}
					});
					alertDialog.show();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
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

	/**
	 * Only the password is required; an empty reason is accepted and sent as it is.
	 */
	public boolean validation()
	{
		boolean returnValue = true;
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.missingData));
		if (password.getText().length() == 0)
		{
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.missingPassword));
		}
		if (!returnValue)
		{
			alertDialog.show();
		}
		return returnValue;
	}

	/**
	 * A response without "result" throws JSONException. onPostExecute catches it after the
	 * progress dialog has already been dismissed, and shows the error dialog of a null response.
	 */
	public String proceedJSONDeleteResult(final JSONObject json) throws JSONException
	{
		if (json != null)
		{
			return Commun.transformBooltoString(json.getBoolean("result"));
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Sends an implicit broadcast whose action is "ADS_DELETED_OR_SOLD" and whose "id" extra is
	 * this ad's id. Any receiver registered for that action gets it.
	 */
	public void broadcastIntent()
	{
		final Intent intent = new Intent();
		intent.setAction("ADS_DELETED_OR_SOLD");
		intent.putExtra("id", id);
		sendBroadcast(intent);
	}
}
