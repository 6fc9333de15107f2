/*
 * Gathers the app's shared static helpers: builders for the JSON request bodies sent to the
 * server, text formatters for ages, prices and times, accessors for a private SharedPreferences
 * file, and a few UI and device utilities. Each request builder makes a fresh JSONObject whose
 * "action" key names the operation. Most builders also call getLocale for "lang", and the post,
 * version-check and device-registration builders call getLocalIpAddress for "ip".
 * addAdditionalInfos can afterwards stamp any of these objects with a time and a queryID. The
 * profile getters and setters and getGCMPreferences all open one private file named after
 * AndroidTabLayoutActivity, so registration keys stored through that file sit beside the profile
 * keys. All fields are final constants, so the only state the methods share is that preference
 * file.
 */
package com.pelrara.android.shared;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelrara.android.R;
import com.pelrara.android.tabs.AndroidTabLayoutActivity;
import com.pelrara.android.widgets.CustomSpinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class Commun {
	/**
	 * Sent as "platform" or "senderPlatform" in several requests and appended after "--" in the
	 * version check, so the same code goes out with posts, messages, device registration and
	 * location info.
	 */
	static public final int PLATFORM = 4;
	public static final int SIMILAR_POST_ADDED_NOT_LONG_AGO = -501;
	public static final int POST_PERMISSION_DENIED = -500;
	static public final int POST_ACTION_RETURNED_NULL = -100;
	public static final int AD_POSTED_BUT_ACTIVATE_IT = -1000;
	static public final byte POST_WENT_WRONG = -5;
	static public final byte DEFAULT_USER = -2;
	
	static public final String JSON_LOCATION_LINK = "http://freegeoip.net/json/";
	static public final String JSON_QUERY_LINK_PREFIX = "https://www.classifieds.example/api/JsonStuffsAnd";
	static public final String IMAGE_UPLOAD_PREFIX = "http://media.classifieds.example/annonces/";
	static final public String AD_URL_PREFIX = "http://www.classifieds.example/#!Offers?pro=";
	
	final static public String PHONE_NUMBER = "phone_number";
	final static public String FIRST_TIME_SAVING_BASIC_INFOS = "FIRST_TIME_SAVING_BASIC_INFOS";
	/**
	 * Key for the flag that setLocationInfosSent sets to true and locationInfosSent reads, with
	 * false as the default.
	 */
	final static public String LOCATION_INFOS_ALREADY_SENT = "LocationsInfosAlreadySent";
	final static public String ZOOM_AD_ID = "adID";
	final static public String ZOOM_INDEX = "index";
	final static public String PELRARA_MESSAGE = "PELRARA_MESSAGE";
	final static public String NOTIFICATIONS_MESSAGES = "notifications_messages";
	final static public String NEW_NOTIFICATION_MESSAGE = "NEW_NOTIFICATION_MESSAGE";
	final static public String NEW_FAVORITES = "NEW_FAVORITES";
	final static public String WAS_ALREADY_IN_APP = "WAS_ALREADY_IN_APP";
	final static public String VIDEO_URL = "VIDEO_URL";
	final static public String TYPE = "TYPE";
	final static public String URI = "URI";
	final static public String NEW_IMAGE = "NEW_IMAGE";
	final static public String NOTIFICATIONS_NUMBER = "notifications_number";
	// Messages
	final static public String ADS_DELETED_OR_SOLD = "ADS_DELETED_OR_SOLD";
	
	/**
	 * Price modes: priceFormat switches on exactly these four values, and any other value makes it
	 * return null.
	 */
	static public final byte TROC = 1;
	static public final byte ON_DEMAND = 2;
	static public final byte NOT_DEFINED = 3;
	static public final byte GOT_PRICE = 0;

	static final public byte PUB_AD = -10;

	/**
	 * Separate ids let a reply notification and a message notification be posted and cancelled
	 * independently, because Android replaces a notification that reuses an id.
	 */
	final static public int REPLY_NOTIFICATION_ID = 0;
	final static public int PELRARA_MESSAGE_NOTIFICATION_ID = 1;

	// Google Cloud Message Parameters
	static final public String SENDER_ID = "YOUR_GCM_SENDER_ID";
	final static public String REQUEST_CODE = "REQUEST_CODE";
	final static public String RESULT_CODE = "RESULT_CODE";
	/**
	 * getRegistrationId and storeRegistrationId keep the registration id, the version code it was
	 * stored under, and ID_IN_TABLE together. An id is returned only while the stored version code
	 * still matches the installed one.
	 */
	static final public String PROPERTY_REG_ID = "registration_id";
	static final public String PROPERTY_APP_VERSION = "appVersion";
	final static public String ACTION_CODE = "ACTION_CODE";
	final static public String ID_IN_TABLE = "idInTable";

	final static public int NO_OCCURENCE_CHAT_MESSAGE = -5;

	final static public byte ENTRY_DB_EXISTS = -10;
	final static public byte MAXIMUM_ENTRIES_REACHED = -20;

	// Preferences
	static public final String DETAILS = "details";
	static public final String EMAIL = "email";
	static public final String TITLE = "title";
	static public final String INFO = "info";
	static public final String ID = "id";

	// General Preferences

	public final static String GENERAL_NAME = "general_name";
	/**
	 * Together with GENERAL_NAME, these are the keys used by the profile getters and setters
	 * below. The int keys default to 0 and the string keys to an empty string when unset.
	 */
	public final static String GENERAL_EMAIL = "general_email";
	public final static String GENERAL_COUNTRY = "general_country";
	public final static String GENERAL_CITY = "general_city";
	public final static String GENERAL_COUNTRY_TEXT = "general_country_text";
	public final static String GENERAL_CITY_TEXT = "general_city_text";
	public final static String GENERAL_CURRENCY = "general_currency";
	public final static String GENERAL_CONTACTS = "general_contacts";
	public final static String NOTIFICATIONS_ALLOWED = "notifications_allowed";

	/**
	 * Request code for the Play Services error dialog; the activity gets this code back in
	 * onActivityResult after the user leaves the resolution screen.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	static public final String AD_OWNER_PLATFORM = "ownerPlatform";
	static public final String AD_OWNER_LANGUAGE = "ownerLanguage";
	static public final String AD_OWNER_DEVICEID = "ownerDeviceID";

	/**
	 * Builds the body for posting a new ad. The price string becomes an int, and the device's
	 * locale and first non-loopback address are added. "platform" and "canchat" are fixed, so
	 * callers supply only the ad fields and the device id.
	 */
	static public JSONObject createPostRequestJSONObject(int userID, int cat, int subCat, int country, int city,
			int priceExist, String price, int currency, String email, String title, String details, String contact,
			int nbrImages, String deviceID) throws JSONException {
		// An empty price string is sent as 0. Any other text must parse as an int, or
		// Integer.valueOf throws NumberFormatException, and a null price throws
		// NullPointerException at equals. Example: "15000" sends 15000, and "" sends 0.
		int truePrice = 0;
		if (!price.equals(""))
			truePrice = Integer.valueOf(price);
		JSONObject o = new JSONObject();
		o.put("action", "postOffer");
		o.put("userID", userID);
		o.put("cat", cat);
		o.put("subCat", subCat);
		o.put("country", country);
		o.put("city", city);
		o.put("priceExist", priceExist);
		o.put("price", truePrice);
		o.put("currency", currency);
		o.put("email", email);
		o.put("title", title);
		o.put("details", details);
		o.put("contact", contact);
		o.put("nbrImages", nbrImages);
		o.put("platform", Commun.PLATFORM);
		o.put("lang", getLocale());
		// The value can be null when getLocalIpAddress finds no non-loopback address.
		o.put("ip", getLocalIpAddress());
		o.put("deviceid", deviceID);
		o.put("canchat", true);
		return o;
	}

	/**
	 * Requests the first page of a listing for the given filters, with "searchingID" always 0.
	 * createNextOffersListRequestJSONObject sends the same filters plus an "index" instead.
	 */
	static public JSONObject createFirstOffersListRequestJSONObject(int cat, int subCat, int country, int city,
			int userID, String searchQuery) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getOffers");
		o.put("cat", cat);
		o.put("subCat", subCat);
		o.put("country", country);
		o.put("city", city);
		o.put("userID", userID);
		o.put("lang", getLocale());
		o.put("searchQuery", searchQuery);
		o.put("searchingID", 0);

		return o;
	}

	static public JSONObject createNextOffersListRequestJSONObject(int cat, int subCat, int country, int city,
			int userID, String searchQuery, int index) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getNextOffers");
		o.put("cat", cat);
		o.put("subCat", subCat);
		o.put("country", country);
		o.put("city", city);
		o.put("userID", userID);
		o.put("lang", getLocale());
		o.put("searchQuery", searchQuery);
		o.put("index", index);

		return o;
	}

	static public JSONObject createCategoriesJSONObject() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getCategories");
		o.put("lang", getLocale());
		return o;
	}

	/**
	 * The ids are sent as one preformatted string; this builder does not split or check it.
	 */
	static public JSONObject createFavoritesJSONObject(String list) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getByIDs");
		o.put("list", list);
		o.put("lang", getLocale());
		return o;
	}

	static public JSONObject createSubCategoriesJSONObject(int category) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getSubCategories");
		o.put("lang", getLocale());
		o.put("cat", category);
		return o;
	}

	static public JSONObject createCountriesJSONObject() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getCountries");
		o.put("lang", getLocale());
		return o;
	}

	static public JSONObject createCitiesJSONObject(int country) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getCities");
		o.put("lang", getLocale());
		o.put("country", country);
		return o;
	}

	static public JSONObject createCurrenciesJSONObject() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getCurrencies");
		o.put("lang", getLocale());
		return o;
	}

	// Maintenance Functions
	static public JSONObject createPingJSONObject() throws JSONException {
		// Carries only the action, with no language, address or device fields.
		JSONObject o = new JSONObject();
		o.put("action", "ping");
		return o;
	}

	/**
	 * Sends the ad id and the caller-supplied action code under the lower-case key "actioncode".
	 * createDeleteJSONObject uses the same key alongside the deletion reason.
	 */
	static public JSONObject createSetAsSoldJSONObject(int adID, String actionCode) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "setAsSold");
		o.put("adID", adID);
		o.put("actioncode", actionCode);
		return o;
	}

	static public JSONObject createDeleteJSONObject(int adID, String actionCode, String reasonOfDeletion)
			throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "deleteAd");
		o.put("adID", adID);
		o.put("reasonofdeletion", reasonOfDeletion);
		o.put("actioncode", actionCode);
		return o;
	}

	// Send Message Function
	static public JSONObject createSendMessageJSONObject(String senderEmail, String name, String recipientEmail,
			String message, String title, String details, String ownerDeviceID, int ownerPlatformID, int adID,
			String senderDeviceID, String ownerLangage) throws JSONException {
		// Unlike most builders, "lang" here is the ad owner's language passed in, not this
		// device's locale. The owner is addressed by device id, platform id and email, and
		// "senderPlatform" is this app's PLATFORM.
		JSONObject o = new JSONObject();
		o.put("action", "sendMessage");
		o.put("senderemail", senderEmail);
		o.put("name", name);
		o.put("recipientemail", recipientEmail);
		o.put("message", message);
		o.put("title", title);
		o.put("details", details);
		o.put("ownerdeviceid", ownerDeviceID);
		o.put("ownerplatformid", ownerPlatformID);
		o.put("adID", adID);
		o.put("senderDeviceID", senderDeviceID);
		o.put("canChat", true);
		o.put("senderPlatform", Commun.PLATFORM);
		o.put("lang", ownerLangage);
		return o;
	}

	// Send Chat Reply
	static public JSONObject createChatReplyMessageJSONObject(String name, String message, String title,
			String ownerDeviceID, int ownerPlatformID, int adID, String senderDeviceID) throws JSONException {
		// A chat reply is addressed only by the owner's device id and platform. Unlike
		// createSendMessageJSONObject, it carries no emails, details or language fields.
		JSONObject o = new JSONObject();
		o.put("action", "sendReplyChat");
		o.put("name", name);
		o.put("message", message);
		o.put("title", title);
		o.put("ownerdeviceid", ownerDeviceID);
		o.put("ownerplatformid", ownerPlatformID);
		o.put("adID", adID);
		o.put("senderDeviceID", senderDeviceID);
		o.put("canChat", true);
		o.put("senderPlatform", Commun.PLATFORM);
		return o;
	}

	static public JSONObject createContactUsJSONObject(String name, int userID, String email, String message,
			String deviceID) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "contactUs");
		o.put("name", name);
		o.put("userID", userID);
		o.put("email", email);
		o.put("message", message);
		o.put("deviceid", deviceID);
		o.put("lang", getLocale());
		return o;
	}

	/**
	 * The image travels inside the JSON as a string, and its encoding is left to the caller.
	 */
	static public JSONObject createPictureUploadJSONObject(String imageInString, int adID, int pictureID)
			throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "uploadPicture");
		o.put("imageInString", imageInString);
		o.put("adID", adID);
		o.put("pictureID", pictureID);
		return o;
	}

	static public JSONObject createValidateVersionJSONObject(String version, String deviceID, String name, String email)
			throws JSONException {
		// Version and platform are merged into one field, so version "2.1" is sent as "2.1--4".
		JSONObject o = new JSONObject();
		o.put("action", "validateVersion");
		o.put("deviceid", deviceID);
		o.put("name", name);
		o.put("email", email);
		o.put("ip", getLocalIpAddress());
		o.put("versionAndPlatform", version + "--" + Commun.PLATFORM);
		return o;
	}

	static public JSONObject createRecommendToFriendJSONObject(String myName, String friendName, String friendEmail)
			throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "suggestAFriend");
		o.put("myName", myName);
		o.put("friendName", friendName);
		o.put("friendEmail", friendEmail);
		o.put("lang", getLocale());
		return o;
	}

	static public JSONObject createLastElementNotificationRequestJSONObject(int cat, int subCat, int country, int city,
			int userID, String searchQuery) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getLatestAd");
		o.put("cat", cat);
		o.put("subCat", subCat);
		o.put("country", country);
		o.put("city", city);
		o.put("userID", userID);
		o.put("lang", getLocale());
		o.put("searchQuery", searchQuery);

		return o;
	}

	static public JSONObject createIncreaseViewsRequestJSONObject(int adID, int newNbrViews) throws JSONException {
		// Sends the absolute new count computed by the caller, not an increment.
		JSONObject o = new JSONObject();
		o.put("action", "increaseViews");
		o.put("adID", adID);
		o.put("nbrViews", newNbrViews);

		return o;
	}

	static public JSONObject createRegisterDeviceRequestJSONObject(String deviceID, String version, String phoneNumber)
			throws JSONException {
		// Registers this device with its platform, locale, address and app version; the phone
		// number is passed through as given.
		JSONObject o = new JSONObject();
		o.put("action", "registerdevice");
		o.put("deviceid", deviceID);
		o.put("platform", PLATFORM);
		o.put("ip", getLocalIpAddress());
		o.put("version", version);
		o.put("lang", getLocale());
		o.put("phoneNumber", phoneNumber);

		return o;
	}

	static public JSONObject createGetUniqueMessageIDJSONObject() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getunkmsgid");

		return o;
	}

	static public JSONObject createGetUniqueOfferJSONObject(int adID) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "getuniqueoffer");
		o.put("adID", adID);
		o.put("lang", getLocale());

		return o;
	}

	static public JSONObject addMobileLocationInfo(int deviceID, String location) throws JSONException {
		// Unlike the other builders, the device id here is an int; the location text is sent
		// unchanged.
		JSONObject o = new JSONObject();
		o.put("action", "addlocationinfos");
		o.put("deviceid", deviceID);
		o.put("platform", PLATFORM);
		o.put("locationinfos", location);
		return o;
	}

	static public JSONObject createGetVideoUrl(int adID, String urlHash) throws JSONException {
		// Both video builders identify the video by ad id plus a caller-supplied url hash.
		JSONObject o = new JSONObject();
		o.put("action", "getvideourl");
		o.put("adID", adID);
		o.put("urlHash", urlHash);
		return o;
	}

	static public JSONObject createIncrementVideoViews(int adID, String urlHash) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("action", "incrementvideoviews");
		o.put("adID", adID);
		o.put("urlHash", urlHash);
		return o;
	}

	/**
	 * Mutates and returns the same object. It adds "time" from Crypto.getCurrenTimeInGMT and
	 * "queryID" from Crypto.encryptString applied to that same time string, so both fields come
	 * from one timestamp.
	 */
	static public JSONObject addAdditionalInfos(JSONObject o) throws JSONException {
		String t = Crypto.getCurrenTimeInGMT();
		o.put("time", t);
		// If encryption throws, the exception is swallowed and the object goes out with "time" but
		// without "queryID".
		try {
			o.put("queryID", Crypto.encryptString(t));
		} catch (Exception e) {
		}
		return o;
	}

	/**
	 * Reads the default locale on each call. Any locale string containing "fr", such as "fr_CA",
	 * yields "fr", and everything else, such as "de_DE", yields "en".
	 */
	public static String getLocale() {
		String test = Locale.getDefault().toString();
		return (test.contains("fr")) ? "fr" : "en";
	}

	/**
	 * Turns an age in seconds into a localized "N unit" phrase and wraps it with the agoWithParam
	 * format. Each branch uses integer division and keeps the whole-number part: 45 gives 45
	 * seconds, 150 gives 2 minutes, 7200 gives 2 hours, and 259200 gives 3 days.
	 */
	static public String returnDate(long seconds, Context context) {
		String ret;
		// From 7 to 29 days the day count is divided by 7 (10 days gives 1 week, 29 gives 4), from
		// 30 to 364 by 30 (45 days gives 1 month), and from 365 by 365. Integer division truncates
		// toward zero, so a small negative input passes a later 0 <= test and prints as 0 of that
		// unit. Only a large negative reaches the fallback string.
		if (0 <= seconds && seconds < 60)
			ret = seconds + " " + context.getApplicationContext().getString(R.string.seconds);
		else if (0 <= seconds / 60 && seconds / 60 < 60)
			ret = seconds / 60 + " " + context.getApplicationContext().getString(R.string.minutes);
		else if (0 <= seconds / 3600 && seconds / 3600 < 24)
			ret = seconds / 3600 + " " + context.getApplicationContext().getString(R.string.hours);
		else if (0 <= seconds / 3600 / 24 && seconds / 3600 / 24 <= 6)
			ret = seconds / 3600 / 24 + " " + context.getApplicationContext().getString(R.string.days);
		else if (7 <= seconds / 3600 / 24 && seconds / 3600 / 24 <= 29)
			ret = seconds / 3600 / 24 / 7 + " " + context.getApplicationContext().getString(R.string.weeks);
		else if (30 <= seconds / 3600 / 24 && seconds / 3600 / 24 < 365)
			ret = seconds / 3600 / 24 / 30 + " " + context.getApplicationContext().getString(R.string.months);
		else if (365 <= seconds / 3600 / 24)
			ret = seconds / 3600 / 24 / 365 + " " + context.getApplicationContext().getString(R.string.years);
		else
			ret = context.getApplicationContext().getString(R.string.sometimes);

		// The wrapper uses the caller's context, while the unit names above come from the
		// application context.
		return context.getString(R.string.agoWithParam, ret);
	}

	/**
	 * Maps a price mode to display text. ON_DEMAND, TROC and NOT_DEFINED give fixed strings, and
	 * GOT_PRICE formats the value and currency through valueCurrency. Any other mode matches no
	 * case, and the method returns null.
	 */
	static public String priceFormat(int exist, int value, int currency, Context context) {
		String s = null;
		switch (exist) {
		case ON_DEMAND:
			s = context.getApplicationContext().getString(R.string.priceOnDemand);
			break;
		case TROC:
			s = context.getApplicationContext().getString(R.string.troc);
			break;
		case GOT_PRICE:
			s = valueCurrency(value, currency);
			break;
		case NOT_DEFINED:
			s = context.getApplicationContext().getString(R.string.notDefined);
			break;
		}
		return (s);
	}

	/**
	 * A null context yields an empty string instead of throwing.
	 */
	static public String sponsored(Context context) {
		return (context == null) ? "" : context.getApplicationContext().getString(R.string.sponsored);
	}

	/**
	 * Formats an int with its digits in groups of three separated by spaces, then appends a
	 * currency label chosen by code. Values of three characters or fewer are left as they are.
	 */
	static public String valueCurrency(int value, int currency) {
		String tmp = Integer.toString(value);
		// Group the digits by three, separated by spaces
		if (tmp.length() > 3) {
			// Grouping works from the right: reverse, insert a space after every third character,
			// then reverse back. For example, 1234567 becomes "7654321", then "765 432 1", then "1
			// 234 567".
			tmp = Commun.reverse(tmp);
			String tmp2 = "";
			for (int i = 0; i < tmp.length(); i++) {
				tmp2 += tmp.charAt(i);
				// The second test keeps a trailing space off when the length is a multiple of
				// three. For example, 123456 reversed is "654321", which gives "654 321" and then
				// "123 456".
				if ((i + 1) % 3 == 0 && i + 1 < tmp.length())
					tmp2 += " ";
			}
			tmp = Commun.reverse(tmp2);
		}
		// Codes 1000 to 6000, in steps of 1000, each add one label, so 1234 with code 1000 becomes
		// "1 234 Fcfa". An unlisted code adds no label.
		switch (currency) {
		case 1000:
			tmp += " Fcfa";
			break;
		case 2000:
			tmp += " Nairas";
			break;
		case 3000:
			tmp += " Cedis";
			break;
		case 4000:
			tmp += " TZS";
			break;
		case 5000:
			tmp += " US $";
			break;
		case 6000:
			tmp += " RWF";
			break;
		}
		return (tmp);
	}

	/**
	 * Recursive: each call reverses everything after the first character and then appends that
	 * character, so "abc" becomes reverse("bc") + "a" = "cba". Empty and one-character strings
	 * come back unchanged, a null string throws NullPointerException, and recursion depth equals
	 * the length.
	 */
	static public String reverse(String s) {
		String ret;
		if (s.length() > 1) {
			ret = Commun.reverse(s.substring(1, s.length())) + s.charAt(0);
		} else
			ret = s;
		return (ret);
	}

	/**
	 * Replaces every "\n" with a space and adds one leading space, so "a\nb" becomes " a b".
	 * Carriage returns ("\r") are left in place.
	 */
	static public String removeRetourChariot(String text) {
		text = text.replace("\n", " ");
		text = " " + text;
		return (text);
	}

	/**
	 * Sorts a new ArrayList copy by natural order, so the given collection itself is not
	 * reordered.
	 */
	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list);
		return list;
	}

	/**
	 * Replaces the spinner's adapter with a new one over the given list, using the platform's
	 * simple item and drop-down layouts.
	 */
	static public void addCustomSpinner(List<String> list, Spinner spin, Context context) {
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spin.setAdapter(dataAdapter);
	}

	/**
	 * Walks every interface and its addresses in enumeration order and returns the first
	 * non-loopback one, which may be IPv4 or IPv6 depending on that order. It returns null when no
	 * such address exists or the interface listing throws SocketException.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {

		}
		return null;
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. No active
	 * network, or one that is still connecting, gives false.
	 */
	static public boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		if (netInfo.isConnected()){
			return true;
		}
				
		// An active network that is not connected is not available.
		return false;
	}

	/**
	 * Encodes true as "1" and false as "0".
	 */
	public static String transformBooltoString(boolean bool) {
		return (((bool == true) ? "1" : "0"));
	}

	/**
	 * Returns the parent activity when this one is embedded in another, otherwise the activity
	 * itself, so a dialog built on the result attaches to the top-level window.
	 */
	public static Context getRightContextProgressDialog(Activity act) {
		return (act.getParent() != null) ? act.getParent() : act;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(SharedPreferences prefs, Context context) {
		// A missing key yields the "" default, and both null and empty are treated as no
		// registration.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId == null || registrationId.length() == 0) {
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// If the package lookup fails, this stays 0. storeRegistrationId writes 0 in the same
		// case, so the pair still compares equal. A stored id with no version key reads as
		// Integer.MIN_VALUE and so does not match a version code of 0 or above.
		int currentVersion = 0;
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			currentVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Example: an id stored under version code 7 reads as "" once the installed app reports 8.
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}

	public static String getIdInTable(SharedPreferences prefs, Context context) {
		return prefs.getString(ID_IN_TABLE, "");
	}

	/**
	 * Returns false until setLocationInfosSent has committed the flag to the given preferences.
	 */
	public static Boolean locationInfosSent(SharedPreferences prefs, Context context) {
		return prefs.getBoolean(LOCATION_INFOS_ALREADY_SENT, false);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	public static void storeRegistrationId(SharedPreferences prefs, Context context, String regId, String iDinTable) {
		// Uses the same version lookup as getRegistrationId, defaulting to 0 on failure, so a
		// value stored here compares equal when read back under the same installed version.
		int appVersion = 0;
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// All three keys go through one editor and one synchronous commit, so the id, its version
		// code and ID_IN_TABLE are written together.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.putString(ID_IN_TABLE, iDinTable);
		editor.commit();
	}

	public static void setLocationInfosSent(SharedPreferences prefs, Context context) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(LOCATION_INFOS_ALREADY_SENT, true);
		editor.commit();
	}

	/**
	 * Returns null for a null object; a missing "registerresult" key makes getString throw
	 * JSONException.
	 */
	static public String proceedJSONRegisterResult(JSONObject o) throws JSONException {
		String ret = null;
		if (o != null) {
			ret = o.getString("registerresult");
		}
		return (ret);
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. For a problem the user can fix, it
	 * shows the platform's error dialog; for any other problem it finishes the activity. Both
	 * failure cases return false.
	 */
	static public boolean checkPlayServices(Activity ac) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ac);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, ac, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				ac.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Formats actionTime, which is expected to be a date token, a space and an "H:mm" time token.
	 * If the date token differs from currentTime, it returns the date token alone; otherwise it
	 * returns a 12-hour time.
	 */
	static public String getTime(String currentTime, String actionTime) {
		String[] split = actionTime.split(" ");
		// With currentTime "X" and actionTime "X 14:07:33", hour 14 % 12 = 2 gives "2:07 PM"; hour
		// 0 gives "12:.. AM" and hour 12 gives "12:.. PM". Anything after the minutes is dropped.
		// When the dates match, a missing space or colon throws ArrayIndexOutOfBoundsException,
		// and a non-numeric hour throws NumberFormatException.
		String ret = ((!currentTime.equals(split[0])) ? split[0] : ((Integer.valueOf(split[1].split(":")[0]) % 12 == 0) ? "12" : Integer
				.valueOf(split[1].split(":")[0]) % 12)
				+ ":" + split[1].split(":")[1]
				+ ((Integer.valueOf(split[1].split(":")[0]) >= 12) ? " PM" : " AM"));
		return (ret);
	}

	/**
	 * The file name is the simple class name of AndroidTabLayoutActivity, so renaming that class
	 * points every helper here at a new, empty file.
	 */
	public static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Each getter opens the same file and returns its key's value, or "" for strings and 0 for
	 * ints when unset. linkMasterSlaveSpinners treats a city of 0 as none saved.
	 */
	public static String getName(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString(Commun.GENERAL_NAME, "");
	}

	public static String getEmail(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString(Commun.GENERAL_EMAIL, "");
	}

	public static int getCountry(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getInt(Commun.GENERAL_COUNTRY, 0);
	}

	public static int getCity(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getInt(Commun.GENERAL_CITY, 0);
	}

	public static String getCountryText(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString(Commun.GENERAL_COUNTRY_TEXT, "");
	}

	public static String getCityText(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString(Commun.GENERAL_CITY_TEXT, "");
	}

	public static String getPhoneNumber(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString(Commun.PHONE_NUMBER, "");
	}

	public static int getCurrency(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getInt(Commun.GENERAL_CURRENCY, 0);
	}

	public static String getContacts(Context context) {
		return context.getSharedPreferences(AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString(Commun.GENERAL_CONTACTS, "");
	}

	// Set shared preferences
	public static void setName(Context context, String name) {
		// Each setter writes one key through its own editor and commits synchronously, so setting
		// several fields means several separate writes.
		SharedPreferences.Editor editor = context.getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		editor.putString(Commun.GENERAL_NAME, name);
		editor.commit();
	}

	public static void setEmail(Context context, String email) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		editor.putString(Commun.GENERAL_EMAIL, email);
		editor.commit();
	}

	public static void setCountry(Context context, int country) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		editor.putInt(Commun.GENERAL_COUNTRY, country);
		editor.commit();
	}

	public static void setCity(Context context, int city) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		editor.putInt(Commun.GENERAL_CITY, city);
		editor.commit();
	}

	public static void setCountryText(Context context, String text) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		editor.putString(Commun.GENERAL_COUNTRY_TEXT, text);
		editor.commit();
	}

	public static void setCityText(Context context, String text) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		editor.putString(Commun.GENERAL_CITY_TEXT, text);
		editor.commit();
	}

	public static void setPhoneNumber(Context context, String phone) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		editor.putString(Commun.PHONE_NUMBER, phone);
		editor.commit();
	}

	public static void setCurrency(Context context, int currency) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		editor.putInt(Commun.GENERAL_CURRENCY, currency);
		editor.commit();
	}

	public static void setContacts(Context context, String contacts) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				AndroidTabLayoutActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		editor.putString(Commun.GENERAL_CONTACTS, contacts);
		editor.commit();
	}

	/**
	 * Wires the master spinner so that each selection refills the slave. Action 0 loads
	 * subcategories for the master's associated value, and any other action loads cities. Only
	 * action 1 with autoSetSlave then preselects the saved city.
	 */
	public static void linkMasterSlaveSpinners(final CustomSpinner master, final CustomSpinner slave, final int action,
			final Context context, final boolean autoSetSlave) {
		master.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Id 0 is treated as the reset entry, and the slave is refilled from slave.init()
				// without any request.
				if (id != 0) {
					try {
						// Evenement click : on remplira le spinner
						// 2 en fonction d'un appel JSON.
						GetJsonAsync jsonTask = new GetJsonAsync() {

							@Override
							protected void onPostExecute(JSONObject result) {
								try {
									// Runs after the request finishes and rebuilds the slave's
									// list from whatever proceedJSONResult returns for the result;
									// ParseException and JSONException are only printed.
									Commun.addCustomSpinner(slave.proceedJSONResult(result), slave.getSpinner(), context);
									// Preselection needs a non-null result. A saved city of 0
									// means none is stored, so no key is set.
									if (autoSetSlave && result != null) {
										int retrieved = 0;
										if (action == 1)
											retrieved = Commun.getCity(context);
										// Auto set the spinner
										if (retrieved != 0)
											slave.setKey(slave.getKeyByValue(retrieved));
									}
								} catch (ParseException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};

						// The request object and the context are both passed to execute. A
						// JSONException while building the request is caught below and printed,
						// and the slave is left as it was.
						jsonTask.execute(
								(action == 0)
										? createSubCategoriesJSONObject(master.getValueAssociated())
										: createCitiesJSONObject(master.getValueAssociated()), context);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Evenement raz : on remplira le spinner 2 qui est
					// associé au spinner 1 par default.
					Commun.addCustomSpinner(slave.init(), slave.getSpinner(), context);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Copies the app's favorites.db from the databases folder under the data directory to a file
	 * of the same name at the root of external storage, replacing any existing copy. A toast is
	 * shown only when the copy succeeds.
	 */
	public static void exportDB(Context context) {
		final String SAMPLE_DB_NAME = "favorites.db";

		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();

		// The source path hardcodes the package name. If no file exists there, opening it throws
		// an IOException that is only printed, and no toast appears.
		String currentDBPath = "/data/com.pelrara.android/databases/" + SAMPLE_DB_NAME;
		String backupDBPath = SAMPLE_DB_NAME;
		File currentDB = new File(data, currentDBPath);
		File backupDB = new File(sd, backupDBPath);

		FileChannel src = null;
		FileChannel dst = null;
		try {
			src = new FileInputStream(currentDB).getChannel();
			dst = new FileOutputStream(backupDB).getChannel();
			// Copies src.size() bytes into the destination starting at offset 0.
			dst.transferFrom(src, 0, src.size());
			Toast toast = Toast.makeText(context, "DB Exported!", Toast.LENGTH_LONG);
			toast.show();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both channels are closed whether or not the copy succeeded, and an exception while
			// closing is ignored.
			try {
				if (src != null)
					src.close();
				if (dst != null)
					dst.close();
			} catch (IOException e) {
			}
		}

	}
}
