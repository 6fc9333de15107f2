/*
 * Renders conversation previews: getView reuses convertView when it carries a ViewHolder, and
 * otherwise inflates messagepreviewlayout and stores a new holder with its five child views as the
 * row's tag. Each call then rebinds every field from the ChatMessage at that position, so a
 * recycled row keeps nothing from its last use: ad title (or a placeholder when chat isn't
 * possible), last message, unread dot, correspondent name and time. Title and message are
 * shortened with "..." by runnables posted after layout, and the name gets an avatar background
 * chosen by screen density.
 */
package com.pelrara.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import com.pelrara.android.shared.ChatMessage;
import com.pelrara.android.shared.Commun;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {

	private final Context context;
	private ArrayList<ChatMessage> infos = new ArrayList<ChatMessage>();
	/**
	 * Created once in the constructor and reused for every row inflated.
	 */
	LayoutInflater mInflater;

	static class ViewHolder {
		TextView adTitle;
		TextView lastMessage;
		ImageView alreadyRead;
		TextView userName;
		TextView time;
	}

	public ChatArrayAdapter(Context context, ArrayList<ChatMessage> infos) {
		super(context, R.layout.messagepreviewlayout, infos);
		this.context = context;
		this.infos = infos;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Reuse the recycled row when it already carries a holder
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.messagepreviewlayout,
					parent, false);
			holder.adTitle = (TextView) convertView
					.findViewById(R.id.messagepreviewadtitle);
			holder.lastMessage = (TextView) convertView
					.findViewById(R.id.messagepreviewmessage);
			holder.alreadyRead = (ImageView) convertView
					.findViewById(R.id.messagepreviewalreadyread);
			holder.userName = (TextView) convertView
					.findViewById(R.id.messagepreviewcorname);
			holder.time = (TextView) convertView
					.findViewById(R.id.messagepreviewtime);
			// Tagging the row makes a later call with this recycled view take the reuse branch
			// above.
			convertView.setTag(holder);
		}

		// Both branches set the typeface as well as the text, so a recycled row never keeps bold
		// or italic from another entry.
		if (infos.get(position).getCanChat()) {
			holder.adTitle.setText(Commun.removeRetourChariot("" + infos.get(position).getAdTitle().toUpperCase(Locale.getDefault()).charAt(0) + infos.get(position).getAdTitle().toLowerCase(Locale.getDefault()).substring(
					1, infos.get(position).getAdTitle().length())));
			holder.adTitle.setTypeface(null, Typeface.BOLD);
		} else {
			holder.adTitle.setText(context.getApplicationContext().getString(
					R.string.userswithnochat));
			holder.adTitle.setTypeface(null, Typeface.ITALIC);
		}

		// holder is assigned in two branches, so it can't be captured by the anonymous Runnables;
		// this final copy can.
		final ViewHolder finalHolder = holder;
		holder.adTitle.post(new Runnable() {
			@Override
			public void run() {
				// Runs after layout; a title of exactly two lines is cut 3 characters before the
				// end of line one and "..." is added.
				if (finalHolder.adTitle.getLineCount() == 2) {
					int lineEndIndex = finalHolder.adTitle.getLayout().getLineEnd(0);
					String text = finalHolder.adTitle.getText().subSequence(0,
							lineEndIndex - 3)
							+ "...";
					finalHolder.adTitle.setText(text);
				}

			}
		});

		holder.lastMessage.setText(Commun.removeRetourChariot(infos.get(position).getMessage()));
		holder.lastMessage.post(new Runnable() {
			@Override
			public void run() {
				if (finalHolder.lastMessage.getLineCount() == 2) {
					// The message is cut at the end of the second line, so a second line ending at
					// index 80 keeps 79 characters minus 2, that is 77, plus "...".
					int lineEndIndex = finalHolder.lastMessage.getLayout().getLineEnd(1);
					String text = finalHolder.lastMessage.getText().subSequence(0,
							lineEndIndex - 3)
							+ "...";
					finalHolder.lastMessage.setText(text);
				}

			}
		});

		// The dot's visibility is set in both cases so recycled rows show the right read state.
		holder.alreadyRead.setImageBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.circle));
		if (infos.get(position).getAlreadyRead())
			holder.alreadyRead.setVisibility(View.GONE);
		else
			holder.alreadyRead.setVisibility(View.VISIBLE);

		String correspondantName = infos.get(position).getCorrespondantName();
		// A null or empty name falls back to the R.string.unknown text.
		holder.userName.setText(correspondantName != null
				&& !correspondantName.equals("") ? correspondantName
				: context.getString(R.string.unknown));

		// Passes today's date as yyyy-MM-dd text together with the message's time value to
		// Commun.getTime, which produces the shown time.
		holder.time.setText(Commun.getTime(
				new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				infos.get(position).getTimeAction()));

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		Bitmap bitmap = null;

		int densityDpi = metrics.densityDpi;
		// High density and unlisted densities use useravatar_l; medium and low use useravatar.
		if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.useravatar_l);
		} else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.useravatar);
		} else if (densityDpi == DisplayMetrics.DENSITY_LOW) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.useravatar);
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.useravatar_l);
		}

		BitmapDrawable avatar = new BitmapDrawable(bitmap);
		avatar.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		holder.userName.setBackgroundDrawable(avatar);

		return convertView;
	}

}
