/*
 * Checks the wallet and withdrawal screens, and the pay kit's listener callbacks, for seeded users
 * 10800 and 10801. signedIn writes user id, phone and name into default preferences, and with an
 * account it also writes billid 2 and the zhifubao address. Heard stores each kit callback in
 * volatile fields, so a test polling with Host.waitFor sees values set on a worker thread. The
 * withdrawal test changes 10801's balance, and its later steps expect the amounts its earlier
 * steps leave.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.pelbevan.periodparkingpay.ExpScheduleEntity;
import com.pelbevan.periodparkingpay.PalmParkExpKit;
import com.pelbevan.periodparkingpay.PalmParkExpListener;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MyBillActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	/** Seeded users of the wallet block (stubs/data/backend_seed.txt), signed in; account null for none. */
	static SharedPreferences signedIn(String userid, String phone, String account) {
		Host.prepare(RuntimeEnvironment.getApplication());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SharedPreferences.Editor e = sp.edit().putString("userid", userid).putString("usertel", phone).putString("username", "测试");
		// billid 2 goes with the zhifubao key, and the account-choice test expects the same 2
		// after saving.
		if (account != null) e.putInt("billid", 2).putString("zhifubao", account);
		e.commit();
		return sp;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Collects what the pay kit reports (some answers come from a worker thread). */
	static class Heard implements PalmParkExpListener {
		volatile List<?> list, users;
		volatile int code;
		volatile String msg;
		/**
		 * The list callback records the code but not the message, and a null list means no list
		 * has arrived.
		 */
		public void expKit_scheduleOfExpLists(List ls, int code, String msg) { list = ls; this.code = code; }
		public void expKit_authorUser(Object user, int code, String msg) { this.code = code; this.msg = msg; }
		public void expKit_authorHisUsers(List users) { this.users = users; }
		public void expKit_expStatus(int code, String msg) { this.code = code; this.msg = msg; }
	}

	@Test
	public void walletShowsFiguresAndOneRowPerMovement() throws Exception {
		signedIn("10800", "13908000001", null);
		MyBillActivity a = Robolectric.buildActivity(MyBillActivity.class).setup().get();
		ListView list = a.findViewById(R.id.mybill_list);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2, 20));
		// The total 143.45 is the 20.00 frozen plus the 123.45 available.
		assertEquals("143.45", text(a, R.id.my_bill_account));
		assertEquals("20.00", text(a, R.id.money_freeze));
		assertEquals("123.45", text(a, R.id.money_available));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("车位预订", ((TextView) row.findViewById(R.id.mybill_op)).getText().toString());
		assertEquals("+20.00", ((TextView) row.findViewById(R.id.mybill_price_m)).getText().toString());
		String time = ((TextView) row.findViewById(R.id.mybill_time)).getText().toString();
		// The row's time is parsed to the minute and must lie about a day ago, within an hour
		// either way: between 23 and 25 hours.
		long ago = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
		// The time text is the assertion message, so a failure shows it.
		assertTrue(time, ago > 86400000L - 3600000L && ago < 86400000L + 3600000L);
		row = list.getAdapter().getView(1, null, list);
		assertEquals("账户提现", ((TextView) row.findViewById(R.id.mybill_op)).getText().toString());
		assertEquals("-50.00", ((TextView) row.findViewById(R.id.mybill_price_m)).getText().toString());
		a.findViewById(R.id.apply_cash).performClick();
		assertEquals(ApplyCashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chooseAnAlipayAccountEmptyRefused() throws Exception {
		SharedPreferences sp = signedIn("10801", "13908000002", null);
		ActivityController<ApplyCashActivity> c = Robolectric.buildActivity(ApplyCashActivity.class).setup();
		assertEquals("请选择提现账户", text(c.get(), R.id.cash_account));
		c.get().findViewById(R.id.cash_account_choice).performClick();
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		ChoiceUserbillidActivity choice = Robolectric.buildActivity(ChoiceUserbillidActivity.class, next).setup().get();
		choice.findViewById(R.id.choice_userid_save).performClick();
		assertEquals("账户不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(choice.isFinishing());
		((TextView) choice.findViewById(R.id.zhifubao_btn_bill)).setText("sun@pay.example");
		choice.findViewById(R.id.choice_userid_save).performClick();
		assertTrue(choice.isFinishing());
		// Saving the account stores billid 2.
		assertEquals(2, sp.getInt("billid", 0));
		// Pausing and resuming makes the screen show the saved account.
		c.pause().resume();
		assertEquals("支付宝 sun@pay.example", text(c.get(), R.id.cash_account));
	}

	@Test
	public void withdrawalIsRecordedPending() throws Exception {
		signedIn("10801", "13908000002", "sun@pay.example");
		ApplyCashActivity a = Robolectric.buildActivity(ApplyCashActivity.class).setup().get();
		// The available balance arrives asynchronously, so the test waits for 300.00 before
		// submitting.
		assertTrue(Host.waitFor(() -> text(a, R.id.cash_available).equals("可提现余额：300.00 元"), 20));
		((TextView) a.findViewById(R.id.cash_amount)).setText("12.34");
		a.findViewById(R.id.cash_submit).performClick();
		assertTrue(Host.waitFor(() -> text(a, R.id.cash_status).equals("提现申请已提交：提现申请已提交"), 20));
		Heard h = new Heard();
		PalmParkExpKit kit = PalmParkExpKit.kit(a, "10801", "13908000002");
		kit.registerExpListener(h);
		kit.asyncQueryscheduleOfAliExportCash();
		assertTrue(Host.waitFor(() -> h.list != null, 20));
		// Picks the withdrawal by its amount among any others, and get() throws if none matched.
		ExpScheduleEntity w = (ExpScheduleEntity) h.list.stream()
				.filter(o -> "12.34".equals(((ExpScheduleEntity) o).getTotal_fee())).findFirst().get();
		assertEquals("1", w.getPay_status());
		kit.asyncLoadHisUsersOfAli();
		assertTrue(Host.waitFor(() -> h.users != null, 20));
		assertEquals("sun@pay.example", h.users.get(0).toString());

		// the wallet holds the amount and shows its row; a second withdrawal past the rest is refused
		MyBillActivity bill = Robolectric.buildActivity(MyBillActivity.class).setup().get();
		ListView list = bill.findViewById(R.id.mybill_list);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 20));
		// 300.00 minus 12.34 leaves 287.66 available, and 12.34 is frozen.
		assertEquals("287.66 12.34", text(bill, R.id.money_available) + " " + text(bill, R.id.money_freeze));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("账户提现", ((TextView) row.findViewById(R.id.mybill_op)).getText().toString());
		assertEquals("-12.34", ((TextView) row.findViewById(R.id.mybill_price_m)).getText().toString());
		ApplyCashActivity again = Robolectric.buildActivity(ApplyCashActivity.class).setup().get();
		assertTrue(Host.waitFor(() -> text(again, R.id.cash_available).equals("可提现余额：287.66 元"), 20));
		((TextView) again.findViewById(R.id.cash_amount)).setText("290");
		again.findViewById(R.id.cash_submit).performClick();
		assertTrue(Host.waitFor(() -> text(again, R.id.cash_status).equals("提现失败(400)：余额不足"), 20));

		// the pay server out of reach: the withdrawal and the list each report 902 to their own callback
		Host.offline(() -> {
			((TextView) again.findViewById(R.id.cash_amount)).setText("1");
			again.findViewById(R.id.cash_submit).performClick();
			assertTrue(Host.waitFor(() -> text(again, R.id.cash_status).startsWith("提现失败(902)"), 20));
			// The list is cleared so the check after the offline block shows that no list arrived
			// while offline.
			h.list = null;
			kit.asyncQueryscheduleOfAliExportCash();
			assertTrue(Host.waitFor(() -> h.code == 902, 20));
			return null;
		});
		// h.list is still null, so no non-null list was delivered while the server was out of
		// reach.
		assertNull(h.list);
	}

	@Test
	public void badAmountsNoAccountAndWeChatSignInAreRefused() throws Exception {
		signedIn("10801", "13908000002", null);
		ApplyCashActivity a = Robolectric.buildActivity(ApplyCashActivity.class).setup().get();
		TextView amount = a.findViewById(R.id.cash_amount);
		// The checks run in order: a missing amount is reported before a missing account.
		a.findViewById(R.id.cash_submit).performClick();
		assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
		amount.setText("5");
		a.findViewById(R.id.cash_submit).performClick();
		assertEquals("请选择提现账户", ShadowToast.getTextOfLatestToast());

		signedIn("10801", "13908000002", "sun@pay.example");
		ApplyCashActivity c = Robolectric.buildActivity(ApplyCashActivity.class).setup().get();
		((TextView) c.findViewById(R.id.cash_amount)).setText("0");
		c.findViewById(R.id.cash_submit).performClick();
		assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
		((TextView) c.findViewById(R.id.cash_amount)).setText("999");
		c.findViewById(R.id.cash_submit).performClick();
		// 999 passes the local checks and is then refused with 400.
		assertTrue(Host.waitFor(() -> text(c, R.id.cash_status).equals("提现失败(400)：余额不足"), 20));

		Heard h = new Heard();
		PalmParkExpKit kit = PalmParkExpKit.kit(c, "10801", "13908000002");
		kit.registerExpListener(h);
		kit.asyncAuthorWX();
		// asyncAuthorWX reports before returning here, since code 801 and its message are read
		// right after the call without waiting.
		assertEquals(801, h.code);
		assertEquals("微信授权登录失败", h.msg);
	}
}
