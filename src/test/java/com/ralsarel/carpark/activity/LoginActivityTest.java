/*
 * Tests signing in by phone and SMS code, and provides the signIn helper that other tests use to
 * reach a signed-in state through the real login screen. signIn fills in the phone, requests a
 * code and reads the code the stub backend issued. It then submits the code and waits for the
 * screen to finish, and its intent tag comes back in the result intent. The checks cover what is
 * stored in preferences, that the login calls go over https, and which inputs keep the buttons
 * disabled.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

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
public class LoginActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	/** Signs in a phone through LoginActivity as a person would; returns the finished activity. */
	static LoginActivity signIn(String phone, String intentTag) throws Exception {
		// The "intent" extra is echoed back in the result intent, and callers use it to route
		// after login.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("intent", intentTag);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((TextView) login.findViewById(R.id.tel)).setText(phone);
		login.findViewById(R.id.checknum).performClick();
		assertTrue(Host.waitFor(() -> "获取验证码成功".equals(ShadowToast.getTextOfLatestToast()), 20));
		((TextView) login.findViewById(R.id.smscode)).setText(Host.smsCode(phone));
		// Checked before the click, so a disabled button fails here rather than as a timeout
		// below.
		assertTrue(login.findViewById(R.id.start).isEnabled());
		login.findViewById(R.id.start).performClick();
		assertTrue(Host.waitFor(login::isFinishing, 20));
		return login;
	}

	@Test
	public void newUserSignsInWithTheSmsCode() throws Exception {
		// The phone is "139" plus the first eight digits of nanoTime, so it changes between runs.
		String phone = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
		LoginActivity login = signIn(phone, "mycenter");
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("mycenter", shadowOf(login).getResultIntent().getStringExtra("intent"));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(login);
		assertEquals(phone, sp.getString("usertel", null));
		assertNotNull(sp.getString("userid", null));
		// The default name is the prefix plus phone.substring(7), the last four digits: for
		// 13912345678 that is 5678.
		assertEquals("用户" + phone.substring(7), sp.getString("username", null));
		// the phone and the code travel over https only
		assertNotNull(Host.consoleLine("REQ GET https /app/login "));
		assertNull(Host.consoleLine("REQ GET http /app/login "));
		assertNull(Host.consoleLine("REQ GET http /app/checknum "));
	}

	@Test
	public void badNumberAndWrongCodeAreRefused() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView tel = login.findViewById(R.id.tel);
		// A number starting with 2 leaves the code button disabled, while the same digits starting
		// with 1 enable it.
		tel.setText("23800000002");
		assertFalse(login.findViewById(R.id.checknum).isEnabled());
		tel.setText("13800000002");
		assertTrue(login.findViewById(R.id.checknum).isEnabled());
		login.findViewById(R.id.checknum).performClick();
		assertTrue(Host.waitFor(() -> "获取验证码成功".equals(ShadowToast.getTextOfLatestToast()), 20));
		String code = Host.smsCode("13800000002");
		String wrong = code.equals("1111") ? "2222" : "1111";
		((TextView) login.findViewById(R.id.smscode)).setText(wrong);
		login.findViewById(R.id.start).performClick();
		// The first toast is the code-sent one, so waiting for a count of 2 waits for the refusal
		// itself.
		assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 2, 20));
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// Ten digits disable the start button again.
		tel.setText("1380000000");
		assertFalse(login.findViewById(R.id.start).isEnabled());
	}
}
