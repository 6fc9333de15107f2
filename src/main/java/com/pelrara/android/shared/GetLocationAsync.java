/*
 * Asks a public geolocation service, off the UI thread, for the location of the device's own
 * public address and returns the JSON reply. Only the second argument, a Context, is read. The
 * reply is parsed unencrypted. The timeout, retry and connectionAvailable rules match
 * GetJsonAsync: null on failure, with the flag false for connectivity failures and left true for
 * unreadable replies.
 */
package com.pelrara.android.shared;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationAsync extends AsyncTask<Object, Void, JSONObject>
{
	public boolean connectionAvailable = false;
	
	@Override
	protected JSONObject doInBackground(Object... arg)
	{
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Without connectivity no request is made, and null is returned with the flag false.
		if(Commun.isInternetAvailable((Context)arg[1]))
		{
	   		this.connectionAvailable = true;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 12000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			// Without an IP in the path, the service locates the caller's own address
			HttpGet httpGet = new HttpGet("http://freegeoip.net/json/");
			try
			{
				StringEntity se = new StringEntity("", "utf-8");
				se.setContentEncoding(new BasicHeader("Content-Type", "application/json")); 
		        // No retries, so an unreachable service fails after the timeouts instead of being
		        // tried again.
		        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				String result= EntityUtils.toString(entity).trim();
				return new JSONObject(result);
			}
			catch(HttpHostConnectException e)
			{
				this.connectionAvailable = false;
				// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, and
				// this class does not override onCancelled, so a refused connection reaches only a
				// subclass that handles that path.
				this.cancel(true);
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e("USER", e.getMessage());
			}
			catch (ClientProtocolException e)
			{
				this.connectionAvailable = false;
			}
			catch (ConnectException e)
			{
				this.connectionAvailable = false;
			}
			catch (UnknownHostException e)
			{
				this.connectionAvailable = false;
			}
			catch (IOException e)
			{
				this.connectionAvailable = false;
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Shuts the client down on every path, including the successful return.
				httpClient.getConnectionManager().shutdown();
			}
       }
       else
       {
    	   this.connectionAvailable = false;
       }
		return null;
	}

    @Override
    protected void onPostExecute(JSONObject result)
    {
    }
}
