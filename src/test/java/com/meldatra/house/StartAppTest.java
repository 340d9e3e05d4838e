/*
 * Drives the app's start as a user meets it under Robolectric: the launcher and its timer,
 * MainActivity's tabs and their rows, the consult chat, the version check service, the splash
 * image per screen shape and the storage permission gate. Sign-in, started-intent lookup, storage
 * grants and waiting come from AppTestBase; the local helpers find views by text in the view tree
 * and look up tab fragments by tag and their page state by the fragment's hash code in hex. The
 * main looper never runs by itself here, so each step idles it, or advances its clock with idleFor
 * to fire delayed work such as the launcher's three-second hand-off.
 */
package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meldatra.house.common.AppHelper;
import com.meldatra.house.common.PageReferenceManager;
import com.meldatra.house.common.PageReferenceManager.PageInfo.StateRefresh;
import com.meldatra.house.component.update.DownloadService;
import com.meldatra.house.component.update.UpdateHelper;
import com.meldatra.house.easemob.EaseMobActivity;
import com.meldatra.house.ui.SettingActivity;
import com.meldatra.house.ui.TabCommonFragment;
import com.meldatra.house.ui.assessment.AssessmentEntryActivity;
import com.meldatra.house.ui.assessment.MyAssessmentActivity;
import com.meldatra.house.ui.common.LauncherActivity;
import com.meldatra.house.ui.huaxia.HXCashActivity;
import com.meldatra.house.ui.huaxia.HXDetailActivity;
import com.meldatra.house.ui.huaxia.HXOpenAccountActivity;
import com.meldatra.house.ui.huaxia.HXUploadCompanyLicenseActivity;
import com.meldatra.house.ui.main.CalculatorActivity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.message.AnnouncementsActivity;
import com.meldatra.house.ui.message.MessageCenterActivity;
import com.meldatra.house.ui.passport.FillUserNameActivity;
import com.meldatra.house.ui.passport.LoginActivity;
import com.meldatra.house.ui.passport.SecurityCenterActivity;
import com.meldatra.house.ui.pay.RepaymentListActivity;
import com.meldatra.house.ui.web.WebViewActivity;
import com.meldatra.house.utils.SpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The app's start (splash, main screen, its three tabs, the version check), as a user meets it.
 */
public class StartAppTest extends AppTestBase {

	/**
	 * The chat's welcome text; the chat test counts its copies to show a second opening adds none.
	 */
	private static final String WELCOME = "您好，欢迎咨询！请问有什么可以帮您？";

	@Test
	public void launcherFromManifestGoesToMainAfterThreeSeconds() {
		// Storage is granted first; without it the launcher stops at its permission hint, as the
		// permission test below shows.
		grantStorage();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving the launcher intent checks that the manifest makes LauncherActivity the app's
		// entry point.
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertEquals(LauncherActivity.class.getName(), found.activityInfo.name);
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		// At 2.9 s nothing has started yet; 0.1 s later MainActivity starts and the launcher
		// finishes, so the delay is three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(nextStarted(launcher.get()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = nextStarted(launcher.get());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.get().isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(((RadioButton) main.findViewById(R.id.tab_home)).isChecked());
		idleUntilHomeHeaderShows(main, "费用计算");
	}

	@Test
	public void newIntentSelectsTheTabOfItsTabCode() {
		// The sub code "hx" reaches the "my" tab's fragment as its TabInfo code, and the home tab
		// is hidden rather than removed.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.newIntent(AppHelper.makeMainIntent(main.get()).putExtra("tab_code", "my").putExtra("tab_sub_code", "hx"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) main.get().findViewById(R.id.tab_my)).isChecked());
		assertTrue(tab(main.get(), "home").isHidden());
		assertTrue(tab(main.get(), "my").isVisible());
		assertEquals("hx", ((TabCommonFragment) tab(main.get(), "my")).getTabInfo().getCode());
		// An intent without a tab keeps the user's tab; a known tab already made gets its new child.
		main.newIntent(AppHelper.makeMainIntent(main.get()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab(main.get(), "my").isVisible());
		// The home tab already exists, so this intent switches back to it and hands its fragment
		// the new child code "x".
		main.newIntent(AppHelper.makeMainIntent(main.get()).putExtra("tab_code", "home").putExtra("tab_sub_code", "x"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab(main.get(), "my").isHidden());
		assertTrue(tab(main.get(), "home").isVisible());
		assertEquals("x", ((TabCommonFragment) tab(main.get(), "home")).getTabInfo().getCode());
	}

	@Test
	public void homeShowsTheServersItemsAndTapsOpenTheirTargets() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the header shows both the calculator entry and the server's announcement
		// title.
		idleUntilHomeHeaderShows(main, "费用计算", "关于系统升级维护的公告");
		assertTrue(find(main, "关于系统升级维护的公告").isShown());
		tap(main, "费用计算");
		assertEquals(CalculatorActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// The valuation entry needs a user, so while signed out it opens LoginActivity instead.
		tap(main, "房产估值");
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		tap(main, "关于系统升级维护的公告");
		assertEquals(AnnouncementsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// The products are further down the list: the user scrolls to them.
		RecyclerView list = main.findViewById(R.id.pull_recycler_view);
		// Scrolls to the last item on every poll, since the list can grow as data arrives and the
		// product row is only bound once it is near the screen.
		idleUntil(() -> {
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			return shows(main, "赎楼贷");
		});
		tap(main, "赎楼贷");
		// The product opens WebViewActivity with a url extra built from the product's code.
		Intent web = nextStarted(main);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.app.example/app/static/#/product?code=P2", web.getStringExtra("url"));
	}

	@Test
	public void consultOpensLoginWhenLoggedOutAndFaqRowsOpenHelp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_consult).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// While signed out, the consult button opens LoginActivity instead of the chat.
		main.findViewById(R.id.consult_tv).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// A FAQ row opens the help page in WebViewActivity with the title extra the assertion
		// checks.
		tap(main, "能否提前结清？");
		Intent help = nextStarted(main);
		assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("贷款问答", help.getStringExtra("title"));
	}

	@Test
	public void consultOpensTheChatWithTheWelcomeMessageOnce() {
		signIn("13800000001", "abc12345");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_consult).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.consult_tv).performClick();
		// The chat is started only after an asynchronous step, so the test waits for the started
		// intent.
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chat = nextStarted(main);
		assertEquals(EaseMobActivity.class.getName(), chat.getComponent().getClassName());
		EaseMobActivity first = Robolectric.buildActivity(EaseMobActivity.class, chat).setup().get();
		idleUntil(() -> count(first.getWindow().getDecorView(), WELCOME) > 0);
		int shown = count(first.getWindow().getDecorView(), WELCOME);
		// A second chat screen on the same intent shows the same number of welcome copies, so the
		// welcome is added once per conversation, not once per opening.
		EaseMobActivity again = Robolectric.buildActivity(EaseMobActivity.class, chat).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, count(again.getWindow().getDecorView(), WELCOME));
	}

	@Test
	public void myTabLoggedOutOffersLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				AppHelper.makeMainIntent(RuntimeEnvironment.getApplication()).putExtra("tab_code", "my")).setup().get();
		// Signed out, only the login text shows; the security row and the custody header are
		// hidden.
		assertTrue(main.findViewById(R.id.login_tv).isShown());
		assertFalse(main.findViewById(R.id.security_row).isShown());
		assertFalse(main.findViewById(R.id.hx_header).isShown());
		main.findViewById(R.id.login_tv).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// Settings stay reachable without a user.
		main.findViewById(R.id.setting_row).performClick();
		assertEquals(SettingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void myTabLoggedInShowsTheUserAndRowsOpenTheirScreens() {
		// This user is not yet real-named, so the real-name row shows and the custody header stays
		// hidden.
		signIn("13800000002", "abc12345");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				AppHelper.makeMainIntent(RuntimeEnvironment.getApplication()).putExtra("tab_code", "my")).setup();
		MainActivity main = controller.get();
		idleUntil(() -> main.findViewById(R.id.name_tv).isShown());
		assertFalse(main.findViewById(R.id.login_tv).isShown());
		assertFalse(main.findViewById(R.id.hx_header).isShown());
		assertOpens(main, R.id.real_name_row, FillUserNameActivity.class);
		// Not yet real-named, the custody row asks which account to open.
		main.findViewById(R.id.hx_account_row).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		assertEquals(HXOpenAccountActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		main.findViewById(R.id.hx_account_row).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		assertEquals(HXUploadCompanyLicenseActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		// Another user signs in: the tab is flagged and reloads when shown again.
		controller.pause();
		signIn("13800000001", "abc12345");
		controller.resume();
		idleUntil(() -> "张先生".contentEquals(((TextView) main.findViewById(R.id.name_tv)).getText())
				&& main.findViewById(R.id.hx_header).isShown());
		// the custody detail's figures: total, frozen, available
		idleUntil(() -> "8,200.00".contentEquals(((TextView) main.findViewById(R.id.totalAmtTextView)).getText()));
		assertEquals("200.00", ((TextView) main.findViewById(R.id.freezeAmtTextView)).getText().toString());
		assertEquals("8,000.00", ((TextView) main.findViewById(R.id.availableAmtTextView)).getText().toString());
		// the header's 取现 withdraws from that account
		main.findViewById(R.id.cashBtn).performClick();
		// The cash screen loads its data first; its button enables once that is done.
		HXCashActivity cash = Robolectric.buildActivity(HXCashActivity.class, nextStarted(main)).setup().get();
		idleUntil(() -> cash.findViewById(R.id.cashBtn).isEnabled());
		// The new user is real-named, so the real-name row is gone and the custody row opens the
		// detail screen directly.
		assertFalse(main.findViewById(R.id.real_name_row).isShown());
		assertOpens(main, R.id.hx_account_row, HXDetailActivity.class);
		assertOpens(main, R.id.security_row, SecurityCenterActivity.class);
		assertOpens(main, R.id.assessment_row, AssessmentEntryActivity.class);
		assertOpens(main, R.id.my_assessment_row, MyAssessmentActivity.class);
		assertOpens(main, R.id.repayment_row, RepaymentListActivity.class);
		assertOpens(main, R.id.my_loan_row, WebViewActivity.class);
		assertOpens(main, R.id.message_row, MessageCenterActivity.class);
	}

	@Test
	public void versionCheckOnResumeStoresTheAnswerAndShowsNothingWhenCurrent() {
		// The flag is process-wide; it is cleared here so that this activity's setup checks again.
		UpdateHelper.getInstance().setIsCheckVersion(false);  // a fresh process has not checked yet
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Setup starts DownloadService with the check action; no answer is stored yet.
		Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("check_version", check.getAction());
		assertFalse(SpHelper.getDefaultSharedPreferences().contains("need_to_update"));
		// Started services do not run by themselves under Robolectric, so the test runs the check
		// by hand; it stores false and starts no screen.
		Robolectric.buildService(DownloadService.class, check).create().startCommand(0, 1);
		idleUntil(() -> SpHelper.getDefaultSharedPreferences().contains("need_to_update"));
		assertFalse(SpHelper.getDefaultSharedPreferences().getBoolean("need_to_update", true));
		assertNull(nextStarted(main.get()));
		// Checked once: the next resume asks no more.
		main.pause().resume();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void splashImageFollowsTheScreensAspectRatio() throws Exception {
		grantStorage();
		// Each case pairs qualifiers with the asset suffix the height-to-width ratio selects:
		// 400/300 = 1.33 gives 133, 480/300 = 1.6 gives 16, 720/360 = 2 gives 2, and 900/300 = 3
		// also gives 2.
		String[][] cases = {{"w300dp-h400dp", "133"}, {"w300dp-h480dp", "16"}, {"w300dp-h500dp", "166"},
				{"w360dp-h640dp", "177"}, {"w360dp-h720dp", "2"}, {"w300dp-h900dp", "2"}};
		for (String[] c : cases) {
			// The qualifiers change the screen before each launcher is built, so each launcher
			// measures its own screen.
			RuntimeEnvironment.setQualifiers(c[0]);
			LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			ImageView splash = launcher.findViewById(R.id.splash_image);
			// The Glide request's model is compared rather than the drawable, since the image
			// loads later.
			assertEquals(c[0], "file:///android_asset/launcher/launcher_bg_" + c[1] + ".png", model(splash.getTag()));
			// Each image is allowed to load before the next case starts.
			idleUntil(() -> splash.getDrawable() != null);
		}
	}

	@Test
	public void storagePermissionRefusedShowsTheHintThenGrantedGoesOn() {
		// No storage grant here, so the launcher asks for permissions with request code 1.
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		LauncherActivity launcher = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		// Takes the prompt's started activity off the queue, so later lookups see only the app's
		// own starts.
		nextStarted(launcher);  // the system's permission prompt
		// The system drops the prompt (no results): nothing was granted, the hint shows.
		launcher.onRequestPermissionsResult(1, request.requestedPermissions, new int[0]);
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		launcher.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertTrue(hint.isShowing());
		// Skip alone does not pass the gate.
		launcher.findViewById(R.id.skip).performClick();
		assertNull(nextStarted(launcher));
		// The hint's positive button opens this package's system app-details settings.
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = nextStarted(launcher);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + launcher.getPackageName(), settings.getData().toString());
		// The user allows it in the settings and comes back.
		grantStorage();
		// Resuming checks the permission again; now granted, the launcher goes on to MainActivity.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());

		// Refused again on another start, cancel ends the app there.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
		LauncherActivity other = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		nextStarted(other);
		other.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());
		// Three seconds later nothing has started, so a finished launcher does not hand off to
		// MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(nextStarted(other));
	}

	@Test
	public void userChangeFlagsHomeAndMyTabsAndOnlyTheyReload() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Tapping "my" and then "home" creates both tab fragments before their page states are
		// read.
		main.findViewById(R.id.tab_my).performClick();
		main.findViewById(R.id.tab_home).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PageReferenceManager.PageInfo home = page(tab(main, "home"));
		PageReferenceManager.PageInfo my = page(tab(main, "my"));
		idleUntil(() -> home.getState() == StateRefresh.DONE && my.getState() == StateRefresh.DONE);
		Toolbar toolbar = tab(main, "home").getView().findViewById(R.id.id_toolbar);
		// With no user the home toolbar shows the plain message icon.
		assertEquals(R.drawable.icon_message, shadowOf(toolbar.getMenu().findItem(R.id.action_message_center).getIcon()).getCreatedFromResId());

		// Flagging by class name "HomeFragment" with code "my" leaves the home tab's page DONE, as
		// the next line checks.
		PageReferenceManager.setRefreshByClassNameAndCode("HomeFragment", "my", StateRefresh.NEED_TO_REFRESH);
		assertEquals(StateRefresh.DONE, home.getState());
		controller.pause();
		// Sign-in flags both tabs NEED_TO_REFRESH while the activity's own page entry has no
		// state.
		signIn("13800000001", "abc12345");  // login flags both tabs
		assertEquals(StateRefresh.NEED_TO_REFRESH, home.getState());
		assertEquals(StateRefresh.NEED_TO_REFRESH, my.getState());
		assertNull(PageReferenceManager.getPageInfo(Integer.toHexString(main.hashCode())).getState());
		controller.resume();
		// Resume starts both reloads at once; each returns to DONE when its data arrives.
		assertEquals(StateRefresh.REFRESHING, home.getState());
		assertEquals(StateRefresh.REFRESHING, my.getState());
		idleUntil(() -> home.getState() == StateRefresh.DONE && my.getState() == StateRefresh.DONE);
		// The reload asked for unread messages, now that a user is signed in.
		assertEquals(R.drawable.icon_message_new, shadowOf(toolbar.getMenu().findItem(R.id.action_message_center).getIcon()).getCreatedFromResId());
		// The message action opens main on the message tab and clears the stored new-message flag.
		toolbar.getMenu().performIdentifierAction(R.id.action_message_center, 0);
		assertEquals("message", nextStarted(main).getStringExtra("tab_code"));
		assertFalse(SpHelper.getDefaultSharedPreferences().getBoolean("new_message", true));

		// The id is taken before destroy; once the activity is gone, the home tab's page entry is
		// removed too.
		String homeId = Integer.toHexString(tab(main, "home").hashCode());
		controller.pause().stop().destroy();
		assertNull(PageReferenceManager.getPageInfo(homeId));
	}

	/** What Glide was asked to show in a view (its request keeps the model privately). */
	private static Object model(Object request) throws ReflectiveOperationException {
		// Glide keeps the model in a private field, so reflection reads it from the request stored
		// in the view's tag.
		Field model = request.getClass().getDeclaredField("model");
		model.setAccessible(true);
		return model.get(request);
	}

	private static Fragment tab(MainActivity main, String code) {
		return main.getSupportFragmentManager().findFragmentByTag(code);
	}

	private static PageReferenceManager.PageInfo page(Fragment fragment) {
		// Page entries are keyed by the fragment's hashCode written in hex.
		return PageReferenceManager.getPageInfo(Integer.toHexString(fragment.hashCode()));
	}

	private static void assertOpens(Activity activity, int rowId, Class<?> screen) {
		activity.findViewById(rowId).performClick();
		assertEquals(screen.getName(), nextStarted(activity).getComponent().getClassName());
	}

	/** The first text view showing exactly this text, or null. */
	private static TextView find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static int count(View view, String text) {
		// Counts an exact text match at this view, then adds the matches of each child; leaf views
		// skip the loop because the condition tests for a ViewGroup.
		int n = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			n += count(((ViewGroup) view).getChildAt(i), text);
		}
		return n;
	}

	/** Taps the text as a finger would: the nearest clickable view holding it. */
	private static void tap(Activity activity, String text) {
		View view = find(activity, text);
		// The text must be showing, since find returns null otherwise; the walk then climbs
		// parents until it reaches a clickable one, as a touch on that text would.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}
}
