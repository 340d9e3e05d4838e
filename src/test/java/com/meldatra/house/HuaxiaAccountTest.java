/*
 * Drives the custody-account screens end to end under Robolectric against the test `server`,
 * asserting what each screen shows and which screen it starts next. Most tests begin with
 * `detail`, which signs in, taps the My tab's account row and builds the detail screen from the
 * intent that tap started. A button press then starts a child screen, which `open` or `forResult`
 * picks up by class or request code. `bankPage` completes the bank's web step and feeds its result
 * back to the screen that asked. `pause().resume()` on the detail controller then lets a test wait
 * for the reloaded figures.
 */
package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.meldatra.house.ui.huaxia.HXCashActivity;
import com.meldatra.house.ui.huaxia.HXCompanyActivateActivity;
import com.meldatra.house.ui.huaxia.HXDetailActivity;
import com.meldatra.house.ui.huaxia.HXHelper;
import com.meldatra.house.ui.huaxia.HXPhoneAuthenticationStep1Activity;
import com.meldatra.house.ui.huaxia.HXPhoneAuthenticationStep2Activity;
import com.meldatra.house.ui.huaxia.HXTradeTrustActivity;
import com.meldatra.house.ui.huaxia.HxResetPayPasswordActivity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.web.JsCommunication;
import com.meldatra.house.ui.web.WebViewActivity;
import com.meldatra.house.utils.ID5Helper;
import com.meldatra.house.widget.ClearableEditText;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Scanner;

/** The custody account's detail, withdrawal, activation, authorization, custody phone and pay password. */
public class HuaxiaAccountTest extends AppTestBase {

	/**
	 * Signs in as an individual: the detail screen reports role 1 and shows the transaction log
	 * and custody-phone rows.
	 */
	static final String PERSON = "13800000001";
	/**
	 * A company account still to be activated: its detail hides the log and phone rows and offers
	 * the activate button.
	 */
	static final String COMPANY = "13800000004";

	// ---- the jobs

	@Test
	public void detailFromMyTab() {
		HXDetailActivity detail = detail(PERSON).get();
		assertEquals(1, HXDetailActivity.Companion.getUserRole());
		assertEquals("138****0001", text(detail, R.id.hx_phone_text_view));
		// The three amounts agree: 8,200.00 total is 200.00 frozen plus 8,000.00 available.
		assertEquals("8,200.00", text(detail, R.id.totalAmtTextView));
		assertEquals("200.00", text(detail, R.id.freezeAmtTextView));
		assertEquals("8,000.00", text(detail, R.id.availableAmtTextView));
		assertTrue(detail.findViewById(R.id.cashBtn).isEnabled());
		// The deadline date is not fixed, so only its yyyy.MM.dd shape is checked after the 50万
		// limit.
		assertTrue(text(detail, R.id.hx_auth_info_text_view).matches("50万，\\d{4}\\.\\d\\d\\.\\d\\d"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.transaction_log_btn).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.activate_btn).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.hx_phone_number).getVisibility());
		SwipeRefreshLayout swipe = detail.findViewById(R.id.swipe_refresh);
		// Nothing calls startRefreshing here, so the next assertion expects the listener itself to
		// switch the refreshing state on.
		swipe.getOnRefreshListener().onRefresh(SwipeRefreshLayoutDirection.TOP);
		assertTrue(swipe.isRefreshing());
		idleUntil(() -> !swipe.isRefreshing());
	}

	@Test
	public void withdrawWholeBalanceThenDetailReloads() throws IOException {
		ActivityController<HXDetailActivity> detail = detail(PERSON);
		HXCashActivity cash = cash(detail.get());
		assertEquals("工商银行(尾号4567)", text(cash, R.id.bankNameTextView));
		assertEquals("2.00元", text(cash, R.id.serviceFeeTextView));
		// The amount starts at the whole available 8000; with the 2.00 fee the user receives
		// 7,998.00.
		assertEquals("8000", ((ClearableEditText) cash.findViewById(R.id.cashEditText)).getText().toString());
		assertEquals("7,998.00元", text(cash, R.id.actualAmtTextView));
		cash.findViewById(R.id.cashBtn).performClick();
		bankPage(cash, 30003);
		assertTrue(cash.isFinishing());
		// Relies on the detail screen reloading when resumed. Afterwards only the 200.00 frozen
		// part is left, and with nothing to withdraw the cash button is off.
		detail.pause().resume();
		idleUntil(() -> text(detail.get(), R.id.availableAmtTextView).equals("0.00"));
		assertEquals("200.00", text(detail.get(), R.id.totalAmtTextView));
		assertFalse(detail.get().findViewById(R.id.cashBtn).isEnabled());
	}

	@Test
	public void withdrawCardPickerAddsCard() throws IOException {
		HXDetailActivity detail = detail(PERSON).get();
		HXCashActivity cash = cash(detail);
		cash.findViewById(R.id.bankInfoView).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// The card picker sheet lists the single bound card before one is added.
		assertEquals(1, ((RecyclerView) sheet.findViewById(R.id.list)).getAdapter().getItemCount());
		sheet.findViewById(R.id.addBankView).performClick();
		// Adding a card goes through the bank page with request code 30006, and the cash screen
		// finishes. A new cash screen is opened to see the list grow to 2.
		bankPage(cash, 30006);
		assertTrue(cash.isFinishing());
		cash(detail).findViewById(R.id.bankInfoView).performClick();
		assertEquals(2, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getItemCount());
	}

	@Test
	public void companyActivationShowsTransfer() {
		ActivityController<HXDetailActivity> detail = detail(COMPANY);
		assertEquals(View.GONE, detail.get().findViewById(R.id.transaction_log_btn).getVisibility());
		assertEquals(View.GONE, detail.get().findViewById(R.id.hx_phone_number).getVisibility());
		detail.get().findViewById(R.id.activate_btn).performClick();
		HXCompanyActivateActivity activate = open(detail.get(), HXCompanyActivateActivity.class);
		// The transfer details arrive asynchronously, so the test waits for the account text
		// before reading all of them.
		idleUntil(() -> text(activate, R.id.account_text_view).length() > 0);
		assertEquals("6226 0900 0000 8888", text(activate, R.id.account_text_view));
		assertEquals("华安银行深圳分行营业部", text(activate, R.id.bank_text_view));
		assertEquals("1.00元", text(activate, R.id.amount_text_view));
		// The tip carries the transfer remark the company must quote.
		assertTrue(text(activate, R.id.error_tip_text_view).contains("转账附言：JH10004"));
		// Only after the server marks the company active does a pull on the activate screen change
		// the tip to 账户已激活.
		server.activateCompany(COMPANY);
		((SwipeRefreshLayout) activate.findViewById(R.id.swipe_refresh_layout)).getOnRefreshListener().onRefresh(SwipeRefreshLayoutDirection.TOP);
		idleUntil(() -> text(activate, R.id.error_tip_text_view).equals("账户已激活"));
	}

	@Test
	public void tradeAuthorizationThroughBankPage() throws IOException {
		ActivityController<HXDetailActivity> detail = detail(PERSON);
		// While the server reports maintenance, the trust screen loads with the end-date and
		// amount rows locked.
		server.setMaintenance("系统维护中");
		detail.get().findViewById(R.id.hx_authorized).performClick();
		HXTradeTrustActivity trust = open(detail.get(), HXTradeTrustActivity.class);
		SwipeRefreshLayout refresh = trust.findViewById(R.id.swipeRefreshLayout);
		idleUntil(() -> !refresh.isRefreshing());
		assertFalse(trust.findViewById(R.id.endDateView).isClickable() || trust.findViewById(R.id.amountView).isClickable());
		// Clearing maintenance and pulling again loads the current 50万 limit and unlocks the rows.
		server.setMaintenance(null);
		refresh.getOnRefreshListener().onRefresh(SwipeRefreshLayoutDirection.TOP);
		idleUntil(() -> text(trust, R.id.amountTextView).equals("50万"));
		SwitchCompat authSwitch = trust.findViewById(R.id.authSwitch);
		assertTrue(authSwitch.isChecked());
		// Already authorized: the switch shows on but cannot be turned off here.
		assertFalse(authSwitch.isEnabled());
		trust.findViewById(R.id.amountView).performClick();
		// Row 3 of the amount list is the 100万 choice, as the next assertion shows.
		tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.list), 3);
		assertEquals("100万", text(trust, R.id.amountTextView));
		// Two years ahead keeps the date past the picker's minimum. Month 0 is January, so the
		// trust screen shows 1.15 unpadded while the detail later shows 01.15.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
		DatePickerDialog picker = endDatePicker(trust);
		picker.updateDate(year, 0, 15);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(year + ".1.15", text(trust, R.id.endDateTextView));
		trust.findViewById(R.id.submitBtn).performClick();
		bankPage(trust, 30004);
		assertTrue(trust.isFinishing());
		detail.pause().resume();
		idleUntil(() -> text(detail.get(), R.id.hx_auth_info_text_view).equals("100万，" + year + ".01.15"));
	}

	@Test
	public void changeCustodyPhone() throws IOException {
		ActivityController<HXDetailActivity> detail = detail(PERSON);
		detail.get().findViewById(R.id.hx_phone_number).performClick();
		HXPhoneAuthenticationStep1Activity step1 = open(detail.get(), HXPhoneAuthenticationStep1Activity.class);
		type(step1, R.id.realNameEditText, "张三");
		type(step1, R.id.cardIdEditText, "110101199003071233");
		step1.findViewById(R.id.smsBtn).performClick();
		idleUntil(() -> server.lastSmsCode(PERSON) != null);
		type(step1, R.id.authenticationEditText, server.lastSmsCode(PERSON));
		step1.findViewById(R.id.nextBtn).performClick();
		// The test builds step 2 itself from the intent step 1 started with request code 30008.
		ShadowActivity.IntentForResult toStep2 = forResult(step1, 30008);
		assertEquals(HXPhoneAuthenticationStep2Activity.class.getName(), toStep2.intent.getComponent().getClassName());
		HXPhoneAuthenticationStep2Activity step2 = Robolectric.buildActivity(HXPhoneAuthenticationStep2Activity.class, toStep2.intent).setup().get();
		type(step2, R.id.mobileEditText, "13900000009");
		step2.findViewById(R.id.smsBtn).performClick();
		idleUntil(() -> server.lastSmsCode("13900000009") != null);
		type(step2, R.id.authenticationEditText, server.lastSmsCode("13900000009"));
		step2.findViewById(R.id.nextBtn).performClick();
		// Step 2's bank page uses the same request code 30008 that step 1 used to start step 2.
		bankPage(step2, 30008);
		assertTrue(step2.isFinishing());
		// Step 2's result code goes back to step 1, which is expected to finish on it.
		shadowOf(step1).receiveResult(toStep2.intent, shadowOf(step2).getResultCode(), null);
		assertTrue(step1.isFinishing());
		detail.pause().resume();
		idleUntil(() -> text(detail.get(), R.id.hx_phone_text_view).equals("139****0009"));
	}

	@Test
	public void resetPayPassword() throws IOException {
		HXDetailActivity detail = detail(PERSON).get();
		detail.findViewById(R.id.hx_reset_password).performClick();
		HxResetPayPasswordActivity reset = open(detail, HxResetPayPasswordActivity.class);
		type(reset, R.id.cardIdEditText, "110101199003071233");
		reset.findViewById(R.id.nextBtn).performClick();
		bankPage(reset, 30010);
		assertTrue(reset.isFinishing());
	}

	@Test
	public void orderStatusToasts() throws IOException {
		HXDetailActivity detail = detail(PERSON).get();
		// Starts a card binding straight from the helper; the bank page url carries the order
		// number as its `order` query parameter.
		HXHelper.bindCard(detail, 1);
		String page = forResult(detail, 30006).intent.getStringExtra("url");
		String order = Uri.parse(page).getQueryParameter("order");
		// Until the done endpoint is hit the order is still processing. Afterwards it reports
		// success, and an unknown order "none" gets the invalid-number toast.
		queryShows(detail, order, "绑卡处理中");
		get(page.replace("/stub/hx/page", "/stub/hx/done"));
		queryShows(detail, order, "绑卡成功");
		queryShows(detail, "none", "无效的流水号");
	}

	// ---- the rules

	@Test
	public void idNumberRules() throws ParseException {
		// An empty string means valid; anything else is the message to show.
		assertEquals("", ID5Helper.validate("110101199003071233"));
		// A lowercase x is accepted as the final check character.
		assertEquals("", ID5Helper.validate("11010119900307109x"));
		// Each of these must yield a message: null, 17 and 19 characters, a letter inside the
		// digits, a wrong last digit, and birth years 2099 and 1899.
		for (String bad : new String[]{null, "11010119900307123", "1101011990030712333", "1101011990030712A3",
				"110101199003071234", "110105209912311232", "110101189912311239"}) {
			assertFalse(bad, ID5Helper.validate(bad).isEmpty());
		}
		// An impossible date such as 1990-02-30 escapes as ParseException instead of a message.
		assertThrows(ParseException.class, () -> ID5Helper.validate("110101199002301231"));

		// The pay-password screen checks the number before asking the server.
		HxResetPayPasswordActivity reset = Robolectric.buildActivity(HxResetPayPasswordActivity.class).setup().get();
		type(reset, R.id.cardIdEditText, "110101199003071234");
		// The bad number is rejected on the screen: a dialog appears and no bank step is started.
		reset.findViewById(R.id.nextBtn).performClick();
		assertEquals("请输入18位有效的身份证号", dialogMessage());
		assertNull(shadowOf(reset).getNextStartedActivityForResult());
	}

	@Test
	public void withdrawAmountAndFee() {
		HXCashActivity cash = cash(detail(PERSON).get());
		ClearableEditText amount = cash.findViewById(R.id.cashEditText);
		View cashBtn = cash.findViewById(R.id.cashBtn);
		// 8000.01 is one fen over the 8000 available.
		amount.setText("8000.01");
		assertEquals("取现金额超限", text(cash, R.id.tipTextView));
		assertFalse(cashBtn.isEnabled());
		// 2.99 minus the 2.00 fee leaves 0.99, under the 1-yuan minimum, so the received amount is
		// hidden.
		amount.setText("2.99");
		assertEquals("实际到账金额最低1元", text(cash, R.id.tipTextView));
		assertEquals(View.INVISIBLE, cash.findViewById(R.id.actualAmtTextView).getVisibility());
		assertFalse(cashBtn.isEnabled());
		// 3 minus 2.00 leaves exactly the 1.00 minimum, which is allowed.
		amount.setText("3");
		assertEquals("实际到账：", text(cash, R.id.tipTextView));
		assertEquals("1.00元", text(cash, R.id.actualAmtTextView));
		assertTrue(cashBtn.isEnabled());
		// An empty field counts as zero and the button turns off.
		amount.setText("");
		assertEquals("0.00元", text(cash, R.id.actualAmtTextView));
		assertFalse(cashBtn.isEnabled());
	}

	@Test
	public void authorizationEndDateNotBeforeDeadline() throws IOException {
		HXTradeTrustActivity trust = trust(detail(PERSON).get());
		// The deadline comes from the same API in epoch milliseconds and becomes the picker's
		// minimum date.
		long deadline = api("/app/ajax/account/auth/info", "userRole", "1").getJSONObject("data").getLongValue("authorizeDeadline");
		DatePickerDialog picker = endDatePicker(trust);
		assertEquals(deadline, picker.getDatePicker().getMinDate());
		// 2000-01-01 lies before the minimum, so the screen ends up showing the deadline itself in
		// unpadded y.M.d form.
		picker.updateDate(2000, 0, 1);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(new SimpleDateFormat("y.M.d").format(deadline), text(trust, R.id.endDateTextView));
		trust.findViewById(R.id.submitBtn).performClick();
		// Submitting with the clamped date still reaches the bank step with code 30004.
		forResult(trust, 30004);
	}

	@Test
	public void step2NextNeedsMobileAndSmsCode() {
		HXPhoneAuthenticationStep2Activity step2 = Robolectric.buildActivity(HXPhoneAuthenticationStep2Activity.class).setup().get();
		View next = step2.findViewById(R.id.nextBtn);
		// Next stays off until both the mobile and the SMS code are filled, and turns off again
		// when either is cleared.
		type(step2, R.id.mobileEditText, "13900000009");
		assertFalse(next.isEnabled());
		type(step2, R.id.authenticationEditText, "123456");
		assertTrue(next.isEnabled());
		type(step2, R.id.mobileEditText, "");
		assertFalse(next.isEnabled());
		// Eleven digits starting with 2 pass the enabled check but fail the mobile check at click
		// time.
		type(step2, R.id.mobileEditText, "23900000009");
		next.performClick();
		assertEquals("请输入正确的手机号", dialogMessage());
		assertNull(shadowOf(step2).getNextStartedActivityForResult());
	}

	// ---- helpers (HuaxiaOpenTest uses them too)

	/** Signs in and opens the My tab, once its account row reads rowText (the profile has loaded). */
	static ActivityController<MainActivity> myTab(String mobile, String rowText) {
		signIn(mobile, "abc12345");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tab_my).performClick();
		// The row is only there once the tab's view exists, hence the null check before reading
		// its text.
		idleUntil(() -> main.get().findViewById(R.id.hx_account_row) != null && text(main.get(), R.id.hx_account_row).equals(rowText));
		return main;
	}

	/** The account detail, from the My tab's account row, once loaded. */
	static ActivityController<HXDetailActivity> detail(String mobile) {
		MainActivity main = myTab(mobile, "存管账户").get();
		main.findViewById(R.id.hx_account_row).performClick();
		// The detail screen is built from the exact intent the row started, so its extras carry
		// over.
		Intent intent = nextStarted(main);
		assertEquals(HXDetailActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<HXDetailActivity> detail = Robolectric.buildActivity(HXDetailActivity.class, intent).setup();
		// A non-empty phone text is taken as the sign that the account has loaded.
		idleUntil(() -> text(detail.get(), R.id.hx_phone_text_view).length() > 0);
		return detail;
	}

	private static HXCashActivity cash(HXDetailActivity detail) {
		detail.findViewById(R.id.cashBtn).performClick();
		HXCashActivity cash = open(detail, HXCashActivity.class);
		// The cash button becomes enabled once the withdrawal form has loaded its balance.
		idleUntil(() -> cash.findViewById(R.id.cashBtn).isEnabled());
		return cash;
	}

	private static HXTradeTrustActivity trust(HXDetailActivity detail) {
		detail.findViewById(R.id.hx_authorized).performClick();
		HXTradeTrustActivity trust = open(detail, HXTradeTrustActivity.class);
		// 50万 is the limit the test server returns for PERSON, so it marks the end of the load.
		idleUntil(() -> text(trust, R.id.amountTextView).equals("50万"));
		return trust;
	}

	private static DatePickerDialog endDatePicker(HXTradeTrustActivity trust) {
		trust.findViewById(R.id.endDateView).performClick();
		// The cast holds only if the end-date row's click has made the date picker the latest
		// dialog.
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	private static void queryShows(HXDetailActivity detail, String order, String toast) {
		// Clearing the toasts stops an earlier toast with the same text from ending the wait at
		// once.
		ShadowToast.reset();
		// processBindCardResult turns the order status the query returns into the toast the test
		// waits for.
		HXHelper.query(detail, order, HXHelper::processBindCardResult);
		idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Plays the bank's page that `from` opened for requestCode as its user would: confirms it on the stand-in, then
	 * returns through the JS bridge the web screen registered, and hands that screen's result back to `from`.
	 */
	static void bankPage(Activity from, int requestCode) throws IOException {
		ShadowActivity.IntentForResult page = forResult(from, requestCode);
		assertEquals(WebViewActivity.class.getName(), page.intent.getComponent().getClassName());
		String url = page.intent.getStringExtra("url");
		// Fetching the done url completes the order on the server. Its JSON data.cmd is what the
		// page would pass to the app.
		String cmd = JSON.parseObject(get(url.replace("/stub/hx/page", "/stub/hx/done"))).getJSONObject("data").getString("cmd");
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup().get();
		// The web screen registers its bridge under the name "android", the name a page would call
		// it by.
		JsCommunication bridge = (JsCommunication) shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("android");
		// cmd is placed into the JSON text as is, so it must hold no quote characters.
		bridge.hxCallback("{\"params\":{\"cmd\":\"" + cmd + "\"}}");
		assertTrue(web.isFinishing());
		// The web screen's result code and intent reach `from` as its activity result.
		shadowOf(from).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	/** Waits for `from` to start a screen for requestCode (the last one started) and returns it. */
	static ShadowActivity.IntentForResult forResult(Activity from, int requestCode) {
		// Peeking leaves the entry queued until it carries the expected code; the get then removes
		// it so later calls see newer starts.
		idleUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null && shadowOf(from).peekNextStartedActivityForResult().requestCode == requestCode);
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** Presses an alert's button (the click reaches its listener through the main looper). */
	static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The click only posts to the main looper, so idling it runs the listener before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a list row as a finger would: these lists take taps through a touch listener. */
	static void tapRow(RecyclerView list, int position) {
		// Advancing the main looper by 100 ms lets posted work run before rows are looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		idleUntil(() -> list.getLayoutManager().findViewByPosition(position) != null);
		View row = list.getLayoutManager().findViewByPosition(position);
		// One pixel inside the row's top-left corner keeps the touch on that row.
		float x = row.getLeft() + 1, y = row.getTop() + 1;
		// Down at time 0 and up at 20 ms at the same point reads as a tap, not a drag.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String get(String url) throws IOException {
		// A plain GET; the body is returned whole as UTF-8 text.
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	private static String read(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
			// With the \A delimiter, next() returns the whole stream; an empty body would make
			// next() throw NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}
}
