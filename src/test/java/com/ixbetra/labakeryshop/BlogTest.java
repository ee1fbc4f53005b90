/*
 * Launches Principal4 against the local blog server and checks the BLOG page from several sides:
 * the parsed rows and each Articulo's split content, the image files under LBS, the requests the
 * server recorded, the zoom dialog and the next page. Every test starts through Lanzador, whose
 * call to iniciar clears the server's record, so BlogServer.peticiones holds only this test's
 * requests. Row counts mark when the background work is done: 2 after page 1 and 3 after page 2.
 */
package com.ixbetra.labakeryshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbetra.labakeryshop.adapters.MiAdaptadorArticulos;
import com.ixbetra.labakeryshop.beans.Articulo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import blog.BlogServer;

/** The BLOG page on stubs/blog: its rows, their images, zoom and "load more". */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

	/**
	 * Folder on external storage where images are saved under names built from the post id and
	 * image number, such as post-12-1.
	 */
	private static File lbs() {
		return new File(Environment.getExternalStorageDirectory(), "LBS");
	}

	/**
	 * Page 1 on the server holds two posts, so a count of 2 means its download and parsing have
	 * finished.
	 */
	private static ListView listaCargada() throws Exception {
		ListView lista = Lanzador.lista(Lanzador.lanzar());
		Lanzador.esperar(() -> lista.getCount() == 2);
		return lista;
	}

	private static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	/**
	 * Keeps only image downloads, in the order served, and drops the page requests.
	 */
	private static List<String> imagenesPedidas() {
		List<String> rutas = new ArrayList<>();
		for (BlogServer.Peticion peticion : BlogServer.peticiones) {
			if (peticion.ruta().startsWith("/img/")) {
				rutas.add(peticion.ruta());
			}
		}
		return rutas;
	}

	@Test
	public void muestraLasEntradasDeLaPagina1YGuardaLaPrimera() throws Exception {
		ListView lista = listaCargada();

		View fila = Lanzador.fila(lista, 0);
		// "&nbsp;" in a title becomes a space.
		assertEquals("Tarta de fresa y pan del día", texto(fila, R.id.titulo));
		assertEquals("10 diciembre, 2026", texto(fila, R.id.fecha));
		ViewGroup contenido = (ViewGroup) fila.findViewById(R.id.contenido);
		assertEquals("Hoy os traemos nuestra tarta de fresa.", ((TextView) contenido.getChildAt(0)).getText().toString().trim());
		assertEquals(2, Lanzador.imagenes(contenido));
		// The content is split at each image: text, image, text, image, text.
		List<String> partes = ((Articulo) lista.getAdapter().getItem(0)).getContenido();
		assertEquals(5, partes.size());
		assertTrue(partes.get(0).contains("<strong>tarta de fresa</strong>"));
		assertTrue(partes.get(1).startsWith(AsyncBlog.PREFIX_IMG + "postxpost-12-1x"));
		assertTrue(partes.get(3).startsWith(AsyncBlog.PREFIX_IMG + "postxpost-12-2x"));
		assertTrue(partes.get(4).contains("Os esperamos"));

		fila = Lanzador.fila(lista, 1);
		assertEquals("Horario de Navidad", texto(fila, R.id.titulo));
		// The smiley is left out of the row.
		contenido = (ViewGroup) fila.findViewById(R.id.contenido);
		assertEquals(0, Lanzador.imagenes(contenido));
		assertEquals(View.VISIBLE, fila.findViewById(R.id.cargar).getVisibility());

		// The newest id is saved on first load; this is the same key the alarm's check compares
		// against.
		assertEquals("post-12", Lanzador.preferencias().getString("ultimoPost", null));
		// The rows stop counting once all of them show, however often they are drawn again.
		assertEquals(2, MiAdaptadorArticulos.cargados.size());
	}

	@Test
	public void abrirDeNuevoLaAppNoRepiteLasEntradas() throws Exception {
		ActivityController<Principal4> primera = Lanzador.controlador().setup();
		// abrir comes after setup, so the page request stays held until the activity is fully up.
		BlogServer.abrir();
		ListView lista = Lanzador.lista(primera.get());
		Lanzador.esperar(() -> lista.getCount() == 2);
		// Back out of the app and open it again, in the same process.
		primera.pause().stop().destroy();
		// The article list is static and outlives the destroyed activity, so the relaunch must not
		// add the same two posts again.
		Lanzador.lanzar();
		Lanzador.esperar(() -> true);
		assertEquals(2, Lanzador.articulos().size());
	}

	@Test
	public void descargaLasImagenesEnLBSConMedioSegundoEntreEllas() throws Exception {
		listaCargada();
		assertEquals(Arrays.asList("/img/tarta.png", "/img/pan.png"), imagenesPedidas());
		assertTrue(new File(lbs(), "post-12-1").isFile() && new File(lbs(), "post-12-2").isFile());
		List<BlogServer.Peticion> peticiones = BlogServer.peticiones;
		// Takes the server times of the last two requests, which are the two images in the order
		// shown above.
		long separacion = peticiones.get(peticiones.size() - 1).hora() - peticiones.get(peticiones.size() - 2).hora();
		// The server sees each request a little after the app's clock starts it.
		assertTrue("separación " + separacion, separacion >= 450);
	}

	@Test
	public void unaImagenYaGuardadaNoSeDescargaDeNuevo() throws Exception {
		lbs().mkdirs();
		// A file already saved as post-12-1 stands for the first image, so only the second is
		// fetched, yet both still show.
		Files.copy(new File("stubs/blog/img/tarta.png").toPath(), new File(lbs(), "post-12-1").toPath());
		ListView lista = listaCargada();
		assertEquals(Arrays.asList("/img/pan.png"), imagenesPedidas());
		assertEquals(2, Lanzador.imagenes((ViewGroup) Lanzador.fila(lista, 0).findViewById(R.id.contenido)));
	}

	@Test
	public void unaImagenCortadaNoQuedaEnLBSYSuPostSeMuestra() throws Exception {
		Principal4 principal = Lanzador.controlador().setup().get();
		// Added after controlador, whose iniciar empties cortadas, and before abrir releases the
		// held requests.
		BlogServer.cortadas.add("/img/pan.png");
		BlogServer.abrir();
		ListView lista = Lanzador.lista(principal);
		// The post's row still counts; nothing half-written is left to pass for the image.
		Lanzador.esperar(() -> lista.getCount() == 2);
		assertTrue(new File(lbs(), "post-12-1").isFile());
		// The half-received second image leaves no file behind.
		assertFalse(new File(lbs(), "post-12-2").exists());
	}

	@Test
	public void tocarUnaImagenLaAmpliaYTocarlaDeNuevoLaCierra() throws Exception {
		ViewGroup contenido = (ViewGroup) Lanzador.fila(listaCargada(), 0).findViewById(R.id.contenido);
		// Child 1 is the first image, since the content starts with a text view.
		contenido.getChildAt(1).performClick();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogo.isShowing());
		ImageView ampliada = (ImageView) shadowOf(dialogo).getView();
		assertTrue(Lanzador.muestraImagen(ampliada));
		// Tapping the enlarged image closes the dialog that shows it.
		ampliada.performClick();
		assertFalse(dialogo.isShowing());
	}

	@Test
	public void cargarTraeLaPagina2() throws Exception {
		ListView lista = listaCargada();
		// The load button sits on the last row of page 1.
		View cargar = Lanzador.fila(lista, 1).findViewById(R.id.cargar);
		cargar.performClick();
		Lanzador.esperar(() -> lista.getCount() == 3);
		assertEquals(View.GONE, cargar.getVisibility());
		// The article cut off by the end of page 2 is dropped.
		List<String> ids = new ArrayList<>();
		for (Articulo articulo : Lanzador.articulos()) {
			ids.add(articulo.getId());
		}
		assertEquals(Arrays.asList("post-12", "post-9", "post-5"), ids);
		View fila = Lanzador.fila(lista, 2);
		assertEquals("Galletas de mantequilla", texto(fila, R.id.titulo));
		assertEquals(1, Lanzador.imagenes((ViewGroup) fila.findViewById(R.id.contenido)));
	}
}
