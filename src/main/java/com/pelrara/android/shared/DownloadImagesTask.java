/*
 * Loads a bitmap for one ImageView off the UI thread and shows it there afterwards. The URL comes
 * from the view's imageTagOne tag. With the cache option, the file named by imageTagTwo under
 * external pelrara/cache is decoded if present; otherwise the image is downloaded and saved there.
 * The chained option methods must run before execute, because doInBackground reads their flags.
 */
package com.pelrara.android.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.pelrara.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImagesTask extends AsyncTask<ImageView,Void,Bitmap> {

	private ImageView imageView = null;
	private boolean showImageIfReachable = false;
	private boolean checkIfImageInCache = false;
	/**
	 * -1 turns off the list-position check in onPostExecute.
	 */
	private int positionInList = -1;

	@Override
	protected Bitmap doInBackground(ImageView...imageViews) {
		this.imageView = imageViews[0];

		Bitmap newImage;
		String urlString = (String)this.imageView.getTag(R.string.imageTagOne);
		if(this.checkIfImageInCache)
        {
			String fileLocation = Environment.getExternalStorageDirectory()+"/pelrara/cache/"+this.imageView.getTag(R.string.imageTagTwo);
			File file = new File(Environment.getExternalStorageDirectory()+"/pelrara/cache", (String)this.imageView.getTag(R.string.imageTagTwo));
			// A cache miss downloads the image and writes the PNG only when decoding succeeded, so
			// the next call reads it from disk.
			if(!file.exists())
			{
				newImage = download_Image(urlString);
				if(newImage != null)
				{
					this.saveImageLocally(newImage, fileLocation);
				}
			}
			else
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				newImage = BitmapFactory.decodeFile(fileLocation, options);
			}
        }
        else
        {
        	newImage = download_Image(urlString);
        }
	    return newImage;
	}

    @Override
    protected void onPostExecute(Bitmap result)
	{
    	// A null result leaves the image and visibility unchanged. When a position was set, the
    	// view must carry an Integer under imageTagThree, because the tag is unboxed for the
    	// comparison.
    	if(result != null)
        {
    		// Skip the image if the view was recycled for another list position
    		if (this.positionInList == -1 || this.positionInList == (Integer)this.imageView.getTag(R.string.imageTagThree))
    		{
				this.imageView.setImageBitmap(result);
    		}
            if(this.showImageIfReachable)
            {
            	this.imageView.setVisibility(View.VISIBLE);
            }
        }
	}

    public DownloadImagesTask showImageIfReachable()
    {
        this.showImageIfReachable = true;
        return this;
    }
    
    public DownloadImagesTask checkIfImageInCache()
    {
        this.checkIfImageInCache = true;
        return this;
    }
    
    public DownloadImagesTask setPositionInList(int pos)
    {
        this.positionInList = pos;
        return this;
    }

    /**
     * Returns null on any failure, including a malformed URL, an HTTP error or undecodable data;
     * the stream and connection are released on every path.
     */
    private Bitmap download_Image(String url)
    {
        Bitmap bmp =null;
        HttpURLConnection con = null;
        InputStream is = null;
        try
        {
        	con = (HttpURLConnection)new URL(url).openConnection();
        	is = con.getInputStream();
        	bmp = BitmapFactory.decodeStream(is);
        }
        catch (Exception e) { }
        finally
        {
        	try { if(is != null) is.close(); } catch(IOException e) {}
        	if(con != null) con.disconnect();
        }
        return bmp;
    }
    
    private void saveImageLocally(Bitmap bmp, String location)
    {
        FileOutputStream out = null;
        try 
        {
               out = new FileOutputStream(location);
               // PNG is lossless, so the quality argument 100 is ignored; write errors are
               // swallowed, and the cache directory must already exist since FileOutputStream does
               // not create it.
               bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e) 
        {
        } finally 
        {
	               try{
	                   if(out != null )
	                   {
	                       out.close();
	                   }
	               }
	               catch(IOException e) {}
        }
    }
}
