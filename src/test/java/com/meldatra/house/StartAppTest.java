package com.meldatra.house;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import com.meldatra.house.ui.common.LauncherActivity;
import com.meldatra.house.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class StartAppTest extends AppTestBase {

	@Test
	public void launcherGoesToMainAfterThreeSeconds() {
		grantStorage();
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = nextStarted(launcher.get());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		idleUntil(() -> main.get().findViewById(android.R.id.content) != null);
	}
}
