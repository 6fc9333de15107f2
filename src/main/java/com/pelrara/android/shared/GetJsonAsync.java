/*
 * Sends a JSONObject, passed as the first argument, to the app's server as an HTTP POST off the UI
 * thread; the second argument is a Context. The body is extended by Commun.addAdditionalInfos and
 * passed through Crypto.realEncrypt. The reply is trimmed, passed through Crypto.realDecrypt and
 * parsed. Every failure returns null, and onPostExecute is empty, so a subclass overrides it to
 * use the result.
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
import org.apache.http.client.methods.HttpPost;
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

public class GetJsonAsync extends AsyncTask<Object, Void, JSONObject>
{
	/**
	 * Set on the worker thread before the result is delivered. False with a null result means no
	 * network or no connection; true with null means the server answered but the reply could not
	 * be used.
	 */
	public boolean connectionAvailable = false;
	
	@Override
	protected JSONObject doInBackground(Object... arg)
	{
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		if(Commun.isInternetAvailable((Context)arg[1]))
		{
	   		this.connectionAvailable = true;
			HttpParams httpParameters = new BasicHttpParams();
			// Timeouts are in milliseconds: 10 s to connect, 12 s waiting for data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 12000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost("https://www.adsite.example/projetfinbacc_gt/JsonStuffsAnd");
			try
			{
				JSONObject jsonObj = (JSONObject)arg[0];
				jsonObj = Commun.addAdditionalInfos(jsonObj);

				//encrypt
				StringEntity se = new StringEntity(Crypto.realEncrypt(jsonObj.toString()), "utf-8");
				se.setContentEncoding(new BasicHeader("Content-Type", "application/json")); 
		        httppost.setEntity(se);
		        // Zero retries and no resending of a request already sent, so a failed POST is
		        // never submitted twice.
		        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
				HttpResponse response = httpClient.execute(httppost);
				HttpEntity entity = response.getEntity();
				
				//decrypt
				String result= Crypto.realDecrypt(EntityUtils.toString(entity).trim());
				return new JSONObject(result);
			}
			catch(HttpHostConnectException e)
			{
				// After cancel(true), onCancelled runs instead of onPostExecute.
				this.connectionAvailable = false;
				this.cancel(true);
			}
			catch (UnsupportedEncodingException e)
			{
				// The more specific exceptions must stay above IOException, and
				// HttpHostConnectException above ConnectException, or the compiler rejects the
				// unreachable catch.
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
			}
			catch (JSONException e)
			{
			}
			catch (Exception e)
			{
				this.connectionAvailable = false;
			}
			finally
			{
				// Runs after the return inside try too, releasing the client's connections on
				// success and failure.
				httpClient.getConnectionManager().shutdown();
			}
       }
       else
       {
    	   this.connectionAvailable = false;
       }
		
		return null;
	}

    /**
     * A refused connection cancels the task. Callers that do not handle onCancelled get the null
     * result of a failed request, with connectionAvailable false, so their progress dialog closes.
     */
    @Override
    protected void onCancelled()
    {
    	onPostExecute(null);
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
    }
}
