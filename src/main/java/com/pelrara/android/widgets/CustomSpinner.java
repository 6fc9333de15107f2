/*
 * Wraps a Spinner with a map from displayed labels to integer values loaded from JSON. firstInit
 * must run first, since it stores the spinner and creates the map the other methods read.
 * proceedJSONResult rebuilds the map and returns the labels for the caller to place in the
 * spinner, default first; getValueAssociated, elementChoosen, getKeyByValue and setKey then
 * translate between selection, label and value.
 */
package com.pelrara.android.widgets;

import android.widget.Spinner;

import com.pelrara.android.shared.Commun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSpinner {
	private static int NO_VALUE_LISTBOX = 0;
	
	private String defaultValue = null;
	private String JSONType = null;
	private Map<String, Integer> keyValue = null;
	private Spinner mySpinner = null;
	
	public void firstInit(String defaultValue, String JSONType, Spinner mySpinner){
		this.defaultValue = defaultValue;
		this.JSONType = JSONType;
		this.mySpinner = mySpinner;
		
		keyValue = new HashMap<String, Integer>();
		
		this.mySpinner.setEnabled(false);
	}
	
	public Spinner getSpinner(){
		return mySpinner;
	}
	
	public void setkeyValue(Map<String, Integer> settings){
		keyValue = settings;
	}
	
	public int getValueAssociated(){
		// Unselected or unmapped labels yield NO_VALUE_LISTBOX (0) instead of unboxing a missing
		// value.
		return elementChoosen() ? keyValue.get(mySpinner.getSelectedItem()) : NO_VALUE_LISTBOX;
	}
	
	public boolean elementChoosen(){
		return keyValue.get(mySpinner.getSelectedItem()) != null;
	}
	public List<String> proceedJSONResult(JSONObject jResult) throws JSONException{
		init();
		if (jResult != null) {
			JSONArray jArray = jResult.getJSONArray(JSONType);
			for (int i = 0; i < jArray.length(); i++) {
				try {
					JSONObject oneObject = jArray.getJSONObject(i);
					// An entry lacking a usable key or integer value is skipped, leaving the rest
					// of the array loaded.
					keyValue.put(oneObject.getString("key"), oneObject.getInt("value"));
				}
				catch (JSONException e) {
				}
			}
			if(jArray.length() > 0)
				mySpinner.setEnabled(true);
		}
		Collection<String> unsorted = keyValue.keySet();
		// Removing through the key-set view also deletes the default's entry from the map, so
		// afterwards selecting the default makes elementChoosen false.
		unsorted.remove(defaultValue);
		List<String> keys = Commun.asSortedList(unsorted);
		keys.add(0, defaultValue);
		return new ArrayList<String>(keys);
	}
	
	/**
	 * Resets to only the default label mapped to 0 and disables the spinner until data arrives.
	 */
	public List<String> init(){
		mySpinner.setEnabled(false);
		keyValue.clear();
		
		
		keyValue.put(defaultValue, NO_VALUE_LISTBOX);
		
		return new ArrayList<String>(keyValue.keySet());
	}
	
	public String getKeyByValue(int value) {
	    // HashMap order is unspecified, so when several labels share a value, which one comes back
	    // is not fixed.
	    for (Map.Entry<String, Integer> entry : keyValue.entrySet()) {
	        if (value == entry.getValue()) {
	            return entry.getKey();
	        }
	    }
	    return null;
	}
	
	public void setKey(String key){
		// A null key or one not among the spinner's items leaves the current selection unchanged.
		if(key != null)
			for(int i=0; i < mySpinner.getCount(); i++)
			    if (key.equals(mySpinner.getItemAtPosition(i))){
			    	mySpinner.setSelection(i);
			    	break;
			    }
	}
}
