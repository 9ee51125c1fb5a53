/*
 * Robolectric tests that drive HomeActivity's lock tab against the stub backend and simulated
 * Bluetooth locks. myLocks stores the signed-in user in default shared preferences, builds
 * HomeActivity, opens the lock tab and waits until the list has rows or the empty view shows. text
 * and tap read and click list rows by position, and tapForOneToast builds on them to check the
 * faults of the lock in row 1. The static shown keeps the last controller so a test can pause and
 * resume that screen. Host.startBackend runs once per class, before any test.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.host.ParkingLock;

@RunWith(RobolectricTestRunner.class)
public class MyCarparkActivityTest {
	/**
	 * Bluetooth address of the lock listed in row 1 for user 10900; ParkingLock calls set its
	 * faults by this address, and tapForOneToast always taps row 1.
	 */
	static final String FRIENDS_LOCK = "C8:FD:19:00:09:02";

	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	/** The HomeActivity that myLocks showed last. */
	static ActivityController<HomeActivity> shown;

	/** The 我的车位 tab of HomeActivity for a signed-in seeded user, once its list has loaded. */
	static HomeActivity myLocks(String phone, String userid) throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the user id and phone are stored before the activity
		// below is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("usertel", phone).putString("userid", userid).commit();
		shown = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = shown.get();
		home.findViewById(R.id.ower_car_park).performClick();
		// Either condition ends the wait, so the same helper serves users with locks and users
		// with none, such as 10903 below.
		assertTrue(Host.waitFor(() -> home.findViewById(R.id.my_carpark_list) != null
				&& (((ListView) home.findViewById(R.id.my_carpark_list)).getChildCount() > 0
				|| home.findViewById(R.id.no_closecar).getVisibility() == View.VISIBLE), 15));
		return home;
	}

	static String text(HomeActivity home, int row, int id) {
		// getChildAt counts laid-out children, so row matches the adapter position only while the
		// list has not been scrolled.
		View cell = ((ListView) home.findViewById(R.id.my_carpark_list)).getChildAt(row);
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	/**
	 * The click goes to the close_carpark_a view inside the row, not to the row item itself.
	 */
	static void tap(HomeActivity home, int row) {
		((ListView) home.findViewById(R.id.my_carpark_list)).getChildAt(row).findViewById(R.id.close_carpark_a)
				.performClick();
	}

	/** Taps the friend's lock; while it is connected, meanwhile runs; the row then shows one toast, text. */
	static void tapForOneToast(HomeActivity home, String text, Callable<Boolean> meanwhile) throws Exception {
		// The count is taken first so the checks below see only toasts caused by this tap.
		int before = ShadowToast.shownToastCount();
		tap(home, 1);
		meanwhile.call();
		// The wait ends once a new toast exists and the row is back to "未连接", meaning the
		// connection has closed.
		assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > before
				&& "未连接".equals(text(home, 1, R.id.ble_con_text)), 10));
		// Settling before counting lets a late duplicate toast appear, so a second toast fails the
		// exact before + 1 check.
		Host.settle(500);
		assertEquals(before + 1, ShadowToast.shownToastCount());
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		assertEquals("使用中", text(home, 1, R.id.carclose_view_text));
	}

	@Test
	public void tappingMyLockLowersThenRaisesItAndTheBackendKeepsBoth() throws Exception {
		// User 10900 sees their own lock TJ0901 in row 0 and the friend's lock in row 1.
		HomeActivity home = myLocks("13909000001", "10900");
		assertEquals("我的车锁", text(home, 0, R.id.tag_title));
		assertEquals("TJ0901", text(home, 0, R.id.carclose_num));
		assertEquals("空闲中", text(home, 0, R.id.carclose_view_text));
		assertEquals("朋友授权给我的车锁", text(home, 1, R.id.tag_title));
		assertEquals("使用中", text(home, 1, R.id.carclose_view_text));
		tap(home, 0);
		// The first tap must pass through "已连接" and then end at "使用中" with the row disconnected
		// again.
		assertTrue(Host.waitFor(() -> "已连接".equals(text(home, 0, R.id.ble_con_text)), 10));
		assertTrue(Host.waitFor(() -> "使用中".equals(text(home, 0, R.id.carclose_view_text))
				&& "未连接".equals(text(home, 0, R.id.ble_con_text)), 10));
		tap(home, 0);
		assertTrue(Host.waitFor(() -> "空闲中".equals(text(home, 0, R.id.carclose_view_text)), 10));
		// The pause lets the backend record the second operation before its history is read.
		Host.settle(1000);
		Intent history = new Intent(home, CarcloseHistoryActivity.class).putExtra("pl_id", "TJ0901");
		CarcloseHistoryActivity h = Robolectric.buildActivity(CarcloseHistoryActivity.class, history).setup().get();
		ListView rows = h.findViewById(R.id.carclose_history_list);
		// Two rows, one per tap; row 0 holds the raise, the later action, so the history lists the
		// newest first.
		assertTrue(Host.waitFor(() -> rows.getChildCount() == 2, 10));
		assertEquals("抬起", ((TextView) rows.getChildAt(0).findViewById(R.id.d_status)).getText().toString());
		assertEquals("落下", ((TextView) rows.getChildAt(1).findViewById(R.id.d_status)).getText().toString());
	}

	@Test
	public void faultsShowTheirToastOnceAndNoLocksShowTheEmptyView() throws Exception {
		HomeActivity home = myLocks("13909000001", "10900");
		// The fault is set before the tap, so the lock reports it on the first exchange.
		ParkingLock.setObstructed(FRIENDS_LOCK, true);
		tapForOneToast(home, "受阻", () -> true);
		ParkingLock.setObstructed(FRIENDS_LOCK, false);
		ParkingLock.setBattery(FRIENDS_LOCK, 10);
		tapForOneToast(home, "电量不足", () -> true);
		ParkingLock.setBattery(FRIENDS_LOCK, 90);
		// someone raises the barrier by hand after the app polled it (down): the app's raise repeats it
		tapForOneToast(home, " 重复关锁", () -> {
			assertTrue(Host.waitFor(() -> {
				List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(FRIENDS_LOCK)).getBluetoothGatts();
				byte[] last = shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
				return last != null && last.length > 2 && last[2] == 0x30;
			}, 10));
			ParkingLock.setBarrierUp(FRIENDS_LOCK, true);
			return true;
		});
		// Resetting the barrier leaves the shared lock as the other tests expect it.
		ParkingLock.setBarrierUp(FRIENDS_LOCK, false);

		// User 10903 has no locks, so the empty view must show and the list must have no rows.
		HomeActivity none = myLocks("13909000004", "10903");
		assertEquals(View.VISIBLE, none.findViewById(R.id.no_closecar).getVisibility());
		assertEquals(0, ((ListView) none.findViewById(R.id.my_carpark_list)).getChildCount());
	}

	@Test
	public void noAnswerWithinTheTimerResetsTheRow() throws Exception {
		// User 10911's row 0 is lock TJ0911.
		HomeActivity home = myLocks("13909000011", "10911");
		// TJ0911 out of reach: nothing answers the connection
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:FD:19:00:91:01"))
				.setGattConnectionInterceptor(gatt -> { });
		Callable<Boolean> ready = () -> ((ListView) home.findViewById(R.id.my_carpark_list)).getChildAt(0)
				.findViewById(R.id.close_carpark_a).isEnabled();
		tap(home, 0);
		// The row's button is disabled while the app waits for the lock.
		assertTrue(Host.waitFor(() -> !ready.call(), 5));
		// idleFor moves the main looper's clock: still disabled after 4 s, enabled by 6 s, so the
		// timer fires between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(!ready.call());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(Host.waitFor(ready, 5));
		assertEquals("空闲中", text(home, 0, R.id.carclose_view_text));

		// tapped again, then the screen resumes before the timer ends: the row is free at once, the timer is gone
		tap(home, 0);
		assertTrue(Host.waitFor(() -> !ready.call(), 5));
		// Pause then resume on the controller kept by myLocks.
		shown.pause().resume();
		// Moving past where the timer would have fired proves it was cancelled, not merely
		// delayed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(ready.call());
		assertEquals("空闲中", text(home, 0, R.id.carclose_view_text));
	}
}
