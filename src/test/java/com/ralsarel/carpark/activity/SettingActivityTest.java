/*
 * Two Robolectric tests on SettingActivity for a new user signed in through
 * LoginActivityTest.signIn. Feedback goes through FeedbackActivity, where empty content is refused
 * with a toast and the screen stays open, and filled content finishes it. Logout must finish every
 * open screen, remove the stored phone and user id, and still leave the phone in the next
 * LoginActivity.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class SettingActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		LoginActivityTest.signIn(String.format("137%08d", System.nanoTime() % 100000000L), "mycenter");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_feedback).performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		// A category is chosen but the content is left empty.
		feedback.findViewById(R.id.system_error).performClick();
		feedback.findViewById(R.id.feedback_commit).performClick();
		assertTrue(Host.waitFor(() -> "请输入反馈内容".equals(ShadowToast.getTextOfLatestToast()), 20));
		// The refusal keeps the feedback screen open.
		assertFalse(feedback.isFinishing());
		((TextView) feedback.findViewById(R.id.feedback_content)).setText("地图上找不到我的车位 & 请核实");
		// The text holds an ampersand; the check is only that sending finishes the screen with the
		// thank-you toast.
		feedback.findViewById(R.id.feedback_commit).performClick();
		assertTrue(Host.waitFor(feedback::isFinishing, 20));
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutClosesScreensAndNextSignInIsPrefilled() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		String phone = String.format("137%08d", System.nanoTime() % 100000000L);
		LoginActivityTest.signIn(phone, "mycenter");
		// MyInfoActivity is built first so logout must also close a screen other than settings.
		MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_bond).performClick();
		// The bond entry must open BondCloseCarActivity; reading the intent also removes it.
		assertEquals(BondCloseCarActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		setting.findViewById(R.id.setting_logout).performClick();
		// Both screens are checked without waiting, so logout must finish them before performClick
		// returns.
		assertTrue(setting.isFinishing() && info.isFinishing());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(setting);
		assertNull(sp.getString("usertel", null));
		assertNull(sp.getString("userid", null));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// usertel is now null, so the prefilled phone comes from somewhere else, and the code
		// button is enabled straight away.
		assertEquals(phone, ((TextView) login.findViewById(R.id.tel)).getText().toString());
		assertTrue(login.findViewById(R.id.checknum).isEnabled());
	}
}
