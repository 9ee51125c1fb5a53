/*
 * Tests that pay an order's deposit on PaymentCashActivity from the balance, Alipay or WeChat,
 * against the stub backend and stub payment SDKs. cash reaches the screen through the order list
 * and BillInfoActivity using MyOrderListActivityTest's helpers; pay picks a method and taps start;
 * paid follows to ApplyResultActivity and checks the amount; refused waits for a toast. The SDK
 * stubs report unpaid unless setPaidForTest(true), which each test clears in a finally.
 */
package com.ralsarel.carpark.activity;

import static com.ralsarel.carpark.activity.MyOrderListActivityTest.next;
import static com.ralsarel.carpark.activity.MyOrderListActivityTest.open;
import static com.ralsarel.carpark.activity.MyOrderListActivityTest.orders;
import static com.ralsarel.carpark.activity.MyOrderListActivityTest.status;
import static com.ralsarel.carpark.activity.MyOrderListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alipay.sdk.app.PayTask;
import com.pelbevan.periodparking.R;
import com.tencent.mm.sdk.WXPayTask;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class PaymentCashActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	/** Order list → the order's row → BillInfoActivity (owner loaded) → 支付 → PaymentCashActivity. */
	static PaymentCashActivity cash(String userid, String phone, String orderId) throws Exception {
		BillInfoActivity bill = open(orders(userid, phone, 0), orderId, BillInfoActivity.class);
		// Tapping pay only after the detail has loaded means the payment screen is built for the
		// loaded order.
		assertTrue(Host.waitFor(() -> "钱先生".equals(text(bill, R.id.billinfocarpak_username)), 20));
		bill.findViewById(R.id.apply_pay_start).performClick();
		return next(bill, PaymentCashActivity.class);
	}

	static void pay(PaymentCashActivity cash, int method) {
		cash.findViewById(method).performClick();
		// The start button must be enabled after choosing a method, including after an earlier
		// failed attempt.
		assertTrue(cash.findViewById(R.id.payment_cash_start).isEnabled());
		cash.findViewById(R.id.payment_cash_start).performClick();
	}

	static void paid(PaymentCashActivity cash, String price) throws Exception {
		assertTrue(Host.waitFor(() -> shadowOf(cash).peekNextStartedActivity() != null, 20));
		ApplyResultActivity result = next(cash, ApplyResultActivity.class);
		assertEquals("支付成功", text(result, R.id.apply_result_text));
		assertEquals("支付金额：" + price + " 元", text(result, R.id.apply_result_price));
	}

	static void refused(String toast) throws Exception {
		// Only the latest toast is compared, so an identical earlier toast would also pass; tests
		// reset ShadowToast between equal expectations.
		assertTrue(Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 20));
	}

	@Test
	public void depositIsPaidFromTheBalance() throws Exception {
		PaymentCashActivity cash = cash("10700", "13907000001", "7001");
		// Order 7001 asks 20.00 and the user has 500.00 available.
		assertEquals("20.00 可用余额500.00元", text(cash, R.id.payment_pay_price) + " " + text(cash, R.id.user_acc));
		pay(cash, R.id.my_bill_id);
		paid(cash, "20.00");
		assertEquals("进行中", status("10700", "13907000001", "7001"));
		// The CarParkApi payment request must go over https and never over http.
		assertNotNull(Host.consoleLine("REQ GET https /CarParkApi/paymentbill "));
		assertNull(Host.consoleLine("REQ GET http /CarParkApi/paymentbill "));
	}

	@Test
	public void shortBalanceAndUnpaidAlipayLeaveTheOrderUnpaidUntilAlipayPays() throws Exception {
		// User 10701's balance is below 20.00, so the balance payment is refused.
		PaymentCashActivity cash = cash("10701", "13907000002", "7002");
		pay(cash, R.id.my_bill_id);
		refused("余额不足");
		pay(cash, R.id.zhifubao);
		// The unpaid Alipay stub gives code 6001; no result screen starts and the status stays
		// "待预付押金".
		refused("6001:支付失败");
		assertNull(shadowOf(cash).peekNextStartedActivity());
		assertEquals("待预付押金", status("10701", "13907000002", "7002"));

		// the order string is signed with the pay server's key: its public half verifies it
		String info = PayTask.lastPayInfoForTest(), key = Host.consoleLine("PAYKEY-PUBLIC ").substring(14).trim();
		// The signed content is everything before &sign=" and the signature starts 7 characters
		// later, after &sign=", ending at the next quote.
		int at = info.indexOf("&sign=\"");
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
		rsa.update(info.substring(0, at).getBytes("UTF-8"));
		// The signature is URL-decoded and then Base64-decoded before it is checked.
		String sign = URLDecoder.decode(info.substring(at + 7, info.indexOf('"', at + 7)), "UTF-8");
		assertTrue(rsa.verify(Base64.getDecoder().decode(sign)));
		// The order string names order 7002 as out_trade_no and asks for 20.0.
		assertTrue(info.contains("out_trade_no=\"7002\"") && info.contains("total_fee=\"20.0\""));

		PayTask.setPaidForTest(true);
		try {
			pay(cash, R.id.zhifubao);
			paid(cash, "20.00");
		} finally {
			PayTask.setPaidForTest(false);
		}
		assertEquals("进行中", status("10701", "13907000002", "7002"));
	}

	@Test
	public void unpaidWeChatShowsItsCodeUntilWeChatPays() throws Exception {
		PaymentCashActivity cash = cash("10701", "13907000002", "7003");
		pay(cash, R.id.weixin);
		// The unpaid WeChat stub gives code -2, and no result screen starts.
		refused("-2:用户取消");
		assertNull(shadowOf(cash).peekNextStartedActivity());
		WXPayTask.setPaidForTest(true);
		try {
			pay(cash, R.id.weixin);
			paid(cash, "20.00");
		} finally {
			WXPayTask.setPaidForTest(false);
		}
		assertEquals("进行中", status("10701", "13907000002", "7003"));
	}

	@Test
	public void payServerRefusalShowsItsCodeAndLeavesTheOrderUnpaid() throws Exception {
		// a phone kept from another sign-in is not the pay server's password: both clients are refused
		PaymentCashActivity cash = cash("10700", "13907000009", "7007");
		pay(cash, R.id.zhifubao);
		refused("401,用户验证失败");
		// Reset so the second refusal cannot be satisfied by the first toast.
		ShadowToast.reset();
		pay(cash, R.id.weixin);
		refused("401,用户验证失败");
		assertNull(shadowOf(cash).peekNextStartedActivity());
		// the pay server out of reach: Alipay's order fails with 902 and the button can be tapped again
		ShadowToast.reset();
		Host.offline(() -> {
			pay(cash, R.id.zhifubao);
			// String.valueOf turns a missing toast into "null", so the wait keeps polling instead
			// of throwing.
			assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("902,"), 20));
			return null;
		});
		assertTrue(cash.findViewById(R.id.payment_cash_start).isEnabled());
		// The status is read with the user's own seeded phone, since the stored one is refused.
		assertEquals("待预付押金", status("10700", "13907000001", "7007"));
	}
}
