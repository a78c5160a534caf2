/*
 * Fetches one image over HTTP and writes it as a PNG into the app's private file storage. All the
 * work happens synchronously inside setContext on the calling thread. The AsyncTask methods return
 * at once, so the download does not depend on execute(). Any network, decode or write failure is
 * swallowed and leaves no file.
 */
package com.melsazo.cs.geo2018;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadImage extends AsyncTask<String,Void,Void> {
    private String TAG = "DownloadImage";
    Context context;
    private String FName = "";
    private String url = "";

    /**
     * Downloads and saves right away, blocking the caller until both finish.
     */
    public void setContext(Context c, String u, String fileName){
        this.context = c;
        this.url = u;
        FName = fileName;
        Bitmap img = downloadImageBitmap(u);
        if (img != null) saveImage(c,img,FName);
    }

    private Bitmap downloadImageBitmap(String sUrl) {
        Bitmap bitmap = null;
        try {
            InputStream inputStream = new URL(sUrl).openStream();   // Download Image from URL
            // A failed download or an undecodable stream leaves the bitmap null, and nothing is
            // saved.
            bitmap = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
            inputStream.close();
        } catch (Exception e) {  }
        return bitmap;
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }

    protected void saveImage(Context c,Bitmap b, String name){
        try {
            // MODE_PRIVATE replaces an existing file of the same name, so a repeat download
            // overwrites it.
            FileOutputStream fileOutputStream = c.openFileOutput(name,Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 has no effect here.
            b.compress(Bitmap.CompressFormat.PNG,100,fileOutputStream);
            fileOutputStream.close();
        }catch (Exception e){}
    }

    public DownloadImage(){}

    protected void onPostExecute(Bitmap bmp) {
    }

}
