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

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class BillInfoOpActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	/** The last TextView with that text under the activity's content (an AlertView's button), or null. */
	static TextView button(View v, String text) {
		TextView found = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? (TextView) v : null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = button(((ViewGroup) v).getChildAt(i), text);
			found = t != null ? t : found;
		}
		return found;
	}

	static TextView button(Activity a, String text) {
		return button(a.findViewById(android.R.id.content), text);
	}

	@Test
	public void raisingTheBarrierAfterConfirmingEndsTheParking() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("usertel", "13909000002").putString("userid", "10901").commit();
		MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		ListView list = orders.findViewById(R.id.my_order_list);
		assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 15));
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(orders).getNextStartedActivity();
		assertEquals(BillInfoOpActivity.class.getName(), open.getComponent().getClassName());
		BillInfoOpActivity bill = Robolectric.buildActivity(BillInfoOpActivity.class, open).setup().get();
		TextView state = bill.findViewById(R.id.bill_carclose_view_text);
		assertTrue(Host.waitFor(() -> "使用中".equals(state.getText().toString()), 15));

		bill.findViewById(R.id.close_carpark_a_bill).performClick();
		assertTrue(Host.waitFor(() -> button(bill, "取消") != null, 10));
		assertEquals("已连接", ((TextView) bill.findViewById(R.id.ble_con_text)).getText().toString());
		button(bill, "取消").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(bill).getNextStartedActivity());
		assertEquals("使用中", state.getText().toString());

		bill.findViewById(R.id.close_carpark_a_bill).performClick();
		assertTrue(Host.waitFor(() -> button(bill, "确认升起") != null, 10));
		button(bill, "确认升起").performClick();
		assertTrue(Host.waitFor(() -> shadowOf(bill).peekNextStartedActivity() != null, 15));
		Intent apply = shadowOf(bill).getNextStartedActivity();
		assertEquals(OrderApplyActivity.class.getName(), apply.getComponent().getClassName());
		OrderForm ended = (OrderForm) apply.getSerializableExtra("bill");
		assertEquals("4", ended.order_status);
		assertEquals("1", ended.tb_status);
	}
}
