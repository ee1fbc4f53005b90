/*
 * Main screen: a three-page ViewPager whose first page lists blog articles, whose second shows
 * contact details with a notifications checkbox, and whose third shows the about layout. onCreate
 * clears the shared article state and starts AsyncBlog, which feeds articles back through the
 * static cargarArticulo. It also schedules the repeating alarm that fires AlarmReceiver. Most
 * state lives in static fields so the static fragment class and the background task can reach the
 * adapter, context and alarm objects, and the fragments rely on the fields that onCreate sets. The
 * notification setting is kept in the "LaBakeryShop" preferences under "notificaciones" and
 * defaults to true.
 */
package com.ixbetra.labakeryshop;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbetra.labakeryshop.adapters.MiAdaptadorArticulos;
import com.ixbetra.labakeryshop.beans.Articulo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) public class Principal4 extends FragmentActivity  {
	private static final String TAG = "PRINCIPAL";
	
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Shared with the list adapter in section 1; onCreate empties it on each launch.
	 */
	private static List<Articulo> articulos = new ArrayList<Articulo>();
	private static List<View> vistas;
	private static AsyncBlog task; 
	private static int version;
	private static ViewPager layout;
    private static SectionsPagerAdapter mSectionsPagerAdapter;
    private static ViewPager mViewPager;
    private static ListView listview;
    
    /**
     * Set in onCreate; the fragments use it for preferences and toasts.
     */
    public static Context cntx;
    /**
     * The smaller screen dimension in pixels, passed to the article adapter.
     */
    private static int tam;
    
	/**
	 * Created when section 1's view is built; cargarArticulo adds to it.
	 */
	private static ArrayAdapter<Articulo> adaptador; 

    private AdView adView;
    
	/**
	 * The single PendingIntent for AlarmReceiver, used both to schedule and to cancel the alarm.
	 */
	private static PendingIntent pendIntent;
	
	private static AlarmManager alarms;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		version = 4;
		setContentView(R.layout.activity_principal_4);	
		// Locks the orientation so the device sensor does not rotate the screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		cntx = this;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Example: a 720 by 1280 display gives tam = 720, whichever way the device is held.
		tam = Math.min(size.x,size.y);
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
        layout = (ViewPager) findViewById(R.id.pager);
        
        // Create an ad.
        adView = (AdView)findViewById(R.id.adViewLBS);
        
        // Create an ad request.
        AdRequest request = new AdRequest.Builder().build();
        
        // Start loading the ad.
        adView.loadAd(request);           
        
        vistas = vistasPorDefecto();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A relaunch in the same process starts from empty lists, as a new process does.
        articulos.clear();
        MiAdaptadorArticulos.cargados.clear();
        task = new AsyncBlog();	
		// The task uses this context only for its preferences.
		task.execute(getApplicationContext());
		
		//Activamos las notificaciones
		SharedPreferences prefs = cntx.getSharedPreferences("LaBakeryShop",Context.MODE_PRIVATE);
		boolean notificaciones = prefs.getBoolean("notificaciones", true);
		Intent mIntent = new Intent(cntx, AlarmReceiver.class);
		// OnBootReceiver uses the same request code 0, so this replaces the alarm it set and
		// the checkbox cancels the one alarm there is. It is made with notifications off too, so
		// ticking the checkbox later has an alarm to schedule.
		pendIntent = PendingIntent.getBroadcast(cntx, 0,
		 mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarms = (AlarmManager) this
		 .getSystemService(Context.ALARM_SERVICE);
		if(notificaciones) {
			Calendar updateTime = Calendar.getInstance();
			// The first check is six hours from now and then every six hours; the alarm is
			// inexact, so the system may shift the times to batch wake-ups.
			updateTime.add(Calendar.HOUR,6);
			
			// Clears any schedule still attached to this intent before the new one is set.
			alarms.cancel(pendIntent);
			
			alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP,
			 updateTime.getTimeInMillis(),
			 AlarmManager.INTERVAL_HOUR*6, pendIntent);	
		} 
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling with interruption stops the download, and a cancelled AsyncTask delivers no
		// more progress, so no article is added after the activity is gone.
		task.cancel(true);
		super.onDestroy();
	}	
	
	private List<View> vistasPorDefecto()
	{
		List<View> res = new ArrayList<View>();
		TextView v = new TextView(getApplicationContext());
		v.setText("Cargando Blog...");				
		res.add(v);	
		return res;
	}
    
    
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
    	
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only for positions whose fragment it does not
            // already hold, so each section is built once per pager.
            Fragment fragment = new DummySectionFragment();
            Bundle args = new Bundle();
            // Sections are numbered 1 to 3, one more than the page position.
            args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 have no title and return null.
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase();
                case 1:
                    return getString(R.string.title_section2).toUpperCase();
                case 2:
                    return getString(R.string.title_section3).toUpperCase();
            }
            return null;
        }
    }

    public static class DummySectionFragment extends Fragment {

        public static final String ARG_SECTION_NUMBER = "section_number";

		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        	View rootView;
            
        	// 1 is the article list, 2 the contact page, and anything else the about page.
        	int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            switch (sectionNumber) {
            case 1:
            	listview = (ListView) inflater.inflate(R.layout.blog, null);
                
                // Each call replaces the static adaptador, so cargarArticulo adds to the list that
                // was built most recently.
                adaptador = new MiAdaptadorArticulos(inflater.getContext(), R.layout.blog, articulos, version, tam);
                listview.setAdapter(adaptador);
                rootView = listview;
                break;
            case 2:
            	rootView = inflater.inflate(R.layout.contacto, null);   
            	
            	TextView tv = (TextView) rootView.findViewById(R.id.email);

        		tv.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				Intent i = new Intent(Intent.ACTION_SEND);  
        				i.setType("message/rfc822") ;
        				i.putExtra(Intent.EXTRA_EMAIL, new String[]{"contacto@mail.example"});
        				i.putExtra(Intent.EXTRA_SUBJECT, "Contacto con LaBakeryShop");
        				try {
        				    startActivity(Intent.createChooser(i, "Contactar con LaBakeryShop"));
        				} catch (ActivityNotFoundException ex) {
        				    // Uses the activity context saved in onCreate.
        				    Toast.makeText(cntx, "No hay aplicaci\u00f3n disponible para enviar el email.", Toast.LENGTH_SHORT).show();
        				}
        			}
        		});
        		
        		CheckBox cb = null;
        		try {
        			SharedPreferences prefs = cntx.getSharedPreferences("LaBakeryShop",Context.MODE_PRIVATE);
        			cb = (CheckBox) rootView.findViewById(R.id.checkAlarmas);
        			// The value is set before the listener is attached, so restoring the saved
        			// state neither writes preferences nor reschedules alarms.
        			cb.setChecked(prefs.getBoolean("notificaciones", true));
        			// pendIntent is null only when onCreate has not run in this process.
        			if(!cb.isChecked() && pendIntent!=null) {
        				// Brings the alarm in line with a saved "off" setting whenever this page
        				// is built.
        				alarms.cancel(pendIntent);
        				Log.d(TAG,"Notificaciones canceladas");
        			} 
        				
	        		cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							
							SharedPreferences prefs = cntx.getSharedPreferences("LaBakeryShop",Context.MODE_PRIVATE);
	        				SharedPreferences.Editor ed = prefs.edit();
	        				// The choice is saved first, so it also governs the next launch and
	        				// the boot receiver.
	        				ed.putBoolean("notificaciones", isChecked);
	        				ed.apply();      					
	        				if(!isChecked && pendIntent!=null) {
	    						Log.d(TAG,"Notificaciones canceladas");
	    						alarms.cancel(pendIntent);
	        				} else if(isChecked && pendIntent!=null) {
	        					Log.d(TAG,"Notificaciones activadas");
	        					alarms.cancel(pendIntent);
	        					Calendar updateTime = Calendar.getInstance();
	        					// Ticking the box schedules a daily check starting 24 hours later,
	        					// not the six-hour schedule used at launch and at boot.
	        					updateTime.add(Calendar.HOUR,24);
								alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP,
										updateTime.getTimeInMillis(),
								 AlarmManager.INTERVAL_DAY, pendIntent);	
	        				}
						}
	        			 
	        		});

        		} catch (Exception e) {
        			// Any failure while setting up the checkbox is logged, without the exception
        			// itself.
        			Log.e(TAG,"Error al configurar notificaciones");
        		} 
        		
                break;
            default:
            	rootView = inflater.inflate(R.layout.about, null);                
                break;
            }  
                   	    	                 

            return rootView;
        }
    }
    
    public static void cargarArticulo(Articulo articulo) {
    	// Called from AsyncBlog.onProgressUpdate on the UI thread for each parsed article.
    	adaptador.add(articulo);
    }
    
    public static void postDescargado(String post) {
    	// Records the post id in the adapter's shared cargados list, then redraws the list so its
    	// views can reflect it.
    	MiAdaptadorArticulos.cargados.add(post);    	
    	adaptador.notifyDataSetChanged();
    }

}
