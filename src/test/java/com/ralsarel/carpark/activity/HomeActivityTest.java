package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pelbevan.periodparking.CarparkMaperFragment;
import com.pelbevan.periodparking.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		assertEquals("", ((TextView) home.findViewById(R.id.tv_username)).getText().toString());
	}
}
