package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.ui.huaxia.HXDetailActivity;
import com.meldatra.house.ui.passport.LoginActivity;
import com.meldatra.house.utils.SpHelper;
import com.meldatra.house.widget.ClearableEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * Base of the app's tests: a fresh API stand-in per test, in-process on a free port, with the app pointed at
 * it through server.url; helpers to let the app's requests (io threads, then the main looper) finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		// The User singleton outlives a test in Robolectric's class loader: each test starts as a fresh process.
		restart();
		server = ApiServer.start(0);
		System.setProperty("server.url", server.url());
	}

	@After
	public void stopServer() {
		System.clearProperty("server.url");
		server.stop();
	}

	/**
	 * Forgets the process's state, as a restart of the app's process does: the User singleton (the next read
	 * restores it from the prefs), the custody role last used and the session or maintenance screen up.
	 */
	protected static void restart() throws Exception {
		Field user = User.class.getDeclaredField("sUser");
		user.setAccessible(true);
		user.set(null, null);
		HXDetailActivity.Companion.setUserRole(-1);
		NetRequest.eventScreen = null;
	}

	/** Idles the main looper until the condition holds (requests finish on io threads and land there). */
	protected static void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** The next activity the given one started, or null. */
	protected static Intent nextStarted(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/** Signs in as a user would: the login screen with mobile and password, until it closes signed in. */
	protected static void signIn(String mobile, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.mobile)).setText(mobile);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		idleUntil(() -> login.isFinishing() && User.isLogin());
	}

	/** The first text view under view showing exactly this text, or null. */
	protected static TextView find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Whether the screen shows these texts, once the clock moved on a frame (lists lay out their rows in frames). */
	protected static boolean shows(Activity activity, String... texts) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return Arrays.stream(texts).allMatch(text -> find(activity.getWindow().getDecorView(), text) != null);
	}

	/** Waits until the home list's header shows these texts: the user scrolls back to it if the loads moved the list on. */
	protected static void idleUntilHomeHeaderShows(Activity main, String... texts) {
		RecyclerView list = main.findViewById(R.id.pull_recycler_view);
		idleUntil(() -> {
			list.scrollToPosition(0);
			return shows(main, texts);
		});
	}

	/** The text of the text view with that id under root (a screen's, a row's or a dialog's window view). */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	/** Types into a field as a user: a ClearableEditText takes the text whole, an EditText key by key. */
	protected static void type(Activity activity, int id, String text) {
		View field = activity.findViewById(id);
		if (field instanceof ClearableEditText) {
			((ClearableEditText) field).setText(text);
			return;
		}
		EditText edit = (EditText) field;
		edit.setText("");
		for (char c : text.toCharArray()) {
			edit.getText().insert(edit.getText().length(), String.valueOf(c));
		}
	}

	/** The message of the dialog shown last (an AppCompat alert, or the app's HintDialogBuilder layout). */
	protected static String dialogMessage() {
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		if (message == null || message.getText().length() == 0) {
			message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
		}
		return message.getText().toString();
	}

	/** The intent of the screen the activity started next, which must be of that class. */
	protected static Intent next(Activity activity, Class<?> screen) {
		Intent intent = nextStarted(activity);
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The screen `from` started next, which must be of the given class, created and shown. */
	protected static <T extends Activity> T open(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, next(from, type)).setup().get();
	}

	/** Posts a form to the stand-in as the signed-in user, for setting up and reading back server state: its answer. */
	protected static JSONObject api(String path, String... keyValues) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("server.url") + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("x-auth-token", SpHelper.getXAuthToken());
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < keyValues.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStream in = c.getInputStream()) {
				return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
}
