/*
 * Drives the in-app update flow under Robolectric. A version published on the stub server is found
 * either by the settings screen's manual check or by checkAtStart, which builds a fresh
 * MainActivity and runs the check_version service start that it queued. Each resulting
 * DownloadDialogActivity intent is then built into a real screen so its buttons can be pressed.
 * Every test starts with the UpdateHelper singleton cleared by reflection, re-initialised and
 * storage granted. It ends with the singleton cleared again, the prompt's static showing flag off
 * and the popup manager resumed, so a forced or half-run update does not leak into the next test.
 */
package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldatra.house.common.AppHelper;
import com.meldatra.house.component.popup.PopupManager;
import com.meldatra.house.component.update.AuthorizationDialogActivity;
import com.meldatra.house.component.update.DownloadDialogActivity;
import com.meldatra.house.component.update.DownloadService;
import com.meldatra.house.component.update.UpdateHelper;
import com.meldatra.house.component.update.VersionEntity;
import com.meldatra.house.ui.SettingActivity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.web.JsCommunication;
import com.meldatra.house.ui.web.WebViewActivity;
import com.meldatra.house.utils.SpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The version prompt, the download and install, forced and ignored versions.
 */
public class UpdateTest extends AppTestBase {

	/**
	 * Every shadowOf(app) call reads this application's queues of started activities and services,
	 * which the helpers below drain in order.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception {
		// Clearing before init makes this test get a new UpdateHelper rather than the instance an
		// earlier test left in the static field.
		resetUpdateHelper();
		UpdateHelper.init();
		grantStorage();
	}

	@After
	public void leaveNoUpdateState() throws Exception {
		resetUpdateHelper();
		// sIsShowing is static, so a prompt left marked as showing by one test would otherwise
		// carry over into the next.
		DownloadDialogActivity.sIsShowing = false;
		PopupManager.getManager().resume();
	}

	@Test
	public void manualCheckInSettingsShowsThePrompt() {
		// Arguments as the assertions read them: version code, version name, forced flag, then the
		// dialog's title and description.
		server.publishVersion(200, "2.0.0", false, "2.0.0新版本", "修复已知问题");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				AppHelper.makeMainIntent(app).putExtra("tab_code", "my")).setup().get();
		main.findViewById(R.id.setting_row).performClick();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next(main, SettingActivity.class)).setup().get();
		// The installed app reports 1.0.0, which is why the published 2.0.0 counts as newer.
		assertEquals("当前版本1.0.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());
		assertEquals(View.GONE, settings.findViewById(R.id.new_icon).getVisibility());
		settings.findViewById(R.id.version_layout).performClick();
		// The manual check answers asynchronously from the stub server, so the looper is idled
		// until a screen start is queued.
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent prompt = next(settings, DownloadDialogActivity.class);
		// The new-version mark, hidden before the check, is shown once the check finds 2.0.0.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.new_icon).getVisibility());

		DownloadDialogActivity screen = Robolectric.buildActivity(DownloadDialogActivity.class, prompt).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("2.0.0新版本", text(dialog, R.id.title));
		assertEquals("修复已知问题", text(dialog, R.id.update_desc));
		assertEquals("v2.0.0", text(dialog, R.id.version_name));
		assertEquals(View.GONE, dialog.findViewById(R.id.ignore_layout).getVisibility());  // asked by hand: no ignoring
		// The secondary button dismisses the prompt, and the screen finishes with it.
		dialog.findViewById(R.id.update_minor).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void updateAuthorizesDownloadsAndOpensTheInstaller() throws Exception {
		server.publishVersion(200, "2.0.0", false, "新版本", "说明");
		// With install permission withheld, the update has to go through
		// AuthorizationDialogActivity before any download starts.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
		Intent prompt = checkAtStart();
		DownloadDialogActivity screen = Robolectric.buildActivity(DownloadDialogActivity.class, prompt).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.update_major).performClick();

		// No permission to install apps yet: the user is asked first and allows it in the settings.
		Intent check = next(screen, AuthorizationDialogActivity.class);
		AuthorizationDialogActivity auth = Robolectric.buildActivity(AuthorizationDialogActivity.class, check).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent allow = nextStarted(auth);
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
		// Permission is granted before the result is delivered, so the authorization screen sees
		// it as given when it handles the result.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		// Robolectric does not pass results between activities, so each result is delivered by
		// hand: first the settings result to auth, then auth's own result code to the prompt that
		// started it.
		shadowOf(auth).receiveResult(allow, Activity.RESULT_OK, null);
		assertTrue(auth.isFinishing());
		shadowOf(screen).receiveResult(check, shadowOf(auth).getResultCode(), null);
		assertTrue(screen.isFinishing());

		Intent download = service("download_with_download_manager");
		// The download url is the stub server's url plus the path of the 2.0.0 apk.
		assertEquals(server.url() + "/stub/download/app-2.0.0.apk", download.getStringExtra("url"));
		// A second prompt of this version, resumed while the download runs, closes with no dialog left.
		ActivityController<DownloadDialogActivity> other = Robolectric.buildActivity(DownloadDialogActivity.class, prompt).setup();
		downloadThenResume(download, other);
		assertTrue(other.get().isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The download is still running right after the resume, because its end has not yet
		// reached the main thread.
		assertTrue(DownloadService.isDownloading());
		idleUntil(() -> !DownloadService.isDownloading());
		// The finished download starts an activity whose filePath extra names the saved apk. Its
		// size matching the stub file shows the whole body was written.
		Intent install = shadowOf(app).getNextStartedActivity();
		File apk = new File(install.getStringExtra("filePath"));
		assertEquals("sampleapp2.0.0.apk", apk.getName());
		assertEquals(new File("stubs/stubserver/app-update.apk").length(), apk.length());

		// FileProvider keeps its roots in a static cache: drop the ones of an earlier test's folders.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private, so access must be opened before it can be read.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// The install intent targets AuthorizationDialogActivity, and building it runs the step
		// that opens the system installer.
		AuthorizationDialogActivity installer = Robolectric.buildActivity(AuthorizationDialogActivity.class, install).setup().get();
		Intent view = nextStarted(installer);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals("content", view.getData().getScheme());
		assertEquals("com.meldatra.house.fileprovider", view.getData().getAuthority());
		assertTrue(view.getData().getPath().endsWith("/sampleapp2.0.0.apk"));
		// The apk is handed over as a content uri from the app's own FileProvider authority, with
		// read permission granted on the intent so the installer can open it.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void forcedVersionBlocksEveryScreenUntilInstalled() {
		server.publishVersion(300, "3.0.0", true, "重要更新", "请更新后使用");
		// The forced flag passed to publishVersion arrives in the prompt's VersionEntity as
		// isForce.
		assertTrue(checkAtStart().<VersionEntity>getParcelableExtra(DownloadDialogActivity.PARAM_DIALOG_CONFIG).isForce());

		// Another screen's resume brings the prompt back; it has no "later", no ignoring, and back does not close it.
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		Intent prompt = next(settings.get(), DownloadDialogActivity.class);
		assertEquals("3.0.0", prompt.<VersionEntity>getParcelableExtra(DownloadDialogActivity.PARAM_DIALOG_CONFIG).getVersion());
		DownloadDialogActivity screen = Robolectric.buildActivity(DownloadDialogActivity.class, prompt).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.update_minor).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.ignore_layout).getVisibility());
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());

		// Update: the download starts and the app leaves for the home screen; a screen resumed meanwhile is blocked.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		dialog.findViewById(R.id.update_major).performClick();
		// A forced update sends the user to the home screen while the download runs.
		assertTrue(nextStarted(screen).hasCategory(Intent.CATEGORY_HOME));
		downloadThenResume(service("download_with_download_manager"), settings);
		// Instead of a second prompt, the resumed screen shows an AlertDialog naming the version
		// being downloaded.
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertEquals("3.0.0版正在下载，请稍后！", text(hint, android.R.id.message));
		idleUntil(() -> !DownloadService.isDownloading());
		// The end of the download queues AuthorizationDialogActivity, the install step.
		assertEquals(AuthorizationDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Installed: the new version starts unblocked.
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		installed.versionName = "3.0.0";
		installed.versionCode = 300;
		// Null means the fresh check started no prompt.
		assertNull(checkAtStart());
		Robolectric.buildActivity(SettingActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void ignoredVersionIsNotOfferedAgain() {
		server.publishVersion(200, "2.0.0", false, "新版本", "说明");
		DownloadDialogActivity screen = Robolectric.buildActivity(DownloadDialogActivity.class, checkAtStart()).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ignore_layout).getVisibility());
		// Ticking ignore disables the update button, so only the dismiss button remains.
		dialog.findViewById(R.id.ignore_checkBox).performClick();
		assertFalse(dialog.findViewById(R.id.update_major).isEnabled());
		dialog.findViewById(R.id.update_minor).performClick();
		assertTrue(screen.isFinishing());

		// The ignored 2.0.0 is not offered even after a fresh start. A higher version (2.0.1) is
		// offered again, so ignoring applies only to the one version.
		assertNull(checkAtStart());
		server.publishVersion(201, "2.0.1", false, "新版本", "说明");
		assertNotNull(checkAtStart());
	}

	@Test
	public void versionComparison() {
		// The first argument is the installed version and the second the offered one. Segments
		// compare as numbers, so 1.10.0 beats 1.9.0 and 2.10 beats 2.1.0. A shorter name loses
		// only where the longer one adds something: 1.0 is older than 1.0.1, but 1.0 is not newer
		// than 1.0.0.
		assertTrue(AppHelper.hasNewVersion("1.0.0", "1.0.1"));
		assertTrue(AppHelper.hasNewVersion("1.9.0", "1.10.0"));
		assertTrue(AppHelper.hasNewVersion("2.1.0", "2.10"));
		assertTrue(AppHelper.hasNewVersion("1.0", "1.0.1"));
		// An empty installed version counts as older than any offered one. An empty or null
		// offered version is never newer.
		assertTrue(AppHelper.hasNewVersion("", "1.0"));
		assertFalse(AppHelper.hasNewVersion("1.0.0", "1.0.0"));
		assertFalse(AppHelper.hasNewVersion("1.0.0", "1.0"));
		assertFalse(AppHelper.hasNewVersion("1.10.0", "1.9.9"));
		assertFalse(AppHelper.hasNewVersion("2.0.0", "1.99.99"));
		assertFalse(AppHelper.hasNewVersion("1.0.0", ""));
		assertFalse(AppHelper.hasNewVersion("1.0.0", null));
	}

	@Test
	public void failedDownloadEndsTheDownloadingHintAndOffersTheForcedUpdateAgain() {
		server.publishVersion(300, "3.0.0", true, "重要更新", "请更新后使用");
		checkAtStart();
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		// This drains the forced prompt that the settings resume reopened, so the later queue read
		// sees only what the failure starts.
		next(settings.get(), DownloadDialogActivity.class);

		// The server has no such file (HTTP 404).
		Intent download = new Intent(app, DownloadService.class).setAction("download_with_download_manager")
				.putExtra("url", server.url() + "/stub/none/app-3.0.0.apk").putExtra("version", "3.0.0")
				.putExtra("file_name", "sampleapp3.0.0.apk");
		downloadThenResume(download, settings);
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("3.0.0版正在下载，请稍后！", text(hint, android.R.id.message));
		idleUntil(() -> !DownloadService.isDownloading());
		assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		// On failure the downloading hint is dismissed and a toast is shown, and because the
		// version is forced the prompt is started once more.
		assertFalse(hint.isShowing());
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadDialogActivity.class.getName(), again.getComponent().getClassName());
		assertTrue(again.<VersionEntity>getParcelableExtra(DownloadDialogActivity.PARAM_DIALOG_CONFIG).isForce());
	}

	/** A page offers a version without a download link: 立即更新 fails as a download does, and no download stays running. */
	@Test
	public void updateWithoutALinkIsAFailedDownload() {
		// Install permission is granted so the update button goes straight to a download request.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("url", server.url() + "/stub/none")).setup().get();
		JsCommunication js = (JsCommunication) shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("android");
		// The JSON has a version but no downloadUrl.
		js.showUpdateDialog("{\"version\":\"9.0.0\",\"title\":\"新版\",\"description\":\"说明\"}");
		Robolectric.buildActivity(DownloadDialogActivity.class, next(web, DownloadDialogActivity.class)).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.update_major).performClick();
		// The queued download start is run on a service created by hand. The toast and the stopped
		// state are asserted right after it, with no idling.
		Robolectric.buildService(DownloadService.class).create().get().onStartCommand(service("download_with_download_manager"), 0, 1);
		assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(DownloadService.isDownloading());
	}

	/** A fresh start of the app: the main screen's resume runs the version check; the prompt it opens, or null. */
	private Intent checkAtStart() {
		try {
			// Reflection errors are wrapped because the callers declare no checked exceptions.
			resetUpdateHelper();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		UpdateHelper.init();
		// The flag is removed so that the wait below returns only once this check has written it
		// again.
		SpHelper.getDefaultSharedPreferences().edit().remove("need_to_update").commit();
		// Anything already in the queue was started by earlier steps, so it is drained before the
		// check runs.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// earlier starts are not this check's
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		// Building MainActivity queues the check_version start. Robolectric does not run services
		// on its own, so the service is created and given that intent here.
		Robolectric.buildService(DownloadService.class, service("check_version")).create().startCommand(0, 1);
		idleUntil(() -> SpHelper.getDefaultSharedPreferences().contains("need_to_update"));
		Intent prompt = shadowOf(app).getNextStartedActivity();
		// If the check started anything, it must be the prompt screen.
		assertTrue(prompt == null || DownloadDialogActivity.class.getName().equals(prompt.getComponent().getClassName()));
		return prompt;
	}

	/** Starts the download and resumes the screen before the download's end can reach the main thread. */
	private static void downloadThenResume(Intent download, ActivityController<?> screen) {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Pausing before the start and resuming after it means the resume runs while the download
		// is still in flight, which is the case the callers assert on.
		screen.pause();
		service.onStartCommand(download, 0, 1);
		screen.resume();
	}

	/** The next service start with this action (earlier ones skipped). */
	private Intent service(String action) {
		Intent intent;
		// The loop stops at the first service start with a matching action, or when the queue is
		// empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null && !action.equals(intent.getAction())) {
			// skipped
		}
		// A null here means no start with this action was ever queued.
		assertNotNull(intent);
		return intent;
	}

	private static void resetUpdateHelper() throws Exception {
		// The static singleton is set to null, so the next UpdateHelper.init builds a new one.
		Field instance = UpdateHelper.class.getDeclaredField("sUpdateHelper");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
