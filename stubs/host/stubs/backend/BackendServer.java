/*
 * Stands in for the app's backend and pay server (API.md): one small JDK-only program, run as its own
 * process. The app's JVM reaches it as an HTTP proxy (http.proxyHost/Port, https.proxyHost/Port and
 * javax.net.ssl.trustStore = the "-trust.jks" made below).
 *
 * Launch:  java -cp <test-classes or classes>:<stubs/data> stubs.backend.BackendServer PORT KEYSTORE.jks
 *   PORT      the proxy port on 127.0.0.1.
 *   KEYSTORE  JKS, password "changeit", alias "backend"; when missing it is made with the JDK's keytool
 *             (CN api.carpark.example; SAN that and the app's other https hosts), and beside it
 *             KEYSTORE-without-.jks + "-trust.jks" (the certificate as a trusted entry, for the app's
 *             trustStore) and "<same>.pem" (for curl --cacert).
 * Seed:    the classpath resource "backend_seed.txt" (stubs/data), or the file named by -Dbackend.seed=PATH.
 * Console (stdout, UTF-8, one line each):
 *   READY <port>                      once listening
 *   PAYKEY-PUBLIC <base64 X.509>      the pay server's RSA public key (its private half signs Alipay orders)
 *   SMS <mobile> <code>               every checknum
 *   REQ <method> <scheme> <path> <params>  every request (scheme http, or https through CONNECT)
 *
 * Plain requests arrive with an absolute URI and are answered here; "CONNECT host:443" is answered
 * "200 Connection established" and piped to an internal HttpsServer on another loopback port. Both
 * answer through Api.handle, which routes on the last path segment only.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

	/** An answer: status, content type, bytes. */
	static class Resp {
		final int code; final String type; final byte[] body;

		Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
	}

	static PrintStream console;
	static Api api;
	static int httpsPort;

	public static void main(String[] args) throws Exception {
		console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		int port = Integer.parseInt(args[0]);
		File ks = new File(args[1]);
		if (!ks.exists()) makeKeystore(ks);
		String seedPath = System.getProperty("backend.seed");
		InputStream seed = seedPath != null ? new FileInputStream(seedPath)
				: BackendServer.class.getClassLoader().getResourceAsStream("backend_seed.txt");
		if (seed == null) throw new IOException("backend_seed.txt not on the classpath");
		api = new Api(new String(readAll(seed), "UTF-8"));

		KeyStore store = KeyStore.getInstance("JKS");
		store.load(new ByteArrayInputStream(readAll(new FileInputStream(ks))), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", ex -> {
			try {
				URI u = ex.getRequestURI();
				Resp r = dispatch(ex.getRequestMethod(), "https", u.getRawPath(), u.getRawQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
				ex.getResponseHeaders().set("Content-Type", r.type);
				ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
				ex.getResponseBody().write(r.body);
			} finally {
				ex.close();
			}
		});
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		httpsPort = https.getAddress().getPort();

		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		console.println("READY " + port);
		while (true) {
			final Socket s = proxy.accept();
			new Thread(() -> serveClient(s)).start();
		}
	}

	/** keytool -genkeypair, then the certificate exported (PEM) and imported into the trust store. */
	static void makeKeystore(File ks) throws Exception {
		String path = ks.getPath();
		String base = path.endsWith(".jks") ? path.substring(0, path.length() - 4) : path;
		if (ks.getAbsoluteFile().getParentFile() != null) ks.getAbsoluteFile().getParentFile().mkdirs();
		new File(base + "-trust.jks").delete();
		keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=api.carpark.example", "-ext",
				"SAN=dns:api.carpark.example,dns:www.carpark.example,dns:www.carpark-service.example,dns:www.parking.example", "-storetype", "JKS",
				"-storepass", "changeit", "-keypass", "changeit", "-keystore", path);
		keytool("-exportcert", "-rfc", "-alias", "backend", "-storepass", "changeit", "-keystore", path,
				"-file", base + ".pem");
		keytool("-importcert", "-noprompt", "-alias", "backend", "-file", base + ".pem", "-storetype", "JKS",
				"-storepass", "changeit", "-keystore", base + "-trust.jks");
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/keytool");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(readAll(p.getInputStream()), "UTF-8");
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	/** One client connection of the proxy: plain requests (keep-alive) answered here, or a CONNECT tunnel. */
	static void serveClient(Socket sock) {
		try (Socket s = sock) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			for (String line; (line = readLine(in)) != null;) {
				if (line.isEmpty()) continue;
				Map<String, String> h = new HashMap<String, String>();
				for (String l; (l = readLine(in)) != null && !l.isEmpty();) {
					int c = l.indexOf(':');
					if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
				}
				int sp1 = line.indexOf(' '), sp2 = line.lastIndexOf(' ');
				if (sp1 < 0 || sp2 <= sp1) return;
				String method = line.substring(0, sp1), target = line.substring(sp1 + 1, sp2);
				if ("CONNECT".equals(method)) {
					tunnel(in, out);
					return;
				}
				if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
					out.flush();
				}
				byte[] body = readBody(in, h);
				if (target.startsWith("http://") || target.startsWith("https://")) {
					int i = target.indexOf('/', target.indexOf("//") + 2);
					target = i < 0 ? "/" : target.substring(i);
				}
				int q = target.indexOf('?');
				Resp r = dispatch(method, "http", q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1),
						h.get("content-type"), body);
				boolean close = "close".equalsIgnoreCase(h.get("connection"))
						|| "close".equalsIgnoreCase(h.get("proxy-connection")) || line.endsWith("HTTP/1.0");
				out.write(("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
						+ "\r\nContent-Length: " + r.body.length + "\r\nConnection: " + (close ? "close" : "keep-alive")
						+ "\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(r.body);
				out.flush();
				if (close) return;
			}
		} catch (Exception e) {
			// the client went away or spoke no HTTP
		}
	}

	/** CONNECT: answer 200, then pipe bytes both ways to the internal HttpsServer. */
	static void tunnel(final InputStream in, OutputStream out) throws IOException {
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
		out.flush();
		try (final Socket up = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
			Thread t = new Thread(() -> {
				try {
					copy(in, up.getOutputStream());
					up.shutdownOutput();
				} catch (IOException e) {
					// either side closed
				}
			});
			t.start();
			copy(up.getInputStream(), out);
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
			out.flush();
		}
	}

	/** A header line (CRLF or LF) as UTF-8, null at the end of the stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
		return c < 0 && b.size() == 0 ? null : b.toString("UTF-8");
	}

	static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0;) {
				b.write(readFully(in, n));
				readLine(in);
			}
			while (!readLine(in).isEmpty()) {
				// trailers
			}
		} else if (h.containsKey("content-length")) {
			b.write(readFully(in, Integer.parseInt(h.get("content-length"))));
		}
		return b.toByteArray();
	}

	static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] buf = new byte[n];
		for (int off = 0, r; off < n; off += r) {
			if ((r = in.read(buf, off, n - off)) < 0) throw new IOException("short body");
		}
		return buf;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		copy(in, b);
		in.close();
		return b.toByteArray();
	}

	/** Decodes the query (and a form body), logs the request, and lets the Api answer under one lock. */
	static Resp dispatch(String method, String scheme, String path, String query, String contentType, byte[] body) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseForm(query, params);
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) parseForm(utf8(body), params);
		console.println("REQ " + method + " " + scheme + " " + path + " " + params);
		try {
			synchronized (api) {
				return api.handle(path, params, contentType, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new Resp(500, "text/plain; charset=utf-8", utf8bytes(String.valueOf(e)));
		}
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			into.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String utf8(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

	static byte[] utf8bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

	/** JSON text of maps, lists, strings, numbers, booleans and null. */
	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':')
						.append(json(e.getValue()));
			}
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof List) {
			for (Object x : (List<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(x));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		b.append('"');
		for (char c : o.toString().toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	/** A LinkedHashMap of key, value, key, value, ... */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Resp jsonResp(Object o) { return new Resp(200, "application/json; charset=utf-8", utf8bytes(json(o))); }
}
