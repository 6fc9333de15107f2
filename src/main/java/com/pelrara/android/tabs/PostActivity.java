/*
 * Collects an ad in a form, posts it, then uploads its pictures one at a time. Five server-filled
 * spinners feed the request; categories drive sub-categories and countries drive cities through
 * linkMasterSlaveSpinners. Pictures come back from TakeOrPickImageActivity as NEW_IMAGE broadcasts
 * carrying a slot number, and are kept as URIs in pictures until sending. On send, validation must
 * pass, post creates the ad, and a positive id from the server starts the chained uploads before
 * showPostResult reports the outcome.
 */
package com.pelrara.android.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelrara.android.MyReceiver;
import com.pelrara.android.R;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;
import com.pelrara.android.widgets.CustomSpinner;
import com.pelrara.android.widgets.TakeOrPickImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Post tab: the ad form, up to three pictures, the post and the picture uploads.
 */
public class PostActivity extends SherlockActivity {

	private final CustomSpinner categories = new CustomSpinner();
	private final CustomSpinner subCategories = new CustomSpinner();
	private final CustomSpinner countries = new CustomSpinner();
	private final CustomSpinner cities = new CustomSpinner();
	private final CustomSpinner currencies = new CustomSpinner();
	private Spinner priceKind;
	private EditText title, details, price, email, contact;
	private final ImageView[] pictureViews = new ImageView[3];
	// The chosen picture of each slot, or null
	private final Uri[] pictures = new Uri[3];
	private MyReceiver receiver;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.post);

		categories.firstInit(getString(R.string.chooseCategory), "cat",
				(Spinner) findViewById(R.id.post_category));
		subCategories.firstInit(getString(R.string.chooseSubCategory),
				"subcat", (Spinner) findViewById(R.id.post_subcategory));
		// Sub-categories and cities start from init() rather than a server request; fullSpinner is
		// only called for categories, countries and currencies.
		Commun.addCustomSpinner(subCategories.init(),
				subCategories.getSpinner(), this);
		countries.firstInit(getString(R.string.chooseCountry), "countries",
				(Spinner) findViewById(R.id.post_country));
		cities.firstInit(getString(R.string.chooseCity), "cities",
				(Spinner) findViewById(R.id.post_city));
		Commun.addCustomSpinner(cities.init(), cities.getSpinner(), this);
		currencies.firstInit(getString(R.string.chooseCurrency), "currencies",
				(Spinner) findViewById(R.id.post_currency));
		// The position of a price kind is its code in Commun
		priceKind = (Spinner) findViewById(R.id.post_pricekind);
		Commun.addCustomSpinner(
				Arrays.asList(getResources().getStringArray(R.array.priceKinds)),
				priceKind, this);

		title = (EditText) findViewById(R.id.post_title);
		details = (EditText) findViewById(R.id.post_details);
		price = (EditText) findViewById(R.id.post_price);
		email = (EditText) findViewById(R.id.post_email);
		contact = (EditText) findViewById(R.id.post_contact);
		email.setText(Commun.getEmail(this));
		contact.setText(Commun.getContacts(this));

		// The three id arrays are parallel: index i holds the view, take button and pick button of
		// slot i+1.
		int[] views = { R.id.post_picture1, R.id.post_picture2, R.id.post_picture3 };
		int[] takes = { R.id.post_take1, R.id.post_take2, R.id.post_take3 };
		int[] picks = { R.id.post_pick1, R.id.post_pick2, R.id.post_pick3 };
		for (int i = 0; i < 3; i++) {
			pictureViews[i] = (ImageView) findViewById(views[i]);
			// Type 0 is the take button and 1 the pick button; the slot is 1-based, and the
			// receiver below expects it back, from 1 to 3, in REQUEST_CODE.
			findViewById(takes[i]).setOnClickListener(takeOrPick(0, i + 1));
			findViewById(picks[i]).setOnClickListener(takeOrPick(1, i + 1));
		}
		((Button) findViewById(R.id.post_send))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (validation())
							post();
					}
				});

		Commun.linkMasterSlaveSpinners(categories, subCategories, 0, this,
				false);
		Commun.linkMasterSlaveSpinners(countries, cities, 1, this, true);
		// Categories select nothing saved; country and currency select the user's stored codes,
		// where 0 leaves the default.
		fullSpinner(categories, 0);
		fullSpinner(countries, Commun.getCountry(this));
		fullSpinner(currencies, Commun.getCurrency(this));

		receiver = new MyReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int slot = intent.getIntExtra(Commun.REQUEST_CODE, 0);
				String uri = intent.getStringExtra(Commun.URI);
				// Results that aren't RESULT_OK, carry no URI, or name a slot outside 1..3 are
				// ignored; a missing REQUEST_CODE defaults to 0 and is rejected.
				if (intent.getIntExtra(Commun.RESULT_CODE, 0) == Activity.RESULT_OK
						&& uri != null && slot >= 1 && slot <= 3) {
					pictures[slot - 1] = Uri.parse(uri);
					pictureViews[slot - 1].setImageBitmap(decode(pictures[slot - 1]));
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Commun.NEW_IMAGE);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private OnClickListener takeOrPick(final int type, final int slot) {
		return new OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(),
						TakeOrPickImageActivity.class);
				in.putExtra(Commun.TYPE, type);
				in.putExtra(Commun.ACTION_CODE, slot);
				startActivity(in);
			}
		};
	}

	/**
	 * Fills the spinner from the server and selects the value saved earlier (0 means none). A
	 * failed request is tried again after one second.
	 */
	public void fullSpinner(final CustomSpinner spinner, final int saved) {
		try {
			// The request is chosen by identity: categories and countries have their own, and any
			// other spinner, here only currencies, gets the currencies request.
			JSONObject request = spinner == categories ? Commun.createCategoriesJSONObject()
					: spinner == countries ? Commun.createCountriesJSONObject()
							: Commun.createCurrenciesJSONObject();
			new GetJsonAsync() {
				@Override
				protected void onPostExecute(JSONObject result) {
					try {
						// Even a null result is handed to proceedJSONResult; whether to retry
						// depends on null alone.
						Commun.addCustomSpinner(spinner.proceedJSONResult(result),
								spinner.getSpinner(), PostActivity.this);
						if (result == null)
							new CountDownTimer(1000, 1000) {
								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									fullSpinner(spinner, saved);
								}
							}.start();
						else if (saved != 0)
							spinner.setKey(spinner.getKeyByValue(saved));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.execute(request, this);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Checks run in order, and only the first failure's message is shown.
	 */
	public boolean validation() {
		// 0 means no failure, since resource ids are never 0.
		int message = 0;
		if (categories.getValueAssociated() == 0)
			message = R.string.chooseYourCategory;
		else if (subCategories.getValueAssociated() == 0)
			message = R.string.chooseYourSubCategory;
		else if (countries.getValueAssociated() == 0)
			message = R.string.chooseYourCountry;
		else if (cities.getValueAssociated() == 0)
			message = R.string.chooseYourCity;
		else if (title.getText().length() == 0)
			message = R.string.titleErr;
		else if (details.getText().length() == 0)
			message = R.string.detailsErr;
		else if (priceKind.getSelectedItemPosition() == Commun.GOT_PRICE
				&& !isNumber(price.getText().toString()))
			message = R.string.priceErr;
		else if (!email.getText().toString().matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"))
			message = R.string.emailErr;

		if (message != 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.missingData));
			alertDialog.setMessage(getString(message));
			alertDialog.show();
		}
		return message == 0;
	}

	private static boolean isNumber(String text) {
		try {
			// Only whole numbers in int range pass: "4500" and "+4500" are accepted, "4 500",
			// "4500.5" and "3000000000" are not.
			Integer.valueOf(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A request of this screen, behind the progress dialog.
	 */
	private abstract class PostTask extends GetJsonAsync {
		/**
		 * Each task gets its own dialog, shown from onPreExecute until onPostExecute;
		 * setCancelable(false) keeps the user from leaving it while the request runs.
		 */
		final ProgressDialog proDial = new ProgressDialog(
				Commun.getRightContextProgressDialog(PostActivity.this));

		protected void onPreExecute() {
			proDial.setTitle(getString(R.string.processing));
			proDial.setMessage(getString(R.string.pleaseWait));
			proDial.setCancelable(false);
			proDial.setIndeterminate(true);
			proDial.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (proDial != null)
				proDial.dismiss();
			// Subclasses see the result only after the dialog is gone.
			done(result);
		}

		protected abstract void done(JSONObject result);
	}

	public void post() {
		final ArrayList<Uri> chosen = new ArrayList<Uri>();
		// Empty slots are skipped, so pictures are renumbered: with slots 1 and 3 chosen, they
		// upload as pictures 1 and 2, and chosen.size() is 2.
		for (Uri picture : pictures)
			if (picture != null)
				chosen.add(picture);
		// The price text is sent only for GOT_PRICE; other kinds send an empty price.
		int kind = priceKind.getSelectedItemPosition();
		try {
			new PostTask() {
				@Override
				protected void done(JSONObject result) {
					// Starts as the null-result code so no answer at all reports
					// POST_ACTION_RETURNED_NULL; an answer without a readable "result" becomes
					// POST_WENT_WRONG.
					int code = Commun.POST_ACTION_RETURNED_NULL;
					try {
						if (result != null)
							code = result.getInt("result");
					} catch (JSONException e) {
						code = Commun.POST_WENT_WRONG;
					}
					// A positive result is the new ad's id and starts the uploads at index 0; zero
					// or negative goes straight to the message.
					if (code > 0)
						uploadPictures(code, chosen, 0);
					else
						showPostResult(code);
				}
			}.execute(Commun.createPostRequestJSONObject(Commun.DEFAULT_USER,
					categories.getValueAssociated(),
					subCategories.getValueAssociated(),
					countries.getValueAssociated(),
					cities.getValueAssociated(), kind,
					kind == Commun.GOT_PRICE ? price.getText().toString() : "",
					currencies.getValueAssociated(),
					email.getText().toString(), title.getText().toString(),
					details.getText().toString(), contact.getText().toString(),
					chosen.size(), Commun.getIdInTable(
							Commun.getGCMPreferences(this), this)), this);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Sends the chosen pictures one after the other, numbered from 1, then shows the result.
	 */
	private void uploadPictures(final int adID, final ArrayList<Uri> chosen,
			final int index) {
		// The end of the list, including an empty one, shows the result with the ad id, so success
		// is reported once every upload has been tried.
		if (index == chosen.size()) {
			showPostResult(adID);
			return;
		}
		try {
			new PostTask() {
				@Override
				protected void done(JSONObject result) {
					// The upload's own result is ignored: a failed picture neither stops the rest
					// nor changes the final message.
					uploadPictures(adID, chosen, index + 1);
				}
			}.execute(Commun.createPictureUploadJSONObject(
					jpegInBase64(chosen.get(index)), adID, index + 1), this);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The picture behind the URI, or null when it can't be read.
	 */
	private Bitmap decode(Uri picture) {
		try {
			InputStream in = getContentResolver().openInputStream(picture);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	private String jpegInBase64(Uri picture) {
		Bitmap bitmap = decode(picture);
		if (bitmap == null)
			return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every picture is sent as JPEG at quality 80, whatever its source format.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * A positive code is the new ad's id; the others are the result codes of Commun.
	 */
	private void showPostResult(int code) {
		int message;
		int icon = R.drawable.redthumb;
		// AD_POSTED_BUT_ACTIVATE_IT also counts as success: email, contacts and currency are saved
		// as the next defaults and the form is cleared.
		if (code > 0 || code == Commun.AD_POSTED_BUT_ACTIVATE_IT) {
			message = code > 0 ? R.string.adPosted : R.string.adPostedButActivateIt;
			icon = R.drawable.thumbsuccess;
			Commun.setEmail(this, email.getText().toString());
			Commun.setContacts(this, contact.getText().toString());
			Commun.setCurrency(this, currencies.getValueAssociated());
			clearForm();
		} else if (code == Commun.POST_ACTION_RETURNED_NULL)
			message = R.string.somWentWrong;
		else if (code == Commun.SIMILAR_POST_ADDED_NOT_LONG_AGO)
			message = R.string.similarPostAddedNotLongAgo;
		else if (code == Commun.POST_PERMISSION_DENIED)
			message = R.string.postPermissionDenied;
		else
			message = R.string.postWentWrong;

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// The title follows the icon, so both success cases get the success title.
		alertDialog.setTitle(getString(icon == R.drawable.thumbsuccess ? R.string.success : R.string.error));
		alertDialog.setMessage(getString(message));
		alertDialog.setIcon(icon);
		// The dialog's message view exists only after show(), so it is centered after this call.
		alertDialog.show();
		((TextView) alertDialog.findViewById(android.R.id.message))
				.setGravity(Gravity.CENTER);
	}

	private void clearForm() {
		// Country, city, currency, email and contact stay as they are for the next ad.
		categories.getSpinner().setSelection(0);
		subCategories.getSpinner().setSelection(0);
		// The price kind goes back to GOT_PRICE, whose position is its code.
		priceKind.setSelection(Commun.GOT_PRICE);
		title.setText("");
		details.setText("");
		price.setText("");
		for (int i = 0; i < 3; i++) {
			pictures[i] = null;
			pictureViews[i].setImageDrawable(null);
		}
	}
}
