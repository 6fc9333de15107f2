/*
 * Resolves the server's host name on a worker thread and discards the address; a failed lookup is
 * only printed, and the result is always null.
 */
package com.pelrara.android.shared;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class PingToKeepAlive extends AsyncTask<Object, Void, JSONObject>
{
	@Override
	protected JSONObject doInBackground(Object... arg)
	{
		try
		{
	        InetAddress.getByName( "www.adsite.example" );
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		return null;
	}

    @Override
    protected void onPostExecute(JSONObject result)
    {
    }
}
