/*
 * Stand-in for the Android host's part around the app (what a phone and its launcher do), shared by the
 * start (AppStart) and the tests: it starts the backend stand-in (stubs.backend.BackendServer) in its own
 * process and points this JVM at it through the standard proxy settings, grants the permissions the
 * manifest asks for, switches Bluetooth on, binds the app's services as Android would, places the parking
 * lock stand-ins (ParkingLock) for the seeded locks, and runs the main looper while answers arrive.
 */
package stubs.host;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralsarel.ble.BluetoothLeService;
import com.ralsarel.ble.BluetoothLeService2;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
	/** The backend's console (its stdout): the SMS codes and the pay server's public key are read here. */
	public static final File BACKEND_LOG = new File("target/backend.log");

	private Host() {
	}

	/** Starts the backend stand-in once per JVM and points the proxy settings at it. */
	public static synchronized void startBackend() throws Exception {
		if (System.getProperty("stubs.backend.port") != null) {
			return;
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File keystore = new File("target/backend.jks");
		String java = System.getProperty("java.home") + "/bin/java";
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", "target/test-classes", "stubs.backend.BackendServer",
				String.valueOf(port), keystore.getPath());
		pb.redirectErrorStream(true).redirectOutput(BACKEND_LOG);
		final Process p = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (!consoleHas("READY")) {
			if (!p.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("backend stand-in did not start, see " + BACKEND_LOG);
			}
			Thread.sleep(100);
		}
		String trust = keystore.getPath().replace(".jks", "-trust.jks");
		System.setProperty("javax.net.ssl.trustStore", trust);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(port));
		}
		System.setProperty("stubs.backend.port", String.valueOf(port));
	}

	/** Runs the action with the network down: meanwhile the proxy settings point at a closed port. */
	public static void offline(Callable<?> action) throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			System.setProperty("http.proxyPort", String.valueOf(closed));
			System.setProperty("https.proxyPort", String.valueOf(closed));
			action.call();
		} finally {
			System.setProperty("http.proxyPort", System.getProperty("stubs.backend.port"));
			System.setProperty("https.proxyPort", System.getProperty("stubs.backend.port"));
		}
	}

	/** The last line of the backend's console that starts with the prefix, or null. */
	public static String consoleLine(String prefix) throws Exception {
		String found = null;
		if (!BACKEND_LOG.exists()) {
			return null;
		}
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(new FileInputStream(BACKEND_LOG), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.startsWith(prefix)) {
					found = line;
				}
			}
		}
		return found;
	}

	private static boolean consoleHas(String prefix) throws Exception {
		return consoleLine(prefix) != null;
	}

	/** The SMS code the backend last sent to the phone (printed as "SMS phone code"). */
	public static String smsCode(String phone) throws Exception {
		String line = consoleLine("SMS " + phone + " ");
		return line == null ? null : line.substring(line.lastIndexOf(' ') + 1).trim();
	}

	/** What the phone does for an installed app: permissions granted, Bluetooth on, services bindable. */
	public static void prepare(Application app) {
		ShadowApplication sa = shadowOf(app);
		// Every permission is granted at once, with no prompt. On Android 6 and later a phone asks
		// the user at runtime for dangerous ones such as location and Bluetooth scan.
		sa.grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH",
				"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN", "android.permission.CALL_PHONE",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bind(sa, app, BluetoothLeService.class);
		bind(sa, app, BluetoothLeService2.class);
		placeLocks();
	}

	/** The lock stand-ins for the seeded locks ("lock" lines: TB_ID, TB_ID_1, tb_status), within reach. */
	private static void placeLocks() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				Host.class.getClassLoader().getResourceAsStream("backend_seed.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.trim().split("\\s+");
				if (f[0].equals("lock")) {
					ParkingLock.place(f[4], "1".equals(f[6]));
					ParkingLock.place(f[5], "1".equals(f[6]));
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void bind(ShadowApplication sa, Application app, Class<? extends android.app.Service> c) {
		Intent intent = new Intent(app, c);
		android.app.Service service = Robolectric.buildService(c, intent).create().get();
		sa.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), service.onBind(intent));
	}

	/** Runs the main looper until the condition holds (answers come from other threads), at most seconds. */
	public static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// In Robolectric, posts from other threads run only when the main looper is idled
			// here. A phone's main looper runs them by itself.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Runs the main looper for a while, so that answers that are under way arrive. */
	public static void settle(int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
