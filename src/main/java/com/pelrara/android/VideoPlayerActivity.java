/*
 * Plays a video from a URL passed in the launching intent and keeps replaying it until the user
 * leaves. onCreate reads the "VIDEO_URL" and "info" extras and styles the action bar, then calls
 * loop. loop reports a view through a background request and prepares the VideoView; each finished
 * playback calls loop again, so every replay counts another view. A playback error ends this cycle
 * with a modal dialog that closes the activity.
 */
package com.pelrara.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelrara.android.shared.AdsInfo;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends SherlockActivity {

	private String videoPath = "";
	private VideoView player;
	private AdsInfo infos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoplayer);
		
		// Both extras are needed: videoPath goes straight to the player, and infos supplies the ad
		// id and url hash for the view-count request.
		videoPath = (String) this.getIntent().getSerializableExtra("VIDEO_URL");
		infos = (AdsInfo) this.getIntent().getSerializableExtra("info");
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// On API 10 and below the action bar is given an explicit solid background color.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) 
		{
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33B5E5")));
		}
		
		loop();
	}
	
	public void loop()
	{
		// video view counter and stats
		incrementVideoViews();

		// This runs again on every completion, so the path and listeners are set again and the
		// same video is reloaded from the start.
		player = (VideoView) findViewById(R.id.videoplayer_player);
		player.setVideoPath(this.videoPath);
		
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() 
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) 
			{
				showYourDeviceCannotPlayThisVideo();
				// Returning true marks the error as handled, so the MediaPlayer does not also fire
				// the completion listener and loop is not re-entered after a failure.
				return true;
			}
		});
		
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
		    @Override
		    public void onPrepared(final MediaPlayer preparedPlayer) 
		    {
		        // The completion listener is attached only once preparation succeeds, so a video
		        // that never prepares is never restarted.
		        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		        {
		            @Override
		            public void onCompletion(MediaPlayer mediaPlayer) 
		            {
		            	loop();
		            }
		        });
		        
		        player.start();
		    }
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            // app icon in action bar clicked; go back
	            onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void incrementVideoViews()
	{
		// The request is fire-and-forget and its result is not used. A JSONException is dropped,
		// so playback goes on without a counted view.
		try {
			new GetJsonAsync()
			{
				@Override
				protected void onPreExecute()
				{
				}
				@Override
				protected void onPostExecute(JSONObject result)
				{
					super.onPostExecute(result);
				}
			}.execute(Commun.createIncrementVideoViews(infos.adID,infos.urlHash), this);
			
		} catch (JSONException e) {}
	}

	public void showYourDeviceCannotPlayThisVideo()
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(VideoPlayerActivity.this).create();
    	alertDialog.setTitle(getApplicationContext().getString(R.string.error));
    	alertDialog.setMessage(getApplicationContext().getString(R.string.couldNotPlayVideo));
    	    	
    	alertDialog.setIcon(R.drawable.redthumb);
    	
    	alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			alertDialog.dismiss(); // Calls when OK button is clicked.
    			finish();
    		}
    	});
    	// The dialog cannot be cancelled, so back does not dismiss it; the only way out is OK,
    	// which also finishes the activity.
    	alertDialog.setCancelable(false);
    	
    	alertDialog.show();
	}
}
