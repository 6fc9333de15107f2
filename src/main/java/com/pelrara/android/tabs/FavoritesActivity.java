/*
 * Lists the user's favorite ads: the ids stored locally go to the server in one request, and the
 * answer is parsed into AdsInfo rows marked as favorites. loadFavorites runs on creation and again
 * on each NEW_FAVORITES broadcast, replacing the contents of the list the adapter shares. An empty
 * id list shows the no-favorites text without contacting the server.
 */
package com.pelrara.android.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelrara.android.AdsDetailsActivity;
import com.pelrara.android.MyReceiver;
import com.pelrara.android.R;
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.AdsInfo;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;
import com.pelrara.android.widgets.AdsArrayAdapter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Favorites tab: the stored favorites, fetched from the server by their ids.
 */
public class FavoritesActivity extends SherlockActivity {

	/**
	 * Shared with the adapter; every reload clears and refills this same list.
	 */
	private ArrayList<AdsInfo> infos = new ArrayList<AdsInfo>();
	private AdsArrayAdapter adapter;
	private TextView favoritesInfo;
	private PelraraDataSource datasource;
	private MyReceiver receiver;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorites);
		datasource = new PelraraDataSource(this);

		favoritesInfo = (TextView) findViewById(R.id.favorites_info);
		ListView listView = (ListView) findViewById(R.id.favorites_listview);
		adapter = new AdsArrayAdapter(this, infos);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in = new Intent(getApplicationContext(),
						AdsDetailsActivity.class);
				in.putExtra("info", (Serializable) infos.get(position));
				startActivity(in);
			}
		});

		receiver = new MyReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadFavorites();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Commun.NEW_FAVORITES);
		// Registered on this context, not through LocalBroadcastManager, so it hears a plain
		// sendBroadcast; onDestroy removes it.
		registerReceiver(receiver, filter);

		loadFavorites();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void loadFavorites() {
		String ids = datasource.getAllFavoritesToStringList();
		// An empty string means nothing is stored; the list is cleared here because rows from an
		// earlier load may remain.
		if (ids.equals("")) {
			infos.clear();
			adapter.notifyDataSetChanged();
			favoritesInfo.setText(getString(R.string.noFavorites));
			favoritesInfo.setVisibility(View.VISIBLE);
			return;
		}
		try {
			new GetJsonAsync() {
				final ProgressDialog proDial = new ProgressDialog(
						Commun.getRightContextProgressDialog(FavoritesActivity.this));

				protected void onPreExecute() {
					favoritesInfo.setVisibility(View.GONE);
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
					// Cleared before parsing, so a failed or empty answer leaves no favorites on
					// screen.
					infos.clear();
					if (result != null) {
						try {
							JSONArray jArray = result.getJSONArray("ads");
							for (int i = 0; i < jArray.length(); i++) {
								// Each ad is parsed on its own, so one malformed entry is skipped
								// while the rest are shown.
								try {
									AdsInfo favorite = AdsActivity
											.parseJSONToOneAdsInfo(jArray.getJSONObject(i));
									favorite.isFavorites = true;
									infos.add(favorite);
								} catch (JSONException e) {
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (!connectionAvailable) {
						// The no-connection text appears only when there was no result and
						// connectionAvailable is false; any other null result shows an empty list
						// with no message.
						favoritesInfo.setText(getString(R.string.noConnection));
						favoritesInfo.setVisibility(View.VISIBLE);
					}
					adapter.notifyDataSetChanged();
				}
			}.execute(Commun.createFavoritesJSONObject(ids), this);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
}
