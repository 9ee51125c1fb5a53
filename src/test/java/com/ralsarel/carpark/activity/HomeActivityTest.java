/*
 * Checks the main screen's tabs, its sliding menu and the current-order button against the stub
 * backend, both signed out and signed in. Sign-in state comes either from signedIn, which writes
 * usertel, userid and username into default preferences, or from a real login through
 * LoginActivityTest.signIn whose result is fed back with receiveResult. The click helper performs
 * a click and waits for the next started activity, so each assertion reads the intent that click
 * produced. Seeded users 10500, 10501 and 10502 give different targets or a no-order toast for the
 * same current-order button.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.pelbevan.periodparking.AppMainActivity;
import com.pelbevan.periodparking.CarparkMaperFragment;
import com.pelbevan.periodparking.R;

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
public class HomeActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	@Test
	public void launcherShowsMapTabAndMenu() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		// Resolving the launch intent through the package manager checks that the manifest's
		// launcher entry points at HomeActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		assertTrue(home.findViewById(R.id.used_car_park).isSelected());
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag(CarparkMaperFragment.FRAGMENT_TAG));
		for (int id : new int[] { R.id.tv_username, R.id.tv_userphone, R.id.my_order_ll, R.id.my_bill,
				R.id.my_setting, R.id.my_help }) {
			assertNotNull(home.findViewById(id));
		}
		// Signed out, the user name field is empty.
		assertEquals("", ((TextView) home.findViewById(R.id.tv_username)).getText().toString());

		// the other main screen, recreated (a rotation), keeps one menu, which opens the map again
		ActivityController<AppMainActivity> main = Robolectric.buildActivity(AppMainActivity.class).setup();
		// recreate destroys and rebuilds the activity, and a child count of 1 afterwards shows the
		// menu is not added a second time.
		main.recreate();
		assertEquals(1, ((ViewGroup) main.get().findViewById(R.id.menu)).getChildCount());
		assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("family"));
	}

	/**
	 * Writes the user into preferences before the activity is built, so setup already sees a
	 * signed-in user, then settles for 300 before handing the screen back.
	 */
	private static HomeActivity signedIn(String phone, String userid, String name) throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("usertel", phone).putString("userid", userid).putString("username", name).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Host.settle(300);
		return home;
	}

	/**
	 * Waits until the shadow holds a started activity, because some clicks start the next screen
	 * only after a backend answer. peek leaves the intent in place so that getNextStartedActivity
	 * can then consume it.
	 */
	private static Intent click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 15);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void signedOutTabsAskToSignInThenShowTheLocks() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), click(home, R.id.my_center).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), click(home, R.id.my_order).getComponent().getClassName());
		// The locks tab tags its login request with "mycarpark", and the login screen hands that
		// tag back in its result.
		Intent ask = click(home, R.id.ower_car_park);
		ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("mycarpark", ask.getStringExtra("intent"));
		// The phone is "136" plus the first eight digits of nanoTime, giving an 11-digit number
		// when nanoTime has at least eight digits.
		LoginActivity login = LoginActivityTest.signIn("136" + String.valueOf(System.nanoTime()).substring(0, 8), "mycarpark");
		// receiveResult delivers the login's result code and intent to the home screen, after
		// which the locks tab is selected and its fragment is shown.
		shadowOf(home).receiveResult(ask, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Host.settle(300);
		assertTrue(home.findViewById(R.id.ower_car_park).isSelected());
		assertTrue(home.getSupportFragmentManager().findFragmentByTag(MyCarparkActivity.FRAGMENT_TAG).isVisible());
		home.findViewById(R.id.used_car_park).performClick();
		Host.settle(300);
		Object map = home.getSupportFragmentManager().findFragmentByTag(CarparkMaperFragment.FRAGMENT_TAG);
		assertTrue(((CarparkMaperFragment) map).isVisible());
		assertFalse(home.getSupportFragmentManager().findFragmentByTag(MyCarparkActivity.FRAGMENT_TAG).isVisible());
		// A second click on the already selected map tab replaces the map fragment: a different
		// instance is found by the tag, and the old one is no longer added.
		home.findViewById(R.id.used_car_park).performClick();
		Host.settle(300);
		assertFalse(map == home.getSupportFragmentManager().findFragmentByTag(CarparkMaperFragment.FRAGMENT_TAG));
		assertFalse(((CarparkMaperFragment) map).isAdded());
	}

	@Test
	public void signedInMenuShowsTheUserAndOpensEachRow() throws Exception {
		// A JPEG named after the signed-in phone is written to DCIM first, so the menu's avatar
		// has an image for that phone and the drawable check below can pass.
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dcim, "13905000001.jpg"))) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		HomeActivity home = signedIn("13905000001", "10500", "周先生");
		// For user 10500 the mark turns visible, while for 10502, which gets the no-order toast,
		// it stays GONE.
		assertTrue(Host.waitFor(() -> home.findViewById(R.id.red_mark0).getVisibility() == View.VISIBLE, 15));
		home.findViewById(R.id.my_center).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		assertEquals("周先生", ((TextView) home.findViewById(R.id.tv_username)).getText().toString());
		assertEquals("13905000001", ((TextView) home.findViewById(R.id.tv_userphone)).getText().toString());
		assertNotNull(((ImageView) home.findViewById(R.id.circleiv_user_img)).getDrawable());
		int[] rows = { R.id.rl_userinfo, R.id.my_order_ll, R.id.my_bill, R.id.my_setting, R.id.my_help };
		Class<?>[] opens = { MyInfoActivity.class, MyOrderListActivity.class, MyBillActivity.class,
				SettingActivity.class, HTML5Activity.class };
		// rows and opens are parallel arrays: clicking row i must start the activity opens[i].
		for (int i = 0; i < rows.length; i++) {
			assertEquals(opens[i].getName(), click(home, rows[i]).getComponent().getClassName());
		}
	}

	@Test
	public void currentOrderOpensTheNewestOrderByItsStatus() throws Exception {
		// The same button leads to BillInfoActivity for 10500 and to BillInfoOpActivity for 10501,
		// so the target depends on the user's newest order.
		assertEquals(BillInfoActivity.class.getName(),
				click(signedIn("13905000001", "10500", "周先生"), R.id.my_order).getComponent().getClassName());
		HomeActivity home = signedIn("13905000002", "10501", "吴女士");
		assertEquals(BillInfoOpActivity.class.getName(), click(home, R.id.my_order).getComponent().getClassName());
		home.findViewById(R.id.ower_car_park).performClick();
		// Once the locks tab is selected, the same button opens the order list instead.
		assertEquals(MyOrderListActivity.class.getName(), click(home, R.id.my_order).getComponent().getClassName());
		HomeActivity none = signedIn("13905000003", "10502", "郑先生");
		assertTrue(Host.waitFor(() -> "暂无订单".equals(ShadowToast.getTextOfLatestToast()), 15));
		assertEquals(View.GONE, none.findViewById(R.id.red_mark0).getVisibility());
	}

	@Test
	public void currentOrderSignedOutSignsInThenFollowsTheUser() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		Intent ask = click(home, R.id.my_order);
		assertEquals("myorder", ask.getStringExtra("intent"));
		// Home is paused while the login runs and resumed after the result arrives, and it then
		// starts BillInfoActivity for the user who just signed in.
		c.pause();
		LoginActivity login = LoginActivityTest.signIn("13905000001", "myorder");
		shadowOf(home).receiveResult(ask, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		c.resume();
		assertTrue(Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 15));
		assertEquals(BillInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Host.waitFor(() -> home.findViewById(R.id.red_mark0).getVisibility() == View.VISIBLE, 15));
		// 设置 → 退出登录: back on the main screen the mark is gone
		Intent setting = click(home, R.id.my_setting);
		// Logging out from the settings screen happens while home is paused, and after resuming,
		// home hides the mark.
		c.pause();
		Robolectric.buildActivity(SettingActivity.class, setting).setup().get().findViewById(R.id.setting_logout).performClick();
		c.resume();
		assertTrue(Host.waitFor(() -> home.findViewById(R.id.red_mark0).getVisibility() == View.GONE, 15));
	}

	@Test
	public void backOnceShowsTheQuitHint() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// A single back press only shows the hint toast and leaves the activity open.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getString(R.string.back_more_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
	}
}
