/*
 * One Robolectric test signs a new user in through LoginActivityTest.signIn, changes name, sex and
 * avatar on MyInfoActivity, saves, and checks that a second sign-in restores all three. Sex and
 * photo come from separately built activities whose results are relayed by hand with
 * receiveResult. The avatar is checked both as a file under DCIM named after the phone and as a
 * file the backend serves.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	@Test
	public void nameSexAndAvatarAreSavedAndComeBackAtNextSignIn() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		// nanoTime modulo 10^8, padded to 8 digits after "137", gives an 11-digit phone, e.g. a
		// remainder of 12345678 gives 13712345678, so each run is likely to use a phone not seen
		// before.
		String phone = String.format("137%08d", System.nanoTime() % 100000000L);
		LoginActivityTest.signIn(phone, "mycenter");
		MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		assertEquals(phone, ((TextView) info.findViewById(R.id.my_info_tel)).getText().toString());
		// A user who has not chosen yet is shown as "男".
		assertEquals("男", ((TextView) info.findViewById(R.id.userinfo_sex)).getText().toString());
		((TextView) info.findViewById(R.id.my_info_name)).setText("小林");

		info.findViewById(R.id.my_info_sex).performClick();
		Intent sexIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		SexSelectActivity sex = Robolectric.buildActivity(SexSelectActivity.class, sexIntent).setup().get();
		sex.findViewById(R.id.sex_female).performClick();
		// Only SexSelectActivity's result code is passed back; the data intent is null.
		shadowOf(info).receiveResult(sexIntent, shadowOf(sex).getResultCode(), null);
		assertEquals("女", ((TextView) info.findViewById(R.id.userinfo_sex)).getText().toString());
		assertEquals("小林", ((TextView) info.findViewById(R.id.my_info_name)).getText().toString());

		// the system picker answers with an image file
		File png = File.createTempFile("pick", ".png");
		// A 40×30 PNG stands in for the image the system picker returns.
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		info.findViewById(R.id.my_info_photo).performClick();
		Intent photoIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		PhotoSelectActivity photo = Robolectric.buildActivity(PhotoSelectActivity.class, photoIntent).setup().get();
		// PhotoSelectActivity must ask for ACTION_GET_CONTENT; it is answered with the temp file's
		// Uri, and its own result is then relayed to MyInfoActivity.
		Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		shadowOf(info).receiveResult(photoIntent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		assertNotNull(((ImageView) info.findViewById(R.id.circleiv_user_img)).getDrawable());
		File avatar = new File(Environment.getExternalStorageDirectory(), "DCIM/" + phone + ".jpg");
		// The size is kept so the download after the second sign-in can be compared with it.
		long size = avatar.length();
		assertTrue(size > 0);

		info.findViewById(R.id.my_info_save).performClick();
		assertTrue(Host.waitFor(info::isFinishing, 20));
		URL served = new URL("http://www.parking.example/app/files/" + phone + ".jpg");
		// The upload ends after the screen finishes, so the served file is polled until it answers
		// 200.
		assertTrue(Host.waitFor(() -> ((HttpURLConnection) served.openConnection()).getResponseCode() == 200, 20));

		// the next sign-in brings back the name, the sex and the avatar
		assertTrue(avatar.delete());
		LoginActivity login = LoginActivityTest.signIn(phone, "mycenter");
		assertEquals("小林", PreferenceManager.getDefaultSharedPreferences(login).getString("username", null));
		assertEquals("女", PreferenceManager.getDefaultSharedPreferences(login).getString("usersex", null));
		assertTrue(Host.waitFor(() -> avatar.length() == size, 20));
		info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		assertNotNull(((ImageView) info.findViewById(R.id.circleiv_user_img)).getDrawable());
	}
}
