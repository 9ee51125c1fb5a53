/*
 * Robolectric tests for the booking flow that starts at ChoiceClosecarActivity, the list of a
 * place's parkings. list() takes a place straight from the backend's search and launches the list
 * with that place's parkings. pick() drives the day-and-time wheel picker with synthetic touch
 * drags and feeds its result back, and next() builds whatever activity was last started. book()
 * taps the pay button and expects a given refusal toast. The tests cover a new user logging in by
 * SMS code and booking tomorrow, each refusal message, a late start tomorrow, and map screens that
 * stay silent after being left.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.util.TimeUitl;
import com.ralsarel.views.pickerview.TodayTomorrowPickerView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ChoiceClosecarActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	/** 定位 on a map screen, then back: no fix (failed ones here, each a toast) arrives once it is gone. */
	static void noFixAfterLeaving(ActivityController<? extends Activity> shown) {
		System.setProperty("baidu.location", "fail");
		try {
			shown.get().findViewById(R.id.btn_location).performClick();
			// Two seconds is enough for the failed fix to toast 定位失败 while the map is still shown.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
			shown.get().findViewById(R.id.back).performClick();
			// Destroys the map screen, then clears the toast record so only toasts arriving
			// afterwards are counted.
			shown.pause().stop().destroy();
			ShadowToast.reset();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(0, ShadowToast.shownToastCount());
		} finally {
			System.clearProperty("baidu.location");
		}
	}

	@Test
	public void newUserBooksTomorrowWithTheWheels() throws Exception {
		ChoiceClosecarActivity list = list();
		// Constant.times is indexed by the current slot from TimeUitl, so the label shows the
		// current slot's time.
		assertEquals("今天" + Constant.times[TimeUitl.getTodayHHmmInt()] + "起停", text(list, R.id.today_start_time_view));
		// The row's index, address, shared hours and fee, joined by spaces.
		assertEquals("1 河北区海河东路6号F01车位 08:00-20:00 5.00元", text(list, R.id.park_index) + " "
				+ text(list, R.id.park_address) + " " + text(list, R.id.park_time) + " " + text(list, R.id.park_fei));
		list.findViewById(R.id.goto_closecar_map).performClick();
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(MaperActivity2.class.getName(), map.getComponent().getClassName());
		noFixAfterLeaving(Robolectric.buildActivity(MaperActivity2.class, map).setup());
		// opened before any place was loaded (附近车位 with no list yet): the map button still opens the map
		ChoiceClosecarActivity empty = Robolectric.buildActivity(ChoiceClosecarActivity.class).setup().get();
		empty.findViewById(R.id.goto_closecar_map).performClick();
		assertEquals(MaperActivity2.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
		// Wheel 0 set to item 1 is tomorrow, and wheel 1 set to item 20 is slot 20; with half-hour
		// slots from 00:00, 20 × 30 = 600 minutes gives 10:00.
		pick(list, R.id.used_time, 1, 20);
		assertEquals("明天 10:00起停", text(list, R.id.today_start_time_view));

		list.findViewById(R.id.park_all).performClick();
		// No user is stored, so booking first asks LoginActivity for a result with code 1001.
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(1001, asked.requestCode);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
		// "137" plus the last eight digits of nanoTime gives an 11-digit number that is new on
		// each run, so the backend sees a new user.
		String n = String.valueOf(System.nanoTime()), phone = "137" + n.substring(n.length() - 8);
		((TextView) login.findViewById(R.id.tel)).setText(phone);
		login.findViewById(R.id.checknum).performClick();
		assertTrue(Host.waitFor(() -> Host.smsCode(phone) != null, 20));
		((TextView) login.findViewById(R.id.smscode)).setText(Host.smsCode(phone));
		login.findViewById(R.id.start).performClick();
		assertTrue(Host.waitFor(login::isFinishing, 20));
		// Hands the login result back to the list, which then opens the pay form.
		shadowOf(list).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		Activity pay = next(list);
		assertEquals("TJ0601 5.00元 2.00元 明天10:00-->21:00", text(pay, R.id.carpark_id) + " "
				+ text(pay, R.id.carpark_day_price) + " " + text(pay, R.id.carpart_n_price) + " " + text(pay, R.id.pay_carclose_time_view));
		((TextView) pay.findViewById(R.id.own_car_num)).setText("津F12345");
		// Slots 20 and 24 give 10:00 and 12:00.
		pick(pay, R.id.pay_carclose_time_view, 0, 20, 24);
		assertEquals("明天 10:00-->12:00", text(pay, R.id.pay_carclose_time_view));
		pay.findViewById(R.id.palment_closecar_start).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null, 20));
		Activity bill = next(pay);
		assertEquals("TJ0601 " + TimeUitl.getYYYYmmDD(TimeUitl.getTomorrow()) + " 10:00-12:00 10.00 20.00",
				text(bill, R.id.bill_carpark_id) + " " + text(bill, R.id.bill_stop_time) + " "
						+ text(bill, R.id.bill_pay_price) + " " + text(bill, R.id.bill_payment_accound));

		// the lock's time table shows the new order (20-24) and the seeded one (30-34)
		list.findViewById(R.id.park_time_choice).performClick();
		Activity table = next(list);
		// Today's slot 16 (08:00) falls inside the shared hours, so its leaving 未共享 shows the
		// table has loaded.
		assertTrue(Host.waitFor(() -> !"未共享".equals(slot(table, 16)), 20));
		table.findViewById(R.id.day_tomorrow).performClick();
		// Slots 20-23 hold the new 10:00-12:00 order, and slot 24 is free again; slot 30 (15:00)
		// is the seeded order; slot 10 (05:00) and slot 40 (20:00) lie outside the 08:00-20:00
		// share.
		assertEquals("未共享 空闲 已预订 已预订 空闲 已预订 未共享", slot(table, 10) + " " + slot(table, 19) + " " + slot(table, 20)
				+ " " + slot(table, 23) + " " + slot(table, 24) + " " + slot(table, 30) + " " + slot(table, 40));
	}

	@Test
	public void bookingIsRefused() throws Exception {
		ChoiceClosecarActivity list = list();
		// A stored user, so booking goes straight to the pay form.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("usertel", "13906000001")
				.putString("userid", "10601").commit();
		list.findViewById(R.id.park_all).performClick();
		Activity today = next(list);
		book(today, "请输入车牌号");
		((TextView) today.findViewById(R.id.own_car_num)).setText("津F66666");
		// A start slot after the end slot is refused by a toast.
		pick(today, R.id.pay_carclose_time_view, 0, 5, 3);
		assertEquals("开始时间不能晚于结束时间", ShadowToast.getTextOfLatestToast());
		// A single half-hour slot, under the one-hour minimum.
		pick(today, R.id.pay_carclose_time_view, 0, 0, 1);
		book(today, "1小时起预定");
		// 00:00 to 23:30 today starts in the past.
		pick(today, R.id.pay_carclose_time_view, 0, 0, 47);
		book(today, "已过时间应不能预订");

		pick(list, R.id.used_time, 0, 0);
		// Picking today's slot 0, which lies in the past, leaves the label at the current slot.
		assertEquals("今天 " + Constant.times[TimeUitl.getTodayHHmmInt()] + "起停", text(list, R.id.today_start_time_view));
		// the form starts at the slot the label shows, not at the past one picked
		list.findViewById(R.id.park_all).performClick();
		assertTrue(text(next(list), R.id.pay_carclose_time_view).startsWith("今天" + Constant.times[TimeUitl.getTodayHHmmInt()] + "-->"));
		pick(list, R.id.used_time, 1, 16);
		list.findViewById(R.id.park_all).performClick();
		Activity tomorrow = next(list);
		((TextView) tomorrow.findViewById(R.id.own_car_num)).setText("津F66666");
		// 14:00-16:00 overlaps the seeded 15:00-17:00 order; 19:00-22:00 runs past the 20:00 end
		// of sharing.
		pick(tomorrow, R.id.pay_carclose_time_view, 0, 28, 32);
		book(tomorrow, "所选时间已被预订");
		pick(tomorrow, R.id.pay_carclose_time_view, 0, 38, 44);
		book(tomorrow, "所选时间不在车位共享时间内");
	}

	@Test
	public void lateStartTomorrowBooksTheFormsRange() throws Exception {
		ChoiceClosecarActivity list = list("29.557", "106.577", "解放碑");
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("usertel", "13914000001")
				.putString("userid", "11400").commit();
		// Slot 44 is 22:00 tomorrow.
		pick(list, R.id.used_time, 1, 44);
		list.findViewById(R.id.park_all).performClick();
		Activity pay = next(list);
		assertEquals("明天22:00-->23:30", text(pay, R.id.pay_carclose_time_view));
		((TextView) pay.findViewById(R.id.own_car_num)).setText("渝A14001");
		pay.findViewById(R.id.palment_closecar_start).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null, 20));
		Activity bill = next(pay);
		assertEquals("TJ1401 " + TimeUitl.getYYYYmmDD(TimeUitl.getTomorrow()) + " 22:00-23:30",
				text(bill, R.id.bill_carpark_id) + " " + text(bill, R.id.bill_stop_time));
	}

	/** The list as the map's marker tap opens it, with the place's parkings from the backend's search. */
	private static ChoiceClosecarActivity list() throws Exception {
		return list("39.13", "117.2", "海河东路");
	}

	/** The same for the place nearest to the point, which is the search's last. */
	private static ChoiceClosecarActivity list(String lat, String lng, String name) throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		// Queries the backend directly with type=0, the way the map's marker tap gets its data.
		JSONArray places = new JSONObject(LockManagementTest.get(
				"http://www.carpark-service.example/CarParkApi/searchparking?x=" + lat + "&y=" + lng + "&type=0")).getJSONArray("data");
		JSONObject place = places.getJSONObject(places.length() - 1);
		assertEquals(name, place.getString("place"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChoiceClosecarActivity.class)
				.putExtra("info", place.getJSONArray("carparkings").toString());
		ChoiceClosecarActivity list = Robolectric.buildActivity(ChoiceClosecarActivity.class, i).setup().get();
		// Waits for the list's row to be drawn before handing the activity out.
		assertTrue(Host.waitFor(() -> list.findViewById(R.id.park_all) != null, 5));
		return list;
	}

	@SuppressWarnings("unchecked")
	private static Activity next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** Opens the time picker by the view, turns its wheels to the items and hands its result back. */
	private static void pick(Activity caller, int viewId, int... items) throws Exception {
		caller.findViewById(viewId).performClick();
		// Peeked before next() takes it off the queue, so the same intent can be passed to
		// receiveResult.
		Intent asked = shadowOf(caller).peekNextStartedActivity();
		Activity picker = next(caller);
		TodayTomorrowPickerView wheels = picker.findViewById(R.id.j_optionspicker);
		for (int w = 0; w < items.length; w++) {
			// Spins each wheel by the difference from its current item, so the picker's default
			// position does not matter.
			spin(wheels.getChildAt(w), items[w] - wheels.getCurrentItems()[w]);
		}
		picker.findViewById(R.id.j_btnSubmit).performClick();
		shadowOf(caller).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Drags the wheel by n items (up for later ones) as a finger would, then lets go slowly. */
	private static void spin(View wheel, int n) {
		// One item is taken as a seventh of the wheel's height: on a 700px wheel, n = 20 drags
		// from y = 350 to 350 − 2000 = −1650.
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, to = y - n * wheel.getHeight() / 7;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, to, 0));
		// A second move to the same point, then ACTION_UP a second later, leaves no speed at the
		// release for the wheel to fling with.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, to, 0));
		// Runs pending main-thread work so the wheel settles on its item before the submit.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void book(Activity pay, String refusal) throws Exception {
		// Counts the toasts before the tap, so an older toast cannot end the wait.
		int shown = ShadowToast.shownToastCount();
		pay.findViewById(R.id.palment_closecar_start).performClick();
		assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > shown, 20));
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String slot(Activity table, int i) {
		GridView grid = table.findViewById(R.id.slot_grid);
		// Builds a fresh view for slot i from the adapter, so slots scrolled off screen can be
		// read too.
		return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.slot_status)).getText().toString();
	}
}
