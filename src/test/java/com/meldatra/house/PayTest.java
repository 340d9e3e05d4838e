package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.meldatra.house.ui.huaxia.HXDetailActivity;
import com.meldatra.house.ui.huaxia.HXRechargeResultActivity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.pay.MyRepaymentActivity;
import com.meldatra.house.ui.pay.RepaymentListActivity;
import com.meldatra.house.ui.pay.RepaymentResultActivity;
import com.meldatra.house.ui.pay.TransactionListActivity;
import com.meldatra.house.ui.pay.WithDrawActivity;
import com.meldatra.house.ui.web.JsCommunication;
import com.meldatra.house.ui.web.WebViewActivity;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Bills, my repayment, repayment and recharge results, transactions. */
@Config(qualifiers = "w360dp-h1000dp")
public class PayTest extends AppTestBase {

	private static final String LOAN = "HL2024051202"; // 6 unpaid terms, the first overdue; balance 8,000.00
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreClock() {
		TimeZone.setDefault(zone);
	}

	/** The device clock reads hour:30 (the repayment gate reads the local hour). */
	private static void clockAt(int hour) {
		long utcMinute = System.currentTimeMillis() / 60000 % 1440;
		long offset = ((hour * 60 + 30 - utcMinute) % 1440 + 1440) % 1440;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset >= 720 ? offset - 1440 : offset) * 60000, "PayTest"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup();
	}

	/** Opens what the activity started last, checking it is of the class given. */
	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> c) {
		Intent next = nextStarted(from);
		assertNotNull(c.getSimpleName() + " not started", next);
		assertEquals(c.getName(), next.getComponent().getClassName());
		return open(c, next);
	}

	private static BigDecimal yuan(String s) {
		return new BigDecimal(s.replaceAll("[^0-9.]", ""));
	}

	/** The signed-in borrower's "my repayment" page of LOAN, opened as the bills list opens it, at a given hour. */
	private ActivityController<MyRepaymentActivity> myRepayment(int hour) {
		clockAt(hour);
		signIn("13800000001", "abc12345");
		ActivityController<MyRepaymentActivity> c = open(MyRepaymentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyRepaymentActivity.class).putExtra("loanId", LOAN));
		idleUntil(() -> row(c.get(), 5) != null);
		return c;
	}

	private static View row(Activity a, int position) {
		RecyclerView.ViewHolder holder = ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	private static CheckBox box(Activity a, int position) {
		return row(a, position).findViewById(R.id.item_img_check);
	}

	/** Taps the check boxes of these rows, as a user can: enabled ones only. */
	private static void tick(Activity a, int... positions) {
		for (int p : positions) {
			assertTrue("row " + p + " enabled", box(a, p).isEnabled());
			box(a, p).performClick();
			idle();
		}
	}

	private static BigDecimal rowAmount(Activity a, int position) {
		return yuan(text(row(a, position), R.id.tv_item_money));
	}

	/** Ticks the first three terms (more than the balance) and repays: answers the bank page's intent. */
	private static Intent startRecharge(MyRepaymentActivity a) {
		tick(a, 0, 1, 2);
		a.findViewById(R.id.repaymentBtn).performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent web = nextStarted(a);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		return web;
	}

	/** Plays the bank page's user coming back before the bank has confirmed: the page calls the bridge; its url. */
	private static String bankPageReturns(MyRepaymentActivity a, Intent webIntent) throws Exception {
		ActivityController<WebViewActivity> web = open(WebViewActivity.class, webIntent);
		WebView view = web.get().findViewById(R.id.web_view);
		String page = shadowOf(view).getLastLoadedUrl();
		assertTrue(page, page.contains("/stub/hx/page?order="));
		((JsCommunication) shadowOf(view).getJavascriptInterface("android")).hxCallback("{\"params\":{\"cmd\":\"recharge\"}}");
		assertTrue(web.get().isFinishing());
		shadowOf(a).receiveResult(webIntent, shadowOf(web.get()).getResultCode(), shadowOf(web.get()).getResultIntent());
		return page;
	}

	private static void confirm(String page) throws Exception {
		HttpURLConnection done = (HttpURLConnection) new URL(page.replace("/stub/hx/page", "/stub/hx/done")).openConnection();
		assertEquals(200, done.getResponseCode());
		done.disconnect();
	}

	/** Whether a request of the screen is running (its loading dialog is up). */
	private static boolean loading(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentByTag("DialogFragmentObserver") != null;
	}

	/** My tab -> bills -> "repay" on the loan -> tick two terms (within the balance) -> repay -> succeeded; the bill shows 4 terms left. */
	@Test
	public void billsToRepaymentFromTheBalance() {
		clockAt(12);
		signIn("13800000001", "abc12345");
		MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
		main.findViewById(R.id.tab_my).performClick();
		idleUntil(() -> main.findViewById(R.id.repayment_row) != null && main.findViewById(R.id.repayment_row).isShown());
		main.findViewById(R.id.repayment_row).performClick();
		ActivityController<RepaymentListActivity> bills = follow(main, RepaymentListActivity.class);
		ListView list = bills.get().findViewById(R.id.listView);
		idleUntil(() -> list.getChildCount() == 3);
		View bill = list.getChildAt(1);
		assertEquals(LOAN, text(bill, R.id.number_tv));
		assertEquals("6期", text(bill, R.id.total_period_tv));
		assertEquals("20,000.00元", text(bill, R.id.approval_amount_tv));
		assertFalse("a settled loan can't be repaid", list.getChildAt(2).findViewById(R.id.repayment_btn).isEnabled());
		bill.findViewById(R.id.repayment_btn).performClick();

		ActivityController<MyRepaymentActivity> pay = follow(bills.get(), MyRepaymentActivity.class);
		MyRepaymentActivity a = pay.get();
		idleUntil(() -> row(a, 5) != null);
		assertEquals("工商银行(尾号4567)", text(a.getWindow().getDecorView(), R.id.bankNameTextView));
		assertEquals("使用可用金额8,000.00元", text(a.getWindow().getDecorView(), R.id.availableAmtTextView));
		tick(a, 0, 1);
		a.findViewById(R.id.repaymentBtn).performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent resultIntent = shadowOf(a).peekNextStartedActivity();
		RepaymentResultActivity result = follow(a, RepaymentResultActivity.class).get();
		assertEquals("还款处理成功", text(result.getWindow().getDecorView(), R.id.titleTextView));
		shadowOf(a).receiveResult(resultIntent, shadowOf(result).getResultCode(), null);
		assertTrue(a.isFinishing());

		bills.pause().stop().restart().resume();
		idleUntil(() -> "4期".equals(text(list.getChildAt(1), R.id.total_period_tv)));
	}

	/**
	 * Three terms exceed the balance: recharge the shortfall on the bank page -> recharge result, still processing (155)
	 * while back from the page before the bank has confirmed, polling only while shown, then the repayment succeeded.
	 */
	@Test
	public void rechargeThroughTheBankPageToTheResult() throws Exception {
		MyRepaymentActivity a = myRepayment(12).get();
		Intent webIntent = startRecharge(a);
		String page = bankPageReturns(a, webIntent);
		ActivityController<HXRechargeResultActivity> recharge = follow(a, HXRechargeResultActivity.class);
		while (!loading(recharge.get())) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // up to the first poll
		}
		recharge.pause(); // hidden while that poll is out
		idleUntil(() -> !loading(recharge.get()));
		assertFalse("155: still processing", recharge.get().isFinishing());
		confirm(page);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Thread.sleep(300); // time for an answer, had a request gone out
		idle();
		assertFalse("no polling while hidden", recharge.get().isFinishing());
		recharge.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		idleUntil(() -> recharge.get().isFinishing());
		RepaymentResultActivity result = follow(recharge.get(), RepaymentResultActivity.class).get();
		assertEquals("还款处理成功", text(result.getWindow().getDecorView(), R.id.titleTextView));
	}

	/**
	 * My tab -> custody account -> transactions: the detail tab and the frozen tab, each its own list; with 11
	 * records (three withdrawals, each with its fee) a pull up at the end adds row 11 (after a failed one), a pull down
	 * reloads page 1.
	 */
	@Test
	public void transactionsBothTabsFromTheCustodyPage() throws Exception {
		signIn("13800000001", "abc12345");
		long card = api("/app/ajax/account/transact/withdraw/info", "userRole", "1").getJSONObject("data").getLongValue("bankCardPrimaryId");
		for (int i = 0; i < 3; i++) {
			confirm(api("/app/ajax/account/transact/withdraw", "userRole", "1", "amount", "100", "charge", "200",
					"backUrlAddress", "cmd=withdraw", "bankCardPrimaryId", String.valueOf(card)).getJSONObject("data").getString("url"));
		}
		MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
		main.findViewById(R.id.tab_my).performClick();
		idleUntil(() -> main.findViewById(R.id.hx_account_row) != null && main.findViewById(R.id.hx_account_row).isShown());
		main.findViewById(R.id.hx_account_row).performClick();
		HXDetailActivity hx = follow(main, HXDetailActivity.class).get();
		View log = hx.findViewById(R.id.transaction_log_btn);
		idleUntil(log::isShown);
		log.performClick();
		TransactionListActivity t = follow(hx, TransactionListActivity.class).get();
		idleUntil(() -> tabRows(t, 0) != null && tabRows(t, 0).getAdapter().getItemCount() == 10 && tabRows(t, 1) != null && tabRows(t, 1).getChildCount() == 1);
		assertEquals("还款冻结", text(tabRows(t, 1).getChildAt(0), R.id.businessTypeTextView));
		assertEquals("-200.00元", text(tabRows(t, 1).getChildAt(0), R.id.moneyTextView));

		RecyclerView rows = tabRows(t, 0);
		View swipe = t.getSupportFragmentManager().getFragments().get(0).getView();
		rows.scrollToPosition(9);
		idle();
		server.setMaintenance("系统维护中");
		drag(swipe, -300); // this pull for page 2 fails: the next one asks for page 2 again
		idleUntil(() -> !((SwipeRefreshLayout) swipe).isRefreshing());
		server.setMaintenance(null);
		drag(swipe, -300);
		idleUntil(() -> rows.getAdapter().getItemCount() == 11);
		rows.scrollToPosition(0);
		idle();
		drag(swipe, 800);
		idleUntil(() -> rows.getAdapter().getItemCount() == 10);

		t.findViewById(R.id.freeze_title).performClick();
		idle();
		assertEquals(1, ((ViewPager) t.findViewById(R.id.viewpager)).getCurrentItem());
		assertFalse(t.findViewById(R.id.freeze_title).isEnabled());
		assertTrue(t.findViewById(R.id.detail_title).isEnabled());
	}

	/** A finger's drag of dy pixels down (negative: up) across the view, then its lift and the spinner's animation. */
	static void drag(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = dy > 0 ? 10 : view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		if (dy > 0) {
			// the top spinner's animation ends: a device calls the spinner's onAnimationEnd as it draws it
			ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(((ViewGroup) view).getChildAt(0), "mCircleView"), "onAnimationEnd");
		}
	}

	private static RecyclerView tabRows(FragmentActivity a, int tab) {
		Fragment f = a.getSupportFragmentManager().getFragments().size() > tab ? a.getSupportFragmentManager().getFragments().get(tab) : null;
		return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recyclerView);
	}

	@Test
	public void withdrawPageByItsIntent() {
		WithDrawActivity w = open(WithDrawActivity.class, new Intent(RuntimeEnvironment.getApplication(), WithDrawActivity.class)).get();
		assertEquals("取现", text(w.getWindow().getDecorView(), R.id.toolbar_title));
	}

	/**
	 * Terms go in order; select-all ticks every term; unticking a term clears the later ones and the count with them,
	 * as does a repay tap that finds the terms changed.
	 */
	@Test
	public void termSelection() {
		ActivityController<MyRepaymentActivity> c = myRepayment(12);
		MyRepaymentActivity a = c.get();
		CheckBox all = a.findViewById(R.id.allCheckBox);
		View repay = a.findViewById(R.id.repaymentBtn);
		assertFalse("term 2 waits for term 1", box(a, 1).isEnabled());
		tick(a, 0, 1, 2);
		assertTrue(box(a, 3).isEnabled());
		assertFalse(box(a, 4).isEnabled());
		tick(a, 0); // unticking term 1 clears terms 2 and 3: nothing is left to repay
		assertFalse(box(a, 1).isChecked() || box(a, 2).isChecked() || box(a, 1).isEnabled());
		assertFalse("nothing selected", repay.isEnabled());
		assertEquals("0.00", text(a.getWindow().getDecorView(), R.id.payAmtTextView));
		tick(a, 0, 1, 2, 3, 4);
		assertFalse("5 of 6 ticked", all.isChecked());
		tick(a, 5);
		assertTrue("all 6 ticked one by one", all.isChecked());

		all.performClick(); // clears all
		idle();
		assertFalse(box(a, 0).isChecked() || box(a, 1).isEnabled() || repay.isEnabled());
		all.performClick();
		idle();
		for (int i = 0; i < 6; i++) {
			assertTrue(box(a, i).isChecked() && box(a, i).isEnabled());
		}
		tick(a, 3); // terms 4..6 go, select-all with them
		assertFalse(all.isChecked() || box(a, 3).isChecked() || box(a, 4).isEnabled());
		assertTrue(box(a, 2).isChecked() && repay.isEnabled());

		// term 1 is paid elsewhere: the repay tap reloads 5 terms and drops the selection
		api("/app/ajax/loan/repay", "loanId", LOAN, "amount", rowAmount(a, 0).movePointRight(2).toPlainString(), "terms", "1");
		repay.performClick();
		idleUntil(() -> row(a, 4) != null && row(a, 5) == null);
		c.pause().resume();
		assertFalse("nothing selected", repay.isEnabled());
		tick(a, 0, 1, 2, 3, 4);
		assertTrue("all 5 ticked one by one", all.isChecked());
	}

	/** To pay = ticked terms' total less the balance (never below 0); select-all takes the whole debt; a term's detail adds up. */
	@Test
	public void amountSums() {
		MyRepaymentActivity a = myRepayment(12).get();
		View root = a.getWindow().getDecorView();
		BigDecimal balance = yuan(text(root, R.id.availableAmtTextView));
		BigDecimal[] terms = new BigDecimal[6];
		BigDecimal debt = BigDecimal.ZERO;
		for (int i = 0; i < 6; i++) {
			debt = debt.add(terms[i] = rowAmount(a, i));
		}
		tick(a, 0, 1);
		assertTrue(terms[0].add(terms[1]).compareTo(balance) < 0);
		assertEquals("0.00", text(root, R.id.payAmtTextView));
		tick(a, 2);
		assertEquals(0, terms[0].add(terms[1]).add(terms[2]).subtract(balance).compareTo(yuan(text(root, R.id.payAmtTextView))));
		a.findViewById(R.id.allCheckBox).performClick();
		idle();
		assertEquals(0, debt.subtract(balance).compareTo(yuan(text(root, R.id.payAmtTextView))));

		row(a, 0).findViewById(R.id.tv_item_money).performClick(); // term 1 is overdue: with its fine
		idle();
		View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(detail.findViewById(R.id.riskView).isShown());
		BigDecimal parts = BigDecimal.ZERO;
		for (int id : new int[]{R.id.principalTextView, R.id.interestsTextView, R.id.managementTextView, R.id.riskTextView}) {
			parts = parts.add(yuan(text(detail, id)));
		}
		assertEquals(0, parts.compareTo(yuan(text(detail, R.id.totalTextView))));
		assertEquals(0, terms[0].compareTo(yuan(text(detail, R.id.totalTextView))));
	}

	/** A settled loan still shows the card and the balance (its first load has no terms). */
	@Test
	public void settledLoanShowsCardAndBalance() {
		signIn("13800000001", "abc12345");
		MyRepaymentActivity a = open(MyRepaymentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyRepaymentActivity.class).putExtra("loanId", "HL2023020103")).get();
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.availableAmtTextView).equals("使用可用金额8,000.00元"));
		assertEquals("工商银行(尾号4567)", text(a.getWindow().getDecorView(), R.id.bankNameTextView));
	}

	/** Repaying is open from 05:00 to 21:59 device time, judged again each time the page comes back. */
	@Test
	public void repayTimeGate() {
		ActivityController<MyRepaymentActivity> c = myRepayment(23);
		MyRepaymentActivity a = c.get();
		tick(a, 0);
		View repay = a.findViewById(R.id.repaymentBtn);
		assertFalse("23:30 is closed", repay.isEnabled());
		int[] hours = {4, 5, 21, 22, 12};
		boolean[] open = {false, true, true, false, true};
		for (int i = 0; i < hours.length; i++) {
			clockAt(hours[i]);
			c.pause().resume();
			assertEquals(hours[i] + ":30", open[i], repay.isEnabled());
		}
	}

	/** Repayment result: 156 polls every 3 s while shown, 160 fails; 157 offers to repay again. Recharge result: 155 polls on. */
	@Test
	public void resultPollingCodes() throws Exception {
		MyRepaymentActivity a = myRepayment(12).get();
		ActivityController<RepaymentResultActivity> r = open(RepaymentResultActivity.class, new Intent(a, RepaymentResultActivity.class)
				.putExtra("param", LOAN).putExtra("from", 1).putExtra("type", 156).putExtra("terms", "1"));
		View root = r.get().getWindow().getDecorView();
		assertEquals("还款处理中", text(root, R.id.titleTextView));
		r.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Thread.sleep(300); // time for an answer, had a request gone out
		idle();
		assertFalse("no polling while hidden", loading(r.get()) || !"还款处理中".equals(text(root, R.id.titleTextView)));
		r.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		idleUntil(() -> "还款处理失败".equals(text(root, R.id.titleTextView)));
		assertTrue(text(root, R.id.hintTextView).startsWith("请联系客服"));

		RepaymentResultActivity failed = open(RepaymentResultActivity.class, new Intent(a, RepaymentResultActivity.class)
				.putExtra("param", "CZ1").putExtra("from", 2).putExtra("type", 157).putExtra("terms", "")).get();
		assertEquals("充值处理失败", text(failed.getWindow().getDecorView(), R.id.titleTextView));
		failed.findViewById(R.id.btn).performClick();
		assertTrue("再次还款 goes back", failed.isFinishing());
	}
}
