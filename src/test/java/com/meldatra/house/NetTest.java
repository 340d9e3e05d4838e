/*
 * Robolectric tests of the network layer, in two groups: jobs that press the buttons of
 * RxJavaDemoActivity or drive the main and message screens against the inherited server, and rules
 * checked by building NetRequest streams directly. Results arrive off the test's own flow, so each
 * test waits through idleUntil on a condition it can read: toasts, entries logged under TAG,
 * dialogs, started intents or a done flag. click clears the toast and log records before each
 * press, so logged counts only what the latest button produced. run subscribes to a stream and
 * collects its items, with the throwable last when the stream fails.
 */
package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.entity.MainCategory;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.MultipartFile;
import com.meldatra.house.net.NetException;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.ProgressResult;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.ui.RxJavaDemoActivity;
import com.meldatra.house.ui.common.DowntimeActivity;
import com.meldatra.house.ui.common.LogoutDialogActivity;
import com.meldatra.house.ui.message.MessageCenterActivity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.utils.SpHelper;
import com.meldatra.house.widget.refresh.SwipeRefreshLayout;
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import okhttp3.Response;

public class NetTest extends AppTestBase {

	/**
	 * logged() reads only entries under this tag, so the demo page's results must be logged with
	 * it for any count to move.
	 */
	private static final String TAG = "RxJavaDemoActivity";
	/**
	 * Asking ParserFunction for a plain String yields the response body as text with no JSON
	 * mapping, as the parse-error test checks.
	 */
	private static final TypeReference<String> STRING = new TypeReference<String>() {};

	// ---- jobs

	@Test
	public void demoPageRequestButtons() throws Exception {
		ActivityController<RxJavaDemoActivity> controller = demo();
		RxJavaDemoActivity demo = controller.get();
		SwipeRefreshLayout refresh = demo.findViewById(R.id.refresh);

		// subscribe: the list arrives and is logged, then its divide by zero ends as the observer's error toast.
		click(demo, R.id.subscribe);
		// The toast is what the test waits for because the error ends the run; the logged list is
		// checked only after it.
		idleUntil(() -> ShadowToast.showedToast("网络异常，请稍后再试"));
		assertTrue(logged("HttpResult{errorCode=0") > 0);
		// Each observer the page creates leaves mObservers once its stream ends, here by error, so
		// an empty list shows nothing still holds a request.
		assertTrue(demo.mObservers.isEmpty());

		// subscribe1: a progress dialog while the request runs, the list logged.
		click(demo, R.id.subscribe1);
		// The dialog is taken right after the click, before any idling, because a later dialog
		// would become the latest one.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		idleUntil(() -> !progress.isShowing());
		assertTrue(logged("HttpResult{errorCode=0") > 0);
		// No toast at all means the success path showed no error message.
		assertEquals(0, ShadowToast.shownToastCount());

		// subscribe5 and a pull: the spinner runs until the list is in, then pulls both ways are on.
		click(demo, R.id.subscribe5);
		// The spinner is already on straight after the click, before the looper is idled.
		assertTrue(refresh.isRefreshing());
		idleUntil(() -> !refresh.isRefreshing());
		assertEquals(SwipeRefreshLayoutDirection.BOTH, refresh.getDirection());
		// Narrowing to TOP first makes the later BOTH check prove that the reload set the
		// direction again.
		refresh.setDirection(SwipeRefreshLayoutDirection.TOP);
		// The inner view's private listener is invoked by reflection, in place of a drag gesture,
		// to start the reload.
		ReflectionHelpers.<android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener>getField(refresh.getChildAt(0),
				"mListener").onRefresh();
		assertTrue(refresh.isRefreshing());
		idleUntil(() -> !refresh.isRefreshing());
		assertEquals(SwipeRefreshLayoutDirection.BOTH, refresh.getDirection());

		// upload: without the image on the storage root the run ends with its toast; with it, it goes up with
		// loanId and the server's answer is logged.
		File image = new File(Environment.getExternalStorageDirectory(), "IMG_20170713_185532_1.jpg");
		click(demo, R.id.upload);
		// The end-of-upload entry is logged on both paths, so it marks the end of each run
		// whatever the outcome.
		idleUntil(() -> logged("结束上传") > 0);
		assertTrue(ShadowToast.showedToast("图片不存在:" + image));
		image.getParentFile().mkdirs();
		// 5000 zero bytes are enough: the server echoes the size back, so "size":5000 in the log
		// ties the answer to this file.
		Files.write(image.toPath(), new byte[5000]);
		click(demo, R.id.upload);
		idleUntil(() -> logged("结束上传") > 0);
		assertTrue(ShadowToast.showedToast("图片上传成功---0"));
		assertTrue(logged("\"loanId\":\"test\"") > 0 && logged("\"size\":5000") > 0);
		assertTrue(demo.mObservers.isEmpty());
	}

	@Test
	public void demoPageChainedButtons() {
		RxJavaDemoActivity demo = demo().get();
		SwipeRefreshLayout refresh = demo.findViewById(R.id.refresh);

		// subscribe2: the response waits 1 s on another thread, then reaches the business map; the dialog closes.
		click(demo, R.id.subscribe2);
		Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil(() -> !progress.isShowing());
		// Exactly two log entries containing the text come from this one click.
		assertEquals(2, logged("123"));
		// Moves the main looper clock on 1.5 s so subscribe2's timed disposal runs before the next
		// button is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		// subscribe3: zip waits for both requests (the second 2 s late): toasts 1 and 2, then onNext 1.
		click(demo, R.id.subscribe3);
		// zip emits only once both sources have, so onNext:1 in the log means both toasts were
		// shown already.
		idleUntil(() -> logged("onNext:1") > 0);
		assertTrue(ShadowToast.showedToast("1") && ShadowToast.showedToast("2"));

		// subscribe4: the second request starts after the first ("go 2").
		click(demo, R.id.subscribe4);
		Dialog progress4 = ShadowDialog.getLatestDialog();
		// Both conditions are waited for together: the second request's toast and the dialog
		// having closed.
		idleUntil(() -> ShadowToast.showedToast("2") && !progress4.isShowing());
		assertTrue(ShadowToast.showedToast("1") && ShadowToast.showedToast("go 2"));

		// subscribe6: the same chain drives the refresh layout, which ends allowing top pulls only.
		click(demo, R.id.subscribe6);
		assertTrue(refresh.isRefreshing());
		idleUntil(() -> !refresh.isRefreshing());
		assertTrue(ShadowToast.showedToast("1") && ShadowToast.showedToast("go 2") && ShadowToast.showedToast("2"));
		// Unlike subscribe5, which leaves BOTH directions on.
		assertEquals(SwipeRefreshLayoutDirection.TOP, refresh.getDirection());
		assertTrue(demo.mObservers.isEmpty());
	}

	@Test
	public void staleTokenOpensOneSessionExpiredDialogWhoseConfirmLogsTheMyTabOut() {
		signIn("13800000001", "abc12345");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				AppHelper.makeMainIntent(RuntimeEnvironment.getApplication()).putExtra("tab_code", "my")).setup();
		// The header is waited for so the My tab is drawn with the signed-in user before the token
		// is changed.
		idleUntil(() -> main.get().findViewById(R.id.hx_header).isShown());
		// the server no longer knows the token: the message centre's requests answer 401
		SpHelper.setXAuthToken("stale-token");
		main.get().findViewById(R.id.message_row).performClick();
		// The message centre is built from the intent the row click started, so its own requests
		// meet the 401 answers.
		Robolectric.buildActivity(MessageCenterActivity.class, nextStarted(main.get())).setup();
		// Several requests fail, yet startedOnce demands a single logout screen.
		Intent logout = startedOnce(LogoutDialogActivity.class);
		// Starting an activity from the application context, not an activity, requires
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((logout.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The 401 is handled by the dialog alone, without the generic network error toast.
		assertFalse(ShadowToast.showedToast("网络异常，请稍后再试"));

		LogoutDialogActivity dialogActivity = Robolectric.buildActivity(LogoutDialogActivity.class, logout).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(User.isLogin());
		Intent mainIntent = nextStarted(dialogActivity);
		assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
		assertTrue(dialogActivity.isFinishing());
		// The existing main screen gets the new intent and a pause and resume, so the My tab
		// redraws in its signed-out state.
		main.newIntent(mainIntent).pause().resume();
		idleUntil(() -> main.get().findViewById(R.id.login_tv).isShown());
		assertFalse(main.get().findViewById(R.id.name_tv).isShown() || main.get().findViewById(R.id.security_row).isShown());
	}

	@Test
	public void maintenanceOpensOneDowntimeScreenWithTheMessage() {
		// Puts the inherited server into maintenance with this message; the main screen's first
		// requests meet it on setup.
		server.setMaintenance("系统升级中，预计22:00恢复");
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent downtime = startedOnce(DowntimeActivity.class);
		assertFalse(ShadowToast.showedToast("网络异常，请稍后再试"));
		DowntimeActivity screen = Robolectric.buildActivity(DowntimeActivity.class, downtime).setup().get();
		assertEquals("系统升级中，预计22:00恢复", ((TextView) screen.findViewById(R.id.message)).getText().toString());
	}

	// ---- rules

	@Test
	public void postSendsFormGetSendsQueryTokenBothWaysAndServerUrlRewrites() throws Exception {
		// Thread-safe because the handler adds from the HTTP server's thread while the test reads
		// from its own.
		List<String> seen = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, read back for host.
		HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		capture.createContext("/", ex -> {
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			// Each request is recorded as one line: method, decoded URI, Host, Content-Type,
			// decoded body and token header; absent headers print as null.
			seen.add(ex.getRequestMethod() + " " + URLDecoder.decode(ex.getRequestURI().toString(), "UTF-8") + " "
					+ ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
					+ URLDecoder.decode(body, "UTF-8") + " token=" + ex.getRequestHeaders().getFirst("x-auth-token"));
			// The smallest success envelope, plus a new token header so the client's token update
			// can be checked.
			byte[] answer = "{\"errorCode\":0,\"errorMessage\":\"\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("x-auth-token", "fresh-token");
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		capture.start();
		String host = "127.0.0.1:" + capture.getAddress().getPort();
		try {
			// With server.url set, the scheme, host and port of any request URL are replaced by it
			// while the path and query stay, as the first two requests show.
			System.setProperty("server.url", "http://" + host);
			SpHelper.setXAuthToken("old-token");
			text(NetRequest.create("https://api.house.example/app/x?a=1", STRING).addParameter("city", "北京"));
			// Trace: a POST to the external URL arrives at the capture host as /app/x?a=1, with
			// city form-encoded in the body and the stored old token in the header.
			assertEquals("POST /app/x?a=1 " + host + " application/x-www-form-urlencoded city=北京 token=old-token", seen.get(0));
			// The token from the response header replaces the stored one.
			assertEquals("fresh-token", SpHelper.getXAuthToken());

			text(NetRequest.create("https://app.lender.example:8443/app/y", STRING).method("GET").noUserInfo()
					.addParameter("city", "北京"));
			// A GET moves city into the query; with no body, Content-Type prints as null and the
			// body as nothing (two spaces), and noUserInfo leaves out the token header, so it
			// prints null.
			assertEquals("GET /app/y?city=北京 " + host + " null  token=null", seen.get(1));

			System.clearProperty("server.url");
			text(NetRequest.create("http://" + host + "/as/written", STRING));
			// With the property cleared, the URL is used as written.
			assertTrue(seen.get(2).startsWith("POST /as/written " + host + " "));
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			capture.stop(0);
		}
	}

	@Test
	public void multipartUploadReportsProgressThenOneOver() throws Exception {
		File file = File.createTempFile("upload", ".jpg");
		// 300,000 zero bytes, large enough that several progress events are reported.
		Files.write(file.toPath(), new byte[300_000]);
		List<ProgressResult<Response>> events = new ArrayList<>();
		List<Object> out = run(NetRequest.create("https://img.uploads.example/fjj/ajax/image/upload",
				new TypeReference<HttpResult<JSONObject>>() {})
				.addParameter("loanId", "L7")
				.addMultipart("img", new MultipartFile("img", "house.jpg", "image/*", file))
				.build()
				.doOnNext(p -> {
					// Only events seen on the main looper are kept, so the checks below describe
					// what a UI observer receives.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						events.add(p);
					}
				})
				.compose(new ParserFunction<HttpResult<JSONObject>>()));

		// The last kept event must be OVER, and every event before it REQUEST with strictly
		// growing byte counts.
		ProgressResult<Response> last = events.get(events.size() - 1);
		assertEquals(ProgressResult.NetStatus.OVER, last.getType());
		assertTrue(events.size() > 2);
		long bytes = 0;
		for (ProgressResult<Response> p : events.subList(0, events.size() - 1)) {
			assertEquals(ProgressResult.NetStatus.REQUEST, p.getType());
			assertTrue(p.getBytes() > bytes);
			bytes = p.getBytes();
		}
		// The final REQUEST event reports exactly the content length, so the body was fully sent
		// before OVER.
		assertEquals(events.get(events.size() - 2).getContentLength(), bytes);
		// More than the file's 300,000 bytes because the multipart body also carries the
		// boundaries, part headers and the loanId field.
		assertTrue(bytes > 300_000);
		// The parsed item is a NetResponse whose result is the HttpResult; its data is the
		// server's echo of the upload.
		JSONObject data = ((HttpResult<JSONObject>) ((com.meldatra.house.net.NetResponse<?>) out.get(0)).getResult()).getData();
		assertEquals("L7", data.getString("loanId"));
		assertEquals("house.jpg", data.getString("fileName"));
		assertEquals(300_000, data.getLongValue("size"));
	}

	@Test
	public void parseErrorIsNetExceptionCode2AndStringTypeGetsRawBody() {
		String url = "https://www.app.example/app/static/static/esposeJs/calculator.js";
		List<Object> out = run(NetRequest.create(url, new TypeReference<HttpResult<List<MainCategory>>>() {}).build()
				.compose(new ParserFunction<HttpResult<List<MainCategory>>>()));
		NetException e = (NetException) out.get(0);
		// A body that is not the expected JSON ends the stream with NetException code 2, carrying
		// the request URL.
		assertEquals(2, e.getCode());
		assertEquals(url, e.getUrl());

		out = text(NetRequest.create(url, STRING));
		// The same URL read as String gives the file's raw text, checked by its first characters.
		assertTrue(((com.meldatra.house.net.NetResponse<String>) out.get(0)).getResult().startsWith("// Stand-in"));
	}

	@Test
	public void nonZeroErrorCodeStillReachesOnSuccess() {
		String url = "https://img.uploads.example/fjj/ajax/image/upload";
		// No image is sent, so the server answers with error code 1 and a message;
		// BusinessFunction still calls onSuccess with it.
		List<Object> typed = run(NetRequest.create(url, new TypeReference<HttpResult<JSONObject>>() {}).addParameter("loanId", "L7")
				.build().compose(new ParserFunction<>()).map(new BusinessFunction<HttpResult<JSONObject>, String>() {
					@Override
					public String onSuccess(HttpResult<JSONObject> result) {
						toastErrorMessage();
						return getErrorCode() + ":" + result.getErrorMessage();
					}
				}));
		// getErrorCode returns the envelope's code, giving "1:" plus the message, and
		// toastErrorMessage shows that message as the latest toast.
		assertEquals("1:请选择图片", typed.get(0));
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());

		// Parsing into a bare JSONObject, with no HttpResult type, still lets getErrorCode report
		// 1.
		List<Object> raw = run(NetRequest.create(url, new TypeReference<JSONObject>() {}).build()
				.compose(new ParserFunction<>()).map(new BusinessFunction<JSONObject, Integer>() {
					@Override
					public Integer onSuccess(JSONObject result) {
						return getErrorCode();
					}
				}));
		assertEquals(1, raw.get(0));
	}

	@Test
	public void observersLeaveTheirListWhenDisposedOrDone() throws Exception {
		List<BaseObserver> list = new ArrayList<>();
		PublishSubject<Object> source = PublishSubject.create();
		// A BaseObserver adds itself to the given list on subscribe.
		BaseObserver<Object> disposed = source.subscribeWith(new BaseObserver<>(list));
		BaseObserver<Object> completed = source.take(1).subscribeWith(new BaseObserver<>(list));
		// The error arrives during subscribe and removes the observer at once, so the size of 3
		// counts disposed, completed and kept.
		BaseObserver<Object> failed = Observable.error(new NetException(0, "u", "x", null)).subscribeWith(new BaseObserver<>(list));
		BaseObserver<Object> kept = source.subscribeWith(new BaseObserver<>(list));
		assertEquals(3, list.size());
		assertFalse(list.contains(failed));
		// take(1) completes after one item, which removes the second observer from the list.
		source.onNext(1);
		disposed.dispose();
		// disposeWithNoRemove stops the observer but leaves its entry, so exactly one entry, kept,
		// remains.
		kept.disposeWithNoRemove();
		assertEquals(1, list.size());
		assertTrue(list.contains(kept) && kept.isDisposed() && disposed.isDisposed() && completed.isDisposed());
		// All three source subscribers are disposed or done, so the subject has none left.
		assertFalse(source.hasObservers());

		// The demo page's subscribe2 disposes its observer 1.5 s on: a result still pending then is dropped.
		ActivityController<RxJavaDemoActivity> controller = demo();
		RxJavaDemoActivity demo = controller.get();
		// Counted first because the page may already hold observers after setup.
		int before = demo.mObservers.size();
		click(demo, R.id.subscribe2);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(before + 1, demo.mObservers.size());
		idleUntil(() -> logged("123") == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(progress.isShowing());
		assertEquals(before, demo.mObservers.size());
		// A real-time sleep, since the delayed response comes on another thread; the idle then
		// delivers anything posted, and the count staying 1 shows the late result was dropped.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, logged("123"));

		// Leaving the page disposes what is still running.
		click(demo, R.id.subscribe1);
		Dialog progress1 = ShadowDialog.getLatestDialog();
		// Destroying the page disposes the running request, empties mObservers and closes its
		// dialog.
		controller.pause().stop().destroy();
		assertTrue(demo.mObservers.isEmpty());
		assertFalse(progress1.isShowing());
	}

	// ---- helpers

	private static ActivityController<RxJavaDemoActivity> demo() {
		ActivityController<RxJavaDemoActivity> controller = Robolectric.buildActivity(RxJavaDemoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RxJavaDemoActivity.class)).setup();
		// Idled so any work the page posts during setup is done before a test clicks.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static void click(RxJavaDemoActivity demo, int id) {
		// Clearing first makes toast and log checks see only what this click causes.
		ShadowToast.reset();
		ShadowLog.clear();
		demo.findViewById(id).performClick();
	}

	private static int logged(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
			// Counts matching entries, not occurrences: an entry that holds the text twice adds 1.
			n += item.msg.contains(text) ? 1 : 0;
		}
		return n;
	}

	/** The one activity of the class started through the application (as the net layer starts them) while requests fail. */
	private static Intent startedOnce(Class<?> screen) {
		List<Intent> found = new ArrayList<>();
		BooleanSupplier drain = () -> {
			// Takes every activity the application recorded as started, keeping only intents of
			// the requested class and throwing the rest away.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found.add(i);
				}
			}
			return !found.isEmpty();
		};
		// First waits until at least one is found.
		idleUntil(drain);
		int[] rounds = {0};
		// Then 50 more checks, each draining again, give a duplicate time to appear; rounds rises
		// only when drain is true, which after the first find is every time.
		idleUntil(() -> drain.getAsBoolean() && ++rounds[0] >= 50);
		assertEquals(1, found.size());
		return found.get(0);
	}

	private static List<Object> text(NetRequest request) {
		return run(request.build().compose(new ParserFunction<String>()));
	}

	/** Subscribes and idles until the stream ends: its items, then the error if any. */
	private static List<Object> run(Observable<?> observable) {
		List<Object> out = new CopyOnWriteArrayList<>();
		boolean[] done = new boolean[1];
		// On error the throwable is added before done is set, so a failed stream ends its list
		// with the exception.
		observable.subscribe(out::add, e -> {
			out.add(e);
			done[0] = true;
		}, () -> done[0] = true);
		idleUntil(() -> done[0]);
		return out;
	}

	private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
