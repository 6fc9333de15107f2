/*
 * Shows the privacy policy in a WebView. onCreate sets up the action bar with an Up button, binds
 * the WebView and calls open, which loads one of two fixed text pages chosen by locale. Up works
 * like Back.
 */
package com.pelrara.android;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelrara.android.shared.Commun;

public class PrivacyPolicyActivity extends SherlockActivity {
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacypolicy);
				
		getSupportActionBar().setTitle("Pelrara");
		getSupportActionBar().setSubtitle(this.getApplicationContext().getString(R.string.privacyPolicy));
		getSupportActionBar().setLogo(R.drawable.logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
				
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// below Android 3.0 (API 11) the ActionBar colour is set by hand
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33B5E5")));  
		}

		// Must be bound before open() runs, because open() loads into it.
		webView = (WebView) findViewById(R.id.privacypolicy_webview);
		
		open();
				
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
	
	/**
	 * Loads the English page only when Commun.getLocale() equals "en" exactly. Any other value
	 * gets the French page.
	 */
	private void open(){
		if (Commun.getLocale().equals("en")){
			webView.loadUrl("http://www.app-docs.example/pelrara/Legal/privacy_policy_en.txt");
		}else{
			webView.loadUrl("http://www.app-docs.example/pelrara/Legal/privacy_policy_fr.txt");
		}
	}
}
