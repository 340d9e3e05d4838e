/*
 * Drives the app under Robolectric as a phone launch would: the launcher activity is resolved and
 * built, its permission request is answered, and the paused main looper is advanced by hand so
 * posted work and delays run. The activity it then starts is built separately from the intent
 * nextStarted returns, since Robolectric records started activities without creating them. That
 * activity's window is walked for visible text and drawn into a fixed-size bitmap.
 */
package com.meldatra.house.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldatra.house.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The README's start command: starts the API stand-in, boots the app through the manifest's MAIN/LAUNCHER
 * activity as a phone does (the storage permission allowed as a user taps allow), waits past the splash, then
 * prints what the main screen shows and saves a screenshot to target/start-screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first match; an app with no launcher activity makes get(0) throw and ends the
		// run.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		// setup() takes the activity through create, start and resume before returning it.
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		System.out.println("Launcher: " + launcher.getClass().getName());

		// Runs tasks posted during resume, so a permission request made there is recorded before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
		// Null when nothing was asked, for example when the permission is already held; the run
		// then goes on without a grant.
		if (request != null) {
			System.out.println("Permission asked: " + String.join(", ", request.requestedPermissions) + " -> allow");
			// Granting in the shadow first means a later checkSelfPermission also reports granted,
			// matching the all-GRANTED result array below.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		// Moves the looper's clock 3 seconds ahead, so tasks delayed by up to 3 seconds run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Intent next = nextStarted(launcher);
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		// 100 steps of 100 ms advance the clock 10 seconds, while the 20 ms sleeps give other
		// threads about 2 real seconds to post results.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		View root = main.getWindow().getDecorView();
		System.out.println("Screen: " + main.getClass().getName());
		StringBuilder shown = new StringBuilder();
		collectText(root, shown);
		System.out.print(shown);

		// Exact 1080x1920 specs keep the screenshot size independent of the emulated display;
		// measure and layout must come before draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start-screenshot.png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	/**
	 * Depth first in child order: a view that is not VISIBLE is skipped with its whole subtree,
	 * empty TextViews are skipped, and line breaks are flattened so each text prints on one line.
	 */
	private static void collectText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
