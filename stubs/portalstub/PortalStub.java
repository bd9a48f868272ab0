// Stands in for the internet provider's customer-portal server, which cannot be had here.
// It answers the app's form POSTs (service=..., HTTP Basic auth, over HTTPS only) and serves the MRTG
// consumption pages, all computed from stubs/portal-data.json, over HTTP on 127.0.0.1:80 and HTTPS on
// 127.0.0.1:443 (certificate stubs/portal.p12). The app's host names reach it through stubs/hosts
// given to the JVM as -Djdk.net.hosts.file.
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import portalstub.PortalData.Service;
import portalstub.Services.Reply;

public final class PortalStub {

	static final String DATA_FILE = "stubs/portal-data.json";
	static final String KEY_STORE = "stubs/portal.p12";
	static final char[] KEY_STORE_PASSWORD = "portalstub".toCharArray();
	static final String HOST = "127.0.0.1";
	static final int HTTP_PORT = 80;
	static final int HTTPS_PORT = 443;

	/** Set once the servers run, so that copies of this class in other class loaders do nothing. */
	static final String STARTED_PROPERTY = "portalstub.started";

	/** What the app's WebView answers to the MRTG pages' authentication request. */
	static final String MRTG_USER = "MRTG_USER";
	static final String MRTG_PASSWORD = "MRTG_PASSWORD";

	private final PortalData data;
	private final Services services;

	private PortalStub(PortalData data) {
		this.data = data;
		this.services = new Services(data);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Portal stand-in listening on http://" + HOST + ":" + HTTP_PORT
				+ " and https://" + HOST + ":" + HTTPS_PORT);
		Thread.currentThread().join();
	}

	/**
	 * Starts both servers and returns; they run on daemon threads. Does nothing if they already run
	 * in this JVM, and treats a port that is already bound as served by an earlier start.
	 */
	public static synchronized void start() {
		if (System.getProperty(STARTED_PROPERTY) != null) {
			return;
		}
		try {
			PortalStub stub = new PortalStub(PortalData.load(Path.of(DATA_FILE)));
			ExecutorService executor = Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task, "portal-stub");
				thread.setDaemon(true);
				return thread;
			});
			HttpsServer https = HttpsServer.create();
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			serve(HttpServer.create(), HTTP_PORT, stub, executor);
			serve(https, HTTPS_PORT, stub, executor);
			System.setProperty(STARTED_PROPERTY, "true");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IllegalStateException("Cannot start the portal stand-in", e);
		}
	}

	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(KEY_STORE))) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private static void serve(HttpServer server, int port, PortalStub stub, ExecutorService executor)
			throws IOException, InterruptedException {
		try {
			server.bind(new InetSocketAddress(HOST, port), 0);
		} catch (BindException e) {
			System.err.println("Port " + port + " is already bound; taking it as the portal stand-in already running");
			return;
		}
		server.createContext("/", stub::handle);
		server.setExecutor(executor);
		// The server's dispatcher thread takes the daemon flag of the thread that starts it.
		Thread starter = new Thread(server::start, "portal-stub-start");
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String[] credentials = basicCredentials(exchange);
			Service mrtg = data.serviceByMrtgPath(exchange.getRequestURI().getPath());
			if (mrtg != null) {
				if (credentials == null || !credentials[0].equals(MRTG_USER) || !credentials[1].equals(MRTG_PASSWORD)) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"realmtext\"");
					send(exchange, 401, "text/plain; charset=utf-8", "Autenticacion requerida\n".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "text/html; charset=utf-8", Documents.consumptionHtml(mrtg));
				}
				return;
			}
			Reply reply;
			try {
				Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// Credentials are taken only over TLS, never in the clear.
				reply = !(exchange instanceof HttpsExchange)
						? services.error("La autenticacion requiere https", "TLS_REQUIRED")
						: credentials == null
						? services.error("Falta la autenticacion", "AUTH_FAILED")
						: services.answer(credentials[0], credentials[1], form);
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = services.error("Error del servidor: " + e, "SERVER_ERROR");
			}
			send(exchange, 200, reply.contentType(), reply.body());
		}
	}

	/** The user name and password of an HTTP Basic Authorization header, or null. */
	private static String[] basicCredentials(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Parses an application/x-www-form-urlencoded body; the first value of a repeated name counts. */
	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			form.putIfAbsent(name, value);
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
