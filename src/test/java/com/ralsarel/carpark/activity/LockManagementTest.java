/*
 * Exercises the lock owner's and a binder's screens against the stub backend. It covers sharing a
 * lock with friends, reading its movement history, setting a share plan that then refuses a
 * booking outside it, and binding a lock with an SMS code. signedIn writes the phone and user id
 * into default preferences. open builds each next screen from the intent the previous one started,
 * after checking its target class. find and tap locate buttons by their text in the content view,
 * and get calls backend URLs directly to seed a movement or confirm a binding.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.TimeUitl;
import com.ralsarel.views.pickerview.TodayTomorrowPickerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubs.host.Host;

/** An owner (seeded user 11000, lock TJ1001) manages and shares a lock; user 11001 binds TJ1002. */
@RunWith(RobolectricTestRunner.class)
public class LockManagementTest {
	/**
	 * These phones serve both as sign-in values and as the text expected on screen.
	 */
	static final String OWNER = "13910000001", BINDER = "13910000002";
	final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	void signedIn(String phone, String userid) {
		Host.prepare(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usertel", phone).putString("userid", userid).commit();
	}

	static <T extends Activity> T open(Class<T> c, Intent intent) {
		// Asserting the target class first makes a wrong target fail here, showing both class
		// names.
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Opens the manager screen for lock TJ1001 and clicks the given entry, which leaves the
	 * started intent in the shadow for the caller to open.
	 */
	CarparkManagerActivity manager(int entry) {
		CarparkManagerActivity m = open(CarparkManagerActivity.class,
				new Intent(app, CarparkManagerActivity.class).putExtra("pl_id", "TJ1001"));
		m.findViewById(entry).performClick();
		return m;
	}

	/** The TextViews with that text (an alert's newest overlay last). */
	static List<TextView> find(View v, String text, List<TextView> hits) {
		// The walk is depth-first, with a parent before its children, so matches in views added
		// later come after earlier ones.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) hits.add((TextView) v);
		// The loop condition tests instanceof on every pass, so a plain view runs zero iterations
		// and ends the recursion.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, hits);
		return hits;
	}

	static void tap(Activity a, String text) {
		List<TextView> hits = find(a.findViewById(android.R.id.content), text, new ArrayList<TextView>());
		// Clicks the last match, so when the same text appears both in an older view and in a
		// newer dialog, the dialog is clicked. An empty hit list makes get(-1) throw
		// IndexOutOfBoundsException.
		hits.get(hits.size() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the out-animation
	}

	static String text(Object root, int id) {
		// Accepts either an activity or a view, so the same helper reads screen fields and list
		// rows.
		View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static View row(ListView list, int i) {
		// Asks the adapter for a fresh row view with a null convertView, so the row reflects the
		// adapter's data even when it is not on screen.
		return list.getAdapter().getView(i, null, list);
	}

	/** The backend answer to a URL the app calls (through the JVM proxy settings). */
	static String get(String url) throws Exception {
		// The \A delimiter makes next() return the whole body as one token, and an empty body
		// makes next() throw NoSuchElementException.
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.next();
		}
	}

	@Test
	public void ownerAddsAndRemovesAFriendAndMeetsEachRefusal() throws Exception {
		signedIn(OWNER, "11000");
		CarparkManagerActivity m = manager(R.id.closecar_auth);
		AuthUserActivity a = open(AuthUserActivity.class, shadowOf(m).getNextStartedActivity());
		// The second friend slot showing 13910000004 means the friend list has loaded before any
		// change is made.
		assertTrue(Host.waitFor(() -> "13910000004".equals(text(a, R.id.tel_num2)), 20));
		// Each pair is the phone typed and the toast expected: an empty field, the owner's own
		// number, and 13910000003.
		String[][] refused = { { "", "手机号必须填" }, { OWNER, "不能授权自己" }, { "13910000003", "不能重复加入" } };
		for (String[] r : refused) {
			a.findViewById(R.id.add_auth_user).performClick();
			((TextView) a.findViewById(R.id.etName)).setText(r[0]);
			tap(a, "确定");
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		a.findViewById(R.id.add_auth_user).performClick();
		((TextView) a.findViewById(R.id.etName)).setText("13910000005");
		tap(a, "确定");
		assertTrue(Host.waitFor(() -> "13910000005".equals(text(a, R.id.tel_num3)), 20));
		// With the third slot filled, the add button is GONE, and after the delete the wait below
		// requires it to be VISIBLE again.
		assertEquals(View.GONE, a.findViewById(R.id.add_auth_user).getVisibility());
		// The long press opens the delete choice, and tap picks it from the newest overlay.
		a.findViewById(R.id.friend_3).performLongClick();
		tap(a, "删除");
		assertTrue(Host.waitFor(() -> a.findViewById(R.id.add_auth_user).getVisibility() == View.VISIBLE
				&& text(a, R.id.tel_num3).isEmpty() && "13910000004".equals(text(a, R.id.tel_num2)), 20));
	}

	@Test
	public void historyShowsARecordedMovement() throws Exception {
		signedIn(OWNER, "11000");
		long now = System.currentTimeMillis();
		// Records an "up" movement by 13910000003 on TJ1001 directly at the backend, passing the
		// current time in milliseconds as the userid parameter. The call must answer with result
		// "0".
		assertEquals("0", AppDataParser.parseData(get("http://www.parkinglock.example/CarPark/parkingbt?mobile=13910000003"
				+ "&plid=TJ1001&status=1&log=up&userid=" + now)).result);
		CarparkManagerActivity m = manager(R.id.closecar_history);
		CarcloseHistoryActivity h = open(CarcloseHistoryActivity.class, shadowOf(m).getNextStartedActivity());
		ListView list = h.findViewById(R.id.carclose_history_list);
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20));
		View first = row(list, 0);
		assertEquals("13910000003", text(first, R.id.d_tel));
		assertEquals("抬起", text(first, R.id.d_status));
		// The expected text is the same milliseconds formatted by TimeUitl, so both sides agree to
		// the minute.
		assertEquals(TimeUitl.getYyyyMMddHHmm("" + now), text(first, R.id.d_time));
	}

	@Test
	public void lockRowOpensApplyPageAndSharePlanThatRefusesBookingsOutsideIt() throws Exception {
		signedIn(OWNER, "11000");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.ower_car_park).performClick();
		// The list is polled because it fills only after the locks tab's fragment has loaded the
		// user's locks.
		assertTrue(Host.waitFor(() -> {
			ListView l = home.findViewById(R.id.my_carpark_list);
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
		}, 20));
		View lock = row((ListView) home.findViewById(R.id.my_carpark_list), 0);
		lock.findViewById(R.id.bond_close_tbtn).performClick();
		Intent apply = shadowOf(home).getNextStartedActivity();
		assertEquals(HTML5Activity.class.getName(), apply.getComponent().getClassName());
		assertEquals("申请车位锁", apply.getStringExtra("title"));

		lock.findViewById(R.id.carpark_shara).performClick();
		ShareSettingActivity share = open(ShareSettingActivity.class, shadowOf(home).getNextStartedActivity());
		ListView days = share.findViewById(R.id.share_setting_list);
		// Row 0 showing 00:00-23:30 confirms the existing plan has loaded before it is edited.
		assertTrue(Host.waitFor(() -> "00:00-23:30".equals(text(row(days, 0), R.id.share_setting_time)), 20));
		row(days, 2).findViewById(R.id.share_setting_time).performClick();
		Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
		TimeSelectActivity2 t = open(TimeSelectActivity2.class, pick);
		assertEquals(View.VISIBLE, t.findViewById(R.id.time_seletct_opt).getVisibility());
		((TodayTomorrowPickerView) t.findViewById(R.id.j_optionspicker)).setCurrentItems(0, 20, 24);
		((CheckBox) t.findViewById(R.id.by_setting)).setChecked(true);
		t.findViewById(R.id.j_btnSubmit).performClick();
		// The picker screen was built separately, so its result is handed back to the share screen
		// by hand.
		shadowOf(share).receiveResult(pick, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		for (int i = 0; i < 7; i++) {
			assertEquals("10:00-12:00", text(row(days, i), R.id.share_setting_time));
		}
		share.findViewById(R.id.share_setting_save).performClick();
		assertTrue(Host.waitFor(share::isFinishing, 20));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		// another user books tomorrow 08:00-21:00 (the form's default end), outside the new plan
		signedIn(BINDER, "11001");
		Intent form = new Intent(app, PaymentClosecarActivity.class).putExtra("tdate", 1).putExtra("ttime", 16)
				.putExtra("carpark", "{\"pl_ID\":\"TJ1001\",\"park_NAME\":\"王府井G01\",\"price\":500,\"nprice\":200,"
						+ "\"site_LAT\":39.9141,\"site_LONG\":116.4111}");
		PaymentClosecarActivity pay = open(PaymentClosecarActivity.class, form);
		((TextView) pay.findViewById(R.id.own_car_num)).setText("京A10001");
		// The refusal is awaited as a toast, since it can come after a backend call.
		pay.findViewById(R.id.palment_closecar_start).performClick();
		assertTrue(Host.waitFor(() -> "所选时间不在车位共享时间内".equals(ShadowToast.getTextOfLatestToast()), 20));
	}

	@Test
	public void lockIsBoundWithItsSmsCodeAndAWrongCodeIsRefused() throws Exception {
		signedIn(BINDER, "11001");
		BondCloseCarActivity b = open(BondCloseCarActivity.class, new Intent(app, BondCloseCarActivity.class));
		// The binder's phone is prefilled from preferences.
		assertEquals(BINDER, text(b, R.id.bond_tel));
		((TextView) b.findViewById(R.id.carclose_num)).setText("TJ1002");
		assertTrue(b.findViewById(R.id.bond_checknum).isEnabled());
		b.findViewById(R.id.bond_checknum).performClick();
		assertTrue(Host.waitFor(() -> "获取验证码成功".equals(ShadowToast.getTextOfLatestToast()), 20));
		String code = Host.smsCode(BINDER);
		((TextView) b.findViewById(R.id.bond_smscode)).setText(code.equals("1111") ? "2222" : "1111");
		b.findViewById(R.id.bond_closecar_start).performClick();
		assertTrue(Host.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 20));
		((TextView) b.findViewById(R.id.bond_smscode)).setText(code);
		assertTrue(b.findViewById(R.id.bond_closecar_start).isEnabled());
		b.findViewById(R.id.bond_closecar_start).performClick();
		// Success shows as a dialog found by its text in the view tree, not as a toast.
		assertTrue(Host.waitFor(() -> !find(b.findViewById(android.R.id.content), "恭喜您，绑定成功", new ArrayList<TextView>()).isEmpty(), 20));
		tap(b, "确定");
		assertTrue(b.isFinishing());
		// The backend's lock list for the binder is read directly over HTTP and must now contain
		// TJ1002.
		assertTrue(get("http://www.parkinglock.example/CarPark/mycarpark?mobile=" + BINDER).contains("TJ1002"));
	}
}
