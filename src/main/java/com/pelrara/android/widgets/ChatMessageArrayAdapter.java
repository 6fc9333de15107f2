/*
 * Adapts a list of ChatMessage objects into chat bubbles for a list view, inflating the
 * chatmessagelayout row once and reusing it through a ViewHolder kept in the row's tag. Each call
 * to getView restyles the recycled row for the message's side, builds its text and fills in a time
 * label, so nothing from a previous message carries over. The infos list is the same list handed
 * to the ArrayAdapter superclass, so positions line up with the adapter's items.
 */
package com.pelrara.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrara.android.R;
import com.pelrara.android.notifications.GcmIntentService;
import com.pelrara.android.shared.ChatMessage;
import com.pelrara.android.shared.Commun;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatMessageArrayAdapter extends ArrayAdapter<ChatMessage> {
	private final Context context;
	private ArrayList<ChatMessage> infos = new ArrayList<ChatMessage>();
	LayoutInflater mInflater;

	public ChatMessageArrayAdapter(Context context, ArrayList<ChatMessage> dataInput) {
		super(context, R.layout.chatmessagelayout, dataInput);
		this.context = context;
		this.infos = dataInput;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Caches the two TextViews of a row so a recycled view skips findViewById.
	 */
	static class ViewHolder { 
	    TextView message; 
	    TextView time;    
	} 
	
	@Override
	public boolean isEnabled(int position){
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A convertView without a tag was not built here, so a fresh row is inflated instead of
		// casting an unknown tag.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			
			convertView = mInflater.inflate(R.layout.chatmessagelayout, parent, false);
			holder.message = (TextView) convertView.findViewById(R.id.chatmessage_message);
			holder.time = (TextView) convertView.findViewById(R.id.chatmessage_time);
			convertView.setTag(holder);
		}
		
		// set layout according to being from me?
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)holder.message.getLayoutParams();
		RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams)holder.time.getLayoutParams();
		
		// Both branches set all four margins, the background and the text color, because a
		// recycled row may still hold the other side's styling. Messages marked for me leave a
		// 75-pixel gap on the right; the rest leave it on the left.
		if(infos.get(position).getForMe()){
			param.setMargins(5, 15, 75, 15);
			param2.setMargins(5, 10, 85, 5);
			holder.message.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corners_and_padding_left));
			holder.message.setTextColor(Color.parseColor("#000000"));
		}else{
			param.setMargins(75, 15, 5, 15);
			param2.setMargins(75, 10, 15, 5);
			holder.message.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corners_and_padding_right));
			holder.message.setTextColor(Color.parseColor("#FFFFFF"));
		}
		holder.message.setLayoutParams(param);
		holder.time.setLayoutParams(param2);
		
		// set message
		if(infos.get(position).getCanChat() == null)
			holder.message.setText(infos.get(position).getMessage());
		else{
			String text = context.getApplicationContext().getString(R.string.replyToYourAdsComposedNotifications, infos.get(position).getAdTitle() )  + "\n\n";
			text += context.getApplicationContext().getString(R.string.simpleWroteNotifications, infos.get(position).getCorrespondantName().toUpperCase()) + "\n\n";
			text += infos.get(position).getMessage();
			holder.message.setText(text);
		}
		
		// set time
		String time = Commun.getTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 
				infos.get(position).getTimeAction());
		// A ten-character result from Commun.getTime is replaced by the localized sent-on prefix
		// plus the date from GcmIntentService.parseDate; any other result is shown as is.
		if(time.length() == 10){
			// date
			String date = context.getApplicationContext().getString(R.string.sentOnNotifications) + " " + 
					GcmIntentService.parseDate(infos.get(position).getTimeAction(), context);
			// Drops the last three characters of the formatted date string before display.
			date = date.substring(0, date.length() - 3);
			holder.time.setText(date);
			holder.time.setVisibility(View.VISIBLE);
		}else{
			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(time);
		}
		
		return convertView;
	}
}
