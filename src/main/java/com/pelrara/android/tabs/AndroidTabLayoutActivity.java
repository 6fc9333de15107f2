package com.pelrara.android.tabs;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelrara.android.R;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.shared.GetJsonAsync;
import com.pelrara.android.shared.GetLocationAsync;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is the initial activity of the application when launched. 
 * It is used to place the first tabs in the app, see
 * {@link AndroidTabLayoutActivity#placeTabsAccordingly()}
 * @see {@link FavoritesActivity}, {@link AdsActivity} , {@link PelraraMoreActivity}, {@link PostActivity}
 */
public class AndroidTabLayoutActivity extends SherlockActivity {
    private TabHost tabHost;
    LocalActivityManager 	mLocalActivityManager;
    GoogleCloudMessaging 	gcm;
    String					regid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // The manager must exist and receive dispatchCreate before tabHost.setup, because tabs
        // whose content is an Intent need a LocalActivityManager to host their activities.
        mLocalActivityManager = new LocalActivityManager(this, true);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(mLocalActivityManager);
        getSupportActionBar().setTitle("Pelrara");
        getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.numberOne));
        getSupportActionBar().setLogo(R.drawable.logo);
        
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            	// Tab ids are the same label strings passed to newTabSpec, so these comparisons
            	// must use the same resources. The more tab falls through to the last branch.
            	if (tabId.equals(getApplicationContext().getString(R.string.adsList))) {
                	getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.numberOne));
                } else if (tabId.equals(getApplicationContext().getString(R.string.post))) {
                	getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.postYourAd));
                } else if (tabId.equals(getApplicationContext().getString(R.string.favorites))) {
                	getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.listOfYourFavorites));
                } else {
                	getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.moreOnPelrara));
                }               
            }});
        
        // API level 10 and below get an explicit action bar colour.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){//i.e. version is older than honeycomb
		    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33B5E5")));
    	} 

        // Tabs are not added here. The TabHost stays empty until the version check replies "1", or
        // until a finishing activity takes the rebuild path.
        validateVersion();//this will place the tabs accordingly
        
        
    }
    
    
    
    /**
     * return the current tabHost for this activity
     */
    public TabHost getTabHost(){
    	return this.tabHost;
    }
    
    /**
     * This method is used to place the {@link TabSpec} in the {@link TabHost}. 
     */
    public void placeTabsAccordingly() {
        //ads tab        
    	View adsView = createTabView(tabHost.getContext(), getApplicationContext().getString(R.string.adsList));
        Intent adsIntent = new Intent(this, AdsActivity.class);
        TabSpec adsspec = tabHost.newTabSpec(getApplicationContext().getString(R.string.adsList)).setIndicator(adsView).setContent(adsIntent);

        //post tab
        View postView = createTabView(tabHost.getContext(), getApplicationContext().getString(R.string.post));
    	Intent postIntent = new Intent(this, PostActivity.class);
        TabSpec postspec = tabHost.newTabSpec(getApplicationContext().getString(R.string.post)).setIndicator(postView)
                      .setContent(postIntent);

        //favorites tab
        View favoritesView = createTabView(tabHost.getContext(), getApplicationContext().getString(R.string.favorites ));
        Intent favoritesIntent = new Intent(this, FavoritesActivity.class);
        TabSpec favoritesspec = tabHost.newTabSpec(getApplicationContext().getString(R.string.favorites)).setIndicator(favoritesView)
                      .setContent(favoritesIntent);
        
        //more tab
        View settingsView = createTabView(tabHost.getContext(),  getApplicationContext().getString(R.string.moreTab));
        Intent moreIntent = new Intent(this, PelraraMoreActivity.class);
        TabSpec settingsspec = tabHost.newTabSpec(getApplicationContext().getString(R.string.moreTab)).setIndicator(settingsView)
                      .setContent(moreIntent);
        
        // The order of addTab sets the tab indexes. The ads tab must stay first, because the menu
        // handlers select it with setCurrentTab(0).
        tabHost.addTab(adsspec); // Adding ads tab
        tabHost.addTab(postspec); // Adding post tab
        tabHost.addTab(favoritesspec); // Adding favorites tab
        tabHost.addTab(settingsspec); // Adding more tab
    }
	
	
	
	private static View createTabView(final Context context, final String text) {
        // Inflated with a null root, so layout params from the root element of tabs_bg are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
	
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main_activity_actions, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
    	boolean flag = true;
        switch (item.getItemId()) {            
            case R.id.action_search:
            	tabHost.setCurrentTab(0);//will go to the home tab
            	// A false return rebuilds all tabs, which also recreates the ads tab.
            	if (!AdsActivity.showCriteria()) {//this will prompt the criteria no matter what
                	reinitAfterNullPointer();
                }
                break;
            case R.id.action_refresh:
            	tabHost.setCurrentTab(0);//will go to the home tab
            	// Only a true return refreshes the list; a false return rebuilds the tabs instead.
            	if (AdsActivity.hideCriteria()) {//this will hide or show criteria as needed
            		AdsActivity.refresh(false);//this will do the job of refreshing the list
            	}else {
            		reinitAfterNullPointer();
            	}
                break;
    
            default:
                // Unhandled items go to the superclass, and its return value is passed through.
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }
	
	
	/**
	 * reinitialize and display the ads even if a nullpointer exception is thrown
	 */
	public void reinitAfterNullPointer() {        		
		// Existing tabs are cleared first, so rebuilding does not add a second set of the four
		// tabs.
		tabHost.clearAllTabs();
        placeTabsAccordingly();
    }
	
	/**
     * Validate that the current version of the app is valid.
     */
    public void validateVersion() {
        // If the package lookup fails, the version stays empty and is still sent to the server.
        String version = "";
	    try {
	            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);	                	       		            	
				version = pInfo.versionName;
	    } catch (NameNotFoundException e) {
				e.printStackTrace();                			
		}
		
		
	    try {                	   
                final ProgressDialog proDial = new ProgressDialog(this);
	    	   new GetJsonAsync(){
	    		   @Override  
               protected void onPreExecute() {                    
	    			   proDial.setTitle(getApplicationContext().getString(R.string.processing));
	    			   proDial.setMessage(getApplicationContext().getString(R.string.pleaseWait));
	    			   proDial.setCancelable(false);
	    			   proDial.setIndeterminate(true);
	    			   if (!isFinishing()) {
	    				   proDial.show();
                	   }else if (proDial != null){
                		   proDial.dismiss();//avoid a leaked window when the activity is finishing

                	   }
	                }
	    		   
	    		   @Override
	    		    protected void onCancelled()
	    		    {
	    		        // A cancelled check takes the same path as a null reply, so the user sees
	    		        // the error dialog and its OK button closes the activity.
	    		        onPostExecute(null);
	    		    }
	    		 	   
	    		   @Override
		    		protected void onPostExecute(JSONObject result) {
	    			   try{
	    				   if (proDial != null) {
	    					   proDial.dismiss();
	    				   }
		    			   
		    			   // A null reply gives null, which shows the error dialog; "1" places the
		    			   // tabs and registers; "0" asks for an upgrade. Any other value shows
		    			   // nothing and places no tabs.
		    			   String str = proceedJSONVersionValidationResult(result);
		    			   if (str == null){
		                        AlertDialog alertDialog = new AlertDialog.Builder(AndroidTabLayoutActivity.this).create();
		                        alertDialog.setTitle(getApplicationContext().getString(R.string.error));
		                        alertDialog.setMessage(getApplicationContext().getString(R.string.somWentWrong));
		                        alertDialog.setIcon(R.drawable.redthumb);
		                        alertDialog.setButton("OK", 
		                        		new DialogInterface.OnClickListener() {
		                                    public void onClick(DialogInterface dialog, int which) {			
		                                    	finish();
		                                    }
		                        });
		                        // Not cancelable, so the only way out is the OK button, which
		                        // finishes the activity.
		                        alertDialog.setCancelable(false);
		                        // The dialog can only be shown while the activity is not finishing,
		                        // otherwise the tabs are rebuilt instead.
		                        if (!isFinishing()) {
		                                        	
		                        	alertDialog.show();
		                        }else{
		                        	reinitAfterNullPointer();
		                        }
		                        // The message view exists only once the dialog has been shown.
		                        // When the dialog was skipped this can be null, hence the check.
		                        TextView messageView = (TextView)alertDialog.findViewById(android.R.id.message);		                		        		 
		                        if (messageView != null) {
				                    messageView.setGravity(Gravity.CENTER);
		                        }
		                        
		                       
		    			   }
		    			   else if (str.equals("1")) {//version is valid, simply continue
		    				   placeTabsAccordingly();
		    				   registerForGCMIfnotYet();		    				   
		    			   }else if (str.equals("0")){//need to upgrade the application
		                       
		                        AlertDialog alertDialog = new AlertDialog.Builder(AndroidTabLayoutActivity.this).create();
		                        alertDialog.setTitle(getApplicationContext().getString(R.string.accessDenied ));
		                        alertDialog.setMessage(getApplicationContext().getString(R.string.upgradeVersion));
		                        alertDialog.setIcon(R.drawable.accessdenied);
		                        alertDialog.setButton("OK", 
		                        		new DialogInterface.OnClickListener() {
		                                    public void onClick(DialogInterface dialog, int which) {			
		                                    	 final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
		                                         // Opens the store details page for this package and
		                                         // then finishes, so the outdated version cannot go
		                                         // on past this dialog.
		                                         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
		                                         intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		                                         startActivity(intent);
		                                         
		                                         finish();
		                                    }
		                        });
		                        alertDialog.setCancelable(false);
		                        // The dialog can only be shown while the activity is not finishing,
		                        // otherwise the tabs are rebuilt instead.
		                        if (!isFinishing()) {

		                        	alertDialog.show();
		                        }else{		                        	
		                        	reinitAfterNullPointer();
		                        }
		                        TextView messageView = (TextView)alertDialog.findViewById(android.R.id.message);		                		        		 
		                        if (messageView != null) {
				                    messageView.setGravity(Gravity.CENTER);
		                        }
		    			   }
	    			   }catch (ParseException e) {
	    				   e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
							onPostExecute(null);
						}		    			   		    			   
		    		}	    			    			    		   
		       }.execute(Commun.createValidateVersionJSONObject(
	            		version,
	            		Commun.getIdInTable(Commun.getGCMPreferences(Commun.getRightContextProgressDialog(this)), Commun.getRightContextProgressDialog(this)),
	            		Commun.getName(this),
	            		Commun.getEmail(this)
	    		  ), this);
	    } catch (JSONException e1) {
			// If building the request throws, no request runs, so no tabs are placed and no dialog
			// is shown.
			e1.printStackTrace();
		}
       
    }
    
    /**
     * Returns null only when the reply is null. A missing or non-boolean "result" field throws a
     * JSONException, which the caller catches and answers as a null reply, with the error dialog.
     */
    public String proceedJSONVersionValidationResult(JSONObject o) throws JSONException{
    	 String str = null;
         if (o != null){                	         	 
      	   str = Commun.transformBooltoString(o.getBoolean("result"));
         }
         return str;
    }
    
   
 

    /**
     * This method is used to register this device for GCM.
     *   
     */
    public void registerForGCMIfnotYet(){
    	// Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
    	regid = Commun.getRegistrationId(Commun.getGCMPreferences(this), this);		    
    	// This branch covers two cases: an id is already stored, or the Play Services check fails.
    	// Registration starts from the else branch only when the check passes and no id is stored.
    	if ((regid != null && regid.length() != 0) || 
    		(!Commun.checkPlayServices(this))){
    		// On API level 8 with no stored id, registration is still attempted, and any exception
    		// is swallowed.
    		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO && (regid == null || regid.length() == 0)) {//for froyo the registration is guarded by a try catch
    			try{
	    			gcm = GoogleCloudMessaging.getInstance(this);
		    		if (regid == null || regid.length() == 0){//don't init in background if we have it already
		    			
		    		   	registerInBackground();//register gcm expecting that registration id is not set on server yet.
		    		 }
    			}catch (Exception e) {
					
				} 
    		}
    		//if already registered but location infos not sent yet, send them
    		if (!Commun.locationInfosSent(Commun.getGCMPreferences(this), this)) {
    			// Location is sent here only for an id that was already stored. After a fresh
    			// registration, sendRegistrationIdToBackend sends it once the server answers.
    			if (regid != null && regid.length() != 0){
    				getAndSendLocationJson();//retrieve location infos and send them, then update preferences to say they are sent
    			}
    		}
    		
    	} else{
    		gcm = GoogleCloudMessaging.getInstance(this);
	   		 if (regid == null || regid.length() == 0){
	    		   	registerInBackground();//register gcm expecting that registration id is not set on server yet.
	    	 }
    	}
    }    
    
    @Override
	protected void onResume() {
		super.onResume();
		try{
			// Exceptions from the child activity lifecycle are swallowed, so a failing tab never
			// stops this activity's own lifecycle.
			mLocalActivityManager.dispatchResume();
		}catch(Exception e) {			
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try{
			mLocalActivityManager.dispatchPause(isFinishing());
		}catch(Exception e) {			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			mLocalActivityManager.dispatchDestroy(isFinishing());
		}catch(Exception e) {			
		}
	}

    /**
     * Registers the application with GCM servers asynchronously,
     * then sends the registration ID to the backend.
     */
    private void registerInBackground() {
        new AsyncTask<Object, Object, Object>() {                        	
			@Override
        	protected Object doInBackground(Object... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(AndroidTabLayoutActivity.this);
                    }
                    // register blocks, so it runs in doInBackground. Any failure is swallowed,
                    // regid keeps its old value, and nothing is sent to the backend.
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    
                    sendRegistrationIdToBackend();
                    
                } catch (Exception ex) {
                }
                return null;
            
        }
	     }.execute(null, null, null);
    }    
    
    
    /**
     * Sends the registration ID to the server over HTTP.
   	*/
	public void sendRegistrationIdToBackend() {
       	String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);	                	       		            
			version = pInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();                			
		}
		
		try {                	   
			new GetJsonAsync(){                		
    		    @Override
    		    protected void onPostExecute(JSONObject result) {
    		    	try{
    		    		String ret = Commun.proceedJSONRegisterResult(result);
    		    		if (result != null) {    		    			   
       		    		 // An empty server id means nothing is stored and no location is sent.
       		    		 if (!ret.equals("")) {
	       		    		// The server id must be stored before getAndSendLocationJson runs,
	       		    		// because that method reads the id back from preferences.
	       		    		Commun.storeRegistrationId(Commun.getGCMPreferences(AndroidTabLayoutActivity.this),AndroidTabLayoutActivity.this, regid, ret);    		    			        		    			                 		    				    		    		
	       		    		 //now get every infos regarding location to send them to pelrara
	       		    		 getAndSendLocationJson();//retrieve location infos and send them
       		    		 }
    		    		}
    		    		
    		    	}catch (ParseException e) {
    		    		e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}		    			   		    			   
    		}	    			    			    		   
		    
            }.execute(Commun.createRegisterDeviceRequestJSONObject(
            		regid,
            		version,
            		Commun.getPhoneNumber(this)
    		  ), this);
	    } catch (JSONException e1) {
			e1.printStackTrace();
		}			
    }
    
    
    
    /**
     * This method will retrieve the location infos of the end user
     * then send them to pelrara through webservice call to store them on database
     * Then record the successfull sending into shared preferences.
     */
    private void getAndSendLocationJson() {    	
    	 // The stored id must be a decimal integer string. Integer.valueOf throws a
    	 // NumberFormatException otherwise, and nothing here catches it.
    	 int registrationID = Integer.valueOf(Commun.getIdInTable(Commun.getGCMPreferences(Commun.getRightContextProgressDialog(this)), Commun.getRightContextProgressDialog(this)));    	 
    	 new GetLocationAsync() {    	        		        				
				 @Override
				 protected void onPostExecute(JSONObject result) {
   		    		try{
   		    			if (result != null) {
   		    			  new GetJsonAsync() {                		
			  			    @Override
			   		    	protected void onPostExecute(JSONObject result) {
			   		    		try{	  			    				   		    		
			   		    			if (result != null) {
				   		    			String str = Commun.transformBooltoString(result.getBoolean("result"));				   		    			
				   		    			// The sent flag is set only on a "1" reply. A failed or
				   		    			// null reply leaves it unset, so the next
				   		    			// registerForGCMIfnotYet call sends the location again.
				   		    			if (str.equals("1")) { //the result is 1 which means that the result from backend is ok, let's record in preferences that the information were sent
				   		    				Commun.setLocationInfosSent(Commun.getGCMPreferences(AndroidTabLayoutActivity.this),AndroidTabLayoutActivity.this );
				   		    			}
			   		    			}
			   		    		}catch (ParseException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								} 
			   		    	}	    			    			    		   
			   		    }.execute(Commun.addMobileLocationInfo(
			   		    		registrationID,
			   		    		result.toString()
				   		  ), AndroidTabLayoutActivity.this); 
   		    			}
   		    		}catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}		
   		    	}	    			    			    		   					
				 
   		  }.execute("",this); 
    }
}
