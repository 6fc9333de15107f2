/*
 * Launches either the camera capture or the image picker as chosen by the starting intent, then
 * relays the result as a NEW_IMAGE broadcast and closes itself. The TYPE and ACTION_CODE extras
 * must both be present as Integers; ACTION_CODE becomes the request code that comes back in the
 * broadcast.
 */
package com.pelrara.android.widgets;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class TakeOrPickImageActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
					
		int type = ((Integer) getIntent().getSerializableExtra("TYPE")).intValue();
		int actionCode = ((Integer) getIntent().getSerializableExtra("ACTION_CODE")).intValue();
		// Choice
		if(type == 0)
			dispatchTakePictureIntent(actionCode);
		else
			dispatchPickPictureIntent(actionCode);
	}
		
	public void broadcastIntent(int requestCode, int resultCode, Intent data){
		Intent intent = new Intent();
	    intent.setAction("NEW_IMAGE");
	    intent.putExtra("REQUEST_CODE", requestCode);
	    intent.putExtra("RESULT_CODE", resultCode);
	    // The URI is sent as a string; data must be non-null here.
	    intent.putExtra("URI", data.getDataString());
	    sendBroadcast(intent);
	}
	
	private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, actionCode);
    }
	private void dispatchPickPictureIntent(int actionCode) {
	    Intent pickPictureIntent = new Intent(Intent.ACTION_PICK);
	    pickPictureIntent.setType("image/*");
	    startActivityForResult(pickPictureIntent, actionCode);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no result intent nothing is broadcast, but the activity still closes.
		if(data != null)
			broadcastIntent(requestCode, resultCode, data);
		
	    onBackPressed();
    }
}
