/*
 * Robolectric tests for BillInfoOpActivity, which is opened by tapping a row in
 * MyOrderListActivity. Each test stores a user's phone and id in the default shared preferences,
 * waits for the order list to load from the backend, then builds the tapped order's screen and
 * drives its buttons. They cover raising the barrier after a confirm dialog, a renter lowering a
 * booked barrier, and the time figures each order phase shows. They also cover cancelling and
 * extending an overdue order by an hour. Dialog buttons are found by their text through a
 * recursive walk of the content view.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.entity.OrderForm;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class BillInfoOpActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	/** The last TextView with that text under the activity's content (an AlertView's button), or null. */
	static TextView button(View v, String text) {
		// Checks the view first, then each child in order; a later match replaces an earlier one,
		// so a match inside a child wins over the parent. With no match, null is returned.
		TextView found = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? (TextView) v : null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = button(((ViewGroup) v).getChildAt(i), text);
			found = t != null ? t : found;
		}
		return found;
	}

	static TextView button(Activity a, String text) {
		// Starting at android.R.id.content means views that dialogs add under the content root are
		// searched too.
		return button(a.findViewById(android.R.id.content), text);
	}

	@Test
	public void raisingTheBarrierAfterConfirmingEndsTheParking() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("usertel", "13909000002").putString("userid", "10901").commit();
		MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		ListView list = orders.findViewById(R.id.my_order_list);
		// Counts drawn rows, so the wait ends only once exactly one order is on screen.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 15));
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(orders).getNextStartedActivity();
		assertEquals(BillInfoOpActivity.class.getName(), open.getComponent().getClassName());
		BillInfoOpActivity bill = Robolectric.buildActivity(BillInfoOpActivity.class, open).setup().get();
		TextView state = bill.findViewById(R.id.bill_carclose_view_text);
		assertTrue(Host.waitFor(() -> "使用中".equals(state.getText().toString()), 15));

		bill.findViewById(R.id.close_carpark_a_bill).performClick();
		assertTrue(Host.waitFor(() -> button(bill, "取消") != null, 10));
		// The lock reports 已连接 by the time the confirm dialog is up.
		assertEquals("已连接", ((TextView) bill.findViewById(R.id.ble_con_text)).getText().toString());
		button(bill, "取消").performClick();
		// Idles one second so any delayed start would be queued; no new activity and an unchanged
		// state show that 取消 did nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(bill).getNextStartedActivity());
		assertEquals("使用中", state.getText().toString());

		bill.findViewById(R.id.close_carpark_a_bill).performClick();
		assertTrue(Host.waitFor(() -> button(bill, "确认升起") != null, 10));
		button(bill, "确认升起").performClick();
		assertTrue(Host.waitFor(() -> shadowOf(bill).peekNextStartedActivity() != null, 15));
		Intent apply = shadowOf(bill).getNextStartedActivity();
		assertEquals(OrderApplyActivity.class.getName(), apply.getComponent().getClassName());
		// The order handed to OrderApplyActivity carries the ended statuses.
		OrderForm ended = (OrderForm) apply.getSerializableExtra("bill");
		assertEquals("4", ended.order_status);
		assertEquals("1", ended.tb_status);
	}

	@Test
	public void arrivingRenterLowersTheUpBarrier() throws Exception {
		BillInfoOpActivity bill = MyOrderListActivityTest.open(MyOrderListActivityTest.orders("11600", "13916000001", 0),
				"16001", BillInfoOpActivity.class);
		TextView state = bill.findViewById(R.id.bill_carclose_view_text);
		assertTrue(Host.waitFor(() -> "已预定".equals(state.getText().toString()), 15));
		bill.findViewById(R.id.close_carpark_a_bill).performClick();
		assertTrue(Host.waitFor(() -> "使用中".equals(state.getText().toString()), 15));
		// the backend's history of the lock records the renter lowering it
		assertTrue(Host.waitFor(() -> history("TJ1601").length() == 1, 15));
		JSONObject down = history("TJ1601").getJSONObject(0);
		// Joins phone and status so a single assertion checks both fields.
		assertEquals("13916000001 0", down.getString("phone_num") + " " + down.getString("pl_STATUS"));
	}

	static JSONArray history(String plid) throws Exception {
		// The endpoint wraps its records in a data array.
		return new JSONObject(LockManagementTest.get("http://api.parking.example/app/carclosehistory?plid=" + plid))
				.getJSONArray("data");
	}

	/** 13909000010's order in that row (9104, 9103, 9102, 9101), its owner loaded. */
	static BillInfoOpActivity open(int row) throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("usertel", "13909000010").putString("userid", "10910").commit();
		MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		ListView list = orders.findViewById(R.id.my_order_list);
		// Waits for all four orders; the owner's name appearing shows the order screen has
		// finished loading.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 4, 15));
		shadowOf(list).performItemClick(row);
		BillInfoOpActivity b = Robolectric.buildActivity(BillInfoOpActivity.class,
				shadowOf(orders).getNextStartedActivity()).setup().get();
		assertTrue(Host.waitFor(() -> "杨女士".equals(text(b, R.id.carpark_username)), 15));
		return b;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int minutes(Activity a, int h, int m) {
		// Reads two TextViews as hours and minutes and returns the total minutes: "2" and "05"
		// give 125. A non-integer text throws NumberFormatException.
		return Integer.parseInt(text(a, h)) * 60 + Integer.parseInt(text(a, m));
	}

	static int over(Activity a) {
		return minutes(a, R.id.billop_start_used_sh, R.id.billop_start_used_ss);
	}

	@Test
	public void eachPhaseShowsItsFiguresAndCancellingEndsTheOrder() throws Exception {
		BillInfoOpActivity b = open(3); // not started: tomorrow 10:00-12:00
		OrderForm of = (OrderForm) b.getIntent().getSerializableExtra("bill");
		// order_DATE is parsed as yyyyMMdd and joined with the 10:00 start, giving the booking's
		// start in epoch millis.
		long start = new SimpleDateFormat("yyyyMMdd HH:mm").parse(of.order_DATE + " 10:00").getTime();
		// The countdown must match the minutes left until the start; the delta of 1 absorbs the
		// clock moving between the two readings.
		assertEquals((start - System.currentTimeMillis()) / 60000, minutes(b, R.id.start_unused_h, R.id.start_unused_s), 1);
		b.findViewById(R.id.carpark_time).performClick();
		Intent table = shadowOf(b).getNextStartedActivity();
		assertEquals(TimeHourSelectActivity.class.getName(), table.getComponent().getClassName());
		assertEquals("TJ0911", table.getStringExtra("pl_id"));
		b.findViewById(R.id.bill_info_cancel).performClick();
		// Cancelling finishes the screen.
		assertTrue(Host.waitFor(b::isFinishing, 10));
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());

		BillInfoOpActivity u = open(2); // in use from the slot before now, 6 slots, barrier up
		// Elapsed plus remaining time covers the six half-hour slots, 6 × 30 = 180 minutes, at
		// whatever time the test runs.
		assertEquals(180, minutes(u, R.id.billop_start_used_h, R.id.billop_start_used_s) + over(u), 1);
		assertEquals("已预定", text(u, R.id.bill_carclose_view_text));

		BillInfoOpActivity e = open(0); // ended yesterday
		assertEquals("停车结束，应支付金额", text(e, R.id.op_prepect_1_pro));
		// An ended order can no longer be cancelled, so the button is gone.
		assertEquals(View.GONE, e.findViewById(R.id.bill_info_cancel).getVisibility());
	}

	@Test
	public void continueAddsAnHourToTheOvertimeOrderUntilTheDayIsFull() throws Exception {
		BillInfoOpActivity b = open(1); // yesterday 20:00-22:00, paid, never ended
		assertEquals("分，超时", text(b, R.id.outtime_pro));
		int over = over(b);
		// Elapsed minus overtime equals the booked 20:00-22:00, 120 minutes.
		assertEquals(120, minutes(b, R.id.billop_start_used_h, R.id.billop_start_used_s) - over, 1);
		b.findViewById(R.id.continue_order).performClick();
		assertTrue(Host.waitFor(() -> button(b, "成功续订") != null, 10));
		// The extra hour is added to the booking, so the overtime shrinks by 60 minutes.
		assertEquals(over - 60, over(b), 1);
		assertEquals("12.00", text(b, R.id.billop_pay_price));
		button(b, "确定").performClick();
		// A second extension is refused by a toast instead of a dialog.
		b.findViewById(R.id.continue_order).performClick();
		assertTrue(Host.waitFor(() -> "已超出当天可预订时间".equals(ShadowToast.getTextOfLatestToast()), 10));
	}
}
