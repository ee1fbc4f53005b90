/*
 * Helpers the tests share to start Principal4, reach its views and settle its asynchronous work.
 * controlador resets static state and starts the blog server with requests held; lanzar creates
 * the activity and only then opens the server. The view helpers move the pager or the list first
 * so the wanted view exists, and esperar drains the AsyncTask queue and the main looper. Call
 * controlador or lanzar before any helper that needs the server or Principal4's views.
 */
package com.ixbetra.labakeryshop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixbetra.labakeryshop.beans.Articulo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import blog.BlogServer;

/** Does the host's part: serves the blog stand-in, starts the app as the launcher does, waits. */
final class Lanzador {

	/** Principal4 as the launcher's intent names it, not yet created; the blog waits. */
	@SuppressWarnings("unchecked")
	static ActivityController<Principal4> controlador() throws Exception {
		// A new process starts with no alarm made in it.
		Field alarma = Principal4.class.getDeclaredField("pendIntent");
		alarma.setAccessible(true);
		// The field is static, so without this it would keep what an earlier test in the same JVM
		// set.
		alarma.set(null, null);
		BlogServer.iniciar();
		Context contexto = RuntimeEnvironment.getApplication();
		// The activity comes from the launch intent and is built with that intent, so the test
		// starts what the launcher would start.
		Intent intent = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		return Robolectric.buildActivity((Class<Principal4>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Launches the app; the blog answers once the screen is up. */
	static Principal4 lanzar() throws Exception {
		// setup takes the activity from create to resumed and visible while its page request is
		// still held; abrir releases it afterwards.
		Principal4 principal = controlador().setup().get();
		BlogServer.abrir();
		return principal;
	}

	@SuppressWarnings("unchecked")
	static List<Articulo> articulos() throws Exception {
		Field articulos = Principal4.class.getDeclaredField("articulos");
		articulos.setAccessible(true);
		// Read with a null target because the field is static and shared by every Principal4.
		return (List<Articulo>) articulos.get(null);
	}

	/** The view that page n (from 0) of the pager shows. */
	static View pagina(Principal4 principal, int n) {
		ViewPager pager = (ViewPager) principal.findViewById(R.id.pager);
		// The pager only builds fragments near its current page, so it moves to page n and drains
		// the looper before the fragment is looked up.
		pager.setCurrentItem(n);
		shadowOf(Looper.getMainLooper()).idle();
		// This is the tag FragmentPagerAdapter gives its fragments, built from the pager id and
		// the position.
		Fragment fragmento = principal.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n);
		return ((ViewGroup) fragmento.getView()).getChildAt(0);
	}

	static ListView lista(Principal4 principal) {
		return (ListView) pagina(principal, 0);
	}

	/** The row that the list shows for position i, scrolled into view once its work is done. */
	static View fila(ListView lista, int i) throws Exception {
		// The scroll takes effect in a later layout pass, which the wait allows; child indexes
		// count from the first row on screen, so with rows 1 to 3 shown, row 2 is child 1.
		lista.setSelection(i);
		esperar(() -> true);
		return lista.getChildAt(i - lista.getFirstVisiblePosition());
	}

	/** How many images the row's content shows. */
	static int imagenes(ViewGroup contenido) {
		int imagenes = 0;
		for (int i = 0; i < contenido.getChildCount(); i++) {
			imagenes += muestraImagen(contenido.getChildAt(i)) ? 1 : 0;
		}
		return imagenes;
	}

	static boolean muestraImagen(View vista) {
		// Only an ImageView that holds a real bitmap counts, so an empty image view is not counted
		// as shown.
		return vista instanceof ImageView && ((ImageView) vista).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) vista).getDrawable()).getBitmap() != null;
	}

	/** The app's saved settings. */
	static SharedPreferences preferencias() {
		// Same file name and mode as the app's settings, so the tests can seed and read the values
		// it uses.
		return RuntimeEnvironment.getApplication().getSharedPreferences("LaBakeryShop", Context.MODE_PRIVATE);
	}

	/** The receiver class that the alarm's broadcast names. */
	static String receptor(ShadowAlarmManager.ScheduledAlarm alarma) {
		// The alarm's operation is a PendingIntent, and its saved intent names the receiver it
		// would broadcast to.
		return shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName();
	}

	static List<ShadowAlarmManager.ScheduledAlarm> alarmas() {
		Context contexto = RuntimeEnvironment.getApplication();
		// Lists only alarms still set; a cancelled one drops out.
		return shadowOf((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Lets the app's background tasks and UI thread run until they are done and listo holds. */
	static void esperar(BooleanSupplier listo) throws Exception {
		// Up to 100 rounds, each allowing the task queue up to 30 s and then advancing the looper
		// 100 ms, before the test fails.
		for (int i = 0; i < 100; i++) {
			// AsyncTask.execute runs the app's tasks one after another: this one ends after them.
			FutureTask<Void> marca = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(marca);
			// A task that runs past 30 s makes this throw TimeoutException out of esperar.
			marca.get(30, TimeUnit.SECONDS);
			// Both must hold in the same round, because a task can post UI work and UI work can
			// queue another task.
			if (shadowOf(Looper.getMainLooper()).isIdle() && listo.getAsBoolean()) {
				return;
			}
			// Advances the looper's clock and runs what falls due, so delayed messages eventually
			// run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		fail("la aplicación no terminó su trabajo");
	}
}
