/*
 * Drives the help page end to end under Robolectric. A user signs in through the login screen, and
 * the home menu's help row starts the web page activity. The test then checks the page title, the
 * address it loads and the JavaScript bridge registered as "apply". It also checks how the page's
 * WebViewClient routes dial links, same-site links and links to other sites. The backend is
 * started once per class, and the application is prepared before the scenario runs.
 */
package com.ralsarel.carpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class HTML5ActivityTest {
	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	@Test
	public void helpPageAnswersTheSignedInUserDialsAndStepsBack() throws Exception {
		Host.prepare(RuntimeEnvironment.getApplication());
		// The remainder of nanoTime by 100000000 has at most eight digits and %08d pads it with
		// zeros, so a remainder of 4521 gives 13700004521, an 11-digit number that changes between
		// runs.
		String phone = String.format("137%08d", System.nanoTime() % 100000000L);
		LoginActivity login = LoginActivityTest.signIn(phone, "mycenter");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.my_help).performClick();
		// The click only records the intent in the shadow, so the page is built here from that
		// same intent and its extras decide what the page shows and loads.
		Intent intent = shadowOf(home).getNextStartedActivity();
		HTML5Activity page = Robolectric.buildActivity(HTML5Activity.class, intent).setup().get();
		assertEquals("使用帮助", ((TextView) page.findViewById(R.id.html5_title)).getText().toString());
		WebView web = page.findViewById(R.id.helpWebView);
		ShadowWebView sw = shadowOf(web);
		// Only the prefix up to "i=" is checked, so the query value that follows is left
		// unchecked.
		assertTrue(sw.getLastLoadedUrl().startsWith("http://www.parking-service.example/app/help_index.html?i="));

		// The bridge is read back from the shadow by the name it was registered under, and its
		// getters must match what signing in stored in default preferences.
		HTML5Activity.PayJavaScriptInterface apply = (HTML5Activity.PayJavaScriptInterface) sw.getJavascriptInterface("apply");
		assertEquals(phone, apply.getUserTel());
		assertEquals(PreferenceManager.getDefaultSharedPreferences(login).getString("userid", null), apply.getUserId());

		// links: tel: dials, others load in place (pushed to history as the engine would), back steps back
		sw.pushEntryToHistory(sw.getLastLoadedUrl());
		// A true return means the client handled the tel: link itself by starting a dial intent
		// rather than loading it in the WebView.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "tel:4008001234"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());
		String next = "http://www.parking-service.example/app/question_list.html";
		// The return value is not asserted here, because what counts is that the same-site address
		// became the WebView's last loaded URL.
		sw.getWebViewClient().shouldOverrideUrlLoading(web, next);
		assertEquals(next, sw.getLastLoadedUrl());
		sw.pushEntryToHistory(next);
		// a link to another site opens in the browser, away from the page's "apply" interface
		String other = "http://www.other-site.example/page.html";
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, other));
		Intent view = shadowOf(page).getNextStartedActivity();
		// Action and data are joined into one string, so a failure shows both values at once.
		assertEquals(Intent.ACTION_VIEW + " " + other, view.getAction() + " " + view.getDataString());
		// The last loaded URL is unchanged, which shows the other-site link was not loaded inside
		// the WebView.
		assertEquals(next, sw.getLastLoadedUrl());
		// With two history entries pushed, back steps the WebView back one entry instead of
		// closing the page, which leaves it on the first entry with nothing further to go back to.
		page.findViewById(R.id.back).performClick();
		assertFalse(page.isFinishing());
		assertFalse(web.canGoBack());
		// The bridge's okreturn closes the page, which the back button did not do while history
		// remained.
		apply.okreturn();
		assertTrue(page.isFinishing());
	}
}
