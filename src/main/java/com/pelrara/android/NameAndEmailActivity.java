/*
 * Collects the user's country, city, name and email and stores them through Commun's setters.
 * onCreate binds two CustomSpinner objects to the layout and links the country spinner to the city
 * spinner. It prefills name and email from stored values unless the intent carries the
 * FIRST_TIME_SAVING_BASIC_INFOS extra, then calls continueActivity. continueActivity sends a ping
 * request, and only a "1" result leads to fullCountrySpinner, which fills the country spinner from
 * a second request and reselects any stored country. The save button runs validation; on success,
 * save writes the values and either opens AndroidTabLayoutActivity on a first save or goes back.
 */
package com.pelrara.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;
import com.pelrara.android.tabs.AndroidTabLayoutActivity;
import com.pelrara.android.tabs.PelraraMoreActivity;
import com.pelrara.android.widgets.CustomSpinner;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class NameAndEmailActivity extends SherlockActivity {

	/**
	 * One pair of spinners per instance. onCreate binds them to the layout's Spinner views through
	 * firstInit.
	 */
	private final CustomSpinner countries = new CustomSpinner();
	private final CustomSpinner cities = new CustomSpinner();
	private Button save;
	private TextView name;
	private TextView email;
	/**
	 * Set in onCreate when the launching intent has the FIRST_TIME_SAVING_BASIC_INFOS extra. It
	 * decides whether save starts the tab activity or goes back, and whether the ping error dialog
	 * finishes the activity or goes back.
	 */
	private boolean firstTimeSavingInfos = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nameandemail);
		
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.enternameandemail));
		getSupportActionBar().setLogo(R.drawable.logo);
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// below Android 3.0 (API 11) the ActionBar colour is set by hand
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33B5E5")));  
		}
		
		// Each spinner gets its prompt text and a string tag. The cities spinner is then populated
		// right away with cities.init(), while the countries spinner gets its data later in
		// fullCountrySpinner.
		countries.firstInit(getApplicationContext().getString(R.string.chooseCountry), "countries", (Spinner) findViewById(R.id.nameandemailcountry));
		cities.firstInit(getApplicationContext().getString(R.string.chooseCity), "cities", (Spinner) findViewById(R.id.nameandemailcity));
		
		Commun.addCustomSpinner(cities.init(), cities.getSpinner(), this);
		name = (TextView) findViewById(R.id.nameandemailname);
		email = (TextView) findViewById(R.id.nameandemailemail);
		
		save = (Button) findViewById(R.id.nameandemailsave);
		
		// Only the presence of the extra is checked, not its value. On a first save the Up button
		// is hidden and the text fields are not prefilled; otherwise the stored name and email
		// fill them.
		if (getIntent().getSerializableExtra("FIRST_TIME_SAVING_BASIC_INFOS") != null){
			firstTimeSavingInfos = true;
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}else{
			name.setText(Commun.getName(this));
			email.setText(Commun.getEmail(this));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	   
	    // Links the two spinners, countries as master and cities as slave, before the country list
	    // is loaded by the call below.
	    Commun.linkMasterSlaveSpinners(countries, cities, 1, this, true);
		
		continueActivity();
	}
	
	
	/**
	 * Sends the ping JSON from Commun.createPingJSONObject through GetJsonAsync while a
	 * non-cancelable progress dialog is shown. The string from
	 * PelraraMoreActivity.proceedJSONPingResult picks the next step: null or "0" shows an error
	 * dialog, "1" loads the countries, and any other value only dismisses the progress dialog. If
	 * building the request throws JSONException, nothing is sent and the screen stays as it is.
	 */
	public void continueActivity(){
				
		JSONObject jsonObject;
		try {
			jsonObject = Commun.createPingJSONObject();
			new GetJsonAsync (){
			// Held as a field of the anonymous task so that onPreExecute and onPostExecute work on
			// the same dialog.
			final ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(NameAndEmailActivity.this));
			
			@Override
			protected void onPreExecute() {

				proDial.setTitle(NameAndEmailActivity.this.getApplicationContext().getString(R.string.processing));
				proDial.setMessage(NameAndEmailActivity.this.getApplicationContext().getString(R.string.pleaseWait));
				proDial.setCancelable(false);
				proDial.setIndeterminate(true);
				proDial.show();
			}
			
			@Override
			protected void onPostExecute(JSONObject json) {
				
				try {
					if (proDial != null)  proDial.dismiss();
				
				String result = PelraraMoreActivity.proceedJSONPingResult(json);
				
				if (result == null || result.equals("0")) {
					
					final AlertDialog alertDialog = new AlertDialog.Builder(NameAndEmailActivity.this).create();
					alertDialog.setTitle(NameAndEmailActivity.this.getApplicationContext().getString(R.string.error));
					alertDialog.setMessage(NameAndEmailActivity.this.getApplicationContext().getString(R.string.somWentWrong));
					alertDialog.setIcon(R.drawable.redthumb);
	                // The dialog is made non-cancelable below, so pressing OK, which leaves this
	                // screen, is the only way to close it.
	                alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
	               {
	               @Override
	               public void onClick(DialogInterface dialog, int which)
	               {	            	   
	            	   // can be restarted or has to be finished
	            	   if (firstTimeSavingInfos){
	            		   NameAndEmailActivity.this.finish();
	            	   }else{
	            		   onBackPressed();
	            	   }
	            	   
	               }
	               });
	               alertDialog.setCancelable(false);
	               alertDialog.show();
	               ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
					
				}else if (result.equals("1")){
					fullCountrySpinner();
				}
				
				} catch (ParseException e) {
					
					e.printStackTrace();
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}

		}.execute(jsonObject, this);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	
	/**
	 * Writes nothing unless validation passes. Country and city are each stored twice: as the
	 * number from getValueAssociated and as the text shown in the spinner. On a first save the tab
	 * activity is started and this one is finished, so Back does not return here.
	 */
	public void save(){
		if (validation()){
			Commun.setCountry(this, countries.getValueAssociated());
			Commun.setCity(this, cities.getValueAssociated());
			Commun.setCountryText(this, (String) countries.getSpinner().getSelectedItem());
			Commun.setCityText(this, (String) cities.getSpinner().getSelectedItem());
			Commun.setName(this, name.getText().toString());
			Commun.setEmail(this, email.getText().toString());
			if (firstTimeSavingInfos){
				Intent intent = new Intent(getApplicationContext(), AndroidTabLayoutActivity.class);
				startActivity(intent);
				finish();
			}else{
				onBackPressed();
				finish();
			}
		}
		
	}
	
	public boolean validation(){
		boolean returnValue = true;
		// Built before the checks but shown only when one of them fails.
		final AlertDialog alertDialog = new AlertDialog.Builder(NameAndEmailActivity.this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.missingData));
					
		if (countries.getValueAssociated()== 0){
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.chooseYourCountry));
		}else if (cities.getValueAssociated()== 0){
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.chooseYourCity));
		}else if (name.getText().length() == 0){					
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.nameErr));
		}else if (! email.getText().toString().matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) {
			returnValue = false;
			alertDialog.setMessage(getApplicationContext().getString(R.string.emailErr));
		}
		
		if ( ! returnValue) alertDialog.show();

		return returnValue;
	}
	
	/**
	 * Requests the country list with Commun.createCountriesJSONObject, with no progress dialog,
	 * and rebuilds the country spinner from what countries.proceedJSONResult returns. Each null
	 * reply makes the method call itself again and send a new request. When a non-zero country was
	 * stored earlier, its key is looked up from that value and selected, so the saved country
	 * shows again when the screen reopens.
	 */
	public void fullCountrySpinner(){
		
		JSONObject jsonObject;
		try {
			jsonObject = Commun.createCountriesJSONObject();
			new GetJsonAsync (){
			
			@Override
			protected void onPostExecute(JSONObject json) {
				
				try {
				
				// We re-init the spinner once it has got the JSON object containing the countries names and their relative keys
				Commun.addCustomSpinner(countries.proceedJSONResult(json), countries.getSpinner(), NameAndEmailActivity.this);
				
				// The spinner has already been rebuilt at this point, even when the reply is null.
				if (json != null){
					int countryRetrieved = Commun.getCountry(NameAndEmailActivity.this);
					if (countryRetrieved != 0) countries.setKey(countries.getKeyByValue(countryRetrieved));
				}else{
					fullCountrySpinner();
				}
				
				} catch (ParseException e) {
					
					e.printStackTrace();
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
				
			}

		}.execute(jsonObject, this);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Up goes back in the same way as the system Back key; any other item is passed to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // This ID represents the Home or Up button.
	        	onBackPressed();
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
}
