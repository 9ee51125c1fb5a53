/*
 * Stands in for the parking lock device (a BLE peripheral, ../shared/PROTOCOL.md), reached only through
 * Robolectric's Bluetooth shadows: for its MAC it accepts each GATT connection the app opens, offers service
 * fff0 with fff1 (write) and fff2 (notify), and answers each frame written to fff1 as a notification on fff2,
 * delivered on the main looper. It keeps its MAC, barrier position, battery level and an obstruction flag
 * (set by a test or the start). A poll reports the barrier's position; an obstruction or a low battery shows
 * when the barrier is asked to move (it then stays where it is).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ParkingLock {
	static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Below this battery level (percent) the barrier does not move. */
	static final int LOW_BATTERY = 20;

	private static final Map<String, ParkingLock> LOCKS = new HashMap<String, ParkingLock>();

	private final String mac;
	private boolean up;
	private int battery = 90;
	private boolean obstructed;

	private ParkingLock(String mac, boolean up) {
		this.mac = mac;
		this.up = up;
	}

	/** Places the lock with that MAC (made with the barrier up or down, or kept as it is) within reach. */
	public static synchronized void place(String mac, boolean up) {
		if (!LOCKS.containsKey(mac)) {
			LOCKS.put(mac, new ParkingLock(mac, up));
		}
		final ParkingLock lock = LOCKS.get(mac);
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
				.setGattConnectionInterceptor(gatt -> lock.accept(gatt));
	}

	public static synchronized void setBarrierUp(String mac, boolean up) {
		LOCKS.get(mac).up = up;
	}

	public static synchronized void setBattery(String mac, int percent) {
		LOCKS.get(mac).battery = percent;
	}

	public static synchronized void setObstructed(String mac, boolean obstructed) {
		LOCKS.get(mac).obstructed = obstructed;
	}

	/** A new connection: the services to discover, the app's callback wrapped, the connection reported. */
	private void accept(final BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		shadow.setGattCallback(new Connection(gatt, shadow.getGattCallback(), notify));
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
	}

	/** The answer to one frame on a connection, or null (bad frame, keep-alive, or refused before verify). */
	private synchronized byte[] answer(Connection c, byte[] f) {
		if (f == null || f.length < 4 || (f[0] & 0xFF) != 0xAA || f[1] != f.length || f[f.length - 1] != sum(f)) {
			return null;
		}
		int command = f[2] & 0xFF;
		if (command == 0x20) {
			c.keyed = f.length == 10 && mac.equalsIgnoreCase(String.format("%02X:%02X:%02X:%02X:%02X:%02X",
					f[3], f[4], f[5], f[6], f[7], f[8]));
			int[] m = new int[6];
			for (int i = 0; i < 6; i++) {
				m[i] = Integer.parseInt(mac.split(":")[i], 16);
			}
			return frame(0x20, c.keyed ? 1 : 0, m[0], m[1], m[2], m[3], m[4], m[5], battery, 0, 0, 0, 0, 0, 0);
		} else if (command == 0x15) {
			c.verified = c.keyed;
			return frame(0x15, c.verified ? 1 : 0);
		} else if (!c.verified) {
			return null;
		} else if (command == 0x30) {
			return frame(0x30, 0, battery, up ? 33 : 32);
		} else if (command == 0x31 || command == 0x32) {
			int result = obstructed ? 48 : battery < LOW_BATTERY ? 49 : up ? 33 : 32;
			if (result < 48) {
				up = command == 0x32;
			}
			return frame(command, 0, battery, result);
		}
		return null;
	}

	private static byte sum(byte[] f) {
		int s = 0;
		for (int i = 0; i < f.length - 1; i++) {
			s += f[i] & 0xFF;
		}
		return (byte) s;
	}

	private static byte[] frame(int command, int... payload) {
		byte[] f = new byte[payload.length + 4];
		f[0] = (byte) 0xAA;
		f[1] = (byte) f.length;
		f[2] = (byte) command;
		for (int i = 0; i < payload.length; i++) {
			f[3 + i] = (byte) payload[i];
		}
		f[f.length - 1] = sum(f);
		return f;
	}

	/** One GATT connection: hands the link events on to the app's callback and answers writes to fff1. */
	private final class Connection extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic notify;
		boolean keyed, verified;

		Connection(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
			this.gatt = gatt;
			this.app = app;
			this.notify = notify;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			final byte[] reply = WRITE.equals(c.getUuid()) ? answer(this, c.getValue()) : null;
			app.onCharacteristicWrite(g, c, status);
			if (reply != null) {
				// Android delivers GATT callbacks on a binder thread unless a handler was given.
				// This stub always posts the answer to the main looper, so it arrives only while a
				// test idles that looper.
				new Handler(Looper.getMainLooper()).post(() -> {
					ShadowBluetoothGatt shadow = shadowOf(gatt);
					if (shadow.isConnected() && !shadow.isClosed()) {
						notify.setValue(reply);
						app.onCharacteristicChanged(gatt, notify, reply);
					}
				});
			}
		}
	}
}
