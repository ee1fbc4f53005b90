/*
 * Checks Principal4's start-up and its second page through Lanzador: the three titled pages, the
 * alarm set at launch and the one the checkbox sets, the saved notifications flag, the email tap
 * and the about text. Alarms are read back from Robolectric's shadow of AlarmManager, so each
 * assertion sees only alarms the app has set and not cancelled.
 */
package com.ixbetra.labakeryshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import blog.BlogServer;

/** Principal4: its pages, the new-post alarm and the settings on page 2. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

	@Test
	public void arrancaConTresPaginasTituladasYProgramaElAvisoDeNuevosPosts() throws Exception {
		Principal4 principal = Lanzador.lanzar();
		// Lets the launch's background work end before the alarms and titles are read.
		Lanzador.esperar(() -> true);

		ViewPager pager = (ViewPager) principal.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("ACERCA DE", pager.getAdapter().getPageTitle(2));
		List<CharSequence> titulos = new ArrayList<>();
		// Titles come from the strip's TextViews to check what is drawn; on page 0 the strip shows
		// the current page and the next one, so ACERCA DE is checked through the adapter instead.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof PagerTitleStrip) {
				ViewGroup tira = (ViewGroup) pager.getChildAt(i);
				for (int j = 0; j < tira.getChildCount(); j++) {
					titulos.add(((TextView) tira.getChildAt(j)).getText());
				}
			}
		}
		assertTrue(titulos.toString(), titulos.contains("BLOG") && titulos.contains("CONTACTO"));

		List<ShadowAlarmManager.ScheduledAlarm> alarmas = Lanzador.alarmas();
		assertEquals(1, alarmas.size());
		assertEquals(AlarmReceiver.class.getName(), Lanzador.receptor(alarmas.get(0)));
		// Six hours at launch, unlike the daily interval the checkbox sets.
		assertEquals(AlarmManager.INTERVAL_HOUR * 6, alarmas.get(0).interval);
	}

	@Test
	public void conLasNotificacionesApagadasNoProgramaAvisoHastaMarcarLaCasilla() throws Exception {
		// Saved before launch, so Principal4 finds the flag off while starting and sets no alarm.
		Lanzador.preferencias().edit().putBoolean("notificaciones", false).commit();
		Principal4 principal = Lanzador.lanzar();
		CheckBox casilla = (CheckBox) Lanzador.pagina(principal, 1).findViewById(R.id.checkAlarmas);
		Lanzador.esperar(() -> true);
		assertTrue(Lanzador.alarmas().isEmpty());
		assertFalse(casilla.isChecked());

		// Ticking the box sets the alarm at once, with no wait, and with a daily interval.
		casilla.performClick();
		assertEquals(1, Lanzador.alarmas().size());
		assertEquals(AlarmManager.INTERVAL_DAY, Lanzador.alarmas().get(0).interval);
	}

	@Test
	public void alCerrarseCancelaLaDescargaDelBlog() throws Exception {
		// setup without abrir, so the page request stays held at the server.
		ActivityController<Principal4> controlador = Lanzador.controlador().setup();
		ListView lista = Lanzador.lista(controlador.get());
		controlador.pause().stop().destroy();
		BlogServer.abrir();
		Lanzador.esperar(() -> true);
		// The page 1 request did reach the server, so the download had started before the activity
		// was destroyed.
		assertEquals("/page/1", BlogServer.peticiones.get(0).ruta());
		// Nothing from that download reaches the destroyed screen's list.
		assertEquals(0, lista.getAdapter().getCount());
	}

	@Test
	public void laCasillaGuardaLasNotificacionesYCambiaLaAlarma() throws Exception {
		Principal4 principal = Lanzador.lanzar();
		CheckBox casilla = (CheckBox) Lanzador.pagina(principal, 1).findViewById(R.id.checkAlarmas);
		Lanzador.esperar(() -> true);
		// No flag is saved yet, and the box still starts ticked.
		assertTrue(casilla.isChecked());

		// Each click flips the saved flag and sets or cancels the alarm in the same step, seen
		// with no wait.
		casilla.performClick();
		assertFalse(Lanzador.preferencias().getBoolean("notificaciones", true));
		assertTrue(Lanzador.alarmas().isEmpty());

		casilla.performClick();
		assertTrue(Lanzador.preferencias().getBoolean("notificaciones", false));
		assertEquals(1, Lanzador.alarmas().size());
		assertEquals(AlarmManager.INTERVAL_DAY, Lanzador.alarmas().get(0).interval);
		assertEquals(AlarmReceiver.class.getName(), Lanzador.receptor(Lanzador.alarmas().get(0)));
	}

	@Test
	public void elCorreoDeLaPagina2AbreElSelectorDeCorreo() throws Exception {
		Principal4 principal = Lanzador.lanzar();
		Lanzador.pagina(principal, 1).findViewById(R.id.email).performClick();
		Lanzador.esperar(() -> true);
		Correo.compruebaSelector(shadowOf(principal).getNextStartedActivity());
	}

	@Test
	public void laPagina3MuestraAcercaDe() throws Exception {
		Principal4 principal = Lanzador.lanzar();
		ScrollView acercaDe = (ScrollView) Lanzador.pagina(principal, 2);
		Lanzador.esperar(() -> true);
		// The about page is a ScrollView whose only child shows the acerca_de string.
		assertEquals(principal.getString(R.string.acerca_de), ((TextView) acercaDe.getChildAt(0)).getText().toString());
	}
}
