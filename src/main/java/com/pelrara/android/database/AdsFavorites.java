package com.pelrara.android.database;

/**
 * One row of the favorites table. createFavorite also uses the id to report -10 (already there)
 * and -20 (limit reached).
 */
public class AdsFavorites
{
	private long	id;
	private int		adID;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getAdID()
	{
		return adID;
	}

	public void setAdID(int adID)
	{
		this.adID = adID;
	}
}
