/*
 * Renders ad listings as list rows: for each AdsInfo, getView inflates a new row, fills title,
 * detail, date, location and price, starts an image download when the ad has a picture, and puts
 * icons chosen by screen density behind the date and location. Entries whose adID equals
 * Commun.PUB_AD get a bare View instead. Title and detail are shortened with "..." by runnables
 * posted to each TextView, which run after layout. The list given to the constructor is the same
 * one held by ArrayAdapter, so changes to it appear on the next getView.
 */
package com.pelrara.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrara.android.R;
import com.pelrara.android.shared.AdsInfo;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.DownloadImagesTask;

import java.util.ArrayList;
import java.util.Locale;

public class AdsArrayAdapter extends ArrayAdapter<AdsInfo> {

	private final Context context;
	/**
	 * Holds the same list instance passed to super; getView indexes it by position.
	 */
	private ArrayList<AdsInfo> infos = new ArrayList<AdsInfo>();

	static class ViewHolder {
		TextView title;
		TextView artist;
		TextView download;
		TextView sponsored;
		ImageView imageView;
		ImageView flag;
		ImageView pepper;
	}

	public AdsArrayAdapter(Context context, ArrayList<AdsInfo> infos) {
		super(context, R.layout.adslayout, infos);
		this.context = context;
		this.infos = infos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts as a bare View so a non-null row is returned even when the branch below is
		// skipped.
		View rowView = new View(context);
		// Entries with ad id -10 get an empty row view
		if (infos.get(position).adID != Commun.PUB_AD) {
			// Each call inflates a new row rather than reusing convertView.
			rowView = inflater.inflate(R.layout.adslayout, parent, false);

			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			if (infos.get(position).hasPic != 0) {
				// The remote path and a cache key are both built from adID (adID 42 gives the key
				// "ad_42_1_s") and stored as tags before execute, so the image task gets them
				// along with the ImageView.
				imageView
						.setTag(
								R.string.imageTagOne,
								"http://media.adsite.example/annonces/"
										+ infos.get(position).adID
										+ "_1_s.jpg");
				imageView.setTag(R.string.imageTagTwo, "ad_"
						+ infos.get(position).adID + "_1_s");
				new DownloadImagesTask().checkIfImageInCache().execute(imageView);
			}

			// White is set first on every row and then replaced by light blue for promo ads.
			rowView.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor("#FFFFFF")));
			if (infos.get(position).isPromo)
				rowView.setBackgroundDrawable(new ColorDrawable(Color
						.parseColor("#BDEDFF")));
			final TextView title = (TextView) rowView.findViewById(R.id.title);
			// Uppercases the first character and lowercases the rest, so "HELLO World" becomes
			// "Hello world", then passes it to Commun.removeRetourChariot.
			title.setText(Commun.removeRetourChariot("" + infos.get(position).title.toUpperCase(Locale.getDefault()).charAt(0) + infos.get(position).title.toLowerCase(Locale.getDefault()).substring(
					1, infos.get(position).title.length())));
			// Line count and layout are only valid after layout, hence the post. When the title
			// wraps to exactly two lines, it keeps text up to 3 characters before the end of line
			// one plus "...": a first line ending at index 20 keeps 17 characters.
			title.post(new Runnable() {
				@Override
				public void run() {
					if (title.getLineCount() == 2) {
						int lineEndIndex = title.getLayout().getLineEnd(0);
						String text = title.getText().subSequence(0,
								lineEndIndex - 3)
								+ "...";
						title.setText(text);
					}

				}
			});
			
			final TextView details = (TextView) rowView.findViewById(R.id.details);
			details.setText(Commun.removeRetourChariot(infos.get(position).detail));
			details.post(new Runnable() {
				@Override
				public void run() {
					// Unlike the title, the cut point is the end of the second line: if it ends at
					// index 60, 57 characters plus "..." remain.
					if (details.getLineCount() == 2) {
						int lineEndIndex = details.getLayout().getLineEnd(1);
						String text = details.getText().subSequence(0,
								lineEndIndex - 3)
								+ "...";
						details.setText(text);
					}

				}
			});

			final TextView date = (TextView) rowView.findViewById(R.id.date);
			// For promo ads this date text is replaced below by the sponsored label.
			date.setText(Commun.returnDate(infos.get(position).postDate, context));

			final TextView location = (TextView) rowView
					.findViewById(R.id.location);
			location.setText("" + infos.get(position).city + ", "
					+ infos.get(position).country);

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			Bitmap clockBitmap = null;
			Bitmap locationBitmap = null;

			int densityDpi = metrics.densityDpi;
			// High density and any density not listed use the _l icons; medium and low use the
			// plain ones.
			if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
				clockBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.clock_l);
				locationBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.location_l);
			} else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
				clockBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.clock);
				locationBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.location);
			} else if (densityDpi == DisplayMetrics.DENSITY_LOW) {
				clockBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.clock);
				locationBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.location);
			} else {
				clockBitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.clock_l);
				locationBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.location_l);
			}

			BitmapDrawable clock = new BitmapDrawable(clockBitmap);

			clock.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			// Promo rows drop the clock icon and show the sponsored label in the date field
			// instead.
			if (infos.get(position).isPromo) {
				date.setBackgroundDrawable(null);
				date.setText(Commun.sponsored(context));
			} else
				date.setBackgroundDrawable(clock);

			BitmapDrawable location_icon = new BitmapDrawable(locationBitmap);
			location_icon.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			location.setBackgroundDrawable(location_icon);

			TextView priceinfo = (TextView) rowView.findViewById(R.id.priceinfo);
			// Formatting, including the case with no price, is left to Commun.priceFormat, which
			// gets the priceExist flag.
			priceinfo.setText(Commun.priceFormat(infos.get(position).priceExist, infos.get(position).price, infos.get(position).currency, context));

		}

		return rowView;
	}

}
