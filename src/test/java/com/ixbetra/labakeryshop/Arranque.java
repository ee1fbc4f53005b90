/*
 * Prints, rather than checks, what the app shows after launch against the local blog server: each
 * pager title, then for every list row its title, date, image count and text paragraphs. It waits
 * until the list holds more than one row, so the downloaded posts are read and not an unfinished
 * state.
 */
package com.ixbetra.labakeryshop;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run as mvn -q test -Dtest=Arranque: Robolectric is the host. It serves the blog
 * stand-in, launches Principal4 as the launcher does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Principal4 principal = Lanzador.lanzar();
		ViewPager pager = (ViewPager) principal.findViewById(R.id.pager);
		ListView lista = Lanzador.lista(principal);
		Lanzador.esperar(() -> lista.getCount() > 1);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("Página " + (i + 1) + ": " + pager.getAdapter().getPageTitle(i));
		}
		for (int i = 0; i < lista.getCount(); i++) {
			// fila first scrolls the list to row i, because a ListView only has child views for
			// the rows on screen.
			View fila = Lanzador.fila(lista, i);
			System.out.println();
			System.out.println(((TextView) fila.findViewById(R.id.titulo)).getText());
			System.out.println(((TextView) fila.findViewById(R.id.fecha)).getText());
			LinearLayout contenido = (LinearLayout) fila.findViewById(R.id.contenido);
			System.out.println("[" + Lanzador.imagenes(contenido) + " imágenes]");
			for (int j = 0; j < contenido.getChildCount(); j++) {
				// The content holds TextViews and ImageViews in post order; only the text ones are
				// printed, since the images were counted above.
				if (contenido.getChildAt(j) instanceof TextView) {
					System.out.println(((TextView) contenido.getChildAt(j)).getText().toString().trim());
				}
			}
		}
	}
}
