/*
 * Exercises WebViewActivity and the JsCommunication object it registers under "android". The
 * bridge's methods are called from Java as page script would, and each call is checked for the
 * screen it starts, the toolbar title, clipboard, dialog or result it produces. CalculatorActivity
 * is driven through its chained choice sheets with pick, which taps a row by touch events and
 * returns how many rows the sheet offered. Its figures are checked against loan formulas
 * recomputed in the test. The remaining tests parse custom app_a tags into AppURLSpan links and
 * feed JsBridge.calculator scripts that are missing, malformed, throwing or valid.
 */
package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.meldatra.house.component.html.AppHtmlHandler;
import com.meldatra.house.component.html.AppHtmlParser;
import com.meldatra.house.component.html.AppURLSpan;
import com.meldatra.house.component.update.DownloadDialogActivity;
import com.meldatra.house.component.update.VersionEntity;
import com.meldatra.house.entity.js.CalculatorParams;
import com.meldatra.house.entity.js.CalculatorResult;
import com.meldatra.house.ui.FromWebActivity;
import com.meldatra.house.ui.SettingActivity;
import com.meldatra.house.ui.assessment.SingleImageActivity;
import com.meldatra.house.ui.main.CalculatorActivity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.passport.LoginActivity;
import com.meldatra.house.ui.pay.MyRepaymentActivity;
import com.meldatra.house.ui.web.JsCommunication;
import com.meldatra.house.ui.web.WebViewActivity;
import com.meldatra.house.utils.JsBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Web pages and their JS bridge, the fee calculator, app links in HTML.
 */
public class WebTest extends AppTestBase {

	@Test
	public void helpPageLoadsAndTheBridgeActs() {
		Context app = RuntimeEnvironment.getApplication();
		// The debuggable flag makes the toolbar's current-url menu item visible, as asserted
		// below.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The header loads asynchronously, so the test waits for its text before tapping it.
		idleUntilHomeHeaderShows(main, "帮助中心");
		tap(find(main.getWindow().getDecorView(), "帮助中心"));
		Intent page = nextStarted(main);
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		WebView webView = web.findViewById(R.id.web_view);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("https://www.app.example/app/static/#/helpcenter", shadowOf(webView).getLastLoadedUrl());
		assertEquals("帮助中心", title(web));

		// The toolbar's debug menu copies the current url.
		Toolbar toolbar = web.findViewById(R.id.id_toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.action_current_url).isVisible());
		toolbar.getMenu().performIdentifierAction(R.id.action_current_url, 0);
		assertEquals("https://www.app.example/app/static/#/helpcenter", clipboard());

		// This is the object page script would call; the test calls its methods directly.
		JsCommunication js = (JsCommunication) shadowOf(webView).getJavascriptInterface("android");
		js.setTitle("{\"title\":\"常见问题\"}");
		js.setClipBoard("{\"content\":\"HD20240001\"}");
		js.tipsAlert("{\"title\":\"费率说明\",\"content\":\"按月计息\"}");
		js.closeRefresh();
		// Title, tip dialog and refresh state are checked only after idling, because these bridge
		// calls take effect through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("常见问题", title(web));
		assertEquals("HD20240001", clipboard());
		assertEquals("按月计息", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
		assertFalse(web.findViewById(R.id.web_refresh_layout).isEnabled());
		js.openRefresh();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web.findViewById(R.id.web_refresh_layout).isEnabled());

		// Each navigation call below starts its screen at once, and the matching started intent is
		// taken from the queue.
		js.webview("{\"title\":\"关于\",\"webViewUrl\":\"https://www.app.example/about\"}");
		Intent other = nextStarted(web);
		assertEquals(WebViewActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("https://www.app.example/about", other.getStringExtra("url"));
		js.calculator("{\"loanType\":2}");
		assertEquals("2", next(web, CalculatorActivity.class).getStringExtra("product_type"));
		js.showPictures("{\"url\":\"" + server.url() + "/stub/img/3f8cff.png\"}");
		next(web, SingleImageActivity.class);
		js.gotoFromWebActivity("{\"url\":\"meldatra://open?x=1\"}");
		assertEquals("meldatra://open?x=1", next(web, FromWebActivity.class).getDataString());
		js.gotoMyRepayment("{\"loanId\":\"L1001\"}");
		assertEquals("L1001", next(web, MyRepaymentActivity.class).getStringExtra("loanId"));
		js.callCustomerService();
		assertEquals(Intent.ACTION_DIAL, nextStarted(web).getAction());
		js.login();
		next(web, LoginActivity.class);
		// 1.0.0 equals the installed version, so no screen starts and a toast says no update is
		// needed.
		js.showUpdateDialog("{\"version\":\"1.0.0\"}");
		assertNull(nextStarted(web));
		assertEquals("您的应用版本为1.0.0，无需更新", ShadowToast.getTextOfLatestToast());
		js.showUpdateDialog("{\"version\":\"1.2.0\",\"title\":\"新版\",\"downloadUrl\":\"" + server.url() + "/stub/download/a.apk\"}");
		assertEquals("1.2.0", next(web, DownloadDialogActivity.class).<VersionEntity>getParcelableExtra(DownloadDialogActivity.PARAM_DIALOG_CONFIG).getVersion());

		// Back goes back in the page's history first.
		shadowOf(webView).setCanGoBack(true);
		web.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(web.isFinishing());

		// The bank pages' return: RESULT_OK with the page's cmd, and the screen closes.
		js.hxCallback("{\"params\":{\"cmd\":\"recharge\"}}");
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals("recharge", shadowOf(web).getResultIntent().getStringExtra("cmd"));
	}

	@Test
	public void aTipKeepsItsTextWhenTheScreenIsRecreated() {
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", "https://www.app.example/app/static/#/helpcenter")).setup();
		WebView webView = web.get().findViewById(R.id.web_view);
		((JsCommunication) shadowOf(webView).getJavascriptInterface("android")).tipsAlert("{\"title\":\"费率说明\",\"content\":\"按月计息\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// Recreating the activity must bring the tip back with both its title and content.
		web.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("费率说明", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		assertEquals("按月计息", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void calculatorFromTheBridgeComputesWithTheServersScript() {
		// The page url only gives the activity a stub-server address to load.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", server.url() + "/x");
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
		bridge(web).calculator("{\"loanType\":1}");
		CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class, nextStarted(web)).setup().get();
		// The choice levels open only after the calculator's data has loaded, which the enabled
		// period level signals.
		idleUntil(() -> calc.findViewById(R.id.period).isEnabled());
		assertEquals("房产抵押贷", text(calc, R.id.product_type));
		assertEquals("1000000", text(calc, R.id.amount));
		// Compute stays disabled until every level has a choice.
		assertFalse(calc.findViewById(R.id.compute).isEnabled());

		assertEquals(3, pick(calc, R.id.period, 1));  // 24个月 of 12/24/36
		assertEquals(2, pick(calc, R.id.repayment_method, 0));
		assertEquals(2, pick(calc, R.id.mortgage_type, 0));
		assertEquals("24个月", text(calc, R.id.period));
		assertEquals("等额本息", text(calc, R.id.repayment_method));
		assertEquals("一抵", text(calc, R.id.mortgage_type));
		calc.findViewById(R.id.compute).performClick();
		// Equal installments: month = P·r·(1+r)^n / ((1+r)^n − 1), with n = 24 and the monthly
		// rate r the test expects for this product, period and mortgage choice. The total is month
		// × 24.
		double r = 0.0065, f = Math.pow(1 + r, 24), month = 1000000 * r * f / (f - 1);
		// Values are rounded to cents before formatting with grouping, matching how the screen
		// shows them.
		assertEquals(String.format("%,.2f", Math.round(month * 100) / 100.0), text(calc, R.id.monthly_amount));
		assertEquals(String.format("%,.2f", Math.round(month * 24 * 100) / 100.0), text(calc, R.id.total_amount));

		// Equal principal: the first month pays the principal share and the whole month's interest.
		pick(calc, R.id.repayment_method, 1);
		pick(calc, R.id.mortgage_type, 1);
		calc.findViewById(R.id.compute).performClick();
		// Month one is 1,000,000 / 24 = 41,666.67 of principal plus 1,000,000 × 0.0085 = 8,500 of
		// interest, giving 50,166.67.
		assertEquals(String.format("%,.2f", 1000000 / 24.0 + 1000000 * 0.0085), text(calc, R.id.monthly_amount));
	}

	@Test
	public void htmlAppLinkOpensItsTarget() {
		// class_name makes a link that opens that activity. href with title opens a web page, and
		// show_underline="false" turns off the underline.
		Spanned html = AppHtmlParser.fromHtml("<p>请到<app_a class_name=\"com.meldatra.house.ui.SettingActivity\">设置</app_a>"
				+ "检查更新，或看<app_a href=\"https://www.app.example/faq\" title=\"常见问题\" show_underline=\"false\">问答</app_a>"
				+ "<b>了解更多</b></p>", new AppHtmlHandler());
		// trim drops the line breaks that the paragraph tag adds around the text.
		assertEquals("请到设置检查更新，或看问答了解更多", html.toString().trim());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The TextView only serves as the view passed to the link clicks.
		TextView view = new TextView(main);
		view.setText(html);
		AppURLSpan[] links = html.getSpans(0, html.length(), AppURLSpan.class);
		// Only the two app_a tags become AppURLSpan links; the bold text does not.
		assertEquals(2, links.length);
		assertEquals("设置", html.subSequence(html.getSpanStart(links[0]), html.getSpanEnd(links[0])).toString());
		assertEquals("问答", html.subSequence(html.getSpanStart(links[1]), html.getSpanEnd(links[1])).toString());
		assertFalse(links[1].getIntentEntity().isShowUnderline());
		links[0].onClick(view);
		next(main, SettingActivity.class);
		links[1].onClick(view);
		Intent page = next(main, WebViewActivity.class);
		assertEquals("https://www.app.example/faq", page.getStringExtra("url"));
		assertEquals("常见问题", page.getStringExtra("title"));
	}

	@Test
	public void calculatorOpensEachLevelOnlyAfterTheOneAboveAndAChangeClearsTheLevelsBelow() {
		// No extras are passed, so no product is preselected.
		CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
		idleUntil(() -> calc.findViewById(R.id.period).isEnabled());
		// Levels below the product refuse to open until a product is chosen, and say so with a
		// toast.
		assertEquals("请选择", text(calc, R.id.product_type));
		calc.findViewById(R.id.period).performClick();
		assertEquals("请选择产品类型", ShadowToast.getTextOfLatestToast());
		calc.findViewById(R.id.mortgage_type).performClick();
		assertEquals("请选择产品类型", ShadowToast.getTextOfLatestToast());

		// The amount keeps to 8 integer and 2 decimal digits as typed.
		EditText amount = calc.findViewById(R.id.amount);
		// An empty amount makes even the product level refuse to open.
		amount.setText("");
		calc.findViewById(R.id.product_type).performClick();
		assertEquals("请输入借款金额", ShadowToast.getTextOfLatestToast());
		// Characters are appended one at a time so the input filter sees each keystroke. In
		// "123456789.456", the ninth integer digit and the third decimal are refused, leaving
		// 12345678.45.
		for (char c : "123456789.456".toCharArray()) {
			amount.getText().append(c);
		}
		assertEquals("12345678.45", amount.getText().toString());

		assertEquals(2, pick(calc, R.id.product_type, 0));
		assertEquals(3, pick(calc, R.id.period, 0));
		pick(calc, R.id.repayment_method, 0);
		pick(calc, R.id.mortgage_type, 0);
		assertTrue(calc.findViewById(R.id.compute).isEnabled());
		// Another product: only its own periods, and every level below starts over.
		assertEquals(2, pick(calc, R.id.product_type, 1));
		assertEquals("赎楼贷", text(calc, R.id.product_type));
		assertEquals("请选择", text(calc, R.id.period));
		assertEquals("请选择", text(calc, R.id.mortgage_type));
		calc.findViewById(R.id.repayment_method).performClick();
		assertEquals("请选择借款期限", ShadowToast.getTextOfLatestToast());
		calc.findViewById(R.id.compute).performClick();
		assertEquals("请选择借款期限", ShadowToast.getTextOfLatestToast());
		assertEquals(2, pick(calc, R.id.period, 1));
		assertEquals("6个月", text(calc, R.id.period));
		// With levels reset, the monthly figure shows zero until compute runs again.
		assertEquals("0.00", text(calc, R.id.monthly_amount));
	}

	@Test
	public void jsBridgeGivesNoResultForAScriptWithoutCalculatorOrWithErrors() {
		CalculatorParams params = new CalculatorParams();
		// All values are strings; the script below depends on JavaScript converting them to
		// numbers.
		params.setAmount("1200");
		params.setPeriod("12");
		params.setRepayMode("2");
		params.setMonthRate("0");
		// The script defines no function named calculator.
		assertNull(JsBridge.calculator("var calculator2 = function (p) { return {month: 1, total: 2}; };", params));
		assertNull(JsBridge.calculator("var calculator = 3;", params));
		assertNull(JsBridge.calculator("function calculator(p) { return {month: ", params));
		// The script throws at run time, which also yields null.
		assertNull(JsBridge.calculator("function calculator(p) { throw 'no'; }", params));
		// 1200 / 12 = 100 for the month, and the unary plus turns the amount string into the
		// number 1200 for the total.
		CalculatorResult result = JsBridge.calculator("function calculator(p) { return {month: p.amount / p.period, total: +p.amount}; }", params);
		assertEquals(100.0, result.getMonth(), 0);
		assertEquals(1200.0, result.getTotal(), 0);
	}

	/** Opens the choice sheet of the level and taps its row; the number of rows the sheet offered. */
	private static int pick(CalculatorActivity calc, int level, int row) {
		calc.findViewById(level).performClick();
		// The sheet is shown through the main looper, so idling is needed before the latest dialog
		// is the sheet.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		int rows = list.getAdapter().getItemCount();
		// getChildAt counts laid-out rows, so the row must be on screen.
		View child = list.getChildAt(row);
		// The tap lands at the centre of the row, in the list's own coordinates.
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, reach the row as a real tap would.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling lets the choice apply before the caller reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return rows;
	}

	private static JsCommunication bridge(WebViewActivity web) {
		return (JsCommunication) shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("android");
	}

	private static String title(Activity activity) {
		// The title is read from the toolbar's own title view.
		return text(activity, R.id.toolbar_title);
	}

	private static String clipboard() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// This reads the text of the first item of the primary clip.
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** Taps the view as a finger would: the nearest clickable view holding it. */
	private static void tap(View view) {
		// This walks up from the found view to the first clickable ancestor. If none is clickable,
		// the walk reaches the window's non-View parent and the cast fails.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}
}
