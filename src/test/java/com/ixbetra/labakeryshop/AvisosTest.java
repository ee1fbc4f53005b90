/*
 * Drives the background new-post check by sending the broadcasts Android would send, then reads
 * the notification manager, the saved ultimoPost and the alarm manager through Robolectric
 * shadows. Each test sets the stored last post or the notifications flag before the broadcast,
 * because the check and the boot receiver decide from those values.
 */
package com.ixbetra.labakeryshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import blog.BlogServer;

/** The new-post check that the alarm fires, and the alarm set again after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

	private final Context contexto = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferencias = Lanzador.preferencias();
	private final NotificationManager gestor = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notificaciones = shadowOf(gestor);

	/** Sends the broadcast that the alarm's PendingIntent carries, and waits for the check. */
	private void sonarAlarma() throws Exception {
		contexto.sendBroadcast(new Intent(contexto, AlarmReceiver.class));
		// The condition is always true, so this only waits for the queued task and the main-thread
		// messages to finish.
		Lanzador.esperar(() -> true);
	}

	@Test
	public void unPostNuevoSeNotificaUnaSolaVez() throws Exception {
		// post-9 is older than the newest post the server lists, post-12, so the check has one new
		// post to report.
		preferencias.edit().putString("ultimoPost", "post-9").commit();
		// iniciar makes a new closed latch and clears the recorded requests; abrir must follow, or
		// the check's request would block at the server.
		BlogServer.iniciar();
		BlogServer.abrir();

		sonarAlarma();
		assertEquals(1, notificaciones.size());
		Notification aviso = notificaciones.getAllNotifications().get(0);
		assertEquals("La Bakery Shop", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Principal4.class.getName(),
				shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
		// After notifying, the check saves the newest id, so the second alarm below finds nothing
		// new.
		assertEquals("post-12", preferencias.getString("ultimoPost", null));

		// Clearing the shown notifications first means a repeated notice would show as a count of
		// 1.
		gestor.cancelAll();
		sonarAlarma();
		assertEquals(0, notificaciones.size());
	}

	@Test
	public void sinBlogNoSeNotificaNiCambiaElUltimoPost() throws Exception {
		preferencias.edit().putString("ultimoPost", "post-9").commit();
		// detener releases any waiting request before stopping the server, so the check's
		// connection fails instead of hanging, and the stored id must stay as it was.
		BlogServer.detener();

		sonarAlarma();
		assertEquals(0, notificaciones.size());
		assertEquals("post-9", preferencias.getString("ultimoPost", null));
	}

	@Test
	public void alReiniciarProgramaElAvisoSiLasNotificacionesEstanActivas() throws Exception {
		// No component is named, so the broadcast reaches whichever receiver is registered for
		// boot.
		contexto.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Lanzador.esperar(() -> true);
		assertEquals(1, Lanzador.alarmas().size());
		// Six hours is the launch interval; PrincipalTest shows that ticking the checkbox sets a
		// daily one instead.
		assertEquals(AlarmManager.INTERVAL_HOUR * 6, Lanzador.alarmas().get(0).interval);
		assertEquals(AlarmReceiver.class.getName(), Lanzador.receptor(Lanzador.alarmas().get(0)));

		// Unticking the app's checkbox stops the checks that the reboot set.
		CheckBox casilla = (CheckBox) Lanzador.pagina(Lanzador.lanzar(), 1).findViewById(R.id.checkAlarmas);
		Lanzador.esperar(() -> true);
		casilla.performClick();
		assertTrue(Lanzador.alarmas().isEmpty());
	}

	@Test
	public void alReiniciarConLasNotificacionesApagadasNoProgramaNada() throws Exception {
		preferencias.edit().putBoolean("notificaciones", false).commit();
		contexto.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Lanzador.esperar(() -> true);
		assertTrue(Lanzador.alarmas().isEmpty());
	}
}
