/*
 * Downloads one page of the blog and scans its HTML line by line, building an Articulo for each
 * article element with its id, title, date and body. Each article is handed to the UI thread
 * through publishProgress as soon as its closing tag is read, and onProgressUpdate passes it to
 * Principal4.cargarArticulo. The page number comes from the static MiAdaptadorArticulos.pagina.
 * When that is page 1, the id of the first article is stored in the "LaBakeryShop" preferences as
 * "ultimoPost", which is the value AsyncService compares against.
 */
package com.ixbetra.labakeryshop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.ixbetra.labakeryshop.adapters.MiAdaptadorArticulos;
import com.ixbetra.labakeryshop.beans.Articulo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncBlog extends AsyncTask<Object,Articulo,Void> {
	
	private static final String TAG = "AsyncBlog";		
	/**
	 * Marks a content entry that stands for an image rather than a block of text.
	 */
	public static final String PREFIX_IMG = "LBSIMAGEN-";
	private static Integer version;
    @Override
    protected Void doInBackground(Object... parametros) {
        List<Articulo> res = new ArrayList<Articulo>();
        // The first parameter must be a Context; it is used only to reach the preferences.
        Context cntx = (Context) parametros[0];
        version = 4;
        
        try {
            
            HttpClient client = new DefaultHttpClient();
            
            HttpGet request = new HttpGet("http://blog.dulces.example/page/"+MiAdaptadorArticulos.pagina);
                
            // Only the first article found on page 1 is recorded, and then this flag is cleared.
            boolean primero = MiAdaptadorArticulos.pagina == 1;
            
            InputStream is = client.execute(request).getEntity().getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            
                String linea = br.readLine();
                // Fields found before the first article tag go into this placeholder object.
                Articulo articulo = new Articulo();
                boolean enContenido = false;
                boolean enContenidoPrimera = false;
                String texto = "";
                List<String> contenido = new ArrayList<String>();
                int imagenes = 0;
                
            while (linea!=null) {      
                //ARTICLE
                if(linea.contains("<article")) {
            		
                    Pattern p = Pattern.compile("id=\"([^\"]*)\"");
                    Matcher m = p.matcher(linea);
                    if (m.find()) {
                        articulo = new Articulo(m.group(1));
                        // Image numbering restarts for each article, so the markers are unique
                        // within one post.
                        imagenes = 0;
                        if(primero) {                    
                            SharedPreferences prefs = cntx.getSharedPreferences("LaBakeryShop",Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("ultimoPost", m.group(1));
                            ed.apply();                         
                            primero = false;
                        }
                    }
                }
                //FIN ARTICLE
                else if(linea.contains("</article>")) {
                    res.add(articulo);
                    // publishProgress delivers the article to onProgressUpdate on the UI thread
                    // while parsing goes on.
                    publishProgress(articulo);
                }
                
                //POST ENTRY-TITLE
                if(linea.contains("entry-title")) {
                    Pattern p = Pattern.compile("rel=\"bookmark\">([^<]*)</a>");
                    Matcher m = p.matcher(linea);
                    if (m.find()) {       
                        articulo.setTitulo(corrigeHtml(m.group(1)));
                    }
                }
                
                //FECHA
                if(linea.contains("entry-date")) {
                    Pattern pfecha = Pattern.compile("pubdate>([^<]*)</time>");
                    Matcher mfecha = pfecha.matcher(linea);
                    if (mfecha.find()) {       
                        articulo.setFecha(corrigeHtml(mfecha.group(1)));
                    }
                }
                
              //CONTENIDO
                if(linea.contains("<div class=\"entry-content\">")) {
                	// enContenidoPrimera makes the loop skip this opening line, so the div tag
                	// itself is not added to the text.
                	enContenido = true;
                	texto = "";
                	contenido = new ArrayList<String>();
                	enContenidoPrimera = true;
                } else if(linea.contains("</div><!-- .entry-content -->")) {
                	enContenido = false;
                	// The text after the last image closes the list; if the post has no image,
                	// this is all of its text.
                	contenido.add(texto);
                    articulo.setContenido(contenido);
                }
                
                if(enContenido && !enContenidoPrimera)
                {                  
                    if(linea.contains("<img")) {
                        // Only the first img tag on a line is taken out; any later ones on the
                        // same line stay in the text.
                        Pattern p = Pattern.compile("<img (.*?)/>");
                        Matcher m = p.matcher(linea);
                        if (m.find()) {
                        	imagenes++;
                        	
                            // The text before the image and the rest of this line without the tag
                            // become one entry, so the list alternates text and image markers in
                            // page order.
                            texto += linea.replace(m.group(),"")+"\n";
                            contenido.add(texto);
                            
                            // Example: for article id "post-7" and its second image, the entry is
                            // "LBSIMAGEN-postxpost-7-2x" followed by the tag's attribute text
                            // between "<img " and "/>".
                            contenido.add(PREFIX_IMG+"postx"+articulo.getId()+"-"+imagenes+"x"+m.group(1)); 
                            texto = "";
                        } 
                    } else {
                        texto += linea+"\n";
                        }
                } else if (enContenidoPrimera) enContenidoPrimera=false;
                
                linea = br.readLine();
            } 
            br.close();

        
        } catch(Exception e) {
        	// Any network or parse failure ends the scan here; articles already published stay on
        	// screen.
        	Log.e(TAG, "Error en thread getHtmlCode", e);           
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
    
    @Override
    protected void onProgressUpdate(Articulo... values) {
        super.onProgressUpdate(values);
    	// This runs on the UI thread, so the adapter can be changed directly.
    	Principal4.cargarArticulo(values[0]);
    }
    
    /**
     * Only &nbsp; is replaced, with a space; other entities stay as they are.
     */
    private static String corrigeHtml(String original) {
    	String res = original;
    	res = res.replace("&nbsp;", " ");
    	return res;
    }

}
