/*
 * Robolectric end-to-end tests of the house valuation screens. They sign in through the login
 * screen, drive real activities with clicks, typing, synthesised touch events and hand-delivered
 * activity results, and use idleUntil to wait while the app's requests reach the per-test API
 * server. Results are checked on screen and also read back from the server with api(). Each screen
 * hop goes through open or nextStarted, so every step depends on the previous screen having
 * started the expected activity. The private helpers pick a city and a completion year, find a
 * tab's list and its refresh layout, and build a pull-up gesture.
 */
package com.meldatra.house;

import static com.meldatra.house.PayTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.alibaba.fastjson.JSONArray;
import com.meldatra.house.ui.assessment.AssessmentEntryActivity;
import com.meldatra.house.ui.assessment.MyAssessmentActivity;
import com.meldatra.house.ui.assessment.MyAssessmentDetailActivity;
import com.meldatra.house.ui.assessment.ResultQueryActivity;
import com.meldatra.house.ui.assessment.SingleImageActivity;
import com.meldatra.house.ui.assessment.UploadAssessmentActivity;
import com.meldatra.house.ui.assessment.UploadHouseInfoActivity;
import com.meldatra.house.ui.common.SelectCityActivity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.web.JsCommunication;
import com.meldatra.house.ui.web.WebViewActivity;
import com.meldatra.house.utils.Md5Util;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

public class AssessmentTest extends AppTestBase {

	private static final String USER = "13800000001";
	private static final String NEW_USER = "13800000002";
	private static final String PASSWORD = "abc12345";
	/**
	 * Read once when the class loads. pickYear expects the year sheet's third row to be YEAR - 2,
	 * and the detail screen shows that same year.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

	@Test
	public void formValuationFromMyTabShowsInListAndDetail() {
		signIn(USER, PASSWORD);
		MainActivity main = myTab();
		main.findViewById(R.id.assessment_row).performClick();
		AssessmentEntryActivity entry = open(main, AssessmentEntryActivity.class);
		assertEquals(View.GONE, entry.findViewById(R.id.captureCertificateLayout).getVisibility());
		entry.findViewById(R.id.inputCertificateLayout).performClick();
		UploadHouseInfoActivity form = open(entry, UploadHouseInfoActivity.class);
		// The area 88.5 is what the price and lending figures asserted below are derived from.
		fill(form, "阳光花园", "5", "3", "20", "88.5");
		form.findViewById(R.id.query).performClick();
		// The form closes itself only once the server accepts the query, which marks the request
		// as finished.
		idleUntil(form::isFinishing);

		ResultQueryActivity result = open(form, ResultQueryActivity.class);
		assertEquals("询价中，请稍候", text(result, R.id.statusStr));
		result.findViewById(R.id.button).performClick();
		MyAssessmentActivity mine = open(result, MyAssessmentActivity.class);
		RecyclerView list = list(mine, 0);
		// Waits for both the adapter count and the laid-out children, because a row can be read
		// only after layout.
		idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
		// Newest first: 6,500,000 cents/m² × 88.5 m² = 575.25万, lending reference 70% = 402.675万.
		View row = list.getChildAt(0);
		assertEquals("北京 阳光花园", text(row, R.id.location));
		// The row shows whole 万 only, truncated: 575.25 shows as 575 and 402.675 as 402.
		assertEquals("575", text(row, R.id.all_price));
		assertEquals("402", text(row, R.id.amount));

		row.performClick();
		MyAssessmentDetailActivity detail = open(mine, MyAssessmentDetailActivity.class);
		// The detail screen loads on its own request, so the test waits for the price with its
		// unit before reading the other fields.
		idleUntil(() -> "575万元".equals(text(detail, R.id.mAllPriceView)));
		// 6,500,000 divided by 100 gives 65,000, shown with a thousands separator and two
		// decimals.
		assertEquals("65,000.00元/平米", text(detail, R.id.mPerPriceView));
		assertEquals("北京 阳光花园", text(detail, R.id.mLocationView));
		assertEquals("5栋", text(detail, R.id.mHouseNumberView));
		assertEquals("3层", text(detail, R.id.mFloorView));
		assertEquals("20层", text(detail, R.id.mAllFloorView));
		// The typed 88.5 is shown with two decimals.
		assertEquals("88.50平米", text(detail, R.id.mHouseSizeView));
		// The year tapped in pickYear, two before the current one.
		assertEquals((YEAR - 2) + "年", text(detail, R.id.mFinishView));
		assertEquals("402万", text(detail, R.id.mAmountView));
		detail.findViewById(R.id.info_hint_icon).performClick();
		// The info icon opens a dialog whose message text sits under R.id.message.
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.message).startsWith("估值结果根据所在城市的参考单价"));
		detail.findViewById(R.id.btn).performClick();
		Intent home = nextStarted(detail);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The bottom button leads home: a MainActivity intent whose tab_code extra selects the
		// home tab.
		assertEquals("home", home.getStringExtra("tab_code"));
	}

	@Test
	public void pendingDetailShowsTheValuationAfterPullToRefresh() {
		signIn(USER, PASSWORD);
		MyAssessmentActivity mine = Robolectric.buildActivity(MyAssessmentActivity.class).setup().get();
		((TabLayout) mine.findViewById(R.id.mTabLayout)).getTabAt(1).select();
		// Tab 1 lists valuations in progress. This user already has one there before the test
		// starts.
		RecyclerView list = list(mine, 1);
		idleUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		MyAssessmentDetailActivity detail = open(mine, MyAssessmentDetailActivity.class);
		// A pending detail shows a placeholder in the price field and hides the lending-amount
		// row.
		idleUntil(() -> "询值中".equals(text(detail, R.id.mAllPriceView)));
		assertEquals(View.GONE, detail.findViewById(R.id.rlAmountView).getVisibility());

		// Meanwhile the photos are valued (Beijing, 88.5 m²); a pull from the top shows the result in full.
		server.valuePhotos(USER, 3, "110100", 8850);
		// PayTest.drag gestures on the detail's refresh layout so that its top refresh reloads the
		// detail.
		drag(detail.findViewById(R.id.swipe_refresh_layout), 800);
		idleUntil(() -> "575万元".equals(text(detail, R.id.mAllPriceView)));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rlPerPriceView).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rlAmountView).getVisibility());
		// Once valued, the bottom button switches to the loan action.
		assertEquals("立即借款", text(detail, R.id.btn));
	}

	@Test
	public void photoUploadOfTwoPicturesMakesOneValuation() throws Exception {
		UploadAssessmentActivity upload = galleryFromTheUploadScreen();
		GridView grid = upload.findViewById(R.id.gridView);
		Intent pick = nextStarted(upload);
		// Blank files of 2000 and 3000 bytes in the cache dir, returned as ClipData the way a
		// multi-select pick comes back.
		ClipData clip = ClipData.newRawUri("p", picture("p1.jpg", 2000));
		clip.addItem(new ClipData.Item(picture("p2.jpg", 3000)));
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, picked);
		// Three cells: cell 0 stays the add cell and the two pictures take cells 1 and 2.
		idleUntil(() -> grid.getChildCount() == 3);
		// With two pictures already, tapping the add cell again is refused with a toast. The cap
		// is two.
		grid.performItemClick(null, 0, 0);
		assertEquals("最多上传2张图片", ShadowToast.getTextOfLatestToast());

		upload.findViewById(R.id.upload).performClick();
		// The screen closes when the upload succeeds and then starts the result screen.
		idleUntil(upload::isFinishing);
		assertEquals(ResultQueryActivity.class.getName(), nextStarted(upload).getComponent().getClassName());
		for (int cell = 1; cell <= 2; cell++) {
			assertEquals("上传成功", text(grid.getChildAt(cell), R.id.hint));
		}
		// Both pictures joined one new photo valuation (the seed user had one in progress already).
		JSONArray processing = api("/app/ajax/account/xz/list", "curPage", "0", "pageNum", "10", "status", "1")
				.getJSONObject("data").getJSONArray("list");
		// Two in progress, not three: both pictures were sent as one valuation.
		assertEquals(2, processing.size());
	}

	@Test
	public void singlePickedPhotoThatGotAnUnreadableReplyIsSentAgain() throws Exception {
		UploadAssessmentActivity upload = galleryFromTheUploadScreen();
		GridView grid = upload.findViewById(R.id.gridView);
		// One picture picked comes back as the result's data, without ClipData.
		shadowOf(upload).receiveResult(nextStarted(upload), Activity.RESULT_OK, new Intent().setData(picture("p1.jpg", 2000)));
		// Two cells: the add cell plus the one picture.
		idleUntil(() -> grid.getChildCount() == 2);

		// A network's login page answers the upload with 200 and HTML: the picture is marked failed.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads the whole request body before answering so the client's upload completes. Every
		// path gets the same HTML page with status 200.
		portal.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] page = "<html>请先登录网络</html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		portal.start();
		// The upload that follows goes to this server because server.url now points at its port.
		System.setProperty("server.url", "http://127.0.0.1:" + portal.getAddress().getPort());
		upload.findViewById(R.id.upload).performClick();
		// The screen stays open on failure, so the upload button becoming enabled again marks the
		// attempt as over.
		idleUntil(() -> upload.findViewById(R.id.upload).isEnabled());
		portal.stop(0);
		assertEquals("上传失败", text(grid.getChildAt(1), R.id.hint));

		// The retry sends it: the user's photo valuations in progress are the seed's one and this.
		System.setProperty("server.url", server.url());
		// The same picture is sent again, now to the real test server.
		upload.findViewById(R.id.upload).performClick();
		idleUntil(upload::isFinishing);
		assertEquals(2, api("/app/ajax/account/xz/list", "curPage", "0", "pageNum", "10", "status", "1")
				.getJSONObject("data").getJSONArray("list").size());
	}

	@Test
	public void viewerDownloadsBridgePictureOnceAndRefusesEmptyUrl() throws Exception {
		signIn(USER, PASSWORD);
		MainActivity main = myTab();
		main.findViewById(R.id.my_loan_row).performClick();
		WebViewActivity web = open(main, WebViewActivity.class);
		idleUntil(() -> web.findViewById(R.id.web_view) != null);
		// Fetches the page's JavaScript bridge registered under the name android, and calls it
		// directly as page script would.
		JsCommunication bridge = (JsCommunication) shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("android");
		String url = server.url() + "/stub/img/c7000b.png";
		// The cache file is named by the MD5 hex of the picture URL plus .jpg, inside
		// PIC_DIR_PATH.
		File cached = new File(SydApp.PIC_DIR_PATH + Md5Util.md5Hex(url) + ".jpg");

		bridge.showPictures("{\"url\":\"" + url + "\"}");
		SingleImageActivity viewer = open(web, SingleImageActivity.class);
		// Waits for both the saved file and the hidden progress view, since the download finishes
		// off the main thread.
		idleUntil(() -> cached.exists() && viewer.findViewById(R.id.progress).getVisibility() == View.GONE);
		byte[] png = Files.readAllBytes(cached.toPath());
		// A PNG file starts with one non-ASCII byte followed by the letters PNG, so bytes 1 to 3
		// confirm the saved content is the served PNG.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
		// A second look comes from the cache at once.
		bridge.showPictures("{\"url\":\"" + url + "\"}");
		// With the file cached, the progress is already gone right after setup, without any
		// idling.
		assertEquals(View.GONE, open(web, SingleImageActivity.class).findViewById(R.id.progress).getVisibility());
		// The picture can't be saved (a file stands where its folder goes): the viewer tells, its progress ends.
		File folder = new File(SydApp.PIC_DIR_PATH);
		// Deletes the cached file, then the now-empty folder, then puts a plain file at the
		// folder's path so saving fails. assertTrue needs each step to succeed, and && runs them
		// in this order.
		assertTrue(cached.delete() && folder.delete() && folder.createNewFile());
		bridge.showPictures("{\"url\":\"" + url + "\"}");
		SingleImageActivity failed = open(web, SingleImageActivity.class);
		idleUntil(() -> failed.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());

		bridge.showPictures("{\"url\":\"\"}");
		// An empty URL makes the viewer finish during setup and show a toast.
		assertTrue(open(web, SingleImageActivity.class).isFinishing());
		assertEquals("图片地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void formChecksFieldsInScreenOrderAndServerRefusal() {
		signIn(USER, PASSWORD);
		UploadHouseInfoActivity form = Robolectric.buildActivity(UploadHouseInfoActivity.class).setup().get();
		// With nothing filled, the first check is the city, which is the first field in screen
		// order.
		expectToast(form, "请选择城市");
		pickCity(form, "北京");
		// Spaces alone count as no community name.
		type(form, R.id.communityInput, "  ");
		expectToast(form, "请输入小区名称");
		type(form, R.id.communityInput, "阳光花园");
		expectToast(form, "请输入楼栋号");
		type(form, R.id.buildingNumberInput, "5");
		expectToast(form, "请输入所在楼层");
		type(form, R.id.whichFloor, "3");
		expectToast(form, "请输入总楼层");
		// 0 passes the client's checks and is refused only by the server below.
		type(form, R.id.totalFloor, "0");
		expectToast(form, "请输入建筑面积");
		// A lone dot is not empty but is not a number either, so it gets a different toast than an
		// empty area.
		type(form, R.id.areaInput, ".");
		expectToast(form, "建筑面积不符合规范");
		type(form, R.id.areaInput, "88");
		expectToast(form, "请输入竣工年份");
		pickYear(form);
		// All filled: the server refuses a total floor of 0 and the form stays open.
		form.findViewById(R.id.query).performClick();
		// The server's refusal arrives asynchronously, so the test waits for its toast text.
		idleUntil(() -> "面积和总楼层应大于0".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertNull(nextStarted(form));
		// Reset empties the form, city and year included.
		form.findViewById(R.id.mResetView).performClick();
		assertEquals("", text(form, R.id.areaInput));
		assertEquals("请选择", text(form, R.id.yearInput));
		// Reset also cleared the city, so the first check fails again.
		expectToast(form, "请选择城市");
	}

	@Test
	public void houseSizeIsSentInHundredthsOfSquareMetre() {
		signIn(NEW_USER, PASSWORD);
		// Each area goes through a fresh form, because the form closes after a successful query.
		for (String area : new String[] {"89", "88.5", "88.123"}) {
			UploadHouseInfoActivity form = Robolectric.buildActivity(UploadHouseInfoActivity.class).setup().get();
			fill(form, "小区" + area, "1", "2", "6", area);
			form.findViewById(R.id.query).performClick();
			idleUntil(form::isFinishing);
		}
		// The area keeps two decimals as typed ("88.123" stops at "88.12").
		JSONArray list = api("/app/ajax/account/xz/list", "curPage", "0", "pageNum", "10", "status", "2")
				.getJSONObject("data").getJSONArray("list");
		// The list is newest first: 88.123 becomes 8812, 88.5 becomes 8850 and 89 becomes 8900
		// hundredths of a square metre.
		assertEquals(8812, list.getJSONObject(0).getIntValue("houseSize"));
		assertEquals(8850, list.getJSONObject(1).getIntValue("houseSize"));
		assertEquals(8900, list.getJSONObject(2).getIntValue("houseSize"));
	}

	@Test
	public void listsShowEmptyTextPerTabAndPageByTen() {
		signIn(NEW_USER, PASSWORD);
		MyAssessmentActivity mine = Robolectric.buildActivity(MyAssessmentActivity.class).setup().get();
		// One empty text for each of the three tabs, in tab order.
		String[] empty = {"暂无询值成功信息", "暂无询值信息", "暂无询值失败信息"};
		for (int tab = 0; tab < 3; tab++) {
			((TabLayout) mine.findViewById(R.id.mTabLayout)).getTabAt(tab).select();
			View page = mine.getMFragmentList().get(tab).getView();
			// Each tab's page loads on its own after it is selected, so the test waits for its
			// empty view.
			idleUntil(() -> page.findViewById(R.id.mEmptyView).getVisibility() == View.VISIBLE);
			assertEquals(empty[tab], text(page, R.id.mEmptyTextView));
		}

		// Twelve valuations posted straight to the server, each of which must answer errorCode 0.
		// Twelve is more than one page of ten. houseSize 5000 is 50.00 square metres in
		// hundredths.
		for (int i = 0; i < 12; i++) {
			assertEquals(0, api("/app/ajax/account/xz/formQuery", "houseLocationValue", "110100", "locationInfo", "楼" + i,
					"buildingNumber", "1", "buildingFloor", "1", "buildingAllFloor", "6", "houseSize", "5000", "finishTime", "2000")
					.getIntValue("errorCode"));
		}
		// A new screen, so the list loads these valuations from the first page.
		mine = Robolectric.buildActivity(MyAssessmentActivity.class).setup().get();
		RecyclerView list = list(mine, 0);
		View emptyView = mine.getMFragmentList().get(0).getView().findViewById(R.id.mEmptyView);
		idleUntil(() -> list.getAdapter().getItemCount() == 10);
		pullUp(list);
		// The second page adds two rows, and the test also waits for the bottom refresh to end
		// before pulling again.
		idleUntil(() -> list.getAdapter().getItemCount() == 12 && !refreshLayout(list).isRefreshing());
		assertEquals(View.GONE, emptyView.getVisibility());
		// The next page is empty: the rows stay, no empty text, and no further load-more is offered.
		pullUp(list);
		// After an empty page the layout is switched to top pulls only. That switch is what the
		// test waits for as the end of the load.
		idleUntil(() -> refreshLayout(list).getSupportDirection() == SwipeRefreshLayoutDirection.TOP);
		assertEquals(12, list.getAdapter().getItemCount());
		assertEquals(View.GONE, emptyView.getVisibility());
	}

	// --- helpers ---

	/** The main screen on the My tab, signed in. */
	private static MainActivity myTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_my).performClick();
		// The My tab builds its rows after the click, so the test waits until the valuation row is
		// shown.
		idleUntil(() -> main.findViewById(R.id.assessment_row) != null && main.findViewById(R.id.assessment_row).isShown());
		return main;
	}

	/** Opens the activity that {@code from} started, checking it is of the given class. */
	/** Fills the form as a user: Beijing, the given fields, and the third year of the list. */
	private static void fill(UploadHouseInfoActivity form, String community, String building, String floor, String total, String area) {
		pickCity(form, "北京");
		type(form, R.id.communityInput, community);
		type(form, R.id.buildingNumberInput, building);
		type(form, R.id.whichFloor, floor);
		type(form, R.id.totalFloor, total);
		type(form, R.id.areaInput, area);
		pickYear(form);
	}

	/** Types key by key, so input filters see each character. */
	private static void expectToast(UploadHouseInfoActivity form, String toast) {
		// Clicking query runs the form's checks, and the newest toast must be the expected
		// message.
		form.findViewById(R.id.query).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static void pickCity(UploadHouseInfoActivity form, String name) {
		form.findViewById(R.id.cityInput).performClick();
		Intent request = nextStarted(form);
		// The city screen is built from the form's own request intent, so its result answers that
		// request.
		SelectCityActivity cities = Robolectric.buildActivity(SelectCityActivity.class, request).setup().get();
		RecyclerView list = cities.findViewById(R.id.list);
		idleUntil(() -> list.getChildCount() > 0);
		// Only laid-out rows are searched, so the city must be visible without scrolling.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.title))) {
				list.getChildAt(i).performClick();
			}
		}
		assertTrue(cities.isFinishing());
		// Robolectric does not route results between separately built activities, so the city
		// screen's result is handed to the form by hand.
		shadowOf(form).receiveResult(request, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals(name, text(form, R.id.cityInput));
	}

	/** Taps the third row (two years ago) of the completion-year sheet. */
	private static void pickYear(UploadHouseInfoActivity form) {
		form.findViewById(R.id.yearInput).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals("竣工年份", text(sheet, R.id.choice_title));
		RecyclerView years = sheet.findViewById(R.id.list);
		// More than two children are needed so that index 2 exists.
		idleUntil(() -> years.getChildCount() > 2);
		View row = years.getChildAt(2);
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the row's centre, dispatched to the RecyclerView, so the list's own
		// touch handling sees a real tap.
		years.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		years.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(String.valueOf(YEAR - 2), text(form, R.id.yearInput));
	}

	private static RecyclerView list(MyAssessmentActivity mine, int tab) {
		return mine.getMFragmentList().get(tab).getView().findViewById(R.id.mRecyclerView);
	}

	private static SwipeRefreshLayout refreshLayout(RecyclerView list) {
		// Three parents up: the list's container, the support layout onFinishInflate moved it
		// into, and then this refresh layout.
		return (SwipeRefreshLayout) ((View) list.getParent()).getParent().getParent();
	}

	/** Scrolls to the end of the list and pulls up, as a finger would. */
	private static void pullUp(RecyclerView list) {
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		// The bottom pull fires only when the content cannot scroll further down, so the test
		// waits for that first.
		idleUntil(() -> !list.canScrollVertically(1));
		SwipeRefreshLayout layout = refreshLayout(list);
		float x = layout.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down at y=400 and a move to y=100 is 300 pixels upward, which must exceed the scaled
		// touch slop for the bottom pull to fire.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 100, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 100, 0));
	}

	/** Signed in, the user taps the upload screen's add cell and picks the gallery from its sheet. */
	private static UploadAssessmentActivity galleryFromTheUploadScreen() {
		signIn(USER, PASSWORD);
		UploadAssessmentActivity upload = Robolectric.buildActivity(UploadAssessmentActivity.class).setup().get();
		((GridView) upload.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		// Choosing the gallery starts the pick intent that the tests then read with nextStarted.
		ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
		return upload;
	}

	private static Uri picture(String name, int size) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// Zero-filled bytes of the given size. The content is not a real image, and the two
		// pictures differ only in size.
		Files.write(file.toPath(), new byte[size]);
		return Uri.fromFile(file);
	}
}
