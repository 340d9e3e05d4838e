package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.meldatra.house.entity.app.IntentEntity;
import com.meldatra.house.receiver.JPushReceiver;
import com.meldatra.house.ui.SettingActivity;
import com.meldatra.house.ui.assessment.MyAssessmentActivity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.message.AnnouncementsActivity;
import com.meldatra.house.ui.message.MessageCenterActivity;
import com.meldatra.house.ui.message.MessageFragment;
import com.meldatra.house.ui.passport.LoginActivity;
import com.meldatra.house.ui.pay.RepaymentListActivity;
import com.meldatra.house.ui.web.WebViewActivity;
import com.meldatra.house.utils.IntentHelper;
import com.meldatra.house.utils.SpHelper;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/**
 * The message centre, announcements and push notifications.
 */
public class MessageTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	/** A new process: no user in memory. */
	/** Taps the message icon of the home tab and opens the screen it starts. */
	private Activity tapMessageIcon(Class<? extends Activity> expected) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Toolbar) main.findViewById(R.id.id_toolbar)).getMenu().performIdentifierAction(R.id.action_message_center, 0);
		return open(main, expected);
	}

	/** The list of the fragment of that class the screen hosts, once it shows count rows. */
	private static ListView list(FragmentActivity on, Class<? extends Fragment> type, int count) {
		ListView[] list = new ListView[1];
		idleUntil(() -> {
			for (Fragment f : on.getSupportFragmentManager().getFragments()) {
				if (type.isInstance(f) && f.getView() != null) {
					list[0] = f.getView().findViewById(R.id.list);
				}
			}
			return list[0] != null && list[0].getAdapter().getCount() == count;
		});
		return list[0];
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private MessageCenterActivity messageCentre() {
		signIn("13800000001", "abc12345");
		Intent intent = new Intent(app, MessageCenterActivity.class).putExtra("tab_code", "message");
		return Robolectric.buildActivity(MessageCenterActivity.class, intent).setup().get();
	}

	/** A pull on the refresh layout, as the layout reports it, until the load ends. */
	private static void pull(SwipeRefreshLayout swipe, SwipeRefreshLayoutDirection direction) {
		swipe.startRefreshing(direction);
		swipe.getOnRefreshListener().onRefresh(direction);
		idleUntil(() -> !swipe.isRefreshing());
	}

	private static void pull(ListView list, SwipeRefreshLayoutDirection direction, int count) {
		pull(swipeOf(list), direction);
		assertEquals(count, list.getAdapter().getCount());
	}

	private static SwipeRefreshLayout swipeOf(View view) {
		return view instanceof SwipeRefreshLayout ? (SwipeRefreshLayout) view : swipeOf((View) view.getParent());
	}

	private long maxSeenId() {
		return SpHelper.getDefaultSharedPreferences().getLong("max_unread_message_id", 0);
	}

	@Test
	public void messageListAndRead() {
		signIn("13800000001", "abc12345");
		MessageCenterActivity centre = (MessageCenterActivity) tapMessageIcon(MessageCenterActivity.class);
		ListView list = list(centre, MessageFragment.class, 10);
		assertEquals("活动通知", text(row(list, 0), R.id.title));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.unread_marker).getVisibility());
		assertEquals(12, maxSeenId());

		// a message with a url opens it in the web page and is read
		row(list, 0).findViewById(R.id.detail_layout).performClick();
		idleUntil(() -> row(list, 0).findViewById(R.id.unread_marker).getVisibility() == View.GONE);
		Intent web = nextStarted(centre);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.app.example/app/static/#/activity", web.getStringExtra("url"));
		// one with an app target opens that screen
		assertEquals("还款提醒", text(row(list, 2), R.id.title));
		row(list, 2).findViewById(R.id.detail_layout).performClick();
		idleUntil(() -> row(list, 2).findViewById(R.id.unread_marker).getVisibility() == View.GONE);
		assertEquals(RepaymentListActivity.class.getName(), nextStarted(centre).getComponent().getClassName());
		// one with neither is only read
		row(list, 1).findViewById(R.id.detail_layout).performClick();
		idleUntil(() -> row(list, 1).findViewById(R.id.unread_marker).getVisibility() == View.GONE);
		assertNull(nextStarted(centre));
		assertNotEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());

		// the server keeps them read: a reload shows no unread marker
		pull(list, SwipeRefreshLayoutDirection.TOP, 10);
		for (int i = 0; i < 10; i++) {
			assertEquals(View.GONE, row(list, i).findViewById(R.id.unread_marker).getVisibility());
		}
		// the announcements page, by its title or by tab_code
		centre.findViewById(R.id.announcement_title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewPager) centre.findViewById(R.id.viewpager)).getCurrentItem());
		Intent announcements = new Intent(app, MessageCenterActivity.class).putExtra("tab_code", "announcement");
		MessageCenterActivity second = Robolectric.buildActivity(MessageCenterActivity.class, announcements).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewPager) second.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void announcementsWhenLoggedOut() {
		AnnouncementsActivity announcements = (AnnouncementsActivity) tapMessageIcon(AnnouncementsActivity.class);
		ListView list = list(announcements, Fragment.class, 3);
		assertEquals("关于系统升级维护的公告", text(row(list, 0), R.id.title));
		row(list, 0).findViewById(R.id.detail_layout).performClick();
		Intent page = nextStarted(announcements);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("公告详情", page.getStringExtra("title"));
		assertEquals("https://help.company.example/notice/1.html", page.getStringExtra("url"));
	}

	/** Sends a broadcast of the push service to the app's receiver. */
	private void push(String action, String key, String json) {
		app.sendBroadcast(new Intent("cn.jpush.android.intent." + action).setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra(key, json));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification[] notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
	}

	/** Taps the notification: its broadcast reaches the receiver, which opens the target over the main screen. */
	private Intent tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return started();
	}

	/** The target a push opened; below it the main screen unless the target is the main screen. */
	private Intent started() {
		Intent target = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (!MainActivity.class.getName().equals(target.getComponent().getClassName())) {
			Intent below = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), below.getComponent().getClassName());
		}
		return target;
	}

	@Test
	public void customPushBecomesANotification() throws Exception {
		String bill = "{\"id\":7,\"title\":\"账单提醒\",\"message\":\"本期账单已出\",\"url\":\"https://www.app.example/bill\",\"needToLogin\":1}";
		push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", bill);
		assertEquals("logged out: no notification of a login message", 0, notifications().length);

		signIn("13800000001", "abc12345");
		assertTrue(SpHelper.getDefaultSharedPreferences().getBoolean("user_bind_jpush", false));
		push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", bill);
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
		assertEquals("账单提醒", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("本期账单已出", notification.extras.getString(Notification.EXTRA_TEXT));
		// a second push while the first stays in the shade: the first's tap still opens its own page
		push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "{\"id\":10,\"title\":\"还款提醒\",\"message\":\"明日还款\",\"url\":\"https://www.app.example/repay\"}");
		Intent page = tap(notification);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://www.app.example/bill", page.getStringExtra("url"));
		assertEquals("本期账单已出", page.getStringExtra("msg"));

		// a tap whose broadcast lost the entity is rebuilt from its extras
		app.sendBroadcast(new Intent(JPushReceiver.ACTION_ON_CLICK).setPackage(app.getPackageName()).addCategory(app.getPackageName())
				.putExtra("url", "https://www.app.example/bill").putExtra("msg", "本期账单已出").putExtra("show_dialog", 1));
		shadowOf(Looper.getMainLooper()).idle();
		page = started();
		assertEquals("https://www.app.example/bill", page.getStringExtra("url"));
		assertEquals("本期账单已出", page.getStringExtra("msg"));
		assertTrue(page.getBooleanExtra("show_dialog", false));

		// a newer version in the push: the upgrade reminder, which opens the settings
		push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "{\"id\":8,\"title\":\"活动\",\"message\":\"新活动\",\"version\":\"99.0.0\"}");
		Notification upgrade = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("升级提示", upgrade.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(SettingActivity.class.getName(), tap(upgrade).getComponent().getClassName());

		// message push turned off: nothing shows
		SpHelper.getDefaultSharedPreferences().edit().putBoolean("msg_push", false).commit();
		push("MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "{\"id\":9,\"title\":\"t\",\"message\":\"m\"}");
		assertEquals(3, notifications().length);
	}

	@Test
	public void eachPushTypeOpensItsScreen() {
		String[][] cases = {{"1", WebViewActivity.class.getName()}, {"2", MainActivity.class.getName()},
				{"3", WebViewActivity.class.getName()}, {"4", RepaymentListActivity.class.getName()},
				{"5", MainActivity.class.getName()}, {"6", MessageCenterActivity.class.getName()},
				{"7", MyAssessmentActivity.class.getName()}};
		for (String[] c : cases) {
			push("NOTIFICATION_OPENED", "cn.jpush.android.EXTRA", "{\"type\":\"" + c[0] + "\",\"url\":\"https://www.app.example/p\",\"title\":\"活动\"}");
			Intent target = started();
			assertEquals(c[0], c[1], target.getComponent().getClassName());
			assertTrue(target.getBooleanExtra("from_push", false));
			switch (c[0]) {
				case "1":
					assertEquals("https://www.app.example/p", target.getStringExtra("url"));
					break;
				case "2":
					assertEquals("home", target.getStringExtra("tab_code"));
					break;
				case "3":
					assertEquals("https://www.loanapp.example/app/static/#/loanlist", target.getStringExtra("url"));
					break;
				case "5":
					assertEquals("my", target.getStringExtra("tab_code"));
					break;
				case "6":
					assertEquals("message", target.getStringExtra("tab_code"));
					break;
				default:
					break;
			}
		}
	}

	@Test
	public void intentHelperRoutingOrder() {
		IntentEntity e = new IntentEntity();
		assertNull("nowhere to go", IntentHelper.getIntent(app, e));
		e.setUrl("https://www.app.example/p");
		e.setTitle("活动");
		e.setNeedLogin(true);
		e.setVersion("99.0.0");
		// an upgrade comes first: the store when it may download, else nothing, and the reminder either way
		assertNull(IntentHelper.getIntent(app, e));
		assertEquals(app.getString(R.string.msg_push_upgrade_reminder_msg, app.getApplicationInfo().loadLabel(app.getPackageManager())),
				ShadowToast.getTextOfLatestToast());
		e.setDownload(true);
		assertEquals("market://details?id=com.meldatra.house", IntentHelper.getIntent(app, e).getDataString());
		// then login
		e.setVersion(null);
		assertEquals(LoginActivity.class.getName(), IntentHelper.getIntent(app, e).getComponent().getClassName());
		signIn("13800000001", "abc12345");
		// then another app (not installed: its url, and the hint)
		e.setPackageName("com.other.app");
		e.setErrorHint("请先安装");
		Intent other = IntentHelper.getIntent(app, e);
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals("https://www.app.example/p", other.getDataString());
		assertEquals("请先安装", ShadowToast.getTextOfLatestToast());
		// then a screen of this app, with its tab codes
		e.setPackageName(null);
		e.setClassName(MainActivity.class.getName());
		e.setTabCode("my");
		Intent main = IntentHelper.getIntent(app, e);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("my", main.getStringExtra("tab_code"));
		// else the url in the web page
		e.setPackageName(null);
		e.setClassName(null);
		Intent web = IntentHelper.getIntent(app, e);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("活动", web.getStringExtra("title"));
	}

	@Test
	public void unreadIdBookkeeping() {
		signIn("13800000001", "abc12345");
		SharedPreferences prefs = SpHelper.getDefaultSharedPreferences();
		// nothing seen yet: the home tab counts the three unread messages
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> prefs.getBoolean("new_message", false) && prefs.getLong("new_message_count", 0) == 3);
		((Toolbar) main.findViewById(R.id.id_toolbar)).getMenu().performIdentifierAction(R.id.action_message_center, 0);
		assertFalse(prefs.getBoolean("new_message", true));
		// the list keeps the largest id it has seen, also after an older page
		ListView list = list(open(main, MessageCenterActivity.class), MessageFragment.class, 10);
		assertEquals(12, maxSeenId());
		pull(list, SwipeRefreshLayoutDirection.BOTTOM, 12);
		assertEquals(12, maxSeenId());
		// the home tab's check now asks for messages newer than that: none
		pull((SwipeRefreshLayout) main.findViewById(R.id.mSwipeRefreshLayout), SwipeRefreshLayoutDirection.TOP);
		assertFalse(prefs.getBoolean("new_message", true));
		// a stored id larger than any message stays
		prefs.edit().putLong("max_unread_message_id", 99).commit();
		pull(list, SwipeRefreshLayoutDirection.TOP, 10);
		assertEquals(99, maxSeenId());
	}

	@Test
	public void pagingDownAndBackToTheTop() {
		ListView list = list(messageCentre(), MessageFragment.class, 10);
		SwipeRefreshLayout swipe = swipeOf(list);
		assertEquals(SwipeRefreshLayoutDirection.BOTH, swipe.getSupportDirection());
		pull(list, SwipeRefreshLayoutDirection.BOTTOM, 12);
		assertEquals("欢迎使用", text(row(list, 11), R.id.title));
		// past the last page: only the top pull stays on
		pull(list, SwipeRefreshLayoutDirection.BOTTOM, 12);
		assertEquals(SwipeRefreshLayoutDirection.TOP, swipe.getSupportDirection());
		pull(list, SwipeRefreshLayoutDirection.TOP, 10);
		assertEquals(SwipeRefreshLayoutDirection.BOTH, swipe.getSupportDirection());
		assertEquals("活动通知", text(row(list, 0), R.id.title));
	}
}
