/*
 * Shows one classified ad passed in as a serialized AdsInfo under the "info" extra. It fills the
 * layout from that object and wires the buttons: favorites go through PelraraDataSource and
 * announce changes with a "NEW_FAVORITES" broadcast, while message, set-as-sold and delete open
 * other activities with the ad's id and title. Up to three thumbnails load through
 * DownloadImagesTask, and tapping one opens a larger copy in a dialog. watchVideo plays a cached
 * file if present; otherwise it asks the server for a link, downloads the file, then launches
 * VideoPlayerActivity. A receiver for "ADS_DELETED_OR_SOLD" sets a flag so that onResume closes
 * this screen once the user returns to it.
 */
package com.pelrara.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelrara.android.database.AdsFavorites;
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.AdsInfo;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.DownloadImagesTask;
import com.pelrara.android.shared.DownloadVideosTask;
import com.pelrara.android.shared.GetJsonAsync;

import java.io.File;
import java.util.Locale;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
public class AdsDetailsActivity extends SherlockActivity {

	/**
	 * The ad on display, set once in onCreate and read by every listener and helper afterwards, so
	 * the activity must be started with an "info" extra.
	 */
	private AdsInfo infos;
	/**
	 * Used only by the favorite and unfavorite listeners.
	 */
	private PelraraDataSource datasource;
	private LinearLayout imageContainer;
	private ImageView imageView1, imageView2, imageView3;
	private TextView title, details, view, date, location,
	category, contacts, price;
	private Button message, favorite, unfavorite, setAsSold, delete,
	productVideo,
	share;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired across
	 * the same lifecycle span.
	 */
	private MyReceiver receiver;
	/**
	 * Set by the receiver while another screen, such as the sold or delete screen, covers this
	 * one; read in onResume.
	 */
	private boolean setAsSoldOrDeleteClicked = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ads_details);

		datasource = new PelraraDataSource(this);

		// Must run before the action bar subtitle and setFields, which both dereference infos.
		infos = (AdsInfo) getIntent().getSerializableExtra("info");


		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setLogo(R.drawable.logo);
		// Capitalises only the first letter: a title of "bIKE FOR SALE" becomes "B" + "ike for
		// sale" = "Bike for sale".
		getSupportActionBar().setSubtitle(String.valueOf(infos.title.toUpperCase(Locale.getDefault()).charAt(0))+
				String.valueOf(infos.title.toLowerCase(Locale.getDefault()).substring(1, infos.title.length())));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// On SDK 10 and below the action bar gets a solid colour background; newer versions keep
		// the theme's own.
		if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33B5E5")));

		// Needs setContentView to have run, because every view lookup in setFields searches the
		// inflated layout.
		setFields();

		// The receiver only records the event, so closing is deferred until onResume, when the
		// user comes back to this screen.
		receiver = new MyReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				setAsSoldOrDeleteClicked = true;
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("ADS_DELETED_OR_SOLD");
		// Registered in onCreate rather than onResume so the broadcast is still caught while
		// another activity is in front.
		registerReceiver(receiver, filter);
	}

	@Override	
	protected void onDestroy() {		 
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The ad was sold or deleted elsewhere, so its details are out of date and the screen
		// leaves as if Back were pressed.
		if(setAsSoldOrDeleteClicked)
			onBackPressed();
	}
	
	/**
	 * Set fields in the txt
	 */
	public void setFields() {

		// All lookups come first because the visibility checks, listeners and text setters below
		// use these fields.
		imageContainer = (LinearLayout) findViewById(R.id.imageContainer_details);

		imageView1 = (ImageView) findViewById(R.id.imagepicture1_details);
		imageView2 = (ImageView) findViewById(R.id.imagepicture2_details);
		imageView3 = (ImageView) findViewById(R.id.imagepicture3_details);
		title = (TextView) findViewById(R.id.title_details);
		details = (TextView) findViewById(R.id.details_details);
		contacts = (TextView) findViewById(R.id.contacts_details);
		view = (TextView) findViewById(R.id.view_details);
		date = (TextView) findViewById(R.id.date_details);
		location = (TextView) findViewById(R.id.location_details);
		category = (TextView) findViewById(R.id.category_details);
		price = (TextView) findViewById(R.id.price_details);
		favorite = (Button) findViewById(R.id.adsdetailsfavorites);
		unfavorite = (Button) findViewById(R.id.adsdetailsunfavorites);
		share = (Button) findViewById(R.id.adsdetailsshare);
		productVideo = (Button) findViewById(R.id.adsdetailsplayvideo);


		// DISPLAY FAVORITE OR UNFAVORITE BUTTONS
		if (!infos.isFavorites) {
			unfavorite.setVisibility(View.GONE);
		} else {
			favorite.setVisibility(View.GONE);
		}
		
		if (!infos.hasVideo) { // If no video, then hide the video button
			productVideo.setVisibility(View.GONE);
		}

		message = (Button) findViewById(R.id.adsdetailssendmessage);
		setAsSold = (Button) findViewById(R.id.adsdetailssetassold);
		delete = (Button) findViewById(R.id.adsdetailsdeletead);


		favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The id is either a real row id or one of two Commun sentinel values; the
				// sentinels are checked first, and any other id counts as success.
				long favoriteId = datasource
						.createFavorite(String.valueOf(infos.adID)).getId();
				if (favoriteId == Commun.ENTRY_DB_EXISTS) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							AdsDetailsActivity.this).create();
					alertDialog.setTitle(getApplicationContext().getString(
							R.string.notAdded));
					alertDialog.setMessage(getApplicationContext().getString(
							R.string.alreadyAdded));
					alertDialog.setIcon(R.drawable.error);
					alertDialog.show();
					// The message view is fetched after show(), because the dialog builds its
					// views when it is shown; the text is then centred.
					TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				} else if (favoriteId == Commun.MAXIMUM_ENTRIES_REACHED) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							AdsDetailsActivity.this).create();
					alertDialog.setTitle(getApplicationContext().getString(
							R.string.notAdded));
					alertDialog.setMessage(getApplicationContext().getString(
							R.string.maxFavoritesReached1)
							+ 25
							+ getApplicationContext().getString(
									R.string.maxFavoritesReached2));
					alertDialog.setIcon(R.drawable.error);
					alertDialog.show();
					TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				} else {
					// Sent only on success, so other screens refresh their favorites count and
					// list.
					broadcastNewFavorites(AdsDetailsActivity.this);
					AlertDialog alertDialog = new AlertDialog.Builder(
							AdsDetailsActivity.this).create();
					alertDialog.setTitle(getApplicationContext().getString(
							R.string.success));
					alertDialog.setMessage(getApplicationContext().getString(
							R.string.wellAddedToFavorite));
					alertDialog.setIcon(R.drawable.thumbsuccess);
					alertDialog.show();
					TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				}
			}

		});


		// UNFAVORITE AN AD
		unfavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal takes two steps: a yes/no confirmation, then a success dialog whose OK
				// button leaves the screen.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						AdsDetailsActivity.this);
				alertDialog.setTitle(getApplicationContext().getString(
						R.string.confDeletion));
				alertDialog.setMessage(getApplicationContext().getString(
						R.string.areYouSureDelFavorites));
				alertDialog.setIcon(R.drawable.delete);
				alertDialog.setPositiveButton(
						getApplicationContext().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The favorite is deleted by ad id alone; no other field of the
								// AdsFavorites object is set here.
								AdsFavorites tmpAdFav = new AdsFavorites();
								tmpAdFav.setAdID(infos.adID);
								datasource.deleteFavorites(tmpAdFav);
								broadcastNewFavorites(AdsDetailsActivity.this);
								AlertDialog alertDialog = new AlertDialog.Builder(
										AdsDetailsActivity.this).create();
								alertDialog.setTitle(getApplicationContext()
										.getString(R.string.success));
								alertDialog
								.setMessage(getApplicationContext()
										.getString(R.string.confDel));
								alertDialog.setIcon(R.drawable.thumbsuccess);  
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onBackPressed();
									}
								});
								// Not cancelable, so the user can only leave through OK, which
								// calls onBackPressed.
								alertDialog.setCancelable(false);
								alertDialog.show();

								TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
								messageText.setGravity(Gravity.CENTER);
								// Closes the confirmation dialog underneath the success dialog.
								dialog.cancel();
							}
						});
				alertDialog.setNegativeButton(
						getApplicationContext().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				alertDialog.show();
			}

		});

		// IF THE OWNER CAN CHAT, OFFER CHAT, OTHERWISE A MESSAGE ONLY
		if (infos.email == null) {
			message.setEnabled(false);
		} else {
			if (infos.canChat) { 
				message.setText(getApplicationContext().getString(
						R.string.chatOwner)); 
				message.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.listmessage, 0, 0, 0);
			} else {
				message.setText(getApplicationContext().getString(
						R.string.messageOwner)); 
				message.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.mail, 0, 0, 0);
			}

			message.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Owner details travel as extras, so these keys must match the ones the
					// message screen reads.
					Intent in = new Intent(getApplicationContext(),
							SendMessageActivity.class);
					in.putExtra("id", infos.adID);
					in.putExtra("title", infos.title);
					in.putExtra("details", infos.detail);
					in.putExtra("email", infos.email);
					in.putExtra("ownerDeviceID", infos.ownerDeviceID);
					in.putExtra("ownerPlatform", infos.platform);
					in.putExtra("ownerLanguage", infos.lang);
					startActivity(in);
				}
			});
		}

		setAsSold.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only id and title are passed; if an "ADS_DELETED_OR_SOLD" broadcast arrives
				// while that screen is open, this one closes on return.
				Intent in = new Intent(getApplicationContext(),
						SetAsSoldActivity.class);
				in.putExtra("id", infos.adID);
				in.putExtra("title", infos.title);
				startActivity(in);
			}

		});

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(),
						DeleteAdActivity.class);
				in.putExtra("id", infos.adID);
				in.putExtra("title", infos.title);
				startActivity(in);
			}

		});

		// SHARE THE LINK OF THE AD
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The shared text is a web link with the ad id appended as the last query value.
				intent.putExtra(Intent.EXTRA_TEXT,
						"http://www.classifieds.example/#!Offers?pro="+infos.adID);
				// The chooser is given an empty title.
				startActivity(Intent.createChooser(intent, ""));
			}

		});


		setImages(); // set images of the ad


		// SET TITLE
		title.setText(String.valueOf(infos.title.toUpperCase(Locale.getDefault()).charAt(0))+
				String.valueOf(infos.title.toLowerCase(Locale.getDefault()).substring(1, infos.title.length())));

		// SET DETAILS
		details.setText(" " + infos.detail);

		// SET CONTACTS
		if (infos.contact != null) {
			// Html.fromHtml renders the label in bold and puts the contact on the next line; the
			// contact text is parsed as HTML as well.
			contacts.setText(Html.fromHtml("<b>"
					+ getApplicationContext().getString(
							R.string.advertiserContact) + "</b> <br />"
							+ infos.contact));
		} else {
			contacts.setVisibility(View.GONE);
		}

		// SET VIEWS
		view.setText(String.valueOf(infos.nbrView)
				+ " "
				+ getApplicationContext().getString(
						R.string.views));

		// SET DATE
		date.setText(Commun.returnDate(infos.postDate,
				getApplicationContext()));

		// SET ADDRESSES
		location.setText(infos.city + ", "
				+ infos.country);

		// PICK THE ICON SIZE FOR THE SCREEN DENSITY
		DisplayMetrics metrics = new DisplayMetrics();
		// Density picks the icon set: HIGH and any density other than MEDIUM or LOW (for example
		// 320 dpi) use the "_l" drawables, while MEDIUM and LOW use the plain ones.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;

		Bitmap clockBitmap = null, locationBitmap = null;

		// THESE ARE THE IMAGES PUT IN THE BACKGROUND OF LOCATION AND DATE TXT
		if (density == DisplayMetrics.DENSITY_HIGH) {
			clockBitmap = BitmapFactory.decodeResource(getBaseContext()
					.getResources(), R.drawable.clock_l);
			locationBitmap = BitmapFactory.decodeResource(getBaseContext()
					.getResources(), R.drawable.location_l);
		} else if (density == DisplayMetrics.DENSITY_MEDIUM) {
			clockBitmap = BitmapFactory.decodeResource(getBaseContext()
					.getResources(), R.drawable.clock);
			locationBitmap = BitmapFactory.decodeResource(getBaseContext()
					.getResources(), R.drawable.location);
		} else if (density == DisplayMetrics.DENSITY_LOW) {
			clockBitmap = BitmapFactory.decodeResource(getBaseContext()
					.getResources(), R.drawable.clock);
			locationBitmap = BitmapFactory.decodeResource(getBaseContext()
					.getResources(), R.drawable.location);
		} else { // ANY OTHER DENSITY
			clockBitmap = BitmapFactory.decodeResource(getBaseContext()
					.getResources(), R.drawable.clock_l);
			locationBitmap = BitmapFactory.decodeResource(getBaseContext()
					.getResources(), R.drawable.location_l);
		}

		// The icons are set as view backgrounds, anchored to the left edge and centred vertically.
		BitmapDrawable clockIcon = new BitmapDrawable(clockBitmap);
		clockIcon.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		// Promo ads hide the date entirely, so the clock icon is only applied to non-promo ads.
		if (infos.isPromo) {
			date.setVisibility(View.GONE);
		} else {
			date.setBackgroundDrawable(clockIcon);
		}

		BitmapDrawable locationIcon = new BitmapDrawable(locationBitmap);
		locationIcon.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		location.setBackgroundDrawable(locationIcon);

		// SET CATEGORY
		category.setText(String.valueOf(infos.subCategory) + " ("
				+ String.valueOf(infos.category) + ")");

		// SET PRICE
		price.setText(Commun.priceFormat(infos.priceExist,
				infos.price, infos.currency, this));
	}


	/**
	 * Display images of the ad
	 */
	public void setImages() {

		// hasPic is used as a picture count: 0 hides the whole strip, and 1, 2 or 3 load that many
		// thumbnails in order. Any value above 3 loads the same three as 3.
		int picNumber = infos.hasPic;

		if (picNumber == 0) {
			imageContainer.setVisibility(View.GONE);
		} else {
			// FIRST IMAGE
			if (picNumber >= 1) {
				// DownloadImagesTask reads two tags from the view: imageTagOne holds the remote
				// address and imageTagTwo the cache key. For ad 42's first picture the file is
				// "42_1_s.jpg" and the key is "ad_42_1_s"; the "_s" suffix marks the small
				// version.
				imageView1
				.setTag(R.string.imageTagOne,
						"http://www.media-host.example/annonces/"
								+ infos.adID + "_1_s.jpg");
				imageView1.setTag(R.string.imageTagTwo, "ad_" + infos.adID
						+ "_1_s");
				new DownloadImagesTask().checkIfImageInCache()
				.showImageIfReachable().execute(imageView1);
			}

			// SECONDE IMAGE
			if (picNumber >= 2) {
				imageView2
				.setTag(R.string.imageTagOne,
						"http://www.media-host.example/annonces/"
								+ infos.adID + "_2_s.jpg");
				imageView2.setTag(R.string.imageTagTwo, "ad_" + infos.adID
						+ "_2_s");
				new DownloadImagesTask().checkIfImageInCache()
				.showImageIfReachable().execute(imageView2);
			}

			// THIRD IMAGE
			if (picNumber >= 3) {
				imageView3
				.setTag(R.string.imageTagOne,
						"http://www.media-host.example/annonces/"
								+ infos.adID + "_3_s.jpg");
				imageView3.setTag(R.string.imageTagTwo, "ad_" + infos.adID
						+ "_3_s");
				new DownloadImagesTask().checkIfImageInCache()
				.showImageIfReachable().execute(imageView3);
			}
		}

		// ON CLICK THE FIRST IMAGE
		imageView1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFullImage(infos.adID, 1);
			}

		});

		// LISTENER FOR SECONDE IMAGE SO WE COULD SHOW IT IN FULL SCREEN
		imageView2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFullImage(infos.adID, 2);
			}

		});

		// LISTENER FOR THIRD IMAGE SO WE COULD SHOW IT IN FULL SCREEN
		imageView3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFullImage(infos.adID, 3);
			}
		});

	}

	/**
	 * This method is for return button, it does the same action as pressing hardware back button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The action bar's up arrow (android.R.id.home) acts like the hardware Back key; any other
		// item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed(); 
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Shows the full image in a dialog
	 */
	private void showFullImage(int adID, int index) {

		AlertDialog.Builder imageDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The dialog layout is inflated fresh on each tap, so every call builds a new ImageView.
		View layout = inflater.inflate(R.layout.custom_fullimage_dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
		// The address and key drop the "_s" suffix used by the thumbnails, so the full-size file
		// is fetched and cached under its own key.
		image.setTag(R.string.imageTagOne,
				"http://www.media-host.example/annonces/"
						+ infos.adID + "_" + index + ".jpg");
		image.setTag(R.string.imageTagTwo, "ad_" + infos.adID + "_"
				+ index);
		// Unlike the thumbnails, this chain omits showImageIfReachable; the dialog opens at once
		// while the image loads.
		new DownloadImagesTask().checkIfImageInCache().execute(image);

		imageDialog.setView(layout);
		imageDialog.create();
		imageDialog.show();
	}


	/**
	 * Check status from the server
	 */
	public boolean resultExists(JSONObject json) throws JSONException {
		// A non-null reply must contain an "ads" array, or getJSONArray throws a JSONException to
		// the caller; true means the array has at least one entry.
		if (json != null) {
			JSONArray jArray = json.getJSONArray("ads");
			if (jArray.length() > 0) // Ads exist
				return true;
			else
				return false;
		} else {
			return false;
		}

	}
	
	
	/**
	 * This method broadcast intent to prompt reading favorites count in the slider and refresh favorites list if in favorites page
	 * @param context
	 */
	public static void broadcastNewFavorites(Context context) {
        // Static so any context can announce a favorites change; the broadcast carries only the
        // action, without extras.
        Intent intent = new Intent();
        intent.setAction("NEW_FAVORITES");
        context.sendBroadcast(intent);
    }
	
	
	/**
	 * Plays the video of the ad, fetching its link from the server and downloading it first if not cached.
	 * @param view
	 */
	public void watchVideo(View view) {

		// The cache path "/pelrara/cache/advid_<id>.mp4" on external storage must match the file
		// name given to DownloadVideosTask and the path in actualVideoActivityLauncher, or a
		// finished download would never be found.
		File fileExists = new File(
				Environment.getExternalStorageDirectory()
				+ "/pelrara/cache/advid_" + infos.adID + ".mp4");
		if (fileExists.exists()) {
			actualVideoActivityLauncher();
		} else {

			try {
				new GetJsonAsync() {
					// One progress dialog serves both steps: it is shown before the link request,
					// dismissed after it, shown again for the download, and dismissed when the
					// download ends.
					final ProgressDialog proDial = new ProgressDialog(
							Commun.getRightContextProgressDialog(AdsDetailsActivity.this));

					@Override
					protected void onPreExecute() {
						proDial.setTitle(getApplicationContext().getString(
								R.string.processing));
						proDial.setMessage(getApplicationContext().getString(
								R.string.pleaseWait));
						proDial.setCancelable(false);
						proDial.setIndeterminate(true);
						proDial.show();
					}
					

					@Override
					protected void onPostExecute(JSONObject response) {
						super.onPostExecute(response);
						try {
							if (proDial != null)
								proDial.dismiss();
							String result;
							// A null or empty "result" both count as failure and show the error
							// dialog instead of downloading.
							if ((result = proceedJSONGetVideoUrlResult(response))!= null && !result.equals("")) {
								new DownloadVideosTask() {
									
									@Override
									protected void onPreExecute() {
										proDial.setTitle(getApplicationContext().getString(
												R.string.processing));
										proDial.setMessage(getApplicationContext().getString(
												R.string.pleaseWait));
										proDial.setCancelable(false);
										proDial.setIndeterminate(true);
										proDial.show();
									}
									

									@Override
									protected void onPostExecute(String file_url) {
										super.onPostExecute(file_url);
										if (proDial != null)
											proDial.dismiss();

										// Only a non-null path starts the player; with null the
										// progress dialog is dismissed and nothing else is shown.
										if(file_url!=null){
											actualVideoActivityLauncher();											
										}
									}

								}.execute(result, "advid_"+infos.adID+".mp4");
								

							} else {
								AlertDialog alertDialog = new AlertDialog.Builder(
										AdsDetailsActivity.this).create();
								alertDialog.setTitle(getApplicationContext()
										.getString(R.string.error));
								alertDialog.setMessage(getApplicationContext()
										.getString(R.string.somWentWrong));
								alertDialog.setIcon(R.drawable.redthumb);
								alertDialog.show();
								TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
								messageText.setGravity(Gravity.CENTER);
							}

						} catch (ParseException e) {
							// A ParseException is only logged; the progress dialog is already
							// dismissed by then, so no message appears.
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
							onPostExecute(null);
						}
					}

				}.execute(Commun.createGetVideoUrl(infos.adID, infos.urlHash)
						, AdsDetailsActivity.this);

			} catch (JSONException e) {
				// A JSONException raised in this try block is only logged, and no dialog is shown.
				e.printStackTrace();
			} 
		}
	}


	/**
	 * Launch activity to display the actual video after download.
	 */
	public void actualVideoActivityLauncher() {
		Intent in = new Intent(getApplicationContext(),
				VideoPlayerActivity.class);
		// The player gets the local cached path, not the server link, together with the whole
		// AdsInfo.
		in.putExtra("VIDEO_URL", Environment.getExternalStorageDirectory()
				+ "/pelrara/cache/advid_" + infos.adID + ".mp4");
		in.putExtra("info", infos);
		startActivity(in);
	}
	
	


	/**
	 * Check status from the server for get video action
	 */
	public String proceedJSONGetVideoUrlResult(JSONObject json) throws JSONException {
		// The "result" string is returned as-is and may be empty; the caller treats null and empty
		// alike.
		if (json != null) {
			// getString throws JSONException when "result" is missing. The caller in onPostExecute
			// catches it and shows the error dialog, as for no reply.
			return json.getString("result"); 
		} else {
			return null;
		}

	}

}
