/*
 * Downloads post images one after another into the LBS folder and fills their ImageViews. Names
 * are queued once each, and a count of pending images is kept for each list position. One
 * AsyncTask runs at a time. It takes a snapshot of the queue, downloads each file with at least
 * 500 ms between fetches, and shows each image. When a position's count reaches zero, it calls
 * Principal4.postDescargado. After a batch, a new task starts if more items were queued meanwhile.
 * All state is static, so each constructor resets it for every instance.
 */
package com.ixbetra.labakeryshop.utils;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.ixbetra.labakeryshop.Principal4;
import com.ixbetra.labakeryshop.R;
import com.ixbetra.labakeryshop.adapters.MiAdaptadorArticulos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyLazyImageDownloadManager {

	/**
	 * Every name ever queued since the last constructor. A name listed here is never queued again,
	 * whether or not its download succeeded.
	 */
	private static List<String> imagenes;
	private static List<Descarga> fifo;
	/**
	 * Maps list position to the number of that post's images still pending.
	 */
	private static Map<Integer, Integer> posts;
	private static File storagePath = new ContextWrapper(Principal4.cntx).getFilesDir();
	private static final String TAG = "MyLazyImageDownloader";
	private static boolean started = false;
	/**
	 * time holds when the last fetch began and is used for the 500 ms spacing.
	 */
	private static int n = 0;
	private static Long time;
	private static int version;

	public MyLazyImageDownloadManager(int version) {
		Log.d(TAG, "new MyLazyImageDownloader");
		imagenes = new ArrayList<String>();
		posts = new HashMap<Integer, Integer>();
		fifo = new ArrayList<Descarga>();
		n=0;
		time = new Date().getTime();
		this.version = version;
	}
	
	

	public void addImageToDownloadQueue(String nombre, ImageView imgView, Integer position) {
		n++;
		Log.d(TAG, n + " addImageToDownloadQueue " + fifo.size());
		// Logs the text between the first and second hyphen; for "a-12-b.jpg" that is "12".
		Log.d(TAG, "**** POST: " + nombre.substring(nombre.indexOf("-") + 1,
				nombre.indexOf("-", nombre.indexOf("-") + 1)));
		// A repeated name neither adds to the queue nor raises its post's count.
		if (!imagenes.contains(nombre)) {
			imagenes.add(nombre);
			// The download thread updates the same counts, so both hold the class while they do.
			synchronized (MyLazyImageDownloadManager.class) {
				Integer i = posts.get(position);
				if (i == null) {
					i = 0;
				}
				posts.put(position, i + 1);
			}
			fifo.add(new Descarga(nombre,imgView, position));
			// Starts a task only when none is running. A running task's onPostExecute picks up
			// whatever was added in the meantime.
			if (!started && fifo.size() > 0) {
				started = true;
				startDownloads();
			}
		}
	}

	private static boolean dentroDeCarpeta(File carpeta, File fichero) throws IOException {
		String base = carpeta.getCanonicalPath() + File.separator;
		return fichero.getCanonicalPath().startsWith(base);
	}

	static void startDownloads() {
		Log.d(TAG, n + " startDownloads lazydownloads " + fifo.size());
		AsyncTaskLazyDownload task = new AsyncTaskLazyDownload();
		task.execute(fifo);
	}

	/**
	 * One queued item: the name also used as the file name, the view to fill, and the row position
	 * to count down. clone is shallow, so the copy shares the same ImageView.
	 */
	private class Descarga implements Cloneable{
		private ImageView imgView;
		private String nombre;
		private Integer position;
		
		public Descarga(String nombre, ImageView imgView, Integer position) {
			this.nombre = nombre;
			this.imgView = imgView;
			this.position = position;
		}
		public Descarga() {}
		public String getNombre() {
			return nombre;
		}
		public void setNombre(String nombre) {
			this.nombre = nombre;
		}
		public ImageView getImgView() {
			return imgView;
		}
		public void setImgView(ImageView imgView) {
			this.imgView = imgView;
		}
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
		public Integer getPosition() {
			return position;
		}
		public void setPosition(Integer position) {
			this.position = position;
		}
		
	}

	public static class AsyncTaskLazyDownload extends
			AsyncTask<Object, Descarga, Void> {
		
		private static final String TAG = "AsyncLazyImageDownloader";
		private static List<Descarga> lista;
		
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute " + fifo.size());
			// Runs before the download loop. It moves the queued items into this task's own list
			// and empties fifo, so items added during the downloads go to the next batch.
			lista = new ArrayList<Descarga>();
			for (Descarga d : fifo) {
				try {
					lista.add((Descarga) d.clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
			fifo.clear();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {
			Log.d(TAG, "doInBackground lazydownloads: fifo " + fifo.size()
					+ " lista " + lista.size());
			InputStream input;
			OutputStream output;
			for (Descarga descarga : lista) {
				try {
					System.gc();
					System.gc();
					File storagePath = new ContextWrapper(Principal4.cntx).getFilesDir();
			        if (Environment.getExternalStorageDirectory().canWrite()) {
			            storagePath = Environment.getExternalStorageDirectory();
			        }
			        File carpeta = new File(storagePath + "/LBS");
			      	carpeta.mkdirs();	
					
			        File fileSalida = new File(carpeta, descarga.getNombre());
					// Skipped names never reach onProgressUpdate, so their post's count is not
					// lowered.
					if (!dentroDeCarpeta(carpeta, fileSalida)) {
						Log.w(TAG, "Nombre de imagen no valido: " + descarga.getNombre());
						continue;
					}
					
					// A file already in LBS is not fetched again and goes straight to the progress
					// step.
					if (!fileSalida.exists()) {
						
						// Deja al menos 500 ms entre descargas
						Long diff = new Date().getTime()-time;
						// Under 500 ms since the last download, the thread waits out the rest of
						// them, then fetches. For example, diff 200 waits 300 ms.
						if (diff < 500L) {
							Log.d(TAG,"---------- Esperando " + (500L - diff));
							synchronized(this) {
								wait(500L - diff);
							}
						}
						time = new Date().getTime();
						Log.d(TAG, "Descargando " + descarga.getNombre());
						input = null;
						output = null;
						try {
							input = ((URL)descarga.getImgView().getTag(R.id.editText1)).openStream();
							output = new FileOutputStream(fileSalida);
							byte[] buffer = new byte[1000];
							int bytesRead;
							// read returns -1 at end of stream, and each chunk of up to 1000 bytes
							// is written as read.
							while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
								output.write(buffer, 0, bytesRead);
							}
						} catch (IOException e) {
							// A failed image leaves no part of itself in LBS, so a later list fetches
							// it again. It still counts as handled below, so its post shows without it.
							Log.e(TAG, "Error descargando " + descarga.getNombre(), e);
							fileSalida.delete();
						} finally {
							if (output != null) output.close();
							if (input != null) input.close();
						}
					} else {
						Log.d(TAG, "La imagen ya existe: " + descarga.getNombre());
					}
					Log.d(TAG, "imagen descargada " + descarga.getNombre());
					// Called directly on the worker thread rather than through publishProgress,
					// which is why onProgressUpdate posts its view changes with runOnUiThread.
					onProgressUpdate(descarga);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "onPostExecute lazydownloads");
			// Clears the flag before checking the queue, so startDownloads and
			// addImageToDownloadQueue can start the next task.
			started = false;
			if (fifo.size() > 0) {
				startDownloads();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Descarga... descargas) {
			Log.d(TAG, "onProgressUpdate");
			// Picks the folder by the same rule the adapter uses, so it finds the file just
			// written.
			storagePath = new ContextWrapper(Principal4.cntx).getFilesDir();
			 if (Environment.getExternalStorageDirectory().canWrite()) {
			        storagePath = Environment.getExternalStorageDirectory();
			}
			
			((Activity)Principal4.cntx).runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					descargas[0].getImgView().setImageBitmap(Herramientas.decodeSampledBitmapFromFile(
							storagePath + "/LBS/" + descargas[0].getNombre(), MiAdaptadorArticulos.tam/4, MiAdaptadorArticulos.tam/4));
					descargas[0].getImgView().postInvalidate();
				}
			});
			
			Integer position = descargas[0].getPosition();
			Integer i;
			synchronized (MyLazyImageDownloadManager.class) {
				// The count was raised once for each distinct name queued at this position. When
				// it drops to 0, every queued image of that post has been handled.
				i = posts.get(position) - 1;
				posts.put(position, i);
			}
			Log.d(TAG, "..............." + i);
			if (i == 0) {
				Log.d(TAG, "-----------------------Descargado post");
				// The list is redrawn on the UI thread, as the image above is.
				((Activity)Principal4.cntx).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Principal4.postDescargado(descargas[0].getNombre());
					}
				});
			}
			super.onProgressUpdate(descargas);
		}
	}
	
}
