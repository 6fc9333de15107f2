/*
 * Serializable record of one ad, kept in public mutable fields that other code reads and writes
 * directly with no checks.
 */
package com.pelrara.android.shared;

import java.io.Serializable;

public class AdsInfo implements Serializable
{
	/**
	 * Fixed value keeps previously serialized ads readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 3069456658504971622L;
	public String urlHash;
	public String actionHash;
	public String title = "titlee";
	public String detail;
	public String contact;
	public String email;
	public String city;
	public String country;
	public int currency;
	public int price;
	public int priceExist;
	public String category;
	public String subCategory;
	public int hasPic;
	public boolean isFavorites = false;
	public boolean isPromo = false;
	public boolean hasVideo = false;
	public boolean canChat;
	public int nbrView;
	public int adID;
	public int platform;
	public String ownerDeviceID;
	public long postDate;
	public String lang;
}
