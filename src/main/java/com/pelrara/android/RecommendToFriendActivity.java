/*
 * Sends the sender's name, a friend's name and the friend's email to the server. setFields binds
 * the three text fields and the send button and prefills the sender's name from Commun. Pressing
 * send runs validation, hides the keyboard and posts the three values through GetJsonAsync behind
 * a progress dialog. The boolean "result" in the reply becomes a string through
 * Commun.transformBooltoString. "1" stores the sender's name and shows a success dialog whose OK
 * goes back; a null reply or "0" shows an error dialog and the screen stays open.
 */
package com.pelrara.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendToFriendActivity extends SherlockActivity {
	
	private Button send;
	private TextView myName;
	private TextView myFriendName;
	private TextView myFriendEmail;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommendtofriend);
				
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.recommendToMyFriend));
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// below Android 3.0 (API 11) the ActionBar colour is set by hand
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33B5E5")));  
		}
		setFields();
		
	}
	
	
	/**
	 * Looks up views in the layout set by setContentView, so it must run after that call; onCreate
	 * calls it last.
	 */
	public void setFields(){
		myName = (TextView) findViewById(R.id.myNameRecommendFriend);
		myFriendName = (TextView) findViewById(R.id.friendNameRecommendFriend) ;
		myFriendEmail = (TextView) findViewById(R.id.friendEmailRecommendFriend);
		
		send = (Button) findViewById(R.id.messagesendRecommendFriend);
		
		myName.setText(Commun.getName(this));
		
		send.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// When validation fails, nothing is sent and the keyboard stays; validation shows
				// its own alert.
				if (validation()){
					InputMethodManager inputManager = (InputMethodManager)
	                getSystemService(Context.INPUT_METHOD_SERVICE); 

					// HIDE_NOT_ALWAYS hides the soft keyboard only if the user did not open it
					// explicitly.
					inputManager.hideSoftInputFromWindow(
	                getCurrentFocus().getWindowToken(), 
	                InputMethodManager.HIDE_NOT_ALWAYS);
					
					JSONObject jsonObject;
					try {
						jsonObject = Commun.createRecommendToFriendJSONObject(myName.getText().toString(), myFriendName.getText().toString(), myFriendEmail.getText().toString());
						new GetJsonAsync (){
						// A field of the anonymous task, so that onPreExecute shows the same
						// dialog that onPostExecute dismisses.
						final ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(RecommendToFriendActivity.this));
						
						@Override
						protected void onPreExecute() {

							proDial.setTitle(RecommendToFriendActivity.this.getApplicationContext().getString(R.string.processing));
							proDial.setMessage(RecommendToFriendActivity.this.getApplicationContext().getString(R.string.pleaseWait));
							proDial.setCancelable(false);
							proDial.setIndeterminate(true);
							proDial.show();
						}
						
						@Override
						protected void onPostExecute(JSONObject json) {
							
							try {
								if (proDial != null)  proDial.dismiss();
							
							String result = proceedJSONRecommendToFriendResult(json);
							
							if (result == null || result.equals("0")) {
								final AlertDialog alertDialog = new AlertDialog.Builder(RecommendToFriendActivity.this).create();
								alertDialog.setTitle(getApplicationContext().getString(R.string.error));
								alertDialog.setMessage(getApplicationContext().getString(R.string.somWentWrong));
								alertDialog.setIcon(R.drawable.redthumb);
				                // Unlike the success dialog, this one has no button and stays
				                // cancelable, so the user can close it and send again.
				                alertDialog.show();
				                ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);				                
							}else if (result.equals("1")){	
								// The name is stored only after the server reports success, so a
								// failed send leaves the stored name unchanged.
								saveName();
								// OK
								final AlertDialog alertDialog = new AlertDialog.Builder(RecommendToFriendActivity.this).create();
								alertDialog.setTitle(getApplicationContext().getString(R.string.success));
								alertDialog.setMessage(getApplicationContext().getString(R.string.messageSentToYourFriend));
								alertDialog.setIcon(R.drawable.thumbsuccess);
				                alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				               {
				               @Override
				               public void onClick(DialogInterface dialog, int which)
				               {	            	   
				            	  onBackPressed();
				            	   
				               }
				               });
				               alertDialog.setCancelable(false);
				               
				               alertDialog.show();
				                ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
							}
							
							} catch (ParseException e) {
								
								e.printStackTrace();
								
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
						}

					}.execute(jsonObject, RecommendToFriendActivity.this);
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

			}
			
		});
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // This ID represents the Home or Up button. In the case of this
	            // activity, the Up button is shown.
	        	onBackPressed();
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public boolean validation(){
		boolean returnValue = true;
		final AlertDialog alertDialog = new AlertDialog.Builder(RecommendToFriendActivity.this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.missingData));
		if (myName.getText().length() == 0){					
					returnValue = false;
					alertDialog.setMessage(getApplicationContext().getString(R.string.nameErr));
		}else if (myFriendName.getText().length() == 0){
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.friendNameErr));
		}else if (! myFriendEmail.getText().toString().matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) {
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.friendEmailErr));
		}
		if ( ! returnValue) alertDialog.show();
		
		
		return returnValue;
	}
	
	/**
	 * Returns null for a null reply, which the caller treats as failure. A reply with no boolean
	 * "result" key makes getBoolean throw JSONException, which the caller catches and only prints.
	 */
	public String proceedJSONRecommendToFriendResult(JSONObject json) throws JSONException{
		
		if (json != null){
			return Commun.transformBooltoString(json.getBoolean("result"));
		}else{
			return null;
		}
		
	}
	
	
	/**
	 * Uses the same Commun.setName call as NameAndEmailActivity.save, so the name entered here
	 * becomes the stored name.
	 */
	public void saveName(){
		Commun.setName(this, myName.getText().toString());
	}
	
	
}
