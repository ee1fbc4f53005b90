/*
 * Stand-in for the bakery's blog (blog.dulces.example and www.dulces.example), which can't be had
 * here: the JDK's HttpServer serves the files of stubs/blog on 127.0.0.1:80, where stubs/hosts
 * sends both names. Requests wait until abrir(), as a phone's network answers once the screen is
 * up, and each one served is kept in peticiones. A path in cortadas is sent half way, then the
 * connection drops, as a network does that fails mid-download.
 */
package blog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class BlogServer {

	public record Peticion(String ruta, long hora) {}

	public static final List<Peticion> peticiones = new CopyOnWriteArrayList<>();
	public static final Set<String> cortadas = ConcurrentHashMap.newKeySet();
	private static final File RAIZ = new File("stubs/blog");
	private static HttpServer servidor;
	private static volatile CountDownLatch abierto = new CountDownLatch(1);

	/** Starts the server if it isn't running; requests wait until abrir(). */
	public static synchronized void iniciar() throws IOException {
		abierto = new CountDownLatch(1);
		peticiones.clear();
		cortadas.clear();
		if (servidor != null) {
			return;
		}
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		servidor.createContext("/", intercambio -> {
			try {
				abierto.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			String ruta = intercambio.getRequestURI().getPath();
			peticiones.add(new Peticion(ruta, System.currentTimeMillis()));
			File fichero = new File(RAIZ, ruta);
			if (fichero.isFile()) {
				byte[] datos = Files.readAllBytes(fichero.toPath());
				if (cortadas.contains(ruta)) {
					// A length of 0 makes the JDK server send the body chunked, so the client gets
					// no length to check against and sees the data stop half way.
					intercambio.sendResponseHeaders(200, 0);
					intercambio.getResponseBody().write(datos, 0, datos.length / 2);
					intercambio.getResponseBody().flush();
					throw new IOException("conexión cortada: " + ruta);
				}
				intercambio.sendResponseHeaders(200, datos.length);
				try (OutputStream salida = intercambio.getResponseBody()) {
					salida.write(datos);
				}
			} else {
				intercambio.sendResponseHeaders(404, -1);
			}
			intercambio.close();
		});
		servidor.start();
	}

	public static void abrir() {
		abierto.countDown();
	}

	/** Stops the server, so the blog can't be reached. */
	public static synchronized void detener() {
		abrir();
		if (servidor != null) {
			servidor.stop(0);
			servidor = null;
		}
	}
}
