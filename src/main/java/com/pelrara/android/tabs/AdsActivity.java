/*
 * Shows a paged list of classified ads fetched as JSON from a server, with a collapsible panel of
 * criteria (category, subcategory, country, city, keywords) that filters each request. Most state
 * is static so that the static methods refresh, hideCriteria and showCriteria can be called
 * without an instance; linkToUI must run before the adapter, spinners or any request touch those
 * fields. The first page is loaded by initialSearch from onCreate. onScroll then requests later
 * pages with the server-returned index while hasNext holds, and alreadyScrolled keeps two list
 * requests from overlapping. parseJSONToAdsInfo appends the parsed ads to the shared infos list,
 * updates the paging fields and rewrites the summary line; a broadcast receiver, a shake listener
 * and a context menu act on that same list.
 */
package com.pelrara.android.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelrara.android.AdsDetailsActivity;
import com.pelrara.android.DeleteAdActivity;
import com.pelrara.android.MyReceiver;
import com.pelrara.android.R;
import com.pelrara.android.SendMessageActivity;
import com.pelrara.android.SetAsSoldActivity;
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.AdsInfo;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;
import com.pelrara.android.shared.ShakeDetector;
import com.pelrara.android.widgets.AdsArrayAdapter;
import com.pelrara.android.widgets.CustomSpinner;

import java.util.ArrayList;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Every static field is reassigned by onCreate and linkToUI, so the static methods always act on
 * the widgets of the most recently created instance.
 */
public class AdsActivity extends SherlockActivity {

	/**
	 * Base context kept for static methods that need strings and stored preferences without an
	 * instance.
	 */
	private static Context context;
	/**
	 * The hosting activity, used as the owner of the progress dialog shown by refresh.
	 */
	private static Context parent;
	/**
	 * Kept so the shake listener can reach the tab host through getParent.
	 */
	private SherlockActivity me;
	private static ListView listView;
	private static AdsArrayAdapter adapter;

	private static TextView results_info;
	private static TextView noconnexionAds;

	/**
	 * Total number of matching ads reported by the last reply; setActiveCriteriaSet chooses its
	 * "no result" or "results found" text from it.
	 */
	private static int adsNumber = 0;
	/**
	 * Paging cursor returned by the server and sent back for the next page; 0 means no page has
	 * been parsed yet, so onScroll asks for nothing.
	 */
	private static int index = 0;
	/**
	 * Copied from the reply's "gotNext" flag; onScroll asks for more only while it is true.
	 */
	private static boolean hasNext = false;
	/**
	 * Backing list shared with the adapter: parseJSONToAdsInfo appends to it, refresh and
	 * initialSearch clear it, and every notifyDataSetChanged call must follow a change to it.
	 */
	private static ArrayList<AdsInfo> infos = new ArrayList<AdsInfo>();
	/**
	 * The four spinner wrappers are created once per process and re-bound to the new layout's
	 * Spinner views in linkToUI.
	 */
	private static final CustomSpinner categories = new CustomSpinner();
	private static final CustomSpinner subCategories = new CustomSpinner();
	private static final CustomSpinner countries = new CustomSpinner();
	private static final CustomSpinner cities = new CustomSpinner();
	private static LinearLayout criteriaContainer;
	private static EditText keywords;
	private static Button search;
	private static Button init;
	private static Button cancel;
	/**
	 * True while a list request is in flight, so repeated onScroll callbacks near the bottom do
	 * not start a second page request; each onPostExecute sets it back to false.
	 */
	private static boolean alreadyScrolled = false;
	/**
	 * Records whether the summary line was showing when the panel opened, so the cancel button can
	 * restore it; hideCriteria clears it.
	 */
	private static boolean resultInfoWasVisibleBeforeShow = false;

	/**
	 * Criteria applied to the last request; they can differ from the spinner selections until
	 * refresh(true) copies those in.
	 */
	private static int category = 0;
	private static int subCategory = 0;
	private static int country = 0;
	private static int city = 0;
	private static String searchValue = "";

	/**
	 * Local store of favorite ads, written by the first context menu item.
	 */
	private PelraraDataSource datasource;
	private MyReceiver receiver;

	// Ids of ads whose view was already counted, stored as "-id-"
	private String cookies = "";

	/**
	 * Shake detection is registered in onCreate and onResume and dropped in onPause.
	 */
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;

	/**
	 * linkToUI must run before the adapter is attached because it is what finds listView.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// The window feature has to be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ads);

		// Published to the static fields so the static helpers can reach strings, preferences and
		// the host activity.
		context = this.getBaseContext();
		parent = this.getParent();
		me = this;
		datasource = new PelraraDataSource(this);

		linkToUI();
		adapter = new AdsArrayAdapter(this, infos);
		listView.setAdapter(adapter);

		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		listView.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Load the next page when the end of the list is reached
				if (firstVisibleItem + visibleItemCount >= totalItemCount - 1
						&& totalItemCount > 0) {
					// With 20 rows, the first visible at 15 and 4 visible, 15 + 4 = 19 reaches 20
					// - 1, so the next page is requested one row before the end; index and hasNext
					// come from the last parsed reply.
					if (index != 0 && hasNext) {
						if (!alreadyScrolled) {
							alreadyScrolled = true;
							try {
								new GetJsonAsync() {
									// Non-cancelable dialog, so the user waits until the page
									// arrives.
									final ProgressDialog proDial = new ProgressDialog(
											Commun.getRightContextProgressDialog(AdsActivity.this));

									protected void onPreExecute() {
										results_info.setVisibility(View.GONE);
										noconnexionAds.setVisibility(View.GONE);
										proDial.setTitle(getString(R.string.processing));
										proDial.setMessage(getString(R.string.pleaseWait));
										proDial.setCancelable(false);
										proDial.setIndeterminate(true);
										proDial.show();
									}

									@Override
									protected void onPostExecute(
											JSONObject result) {
										try {
											if (proDial != null)
												proDial.dismiss();
											// The reply is appended without clearing, so pages
											// accumulate in infos.
											parseJSONToAdsInfo(result);
											adapter.notifyDataSetChanged();
											// Reset even when the reply was null, so a later
											// scroll can retry; the offline notice shows only when
											// no reply came and the task reports no connection.
											alreadyScrolled = false;
											if (result == null
													&& !connectionAvailable)
												noconnexionAds
														.setVisibility(View.VISIBLE);
										} catch (ParseException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
											alreadyScrolled = false;
										}
									};
								}.execute(
										Commun.createNextOffersListRequestJSONObject(
												category, subCategory,
												country, city, Commun.DEFAULT_USER, searchValue,
												index), AdsActivity.this);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			// Counts a view at most once per ad for this activity instance and never for entries
			// marked Commun.PUB_AD; the local count is raised and the new total is sent to the
			// server.
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (infos.get(position).adID != Commun.PUB_AD) {
					// The dashes stop partial matches: with "-12-" stored, ad 1 looks for "-1-",
					// which is not in the string, so it is still counted.
					if (!cookies.contains("-" + infos.get(position).adID + "-")) {
						cookies += "-" + infos.get(position).adID + "-";
						infos.get(position).nbrView++;
						incrementAdViews(infos.get(position).adID,
								infos.get(position).nbrView);
					}
				}
				// The whole AdsInfo object travels as the "info" extra to the details screen.
				Intent in = new Intent(getApplicationContext(),
						AdsDetailsActivity.class);
				in.putExtra("info", infos.get(position));
				startActivity(in);
			}
		});

		// The first search uses the stored country and city, with no category and no keywords.
		country = Commun.getCountry(this);
		city = Commun.getCity(this);
		category = 0;
		subCategory = 0;
		searchValue = "";

		initialSearch();

		// Other screens broadcast "ADS_DELETED_OR_SOLD" with the ad id in the "id" extra; the
		// receiver drops that ad from the list and is unregistered in onDestroy.
		receiver = new MyReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				removeAdFromList((Integer) intent
						.getSerializableExtra("id"));

			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("ADS_DELETED_OR_SOLD");
		registerReceiver(receiver, filter);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mShakeDetector = new ShakeDetector();
		mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

			public void onShake(int count) {
				// Acts only when this window has focus and the first tab is shown; refresh(false)
				// reruns the last applied criteria and ignores unsaved spinner changes.
				if (hasWindowFocus()) {
					AndroidTabLayoutActivity parent = (AndroidTabLayoutActivity) me
							.getParent();
					TabHost tabHost = parent.getTabHost();

					if (tabHost.getCurrentTab() == 0
							&& AdsActivity.hideCriteria()) {
						AdsActivity.refresh(false);
					}
				}
			}
		});
		mSensorManager.registerListener(mShakeDetector, mAccelerometer,
				SensorManager.SENSOR_DELAY_UI);

	}

	/**
	 * Removes only the first ad with a matching id; breaking right after the remove keeps the
	 * for-each iterator from throwing ConcurrentModificationException on its next step.
	 */
	public void removeAdFromList(int adId) {
		for (AdsInfo info : infos)
			if (info.adID == adId) {
				infos.remove(info);
				break;
			}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends the new view total to the server without waiting; the reply is ignored and a failure
	 * to build the request is only logged.
	 */
	public void incrementAdViews(int adID, int newNbrViews) {
		try {
			new GetJsonAsync() {
				@Override
				protected void onPostExecute(JSONObject result) {
				}
			}.execute(Commun.createIncreaseViewsRequestJSONObject(adID,
					newNbrViews), context);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The item ids 0 to 4 set here are what onContextItemSelected dispatches on; the message item
	 * appears only when the ad has an email, which the parser sets to null when the server sent an
	 * empty string.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.listview) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(infos.get(info.position).title);
			menu.add(0, 0, 0, getString(R.string.addToFavorites));
			if (infos.get(info.position).email != null)
				menu.add(0, 1, 1, getString(R.string.messageOwner));
			menu.add(0, 2, 2, getString(R.string.setAsSold));
			menu.add(0, 3, 3, getString(R.string.deleteAd));
			menu.add(0, 4, 4, getString(R.string.share));
		}
	}

	/**
	 * Every branch reads the ad at the long-pressed position, and true is returned so the
	 * selection counts as handled.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();

		if (menuItemIndex == 0) {

			// The returned entry's id is either a new row id or one of the two Commun sentinel
			// values tested below.
			long favoriteId = datasource.createFavorite(
					String.valueOf(infos.get(info.position).adID)).getId();

			if (favoriteId == Commun.ENTRY_DB_EXISTS) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(this.getString(R.string.notAdded));
				alertDialog.setMessage(this.getString(R.string.alreadyAdded));
				alertDialog.setIcon(R.drawable.error);
				// The message view is looked up only after show, because the dialog builds its
				// content when it is shown.
				alertDialog.show();
				((TextView) alertDialog.findViewById(android.R.id.message))
						.setGravity(Gravity.CENTER);
			} else if (favoriteId == Commun.MAXIMUM_ENTRIES_REACHED) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getApplicationContext().getString(
						R.string.notAdded));
				alertDialog.setMessage(getApplicationContext().getString(
						R.string.maxFavoritesReached1)
						+ 25
						+ getApplicationContext().getString(
								R.string.maxFavoritesReached2));
				alertDialog.setIcon(R.drawable.error);
				alertDialog.show();
				((TextView) alertDialog.findViewById(android.R.id.message))
						.setGravity(Gravity.CENTER);
			} else {
				// Only a successful add broadcasts "NEW_FAVORITES", so listeners reload their
				// favorites.
				broadcastNewFavorites();

				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getApplicationContext().getString(
						R.string.success));
				alertDialog.setMessage(getApplicationContext().getString(
						R.string.wellAddedToFavorite));
				alertDialog.setIcon(R.drawable.thumbsuccess);
				alertDialog.show();
				((TextView) alertDialog.findViewById(android.R.id.message))
						.setGravity(Gravity.CENTER);
			}
		} else if (menuItemIndex == 1) {

			Intent in = new Intent(getApplicationContext(),
					SendMessageActivity.class);
			// Passes the ad and its owner's device id, platform and language to the messaging
			// screen.
			in.putExtra("id", infos.get(info.position).adID);
			in.putExtra("title", infos.get(info.position).title);
			in.putExtra("details", infos.get(info.position).detail);
			in.putExtra("email", infos.get(info.position).email);
			in.putExtra("ownerDeviceID",
					infos.get(info.position).ownerDeviceID);
			in.putExtra("ownerPlatform", infos.get(info.position).platform);
			in.putExtra("ownerLanguage", infos.get(info.position).lang);
			startActivity(in);
		} else if (menuItemIndex == 2) {
			Intent in = new Intent(getApplicationContext(),
					SetAsSoldActivity.class);
			in.putExtra("id", infos.get(info.position).adID);
			in.putExtra("title", infos.get(info.position).title);
			startActivity(in);
		} else if (menuItemIndex == 3) {
			Intent in = new Intent(getApplicationContext(),
					DeleteAdActivity.class);
			in.putExtra("id", infos.get(info.position).adID);
			in.putExtra("title", infos.get(info.position).title);
			startActivity(in);
		} else if (menuItemIndex == 4) {
			// Shares a plain-text link built from the ad id through the system chooser, whose
			// title is left empty.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					"http://www.classifieds.example/#!Offers?pro="
							+ infos.get(info.position).adID);
			startActivity(Intent.createChooser(intent, ""));
		}

		return true;
	}

	/**
	 * A null reply returns null and changes nothing. A missing "adsNumber", "index", "gotNext" or
	 * "ads" key throws to the caller before any ad is added, while an ad that fails to parse is
	 * skipped and the rest are kept. The summary line is rebuilt and the same object is returned.
	 */
	public static JSONObject parseJSONToAdsInfo(JSONObject o)
			throws JSONException {
		if (o != null) {
			adsNumber = o.getInt("adsNumber");
			index = o.getInt("index");
			hasNext = o.getBoolean("gotNext");
			JSONArray jArray = o.getJSONArray("ads");

			for (int i = 0; i < jArray.length(); i++) {
				try {
					infos.add(parseJSONToOneAdsInfo(jArray.getJSONObject(i)));
				} catch (JSONException e) {
				}
			}

			setActiveCriteriaSet();
		}

		return o;
	}

	/**
	 * Reads one ad of a reply. A missing required field throws JSONException.
	 */
	public static AdsInfo parseJSONToOneAdsInfo(JSONObject oneObject)
			throws JSONException {
		AdsInfo temp = new AdsInfo();
		temp.adID = oneObject.getInt("adID");
		temp.category = oneObject.getString("cat");
		temp.subCategory = oneObject.getString("subCat");
		temp.country = oneObject.getString("country");
		temp.city = oneObject.getString("city");
		temp.title = oneObject.getString("title");
		temp.detail = oneObject.getString("detail");
		temp.nbrView = oneObject.getInt("numberView");
		temp.postDate = oneObject.getLong("postDate");
		temp.hasPic = oneObject.getInt("hasPic");
		// An empty contact or email becomes null; a null email hides the message menu item.
		if (!oneObject.getString("contact").equals(""))
			temp.contact = oneObject.getString("contact");
		else
			temp.contact = null;
		if (!oneObject.getString("email").equals(""))
			temp.email = oneObject.getString("email");
		else
			temp.email = null;
		// "deviceid" is optional and falls back to an empty string.
		try {
			temp.ownerDeviceID = oneObject.getString("deviceid");
		} catch (Exception ex) {
			temp.ownerDeviceID = "";
		}
		temp.platform = oneObject.getInt("platform");
		temp.price = oneObject.getInt("price");
		temp.currency = oneObject.getInt("currency");
		temp.priceExist = oneObject.getInt("priceexist");
		// When "canchat" is missing or unreadable, chat is allowed.
		try {
			temp.canChat = oneObject.getBoolean("canchat");
		} catch (Exception ex) {
			temp.canChat = true;
		}
		temp.lang = oneObject.getString("lang");
		// "ispromo", "hasvideo" and "urlHash" are optional; when absent the AdsInfo fields keep
		// their initial values.
		try {
			temp.isPromo = oneObject.getBoolean("ispromo");
		} catch (Exception ex) {
		}
		try {
			temp.hasVideo = oneObject.getBoolean("hasvideo");
		} catch (Exception ex) {
		}

		try {
			temp.urlHash = oneObject.getString("urlHash");
		} catch (Exception ex) {
		}
		return temp;
	}

	@Override
	protected void onDestroy() {

		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Run by the init button after initCriteria has emptied the keyword box, so searchValue
	 * becomes empty and the location returns to the stored values.
	 */
	public static void specialResetForInit() {
		category = 0;
		subCategory = 0;
		country = Commun.getCountry(context);
		city = Commun.getCity(context);
		searchValue = getRecherche();
	}

	/**
	 * Clears the list at once, then reloads the first page. With changeValues true the spinner
	 * selections and keywords become the applied criteria and the location is stored; with false
	 * the last applied criteria are reused. The dialog can be cancelled, which shows the offline
	 * notice.
	 */
	public static void refresh(boolean changeValues) {
		infos.clear();
		adapter.notifyDataSetChanged();
		if (changeValues) {
			category = categories.getValueAssociated();
			subCategory = subCategories.getValueAssociated();
			country = countries.getValueAssociated();
			city = cities.getValueAssociated();
			searchValue = getRecherche();

			saveCountryAndCity();
		}

		try {
			alreadyScrolled = true;
			new GetJsonAsync() {
				final ProgressDialog proDial = new ProgressDialog(parent);

				protected void onPreExecute() {
					results_info.setVisibility(View.GONE);
					noconnexionAds.setVisibility(View.GONE);
					proDial.setTitle(context.getString(R.string.processing));
					proDial.setMessage(context.getString(R.string.pleaseWait));
					proDial.setCancelable(true);
					proDial.setIndeterminate(true);
					proDial.show();
				}

				@Override
				protected void onCancelled() {
					if (proDial != null)
						proDial.dismiss();
					noconnexionAds.setVisibility(View.VISIBLE);
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					try {
						if (proDial != null)
							proDial.dismiss();
						parseJSONToAdsInfo(result);
						adapter.notifyDataSetChanged();
						// Jumps back to the top because the list now holds a fresh first page.
						listView.setSelectionAfterHeaderView();
						alreadyScrolled = false;
						if (result == null && !connectionAvailable)
							noconnexionAds.setVisibility(View.VISIBLE);
						else if (infos.size() != 0) {
							Toast.makeText(context,
									context.getString(R.string.adsUpdated),
									Toast.LENGTH_SHORT).show();
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						alreadyScrolled = false;
					}
				};
			}.execute(Commun.createFirstOffersListRequestJSONObject(category,
					subCategory, country, city, Commun.DEFAULT_USER, searchValue), context);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Binds the views and wires the criteria panel. Subcategories and cities start with only their
	 * default entry from init(), categories and countries are filled by remote requests, and the
	 * panel ends hidden.
	 */
	public void linkToUI() {
		results_info = (TextView) this.findViewById(R.id.results_infos);
		results_info.setVisibility(View.GONE);

		noconnexionAds = (TextView) this.findViewById(R.id.noconnexionAds);
		noconnexionAds.setVisibility(View.GONE);

		listView = (ListView) this.findViewById(R.id.listview);

		categories.firstInit(this.getString(R.string.everyCategories), "cat",
				(Spinner) this.findViewById(R.id.category_critera));
		subCategories.firstInit(this.getString(R.string.everySubCategories),
				"subcat", (Spinner) this
						.findViewById(R.id.subcategory_criteria));
		Commun.addCustomSpinner(subCategories.init(),
				subCategories.getSpinner(), this);

		countries.firstInit(this.getString(R.string.everyCountries),
				"countries", (Spinner) this
						.findViewById(R.id.country_criteria));
		cities.firstInit(this.getString(R.string.everyCities), "cities",
				(Spinner) this.findViewById(R.id.city_criteria));
		Commun.addCustomSpinner(cities.init(), cities.getSpinner(), this);

		keywords = (EditText) this.findViewById(R.id.keywords_criteria);
		keywords.setGravity(Gravity.CENTER);
		keywords.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The hint stays centred in an empty box; typed text is aligned top-left.
				if (s.length() > 0)
					keywords.setGravity(Gravity.LEFT | Gravity.TOP);
				else
					keywords.setGravity(Gravity.CENTER);
			}
		});
		keywords.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The keyboard's search action applies the criteria exactly as the Search button
				// does.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(keywords.getWindowToken(), 0);
					AdsActivity.hideCriteria();
					AdsActivity.refresh(true);
					handled = true;
				}
				return handled;
			}
		});

		search = (Button) this.findViewById(R.id.search_criteria);
		init = (Button) this.findViewById(R.id.init_criteria);
		cancel = (Button) this.findViewById(R.id.cancel_criteria);
		criteriaContainer = (LinearLayout) this
				.findViewById(R.id.criteria_container);

		search.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				hideKeyBoard();
				AdsActivity.hideCriteria();
				AdsActivity.refresh(true);
			}
		});

		// Resets the spinners, then the applied criteria, and reruns with refresh(false) so the
		// half-reset spinner values are not copied in while countries reload.
		init.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				hideKeyBoard();
				initCriteria();
				AdsActivity.specialResetForInit();
				Toast.makeText(
						context,
						getApplicationContext().getString(
								R.string.criteriaResetted), Toast.LENGTH_SHORT)
						.show();
				AdsActivity.hideCriteria();
				AdsActivity.refresh(false);
			}
		});

		// Closes the panel without applying anything, restoring the summary line if it was showing
		// when the panel opened.
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				hideKeyBoard();
				if (resultInfoWasVisibleBeforeShow)
					results_info.setVisibility(View.VISIBLE);
				AdsActivity.hideCriteria();
			}
		});

		// Ties subcategory choices to the selected category.
		Commun.linkMasterSlaveSpinners(categories, subCategories, 0, this,
				false);

		specialLinkCountryToCity();

		fullCategorySpinner();
		fullCountrySpinner();

		hideCriteria();
	}

	/**
	 * Fills the category spinner from the server; a null reply schedules another attempt one
	 * second later, with no limit on retries.
	 */
	public void fullCategorySpinner() {
		try {
			new GetJsonAsync() {
				@Override
				protected void onPostExecute(JSONObject result) {
					try {
						Commun.addCustomSpinner(
								categories.proceedJSONResult(result),
								categories.getSpinner(), AdsActivity.this);
						// Retry after one second when the request failed
						if (result == null)
							new CountDownTimer(1000, 1000) {
								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									fullCategorySpinner();
								}
							}.start();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			}.execute(Commun.createCategoriesJSONObject(), context);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Fills the country spinner, then selects the stored country when one is saved (non-zero); a
	 * null reply retries one second later. The non-cancelable dialog blocks the screen until it is
	 * done.
	 */
	public void fullCountrySpinner() {
		try {
			final ProgressDialog proDial = new ProgressDialog(
					Commun.getRightContextProgressDialog(this));
			new GetJsonAsync() {
				protected void onPreExecute() {
					results_info.setVisibility(View.GONE);
					noconnexionAds.setVisibility(View.GONE);
					proDial.setTitle(getString(R.string.processing));
					proDial.setMessage(getString(R.string.pleaseWait));
					proDial.setCancelable(false);
					proDial.setIndeterminate(true);
					proDial.show();
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					try {
						if (proDial != null)
							proDial.dismiss();
						Commun.addCustomSpinner(
								countries.proceedJSONResult(result),
								countries.getSpinner(), AdsActivity.this);

						if (result != null) {
							int countryRetrieved = Commun
									.getCountry(AdsActivity.this);

							if (countryRetrieved != 0) {
								countries
										.setKey(countries
												.getKeyByValue(countryRetrieved));
							}
						} else
							new CountDownTimer(1000, 1000) {
								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									fullCountrySpinner();
								}
							}.start();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			}.execute(Commun.createCountriesJSONObject(), context);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Choosing a country with item id 0 (the first entry) resets cities to their default entry
	 * alone; any other choice loads that country's cities and then selects the stored city if one
	 * is saved.
	 */
	public void specialLinkCountryToCity() {
		countries.getSpinner().setOnItemSelectedListener(
				new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						if (id != 0) {
							try {
								new GetJsonAsync() {
									final ProgressDialog proDial = new ProgressDialog(
											Commun.getRightContextProgressDialog(AdsActivity.this));

									protected void onPreExecute() {
										results_info.setVisibility(View.GONE);
										noconnexionAds.setVisibility(View.GONE);
										proDial.setTitle(getString(R.string.processing));
										proDial.setMessage(getString(R.string.pleaseWait));
										proDial.setCancelable(false);
										proDial.setIndeterminate(true);
										proDial.show();
									}

									@Override
									protected void onPostExecute(
											JSONObject result) {
										try {
											if (proDial != null)
												proDial.dismiss();
											Commun.addCustomSpinner(
													cities.proceedJSONResult(result),
													cities.getSpinner(), context);

											if (result != null) {
												int retrieved = Commun
														.getCity(context);

												if (retrieved != 0) {
													cities.setKey(cities
															.getKeyByValue(retrieved));
												}
											}
										} catch (ParseException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									};
								}.execute(
										Commun.createCitiesJSONObject(countries
												.getValueAssociated()), context);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Commun.addCustomSpinner(cities.init(),
									cities.getSpinner(), context);
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	/**
	 * Same request as refresh(false), but the list is cleared only when the reply arrives, and its
	 * dialog cannot be cancelled.
	 */
	public void initialSearch() {
		try {
			alreadyScrolled = true;
			new GetJsonAsync() {
				final ProgressDialog proDial = new ProgressDialog(
						Commun.getRightContextProgressDialog(AdsActivity.this));

				protected void onPreExecute() {
					results_info.setVisibility(View.GONE);
					noconnexionAds.setVisibility(View.GONE);
					proDial.setTitle(getString(R.string.processing));
					proDial.setMessage(getString(R.string.pleaseWait));
					proDial.setCancelable(false);
					proDial.setIndeterminate(true);
					proDial.show();
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					try {
						if (proDial != null)
							proDial.dismiss();
						infos.clear();
						parseJSONToAdsInfo(result);
						adapter.notifyDataSetChanged();
						alreadyScrolled = false;
						if (result == null && !connectionAvailable)
							noconnexionAds.setVisibility(View.VISIBLE);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						adapter.notifyDataSetChanged();
						alreadyScrolled = false;
					}
				};
			}.execute(Commun.createFirstOffersListRequestJSONObject(category,
					subCategory, country, city, Commun.DEFAULT_USER, searchValue), context);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reloads countries so the stored country is selected again, which in turn drives the city
	 * list.
	 */
	public void initCriteria() {
		categories.getSpinner().setSelection(0);
		subCategories.getSpinner().setSelection(0);
		fullCountrySpinner();
		keywords.setText("");
	}

	/**
	 * Returns false while linkToUI has not run; the shake handler relies on this to skip
	 * refreshing before the UI exists.
	 */
	public static boolean hideCriteria() {
		boolean hidden = false;
		resultInfoWasVisibleBeforeShow = false;
		if (criteriaContainer != null) {
			criteriaContainer.setVisibility(View.GONE);
			hidden = true;
		}
		return hidden;
	}

	/**
	 * Toggles the panel. Opening it hides both status lines; a second call closes it and rebuilds
	 * the summary. The result is true whenever the panel exists, whether it was opened or closed.
	 */
	public static boolean showCriteria() {
		boolean hidden = true;
		if (criteriaContainer != null) {
			if (results_info.getVisibility() == View.VISIBLE)
				resultInfoWasVisibleBeforeShow = true;
			if (criteriaContainer.getVisibility() != View.VISIBLE) {
				criteriaContainer.setVisibility(View.VISIBLE);
				results_info.setVisibility(View.GONE);
				noconnexionAds.setVisibility(View.GONE);
			} else {
				AdsActivity.hideCriteria();
				AdsActivity.setActiveCriteriaSet();
			}
		} else
			hidden = false;
		return hidden;
	}

	/**
	 * Raw keyword text, untrimmed.
	 */
	public static String getRecherche() {
		return keywords.getText().toString();
	}

	/**
	 * Builds one " Label : VALUE," segment per active criterion and shows the summary without the
	 * final comma. With a category CARS and keywords RED, tmp is " Category : CARS, Keywords :
	 * RED," and the text shows " Category : CARS, Keywords : RED ". Country and city use the
	 * stored texts when both applied values are set, and the spinner texts otherwise. With no
	 * criteria and a non-zero count, the line is left as it was.
	 */
	public static String setActiveCriteriaSet() {
		String tmp = "";
		if (categories.getValueAssociated() != 0) {
			tmp += " " + context.getString(R.string.category) + " : "
					+ categories.getSpinner().getSelectedItem().toString().toUpperCase() + ",";
		}
		if (subCategories.getValueAssociated() != 0) {
			tmp += " " + context.getString(R.string.subcategory) + " : "
					+ subCategories.getSpinner().getSelectedItem().toString().toUpperCase() + ",";
		}
		if (country != 0 && city != 0) {
			tmp += " " + context.getString(R.string.country) + " : "
					+ Commun.getCountryText(context).toUpperCase() + ",";
			tmp += " " + context.getString(R.string.city) + " : "
					+ Commun.getCityText(context).toUpperCase() + ",";
		} else {
			if (countries.getValueAssociated() != 0) {
				tmp += " " + context.getString(R.string.country) + " : "
						+ countries.getSpinner().getSelectedItem().toString().toUpperCase() + ",";
			}
			if (cities.getValueAssociated() != 0) {
				tmp += " " + context.getString(R.string.city) + " : "
						+ cities.getSpinner().getSelectedItem().toString().toUpperCase() + ",";
			}
		}
		if (searchValue.length() != 0) {
			tmp += " " + context.getString(R.string.keywords) + " : " + searchValue.toUpperCase() + ",";
		}
		if (tmp.equals("")) {
			if (adsNumber == 0) {
				results_info
						.setText(context.getString(R.string.noResultFound));
				results_info.setVisibility(View.VISIBLE);
			}
		} else {
			if (adsNumber == 0) {
				results_info.setText(context
						.getString(R.string.noResultFoundForCriteria)
						+ " \""
						+ tmp.substring(0, tmp.length() - 1) + " \"");
				results_info.setVisibility(View.VISIBLE);
			} else {
				results_info.setText(adsNumber
						+ " "
						+ context
								.getString(R.string.resultsFoundForCriteria)
						+ " \"" + tmp.substring(0, tmp.length() - 1) + " \"");
				results_info.setVisibility(View.VISIBLE);
			}
		}
		return tmp;
	}

	/**
	 * Lets other screens know a favorite was added.
	 */
	public void broadcastNewFavorites() {
		Intent intent = new Intent();
		intent.setAction("NEW_FAVORITES");
		sendBroadcast(intent);
	}

	/**
	 * Asks for confirmation; only the positive button performs the normal back navigation.
	 */
	public void onBackPressed() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getApplicationContext().getString(
				R.string.confExit));
		alertDialog.setMessage(getApplicationContext().getString(
				R.string.areYouSureToExit));
		alertDialog.setIcon(R.drawable.exit);
		alertDialog.setPositiveButton(
				getApplicationContext().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AdsActivity.super.onBackPressed();
					}
				});
		alertDialog.setNegativeButton(
				getApplicationContext().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	/**
	 * Closes the soft keyboard for whichever view currently has focus.
	 */
	public void hideKeyBoard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Re-registers the shake listener that onPause removed.
	 */
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(mShakeDetector, mAccelerometer,
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Stops accelerometer callbacks while the activity is not in the foreground.
	 */
	protected void onPause() {
		mSensorManager.unregisterListener(mShakeDetector);
		super.onPause();
	}

	/**
	 * Stores the location only when both country and city are set, along with the spinner display
	 * texts that setActiveCriteriaSet later shows.
	 */
	public static void saveCountryAndCity() {
		if (country != 0 && city != 0) {
			Commun.setCountry(context, country);
			Commun.setCity(context, city);
			Commun.setCountryText(context, (String) countries.getSpinner()
					.getSelectedItem());
			Commun.setCityText(context, (String) cities.getSpinner()
					.getSelectedItem());
		}
	}
}
