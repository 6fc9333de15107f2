// Working replacement, for tests and runs on this machine, of the servers the app talks to and
// that can't be had here: the classifieds server (POST /projetfinbacc_gt/JsonStuffsAnd, over TLS
// on port 443 only), its picture and video host (GET /annonces/...) and the geo-IP service
// (GET /json/) on port 80. stubs/hosts points their host names at 127.0.0.1. The TLS certificate,
// for www.adsite.example, is stubs/server.p12, which the test JVM also trusts. State lives in
// memory, seeded from stubs/server-data.json and stubs/server-media/. Mail and push services are
// not rebuilt: what they would send is printed, and kept in the outbox.
package com.pelrara.stubs;

import com.pelrara.android.shared.Crypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request handlers run on the HTTP servers' threads, so the ad, media, device and location maps
 * are read and changed under this instance's lock: answer is called inside synchronized (this),
 * and reset, ad, location, media and activate lock the same monitor.
 */
public class ReplacementServer {
	static final String DATA = "stubs/server-data.json";
	static final String MEDIA = "stubs/server-media";
	static final String CERTIFICATE = "stubs/server.p12";
	static final char[] CERTIFICATE_PASSWORD = "replacement".toCharArray();
	static final String MEDIA_URL = "http://www.media-host.example/annonces/";
	static final int PAGE = 10;

	/**
	 * Set only after both servers have started, so every later start call returns this same
	 * instance.
	 */
	private static ReplacementServer running;

	/** What the mail and push services would have sent, one line each. */
	public final List<String> outbox = new ArrayList<String>();
	/**
	 * The seeded entries in ads are the same JSONObjects inside this parsed array, so edits to
	 * them last until reset parses the file again.
	 */
	private JSONObject data;
	/**
	 * A TreeMap keeps ads in ascending adID order, and search keeps that order for ads posted in
	 * the same second because its sort is stable.
	 */
	private final Map<Integer, JSONObject> ads = new TreeMap<Integer, JSONObject>();
	private final Map<String, byte[]> media = new HashMap<String, byte[]>();
	private final Map<String, String> devices = new HashMap<String, String>();
	private final Map<String, String> locations = new HashMap<String, String>();
	/**
	 * reset raises these to one past the highest seeded id but never lowers them.
	 */
	private int nextAdID, nextDeviceID;
	private long lastMessageID;

	/** Starts the server once for the whole JVM, and returns it with its seeded state. */
	public static synchronized ReplacementServer start() throws IOException, JSONException, GeneralSecurityException {
		if (running == null) {
			ReplacementServer server = new ReplacementServer();
			server.reset();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get(CERTIFICATE))) {
				keys.load(in, CERTIFICATE_PASSWORD);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, CERTIFICATE_PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			// Only key managers are given, so the server presents the certificate from the PKCS12
			// file; the null trust managers and null random source take the platform defaults.
			tls.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			// HttpServer contexts match by path prefix, so each handler also takes any longer path
			// under its context.
			https.createContext("/projetfinbacc_gt/JsonStuffsAnd", server::classifieds);
			https.start();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			http.createContext("/annonces/", server::media);
			http.createContext("/json/", server::geoIP);
			http.createContext("/activate", server::activate);
			http.start();
			running = server;
		}
		return running;
	}

	/** Forgets everything done since the start: back to the seeded state. */
	public synchronized void reset() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
		ads.clear();
		media.clear();
		devices.clear();
		locations.clear();
		outbox.clear();
		// Seconds since the epoch are the unit of postedAt; a seeded ageSeconds of 3600 yields an
		// ad posted an hour before this reset, so seed ages stay relative to every reset.
		long now = System.currentTimeMillis() / 1000;
		JSONArray seeds = data.getJSONArray("ads");
		for (int i = 0; i < seeds.length(); i++) {
			JSONObject ad = seeds.getJSONObject(i);
			int id = ad.getInt("adID");
			ad.put("postedAt", now - ad.getLong("ageSeconds"));
			// getvideourl hands out a video URL only when the caller sends this same hash.
			ad.put("urlHash", "hash" + id);
			JSONArray pictures = ad.optJSONArray("pictures");
			// Picture n of the seed is the nth listed file, counted from 1, and hasPic becomes the
			// number of files.
			for (int n = 1; pictures != null && n <= pictures.length(); n++)
				storePicture(id, n, Files.readAllBytes(Paths.get(MEDIA, pictures.getString(n - 1))));
			ad.put("hasPic", pictures == null ? 0 : pictures.length());
			if (ad.has("video"))
				media.put(ad.getString("video"), Files.readAllBytes(Paths.get(MEDIA, ad.getString("video"))));
			ads.put(id, ad);
			nextAdID = Math.max(nextAdID, id + 1);
		}
		JSONObject seeded = data.getJSONObject("devices");
		for (Iterator<String> it = seeded.keys(); it.hasNext();) {
			String id = it.next();
			devices.put(id, seeded.getString(id));
			// Device ids in the seed must be decimal, or parseInt throws and reset fails.
			nextDeviceID = Math.max(nextDeviceID, Integer.parseInt(id) + 1);
		}
	}

	public synchronized JSONObject ad(int adID) {
		return ads.get(adID);
	}

	public synchronized String location(String deviceID) {
		return locations.get(deviceID);
	}

	private void storePicture(int adID, int n, byte[] jpeg) {
		// The full picture and its _s variant share the same bytes; no smaller image is made.
		media.put(adID + "_" + n + ".jpg", jpeg);
		media.put(adID + "_" + n + "_s.jpg", jpeg);
	}

	private void send(String line) {
		outbox.add(line);
		System.out.println("[replacement server] " + line);
	}

	// The classifieds server: encrypted JSON in, encrypted JSON out
	private void classifieds(HttpExchange exchange) throws IOException {
		byte[] reply = new byte[0];
		int status = 400;
		try {
			JSONObject request = new JSONObject(Crypto.realDecrypt(read(exchange.getRequestBody()).trim()));
			// A request counts only when queryID decrypts to its own time field; otherwise, as
			// with a parse or decrypt failure or an unknown action, the reply is status 400 with
			// an empty body.
			if (request.getString("time").equals(Crypto.realDecrypt(request.getString("queryID")))) {
				JSONObject answer;
				synchronized (this) {
					answer = answer(request);
				}
				if (answer != null) {
					reply = Crypto.realEncrypt(answer.toString()).getBytes(StandardCharsets.UTF_8);
					status = 200;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 400;
		}
		respond(exchange, status, reply, "text/plain");
	}

	JSONObject answer(JSONObject q) throws JSONException {
		String action = q.getString("action");
		JSONObject r = new JSONObject();
		switch (action) {
		case "ping":
			return r.put("ping", true);
		case "validateVersion":
			// versionAndPlatform carries the version before "--", so a value like 2.3--android
			// compares 2.3.
			String version = q.getString("versionAndPlatform").split("--")[0];
			return r.put("result", compareVersions(version, data.getString("lowestAcceptedVersion")) >= 0);
		case "registerdevice":
			String id = String.valueOf(nextDeviceID++);
			devices.put(id, q.getString("deviceid"));
			return r.put("registerresult", id);
		case "addlocationinfos":
			// deviceid arrives as a number here but is keyed as a string, matching the ids that
			// registerdevice hands out.
			locations.put(String.valueOf(q.getInt("deviceid")), q.getString("locationinfos"));
			return r.put("result", true);
		case "getCategories":
			return r.put("cat", keyValues(data.getJSONArray("categories")));
		case "getSubCategories":
			// An unknown category id gives an empty subcategory list, because find returns an
			// empty array.
			return r.put("subcat", keyValues(find(data.getJSONArray("categories"), q.getInt("cat"), "sub")));
		case "getCountries":
			return r.put("countries", keyValues(data.getJSONArray("countries")));
		case "getCities":
			return r.put("cities", keyValues(find(data.getJSONArray("countries"), q.getInt("country"), "cities")));
		case "getCurrencies":
			return r.put("currencies", keyValues(data.getJSONArray("currencies")));
		case "getOffers":
			return page(search(q), 0);
		case "getNextOffers":
			// index is the end position the previous page returned, so paging continues where the
			// last page stopped.
			return page(search(q), q.getInt("index"));
		case "getByIDs":
			List<JSONObject> found = new ArrayList<JSONObject>();
			// Ids are kept in the order given; non-numeric entries and unknown or unlisted ads are
			// skipped, and a repeated id is returned twice.
			for (String adID : q.getString("list").split(","))
				if (adID.matches("\\d+") && listed(ads.get(Integer.parseInt(adID))))
					found.add(ads.get(Integer.parseInt(adID)));
			return page(found, 0);
		case "increaseViews":
			// The view count is replaced by the sent value, not incremented; an unknown adID
			// throws, and the request ends with 400.
			ads.get(q.getInt("adID")).put("numberView", q.getInt("nbrViews"));
			return r.put("result", true);
		case "incrementvideoviews":
			JSONObject viewed = ads.get(q.getInt("adID"));
			viewed.put("videoViews", viewed.optInt("videoViews") + 1);
			return r.put("result", true);
		case "getvideourl":
			JSONObject withVideo = ads.get(q.getInt("adID"));
			boolean known = withVideo != null && withVideo.has("video") && withVideo.getString("urlHash").equals(q.optString("urlHash"));
			return r.put("result", known ? MEDIA_URL + withVideo.getString("video") : "");
		case "postOffer":
			return r.put("result", post(q));
		case "uploadPicture":
			JSONObject pictured = ads.get(q.getInt("adID"));
			if (pictured == null)
				return r.put("result", false);
			storePicture(q.getInt("adID"), q.getInt("pictureID"), Base64.getDecoder().decode(q.getString("imageInString")));
			// hasPic counts accepted uploads, so sending the same pictureID twice adds two.
			pictured.put("hasPic", pictured.getInt("hasPic") + 1);
			return r.put("result", true);
		case "setAsSold":
		case "deleteAd":
			JSONObject owned = ads.get(q.getInt("adID"));
			// Sold, deleted or inactive ads fail the check, so once either action succeeds on an
			// ad, neither succeeds on it again.
			boolean matches = listed(owned) && owned.getString("password").equals(q.getString("actioncode"));
			if (matches)
				owned.put(action.equals("setAsSold") ? "sold" : "deleted", true);
			return r.put("result", matches);
		case "sendMessage":
			JSONObject about = ads.get(q.getInt("adID"));
			send("MAIL to " + q.getString("recipientemail") + ": " + q.getString("name") + " <" + q.getString("senderemail")
					+ "> about \"" + q.getString("title") + "\": " + q.getString("message"));
			// The push carries the stored ad's title, or the request's title when the adID is
			// unknown.
			push(q.getString("ownerdeviceid"), q, about == null ? q.getString("title") : about.getString("title"));
			return r.put("result", true);
		case "sendReplyChat":
			push(q.getString("ownerdeviceid"), q, q.getString("title"));
			return r.put("result", true);
		case "getunkmsgid":
			return r.put("result", newMessageID());
		case "contactUs":
			send("MAIL to team: " + q.getString("name") + " <" + q.getString("email") + ">: " + q.getString("message"));
			return r.put("result", "1");
		case "suggestAFriend":
			send("MAIL to " + q.getString("friendEmail") + ": " + q.getString("myName") + " recommends Pelrara to "
					+ q.getString("friendName"));
			return r.put("result", true);
		default:
			return null;
		}
	}

	/**
	 * Only registered devices may post; an empty title or details, or a title over 100 characters,
	 * is refused; an address listed in emailsToConfirm gets its ad once the mailed link is opened.
	 */
	private int post(JSONObject q) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		// The checks run in this order, so an unregistered device gets -500 even with a bad title;
		// deviceid is compared with the keys of devices, which are the ids the server gave.
		if (!devices.containsKey(q.getString("deviceid")))
			return -500;
		if (q.getString("title").isEmpty() || q.getString("title").length() > 100 || q.getString("details").isEmpty())
			return -5;
		// The 600-second window also counts sold, deleted and inactive ads: a same-titled ad from
		// this device posted 599 seconds ago blocks the post, and one 600 seconds old does not.
		for (JSONObject ad : ads.values())
			if (ad.getString("deviceid").equals(q.getString("deviceid")) && ad.getString("title").equals(q.getString("title"))
					&& now - ad.getLong("postedAt") < 600)
				return -501;
		// The id is taken before the confirmation check, so an ad waiting for activation still
		// uses up a number.
		int id = nextAdID++;
		// The first eight characters of a random UUID string, all hex digits, become the password
		// that setAsSold and deleteAd check.
		String password = UUID.randomUUID().toString().substring(0, 8);
		JSONObject ad = new JSONObject();
		for (String field : new String[] { "cat", "subCat", "country", "city", "price", "currency", "platform" })
			ad.put(field, q.getInt(field));
		for (String field : new String[] { "title", "contact", "email", "lang", "deviceid" })
			ad.put(field, q.getString(field));
		ad.put("adID", id).put("detail", q.getString("details")).put("priceexist", q.getInt("priceExist"))
				.put("canchat", q.getBoolean("canchat")).put("postedAt", now).put("numberView", 0).put("hasPic", 0)
				.put("password", password).put("urlHash", "hash" + id);
		ads.put(id, ad);
		// Searching the array's JSON text for the quoted address matches only a whole element, so
		// a listed address that merely ends with this one does not count.
		if (data.getJSONArray("emailsToConfirm").toString().contains("\"" + q.getString("email") + "\"")) {
			// inactive hides the ad from search and getByIDs until the mailed activate link
			// removes it.
			ad.put("inactive", true);
			send("MAIL to " + q.getString("email") + ": open http://www.adsite.example/activate?ad=" + id + " to publish \""
					+ q.getString("title") + "\", its password is " + password);
			return -1000;
		}
		send("MAIL to " + q.getString("email") + ": your ad " + id + " \"" + q.getString("title") + "\" is online, its password is "
				+ password);
		return id;
	}

	private void push(String deviceID, JSONObject q, String adTitle) throws JSONException {
		String registration = devices.get(deviceID);
		// Messages to a device the server does not know are dropped without an error, and the
		// caller still answers true.
		if (registration == null)
			return;
		JSONObject extras = new JSONObject().put("action", "message").put("adTitle", adTitle).put("sdrName", q.getString("name"))
				.put("msg", q.getString("message")).put("adID", String.valueOf(q.getInt("adID")))
				.put("sdrDvcID", q.getString("senderDeviceID")).put("sdrPlat", String.valueOf(q.getInt("senderPlatform")))
				.put("unkMsgID", newMessageID()).put("canChat", String.valueOf(q.getBoolean("canChat")));
		send("PUSH to " + registration + ": " + extras);
	}

	private String newMessageID() {
		// Ids are strictly increasing even within one millisecond: with last 500 and a clock of
		// 400, the next id is 501.
		lastMessageID = Math.max(lastMessageID + 1, System.currentTimeMillis());
		return String.format(Locale.US, "%015d", lastMessageID);
	}

	private boolean listed(JSONObject ad) {
		// Missing flags read as false, so seeded ads without them are listed.
		return ad != null && !ad.optBoolean("sold") && !ad.optBoolean("deleted") && !ad.optBoolean("inactive");
	}

	private List<JSONObject> search(JSONObject q) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		// An empty searchQuery splits into one empty word, which every text contains, so only the
		// cat, subCat, country and city filters apply.
		String[] words = q.optString("searchQuery").toLowerCase(Locale.ROOT).trim().split("\\s+");
		for (JSONObject ad : ads.values()) {
			boolean match = listed(ad);
			for (String field : new String[] { "cat", "subCat", "country", "city" })
				match &= q.getInt(field) == 0 || q.getInt(field) == ad.getInt(field);
			String text = (ad.getString("title") + " " + ad.getString("detail")).toLowerCase(Locale.ROOT);
			for (String word : words)
				match &= text.contains(word);
			if (match)
				found.add(ad);
		}
		found.sort((a, b) -> Long.compare(b.optLong("postedAt"), a.optLong("postedAt")));
		return found;
	}

	private JSONObject page(List<JSONObject> found, int start) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		JSONArray page = new JSONArray();
		// With 23 matches, start 0 gives ads 0 to 9, index 10 and gotNext true; start 20 gives ads
		// 20 to 22, index 23 and gotNext false. A start beyond the list gives an empty page.
		int end = Math.min(found.size(), start + PAGE);
		for (int i = start; i < end; i++) {
			JSONObject ad = found.get(i);
			JSONObject shown = new JSONObject();
			for (String field : new String[] { "adID", "title", "numberView", "hasPic", "contact", "email", "deviceid", "platform",
					"price", "currency", "priceexist", "canchat", "lang", "urlHash" })
				shown.put(field, ad.get(field));
			// postDate is the ad's age in seconds, and category and place ids are turned into
			// names, with "" for an unknown id.
			shown.put("detail", ad.getString("detail")).put("postDate", now - ad.getLong("postedAt"))
					.put("cat", name(data.getJSONArray("categories"), ad.getInt("cat"), null, 0))
					.put("subCat", name(data.getJSONArray("categories"), ad.getInt("cat"), "sub", ad.getInt("subCat")))
					.put("country", name(data.getJSONArray("countries"), ad.getInt("country"), null, 0))
					.put("city", name(data.getJSONArray("countries"), ad.getInt("country"), "cities", ad.getInt("city")))
					.put("ispromo", false).put("hasvideo", ad.has("video"));
			page.put(shown);
		}
		return new JSONObject().put("adsNumber", found.size()).put("index", end).put("gotNext", end < found.size()).put("ads", page);
	}

	private static JSONArray find(JSONArray parents, int id, String children) throws JSONException {
		for (int i = 0; i < parents.length(); i++)
			if (parents.getJSONObject(i).getInt("id") == id)
				return parents.getJSONObject(i).getJSONArray(children);
		return new JSONArray();
	}

	private static String name(JSONArray parents, int id, String children, int childID) throws JSONException {
		// With children null, the id is looked up among the parents themselves; otherwise childID
		// is looked up among that parent's children.
		JSONArray list = children == null ? parents : find(parents, id, children);
		int wanted = children == null ? id : childID;
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getInt("id") == wanted)
				return list.getJSONObject(i).getString("name");
		return "";
	}

	private static JSONArray keyValues(JSONArray list) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++)
			out.put(new JSONObject().put("key", list.getJSONObject(i).getString("name")).put("value", list.getJSONObject(i).getInt("id")));
		return out;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing or non-numeric parts count as 0, so 2.1 equals 2.1.0, 2.10 is above 2.9, and
			// a part like 1a compares as 0.
			int d = Integer.compare(i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0,
					i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	// The picture and video host
	private void media(HttpExchange exchange) throws IOException {
		byte[] file;
		synchronized (this) {
			// The path after /annonces/ is the media key, such as 5_1.jpg or 5_1_s.jpg for the
			// first picture of ad 5.
			file = media.get(exchange.getRequestURI().getPath().substring("/annonces/".length()));
		}
		if (file == null)
			respond(exchange, 404, new byte[0], "text/plain");
		else
			respond(exchange, 200, file, file.length > 2 && file[0] == (byte) 0xFF ? "image/jpeg" : "video/mp4");
	}

	// The link of the activation mail publishes the ad
	private void activate(HttpExchange exchange) throws IOException {
		// With no query, String.valueOf yields "null", which fails the pattern and gets a 404.
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		JSONObject ad;
		synchronized (this) {
			ad = query.matches("ad=\\d+") ? ads.get(Integer.parseInt(query.substring(3))) : null;
			if (ad != null)
				ad.remove("inactive");
		}
		respond(exchange, ad == null ? 404 : 200, (ad == null ? "Unknown ad" : "Ad published").getBytes(StandardCharsets.UTF_8), "text/plain");
	}

	// The geo-IP service: the caller's location, by the caller's address
	private void geoIP(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		JSONObject place = data.optJSONObject("geoip").optJSONObject(address);
		if (place == null)
			respond(exchange, 404, new byte[0], "text/plain");
		else
			respond(exchange, 200, place.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void respond(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpExchange there is no body, so an empty reply is sent with no
		// content; the stream is still closed to end the exchange.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
