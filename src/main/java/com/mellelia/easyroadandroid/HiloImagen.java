/*
 * Downloads an image off the UI thread and delivers it to a Callback on the UI thread.
 */
package com.mellelia.easyroadandroid;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class HiloImagen extends AsyncTask<Void, Integer, BitmapDrawable > {
   /*
    Esta clase es una tarea asíncrona que descarga una imagen desde una URL
     */
    private Callback elcallback;
    /**
     * Read with toString only when the task runs, so edits to the builder before then take effect.
     */
    private StringBuilder url;

    public HiloImagen(Callback callback, StringBuilder url){
        this.url=url;
        this.elcallback=callback;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        BitmapDrawable bm;
        try{
            InputStream is = new URL(url.toString()).openStream();
            bm=new BitmapDrawable(Resources.getSystem(), is);
            if(is != null)
                is.close();
        } catch (Exception ex) {
            // Any failure, from a bad URL to unreadable data, gives null, so onComplete must
            // accept null.
            bm=null;
        }
        return bm;
    }

    public interface Callback{
        void onComplete(BitmapDrawable bm);
    }

    //Método invocado al finalizar
    @Override
    protected void onPostExecute(BitmapDrawable result) {
        // Runs on the UI thread after doInBackground, passing its result through unchanged.
        this.elcallback.onComplete(result);
    }

}
