package com.pelrara.android.shared;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * execute(url, fileName) downloads the URL to pelrara/cache/fileName on external storage and hands
 * that file's path to onPostExecute, or null on any failure.
 */
public class DownloadVideosTask extends AsyncTask<String, Void, String>
{
	@Override
	protected String doInBackground(String... args)
	{
		File file = new File(Environment.getExternalStorageDirectory() + "/pelrara/cache", args[1]);
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(args[0]).openConnection();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.close();
			in.close();
			return file.getAbsolutePath();
		}
		catch (Exception e)
		{
			// A partial file would be taken for a cached video next time
			file.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String fileUrl)
	{
	}
}
