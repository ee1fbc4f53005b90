/*
 * Shows each blog post as a list row: its title, its date, and its content entries built as text
 * views or image views. Image entries are tried first from a shared LruCache, then from a file in
 * the LBS folder. If neither has them, the entry is handed to MyLazyImageDownloadManager, which
 * fills in the ImageView later. The static list, page counter and downloader are shared by every
 * instance and replaced by each constructor. The "cargados" list caps how many rows getCount
 * reports.
 */
package com.ixbetra.labakeryshop.adapters;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbetra.labakeryshop.AsyncBlog;
import com.ixbetra.labakeryshop.Principal4;
import com.ixbetra.labakeryshop.R;
import com.ixbetra.labakeryshop.beans.Articulo;
import com.ixbetra.labakeryshop.utils.Herramientas;
import com.ixbetra.labakeryshop.utils.MyLazyImageDownloadManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiAdaptadorArticulos extends ArrayAdapter<Articulo> implements View.OnClickListener {
	private LayoutInflater mInflater;
	/**
	 * Only its size is read here. Once non-empty, it caps the row count reported by getCount.
	 */
	public static List<String> cargados = new ArrayList<String>();
	private static MyLazyImageDownloadManager downloader;
	/**
	 * Static, so building a new adapter swaps the article list and the downloader for every
	 * existing instance too.
	 */
	private static List<Articulo> listaArticulos;
	/**
	 * The constructor resets this to 1. The load-more label is shown only while it is still 1.
	 */
	public static int pagina = 1;
	private static int version;
	public static int tam;
	private static final String TAG = "Adapter";
	private LruCache<String, ImageView> mCache;
	
	public MiAdaptadorArticulos(Context context, int textViewResourceId,
			 List<Articulo> objects, int version, int tam) {
		super(context, textViewResourceId, objects);
		listaArticulos = objects;
		pagina = 1;
		mInflater = LayoutInflater.from(context);
		downloader = new MyLazyImageDownloadManager(version);
		this.version = version;
		this.tam = tam;
		
		int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Each LruCache entry counts as 1 because sizeOf is not overridden, so this limit works as
		// an entry count. For example, memClass 64 gives 8,388,608 entries.
		final int cacheSize = 1024 * 1024 * memClass / 8;
		mCache = new LruCache<String, ImageView>(cacheSize);
	}
	
	@Override
	public int getCount() {
		// With 10 articles and 3 names in cargados, 3 rows are shown. With cargados empty, all 10
		// are shown.
		return listaArticulos.size() > 0 ? getNumeroPostCargados() : 0;
	}
	private int getNumeroPostCargados() {
		return cargados.size() > 0 ? Math.min(cargados.size(), listaArticulos.size()) : listaArticulos.size();
	}

	@Override
	public Articulo getItem(int position) {
		return listaArticulos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView titulo;
		TextView fecha;
		LinearLayout contenido;
	}
	
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		ViewHolder holder;
		if (convertView == null) {
			
			// Inflation, view lookup and the load-more listener happen only for a new row.
			// Recycled rows reuse the holder stored in the tag.
			convertView = mInflater.inflate(R.layout.list_view_articulo_ultimo, null);
			holder = new ViewHolder();
			holder.titulo = (TextView) convertView.findViewById(R.id.titulo);
			holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
			holder.contenido = (LinearLayout) convertView.findViewById(R.id.contenido);
			
			final TextView tvCargar = (TextView) convertView.findViewById(R.id.cargar);
			tvCargar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Moves to the next page and hides the label so it cannot be clicked twice,
					// then runs AsyncBlog with this context.
					pagina++;
					v.setVisibility(View.GONE);
					AsyncBlog task = new AsyncBlog();
	        	  	task.execute(getContext());
				}
			});
			
			convertView.setTag(holder);
			
		}
		holder = (ViewHolder) convertView.getTag();
		holder.titulo.setText(listaArticulos.get(position).getTitulo());
		holder.fecha.setText(listaArticulos.get(position).getFecha());
		// A recycled row still holds the views of the post it showed before, so they are removed
		// before this post's content is added.
		if (holder.contenido.getChildCount()>0) {
			holder.contenido.removeAllViewsInLayout();	
			System.gc();
			System.gc();
		}

		TextView tvCargar = (TextView) convertView.findViewById(R.id.cargar);
		// The load-more label appears only on the last row, and only before any further page was
		// requested.
		if (pagina == 1 && listaArticulos.size() == position+1) {
			Log.d(TAG, "pagina: " + pagina);
			tvCargar.setVisibility(View.VISIBLE);
		} else {		
			tvCargar.setVisibility(View.GONE);
		}

		// nombre ends up as the name of the last image entry seen, or "" if the post has none.
		// That value is what gets passed to postDescargado below.
		String nombre = "";
		boolean existen = true;
		Articulo articulo = listaArticulos.get(position);
		for (String entrada : listaArticulos.get(position).getContenido()) {
			if (entrada.startsWith(AsyncBlog.PREFIX_IMG)) {
				if (!entrada.contains("smiley")) {
					try {
						// The first pattern captures the src URL. The second matches the
						// width/height query tail within it. The third takes the image name
						// between "postx" and the next "x".
						Pattern patronSrc = Pattern.compile("src=\"([^\"]*)\"");
						Pattern patronAncho = Pattern.compile("w=([^&]*)&h=.*$");
						Pattern patronNombre = Pattern.compile("postx([^x]*)x");
						Matcher matcherSrc = patronSrc.matcher(entrada);
						if (matcherSrc.find()) {
							try {
								Matcher matcherAncho = patronAncho.matcher(matcherSrc.group(1));
								Matcher matcherNombre = patronNombre.matcher(entrada);
								// When the entry has no "postx" part, the name "null" is used as
								// the cache key and the file name.
								nombre = "null";
								if (matcherNombre.find()) {
									nombre = matcherNombre.group(1);
								}
								URL url;
								// Only views queued for download are put in this cache. A hit
								// reuses that same ImageView, which the downloader fills later.
								ImageView iv = mCache.get(nombre);
								if (iv == null) {
									
									
									// The external storage root is used when writable, otherwise
									// the app files directory. onClick and the downloader pick the
									// folder by the same rule, so all of them read and write the
									// same LBS files.
									File storagePath = new ContextWrapper(Principal4.cntx).getFilesDir();
									if (Environment.getExternalStorageDirectory().canWrite()) {
										storagePath = Environment.getExternalStorageDirectory();
									}
									File carpeta = new File(storagePath + "/LBS");
									carpeta.mkdirs();
									
									File fileSalida = new File(carpeta, nombre);
									// A name that resolves outside LBS throws here. The inner
									// catch logs it and the image is skipped, with no view added.
									if (!dentroDeCarpeta(carpeta, fileSalida)) {
										throw new IOException("Nombre de imagen no valido: " + nombre);
									}
									
									iv = new ImageView(mInflater.getContext());
									iv.setPadding(15, 0, 15, 0);
									iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
									iv.setOnClickListener(this);
									// Tag editText2 carries the file name, which onClick uses. Tag
									// editText1 carries the URL, which the downloader reads.
									iv.setTag(R.id.editText2, nombre);
									if (fileSalida.exists()) {
										Log.d(TAG, "\t\tEn SD");
										iv.setImageBitmap(Herramientas.decodeSampledBitmapFromFile(
												storagePath + "/LBS/" + nombre, tam/4, tam/4));
									} else {
										existen = false;
										Log.d(TAG, "\t\tHay que descargar");
										// The width tail is replaced by the row width. With src
										// ending "?w=300&h=200" and tam 800, the match is
										// "w=300&h=200" and the URL becomes "?w=800".
										if (matcherAncho.find()) {
											url = new URL(matcherSrc.group(1).replace(matcherAncho.group(), "w="+tam));
										} else {
											url = new URL(matcherSrc.group(1));
										}
										iv.setTag(R.id.editText1, url);
										// The view is queued under this row's position, so the
										// downloader can count down the post's pending images.
										downloader.addImageToDownloadQueue(nombre,iv,position);
										mCache.put(nombre, iv);
									}
								} else {
									Log.d(TAG, "Cacheada");
								}
								holder.contenido.addView(iv);
							} catch (Exception e) {
								Log.e(TAG, "Error creando bitmap", e);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				TextView v = new TextView(getContext());
				v.setPadding(15, 0, 15, 0);
				v.setTextColor(Color.BLACK);
				v.setText(Html.fromHtml(entrada));
				holder.contenido.addView(v);
				
			}
		}
		// Notifies only when none of this post's images needed downloading, and only while
		// getCount still hides rows: each notice redraws the list, which binds this row again.
		// Otherwise the downloader notifies once the post's last pending image is handled.
		if (existen && cargados.size() < listaArticulos.size()) {
			Principal4.postDescargado(nombre);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "Clicked");
		final ImageView iv = (ImageView) v;
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(true);
		
		File storagePath = new ContextWrapper(Principal4.cntx).getFilesDir();
		if (Environment.getExternalStorageDirectory().canWrite()) {
			storagePath = Environment.getExternalStorageDirectory();
		}
		
		// Decodes the stored file at full size, with no sampling, for the enlarged view.
		Bitmap bm = BitmapFactory.decodeFile(storagePath + "/LBS/" + iv.getTag(R.id.editText2));
		final ImageView ivAmpliada = new ImageView(getContext());
		ivAmpliada.setAdjustViewBounds(true);
		ivAmpliada.setImageBitmap(bm);
		
		
		
		builder.setView(ivAmpliada);
		final AlertDialog dialogo = builder.create();
		// Tapping the enlarged image closes the dialog. Tapping outside closes it too, because the
		// dialog is cancelable.
		ivAmpliada.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		dialogo.show();
	}
	
	private static final float MAX_ZOOM = 3f;
	
	/**
	 * Compares canonical paths against the folder path plus a separator. With folder /sdcard/LBS,
	 * the name "../a.jpg" resolves to /sdcard/a.jpg and is rejected.
	 */
	private static boolean dentroDeCarpeta(File carpeta, File fichero) throws IOException {
		String base = carpeta.getCanonicalPath() + File.separator;
		return fichero.getCanonicalPath().startsWith(base);
	}
	
}
