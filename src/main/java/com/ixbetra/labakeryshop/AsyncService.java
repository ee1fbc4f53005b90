/*
 * Checks the first page of the site for its newest post and raises a notification when that post
 * differs from the last post id saved in preferences. The scan reads the HTML until the first
 * article tag that carries an id, then compares that id with "ultimoPost". If they differ, it
 * notifies and stores the new id, so the same post is not announced twice. AsyncBlog writes the
 * same key when it loads page 1, so a post already seen in the app also counts as known.
 */
package com.ixbetra.labakeryshop;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.ixbetra.labakeryshop.beans.Articulo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN) public class AsyncService extends AsyncTask<Object,Articulo,Void> {
	
	private static final String TAG = "AsyncService";	
	/**
	 * Static, so lanzaNotificacion can reach the Context set in doInBackground.
	 */
	private static Context cntx;
    @Override
    protected Void doInBackground(Object... parametros) {
        HttpClient client;
        HttpGet request ;
        
        try {
            
            client = new DefaultHttpClient();
            // The first parameter must be a Context.
            cntx = (Context) parametros[0];
            
            //Obtener el ultimo articulo buscado
            SharedPreferences prefs = cntx.getSharedPreferences("LaBakeryShop",Context.MODE_PRIVATE);
            String ultimoPost = prefs.getString("ultimoPost","");
            
            Log.d(TAG, "Ultimo post guardado "+ultimoPost);
            
            request = new HttpGet("http://www.dulces.example/page/1");
            HttpResponse response = client.execute(request);                
            InputStream is = response.getEntity().getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
             
            String linea = br.readLine();
            while (linea!=null) {
            	if(linea.contains("<article")) {
                    Pattern p = Pattern.compile("id=\"([^\"]*)\"");
                    Matcher m = p.matcher(linea);
                    if (m.find()) {           
                        String id = m.group(1);
                        // Setting linea to null ends the loop after the first article id, so only
                        // the newest post is compared.
                        linea = null;
                        Log.d(TAG, "Ultimo post: "+id);
                        if(!ultimoPost.equals(id)) {
                            lanzaNotificacion(true);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("ultimoPost", id);
                            ed.apply();
                        }
                        
                    } else linea = br.readLine();
                } else linea = br.readLine();
            } 
            br.close();

        
        } catch(Exception e) {
        	// Failures are only logged, and the stored id is left as it was.
        	Log.e(TAG, "Error en thread getHtmlCode", e);           
        }
        return null;
    }
    
    private void lanzaNotificacion(boolean ok) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) cntx.getSystemService(ns);

        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = "La Bakery Shop";
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        Context context = cntx.getApplicationContext();
        CharSequence contentTitle = "La Bakery Shop";
        CharSequence contentText = "Hay un nuevo post disponible en La Bakery Shop "+new Date().toString();
        Intent notificationIntent = new Intent(cntx, Principal4.class);
        // Tapping the notification opens Principal4 through this PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(cntx, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;                        

        // The id is fixed, so a newer notice replaces the previous one instead of stacking.
        mNotificationManager.notify(1234, notification);
    }
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
    
    @Override
    protected void onProgressUpdate(Articulo... values) {
        super.onProgressUpdate(values);      
    }

}
