/*
 * Tests that open order lists for seeded users and follow rows into detail, payment and result
 * screens against the stub backend. orders stores the user and builds MyOrderListActivity with an
 * ordertype, waiting for rows; row maps an order id to an adapter position; open clicks that row
 * and next builds whatever activity the previous one started, after checking its class. status
 * rebuilds the list to read an order's current status. PaymentCashActivityTest reuses these
 * helpers by static import.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pelbevan.periodparking.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MyOrderListActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	/** The order list of a seeded, signed-in user (ordertype 0 myorderlist, 1 carorderlist), loaded. */
	static MyOrderListActivity orders(String userid, String phone, int ordertype) throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("usertel", phone).putString("userid", userid).commit();
		// The ordertype extra picks the list: 0 for myorderlist, 1 for carorderlist.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrderListActivity.class).putExtra("ordertype", ordertype);
		MyOrderListActivity list = Robolectric.buildActivity(MyOrderListActivity.class, intent).setup().get();
		// An empty list never ends this wait, so the helper only suits users with orders.
		assertTrue(Host.waitFor(() -> list.adapter.getCount() > 0, 20));
		return list;
	}

	static int row(MyOrderListActivity list, String orderId) {
		for (int i = 0; i < list.adapter.getCount(); i++) {
			// The first row whose order_id equals the id wins; no match throws an AssertionError
			// naming the id.
			if (orderId.equals(list.adapter.getItem(i).order_id)) return i;
		}
		throw new AssertionError("no row for order " + orderId);
	}

	/** Taps the order's row and starts the screen it opens, which must be of class c. */
	static <T extends Activity> T open(MyOrderListActivity list, String orderId, Class<T> c) {
		int i = row(list, orderId);
		((ListView) list.findViewById(R.id.my_order_list)).performItemClick(null, i, i);
		return next(list, c);
	}

	static <T extends Activity> T next(Activity from, Class<T> c) {
		// getNextStartedActivity removes the intent it returns, so a second next for the same
		// start fails on assertNotNull.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// Searching from the decor view finds ids anywhere in the window.
		return text(a.getWindow().getDecorView(), id);
	}

	static String status(String userid, String phone, String orderId) throws Exception {
		// A fresh list is loaded each call, so the status comes from the backend as it is now, not
		// from a stale row.
		MyOrderListActivity list = orders(userid, phone, 0);
		return list.adapter.getItem(row(list, orderId)).status();
	}

	@Test
	public void listsBothWaysAndRowsOpenTheirScreens() throws Exception {
		// Order 7006 must also be on the carorderlist (type 1) for this user.
		row(orders("10703", "13907000004", 1), "7006");
		MyOrderListActivity list = orders("10703", "13907000004", 0);
		// getView with no convert view and no parent builds a standalone cell to read.
		View cell = list.adapter.getView(row(list, "7006"), null, null);
		assertEquals("分享 已完成 和平区大沽北路10号F02车位 8.00", text(cell, R.id.order_status_propect) + " "
				+ text(cell, R.id.order_coming_propect) + " " + text(cell, R.id.order_carpark_address) + " "
				+ text(cell, R.id.order_pay_propect));
		assertTrue(text(cell, R.id.order_stop_time).endsWith(" 10:00-12:00"));
		BillInfoCarOwerActivity owner = open(list, "7006", BillInfoCarOwerActivity.class);
		assertTrue(Host.waitFor(() -> "陈先生".equals(text(owner, R.id.carpark_username)), 20));
		// Orders in different states open different screens: 7006 BillInfoCarOwerActivity, 7005
		// BillInfoOpActivity, 7004 BillInfoActivity.
		open(list, "7005", BillInfoOpActivity.class);

		BillInfoActivity bill = open(list, "7004", BillInfoActivity.class);
		assertTrue(Host.waitFor(() -> "钱先生".equals(text(bill, R.id.billinfocarpak_username)), 20));
		// The two amounts are joined with a slash, so both are checked in one assertion.
		assertEquals("10.00/20.00", text(bill, R.id.bill_pay_price) + "/" + text(bill, R.id.bill_payment_accound));
		bill.findViewById(R.id.billinfo_tel_call).performClick();
		Intent call = shadowOf(bill).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:13907000003", call.getAction() + " " + call.getDataString());
		bill.findViewById(R.id.navi_to).performClick();
		Intent map = shadowOf(bill).getNextStartedActivity();
		assertEquals(MaperActivity.class.getName(), map.getComponent().getClassName());
		// The map screen is handed to a check shared with ChoiceClosecarActivityTest.
		ChoiceClosecarActivityTest.noFixAfterLeaving(Robolectric.buildActivity(MaperActivity.class, map).setup());
		// Cancelling must finish the screen, show the toast and change the backend status to
		// "已取消".
		bill.findViewById(R.id.bill_info_cancel).performClick();
		assertTrue(Host.waitFor(bill::isFinishing, 20));
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		assertEquals("已取消", status("10703", "13907000004", "7004"));

		// with the network down the list says so and its progress dialog goes
		Host.offline(() -> {
			MyOrderListActivity down = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
			assertTrue(Host.waitFor(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()), 20));
			// No dialog with id 0 remains, so the progress dialog was dismissed after the failure.
			assertNull(shadowOf(down).getDialogById(0));
			return null;
		});
	}

	@Test
	public void endedOrderIsSettledWithItsDeposit() throws Exception {
		MyOrderListActivity list = orders("10703", "13907000004", 0);
		BillInfoOpActivity op = open(list, "7005", BillInfoOpActivity.class);
		// The pay button appears only after the order's details have loaded.
		assertTrue(Host.waitFor(() -> op.findViewById(R.id.pay_order_start).getVisibility() == View.VISIBLE, 20));
		op.findViewById(R.id.pay_order_start).performClick();
		OrderApplyActivity apply = next(op, OrderApplyActivity.class);
		// For order 7005 the deposit covers the whole 10.00 of a 2.0 hour stay.
		assertEquals("10.00 押金已抵10.00 2.0小时", text(apply, R.id.payment) + " " + text(apply, R.id.payment_pro) + " "
				+ text(apply, R.id.order_pay_time));
		// The balance option is hidden on this screen.
		assertEquals(View.GONE, apply.findViewById(R.id.my_bill_id).getVisibility());
		apply.findViewById(R.id.pay_start).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(apply).peekNextStartedActivity() != null, 20));
		ApplyResultActivity result = next(apply, ApplyResultActivity.class);
		assertEquals("支付成功 支付金额：10.0 元", text(result, R.id.apply_result_text) + " " + text(result, R.id.apply_result_price));
		result.findViewById(R.id.apply_result_ok).performClick();
		// Confirming the result finishes the apply, detail and result screens but leaves the list
		// open.
		assertTrue(apply.isFinishing() && op.isFinishing() && result.isFinishing() && !list.isFinishing());
		assertEquals("已完成", status("10703", "13907000004", "7005"));
		// The payment request must go over https; the null check rules out any http request to the
		// same path.
		assertNotNull(Host.consoleLine("REQ GET https /CarParkService/paymentbill "));
		assertNull(Host.consoleLine("REQ GET http /CarParkService/paymentbill "));
	}

	@Test
	public void longOvertimeEndStaysPayableAndAlipayIsAskedForTheRest() throws Exception {
		BillInfoOpActivity op = open(orders("11602", "13916000003", 0), "16002", BillInfoOpActivity.class);
		assertTrue(Host.waitFor(() -> "结束停车".equals(text(op, R.id.bill_car_up_pro)), 20));
		// Ending the parking on this order leads to OrderApplyActivity; backing out of it leaves
		// the order "待支付".
		op.findViewById(R.id.close_carpark_a_bill).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(op).peekNextStartedActivity() != null, 20));
		next(op, OrderApplyActivity.class).findViewById(R.id.back).performClick();
		assertEquals("待支付", status("11602", "13916000003", "16002"));

		BillInfoOpActivity again = open(orders("11602", "13916000003", 0), "16002", BillInfoOpActivity.class);
		assertTrue(Host.waitFor(() -> again.findViewById(R.id.pay_order_start).getVisibility() == View.VISIBLE, 20));
		again.findViewById(R.id.pay_order_start).performClick();
		OrderApplyActivity apply = next(again, OrderApplyActivity.class);
		// Here the deposit covers 0.00, so the whole 10.00 is left to pay.
		assertEquals("10.00 押金已抵0.00", text(apply, R.id.payment) + " " + text(apply, R.id.payment_pro));
		apply.findViewById(R.id.zhifubao).performClick();
		// The stub reports a payment only while this flag is set; the finally clears it so later
		// tests start unpaid.
		PayTask.setPaidForTest(true);
		try {
			apply.findViewById(R.id.pay_start).performClick();
			assertTrue(Host.waitFor(() -> shadowOf(apply).peekNextStartedActivity() != null, 20));
		} finally {
			PayTask.setPaidForTest(false);
		}
		// The order string given to the Alipay stub must ask for the remaining 10.0.
		assertTrue(PayTask.lastPayInfoForTest().contains("total_fee=\"10.0\""));
		assertEquals("已完成", status("11602", "13916000003", "16002"));
	}
}
