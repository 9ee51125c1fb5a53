/*
 * Stand-in for the phone's launcher: the start command. It runs the app the way Android would, in
 * Robolectric: starts the backend stand-in, boots the launcher activity of the manifest (or the activity
 * named as the first argument, e.g. AppMainActivity), lets its main looper run while answers arrive,
 * prints the texts on screen and saves a PNG screenshot under target/. No app behaviour lives here.
 */
package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

public class AppStart {
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && !args[0].isEmpty()) {
			System.setProperty("start.activity", args[0]);
		}
		Host.startBackend();
		Result r = JUnitCore.runClasses(Boot.class);
		for (org.junit.runner.notification.Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Boot {
		@Test
		public void boot() throws Exception {
			android.app.Application app = RuntimeEnvironment.getApplication();
			Host.prepare(app);
			Intent intent = new Intent(Intent.ACTION_MAIN);
			String wanted = System.getProperty("start.activity", "");
			if (wanted.isEmpty()) {
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
			intent.setPackage(app.getPackageName());
			Class<? extends Activity> cls = null;
			List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo ri : found) {
				if (wanted.isEmpty() || ri.activityInfo.name.endsWith("." + wanted)) {
					cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
					break;
				}
			}
			if (cls == null) {
				throw new IllegalStateException("no activity for " + intent + " named '" + wanted + "'");
			}
			intent.setClassName(app, cls.getName());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			Host.settle(5000);
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + cls.getSimpleName() + " ==");
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String file = "target/start-" + cls.getSimpleName() + ".png";
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file);
		}

		private static void printTexts(View v) {
			if (!v.isShown()) {
				return;
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				System.out.println(((TextView) v).getText());
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					printTexts(g.getChildAt(i));
				}
			}
		}
	}
}
