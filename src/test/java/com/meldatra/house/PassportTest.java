/*
 * Robolectric tests of the account flows, run against the inherited server and helpers: each test
 * starts from the main screen's My tab or a signed-in state, taps through the screens with tap,
 * types into fields and waits through idleUntil on toasts, finishing activities or preference
 * values. Session state is read both from User and from SpHelper preferences, so some tests call
 * restart and then check what User reports. The remaining tests call PasswordValidator,
 * PasswordEncrypt and User's display-name rules directly.
 */
package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.hyphenate.chat.ChatClient;
import com.meldatra.house.component.update.DownloadDialogActivity;
import com.meldatra.house.easemob.EaseMobActivity;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.ui.SettingActivity;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.ui.passport.ChangePasswordActivity;
import com.meldatra.house.ui.passport.FillUserNameActivity;
import com.meldatra.house.ui.passport.LoginActivity;
import com.meldatra.house.ui.passport.PasswordEncrypt;
import com.meldatra.house.ui.passport.RegisterActivity;
import com.meldatra.house.ui.passport.SecurityCenterActivity;
import com.meldatra.house.ui.web.WebViewActivity;
import com.meldatra.house.utils.PasswordValidator;
import com.meldatra.house.utils.SpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyPair;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Login, register, password, real name, settings and the session, each from the My tab as a user goes.
 */
public class PassportTest extends AppTestBase {

	/** A new process: the user held in memory is gone, the preferences stay. */
	/** The main screen on its My tab. */
	private static ActivityController<MainActivity> myTab() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Idled after the tab click so the My tab has drawn before a test looks at its rows.
		main.get().findViewById(R.id.tab_my).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Taps the view and opens the screen it starts, which must be of the given class. */
	private static <T extends Activity> T tap(Activity on, int id, Class<T> expected) {
		on.findViewById(id).performClick();
		// Peeks, not pops, the application's record of started activities, so nextStarted can
		// still take the intent.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = nextStarted(on);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static void toastIs(String text) {
		// Only the latest toast is compared, so the wait ends when the expected message is the
		// newest.
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginFromMyTabWrongThenRight() {
		ActivityController<MainActivity> main = myTab();
		LoginActivity login = tap(main.get(), R.id.login_tv, LoginActivity.class);
		type(login, R.id.mobile, "13800000001");
		type(login, R.id.password, "wrong123");
		login.findViewById(R.id.login).performClick();
		toastIs("手机号或密码错误");
		// A refused login leaves the screen open and no user signed in.
		assertFalse(login.isFinishing());
		assertFalse(User.isLogin());

		type(login, R.id.password, "abc12345");
		login.findViewById(R.id.login).performClick();
		// A successful login finishes the login screen.
		idleUntil(login::isFinishing);
		assertEquals(10001, User.getInstance().getId());
		assertTrue(User.getInstance().isCUser());
		assertFalse(SpHelper.getXAuthToken().isEmpty());
		// back on the My tab: the name from the profile, the rows of a signed-in user
		main.pause().resume();
		idleUntil(() -> "张先生".equals(text(main.get(), R.id.name_tv)));
		assertEquals(View.GONE, main.get().findViewById(R.id.login_tv).getVisibility());
		// For this account the real-name row stays hidden, unlike the account in
		// realNameFromMyTab.
		assertEquals(View.GONE, main.get().findViewById(R.id.real_name_row).getVisibility());
	}

	@Test
	public void registerWithTheSmsCode() {
		LoginActivity login = tap(myTab().get(), R.id.login_tv, LoginActivity.class);
		RegisterActivity register = tap(login, R.id.register, RegisterActivity.class);
		type(register, R.id.mobile, "13900000009");
		register.findViewById(R.id.smsBtn).performClick();
		// The toast masks the middle four digits of the number.
		toastIs("验证码已发送至139****0009");
		type(register, R.id.sms_code, "12345");
		type(register, R.id.login_password, "pass1234");
		register.findViewById(R.id.submit).performClick();
		// A made-up code is refused and no user is signed in.
		toastIs("验证码错误或已过期");
		assertFalse(User.isLogin());

		// The code the server actually issued for this number.
		type(register, R.id.sms_code, server.lastSmsCode("13900000009"));
		register.findViewById(R.id.submit).performClick();
		idleUntil(register::isFinishing);
		assertTrue(User.isLogin());
		assertEquals(13900000009L, User.getInstance().getPhoneNumber());
		// the login screen closes with the registration
		shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		// the new user signs in with that password
		User.clearUser(login);
		// Signing in again from scratch shows the server stored the chosen password.
		signIn("13900000009", "pass1234");
	}

	@Test
	public void changePasswordFromSecurityCentre() {
		signIn("13800000001", "abc12345");
		SecurityCenterActivity security = tap(myTab().get(), R.id.security_row, SecurityCenterActivity.class);
		// Only checks that the real-name entry opens its screen; the security centre stays the
		// screen used next.
		tap(security, R.id.real_name_auth_layout, FillUserNameActivity.class);
		ChangePasswordActivity change = tap(security, R.id.password_layout, ChangePasswordActivity.class);
		assertEquals("当前帐户：13800000001", text(change, R.id.account));
		type(change, R.id.oldPassword, "abc99999");
		type(change, R.id.newPassword, "new12345");
		change.findViewById(R.id.save).performClick();
		// A wrong old password is refused and the screen stays open.
		toastIs("原密码错误");
		assertFalse(change.isFinishing());
		type(change, R.id.oldPassword, "abc12345");
		change.findViewById(R.id.save).performClick();
		idleUntil(change::isFinishing);
		User.clearUser(change);
		// Signing in with the new password shows the change reached the server.
		signIn("13800000001", "new12345");

		// a B user goes through the other portal
		User.clearUser(change);
		signIn("13800000003", "abc12345");
		assertFalse(User.getInstance().isCUser());
		// Built without an intent; the screen takes the signed-in B user from User.
		ChangePasswordActivity changeB = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(changeB, R.id.oldPassword, "abc99999");
		type(changeB, R.id.newPassword, "new12345");
		changeB.findViewById(R.id.save).performClick();
		toastIs("原密码错误");
		type(changeB, R.id.oldPassword, "abc12345");
		changeB.findViewById(R.id.save).performClick();
		idleUntil(changeB::isFinishing);
		User.clearUser(changeB);
		signIn("13800000003", "new12345");
	}

	@Test
	public void realNameFromMyTab() throws Exception {
		signIn("13800000002", "abc12345");
		ActivityController<MainActivity> main = myTab();
		// The row is waited for because it appears only once this account's profile has loaded.
		idleUntil(() -> main.get().findViewById(R.id.real_name_row).getVisibility() == View.VISIBLE);
		FillUserNameActivity fill = tap(main.get(), R.id.real_name_row, FillUserNameActivity.class);
		type(fill, R.id.real_name, "李四");
		type(fill, R.id.id_card, "310104198511120049");
		fill.findViewById(R.id.submit).performClick();
		// The first number fails the ID checksum; changing only its last digit makes it pass.
		toastIs("身份证号校验位有误");
		type(fill, R.id.id_card, "310104198511120048");
		fill.findViewById(R.id.submit).performClick();
		idleUntil(fill::isFinishing);
		main.pause().resume();
		// After verification the display name comes from the real name and sex.
		idleUntil(() -> "李女士".equals(text(main.get(), R.id.name_tv)));
		assertEquals(View.GONE, main.get().findViewById(R.id.real_name_row).getVisibility());
		// the real-name state survives a restart
		restart();
		// The real-name state is read back after restart, not from the earlier in-memory user.
		assertTrue(User.isRealName());
		assertEquals("李四", User.getInstance().getRealName());
	}

	@Test
	public void settingsShowVersionAndLogOut() {
		signIn("13800000001", "abc12345");
		ActivityController<MainActivity> main = myTab();
		// a chat login from the consult tab, which logout ends too
		main.get().findViewById(R.id.tab_consult).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.get().findViewById(R.id.consult_tv).performClick();
		// The chat client counts as logged in before the consult screen is checked.
		idleUntil(() -> ChatClient.getInstance().isLoggedInBefore());
		assertEquals(EaseMobActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
		main.get().findViewById(R.id.tab_my).performClick();

		SettingActivity settings = tap(main.get(), R.id.setting_row, SettingActivity.class);
		assertTrue(text(settings, R.id.version).startsWith("当前版本"));
		// Nothing is published yet, so the new-version mark is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.new_icon).getVisibility());
		WebViewActivity about = tap(settings, R.id.about_layout, WebViewActivity.class);
		assertTrue(about.getIntent().getStringExtra("url").endsWith("/cms/about.html"));
		// Publishing version 999 makes the version check open the download dialog and show the
		// mark.
		server.publishVersion(999, "9.9.9", false, "新版本", "修复问题");
		tap(settings, R.id.version_layout, DownloadDialogActivity.class);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.new_icon).getVisibility());

		assertEquals(View.VISIBLE, settings.findViewById(R.id.logout).getVisibility());
		settings.findViewById(R.id.logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(User.isLogin());
		// Logout ends the chat login too.
		assertFalse(ChatClient.getInstance().isLoggedInBefore());
		// The main-screen intent started from settings is fed to the existing main screen.
		main.newIntent(nextStartedOf(settings, "MainActivity")).pause().resume();
		idleUntil(() -> main.get().findViewById(R.id.login_tv).getVisibility() == View.VISIBLE);
		// logged out, settings offer no logout
		assertEquals(View.GONE, Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.logout).getVisibility());
	}

	@Test
	public void restartKeepsTheSession() throws Exception {
		signIn("13800000001", "abc12345");
		restart();
		ActivityController<MainActivity> main = myTab();
		idleUntil(() -> "张先生".equals(text(main.get(), R.id.name_tv)));
		// the home tab's unread check goes out with the kept token
		idleUntil(() -> SpHelper.getDefaultSharedPreferences().getBoolean("new_message", false));
		assertTrue(User.isLogin());
		// No logout screen was started, so the kept token was still accepted.
		assertEquals(null, nextStartedOf(main.get(), "LogoutDialogActivity"));
	}

	@Test
	public void anExpiredSessionIsCleared() throws Exception {
		signIn("13800000001", "abc12345");
		// The sign-in's profile refresh lands first: a restarted process has no request of the last one in flight.
		idleUntil(() -> "张三".equals(SpHelper.getDefaultSharedPreferences().getString("real_name", "")));
		// Expiry 1 ms in the past, committed synchronously so restart reads it.
		SpHelper.getDefaultSharedPreferences().edit().putLong("user_expire_time", System.currentTimeMillis() - 1).commit();
		restart();
		ActivityController<MainActivity> main = myTab();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.login_tv).getVisibility());
		assertFalse(User.isLogin());
		// The stored user id is reset to "-1" along with the session.
		assertEquals("-1", SpHelper.getDefaultSharedPreferences().getString("user_id", ""));
	}

	/** The first started activity whose class name ends with the name, or null. */
	private static Intent nextStartedOf(Activity on, String name) {
		for (Intent next = nextStarted(on); next != null; next = nextStarted(on)) {
			// endsWith lets a simple class name match the full component name.
			if (next.getComponent() != null && next.getComponent().getClassName().endsWith(name)) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void passwordValidatorBranches() {
		// RegisterActivity gives both the context for the dialogs and the password field for the
		// typing hints.
		Activity context = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Traced lengths: 7 characters are too short and 21 too long, while the 20 characters at
		// 661 pass, so 8 to 20 are accepted; letters only, digits only and a non-ASCII character
		// break the rule.
		String[][] refused = {{"", "请输入密码"}, {"abc1234", context.getString(R.string.password_length_error)},
				{"abc123456789012345678", context.getString(R.string.password_length_error)}, {"abc 12345", "请勿输入空格"},
				{"abcdefgh", "密码不符合规范"}, {"12345678", "密码不符合规范"}, {"abc1234中", "密码不符合规范"}};
		for (String[] c : refused) {
			assertFalse(c[0], PasswordValidator.checkPassword(context, c[0]));
			// Each refusal shows its message in a dialog; the latest dialog's message is compared.
			assertEquals(c[0], c[1], dialogMessage());
		}
		assertTrue(PasswordValidator.checkPassword(context, "abc~1234"));
		assertTrue(PasswordValidator.checkPassword(context, "a1p3j5v5v2o3u7y0l1x2"));
		assertTrue(PasswordValidator.checkPassword(context, "Ab1~`!@#$%^&*()-_=+;"));
		// ASCII symbols of every kind are accepted alongside a letter and a digit.
		assertTrue(PasswordValidator.checkPassword(context, "a1:|'\",./?><{}\\[]"));
		assertTrue(PasswordValidator.checkTradePassword(context, "!!!!!!"));
		assertFalse(PasswordValidator.checkTradePassword(context, "a1b2c"));
		// A trade password of 6 symbols passes while 5 characters fail with the 6-20 length
		// message.
		assertEquals("密码长度为6-20位", dialogMessage());
		// An empty string counts as all valid; one non-ASCII character fails it.
		assertTrue(PasswordValidator.isAllCharacterValid(""));
		assertFalse(PasswordValidator.isAllCharacterValid("ab中"));

		// the hint under the register password while typing
		String[][] hints = {{"ab 1", "请勿输入空格"}, {"ab中1", "请勿输入英文符号、字母、数字以外的字符"},
				{"abc123456789012345678", "密码长度不能超过20位"}, {"abc", context.getString(R.string.login_password_rule_hint)}};
		for (String[] h : hints) {
			type(context, R.id.login_password, h[0]);
			// The hint under the field changes as each value is typed; 3 valid characters show the
			// general rule.
			assertEquals(h[0], h[1], text(context, R.id.password_hint));
		}
	}

	@Test
	public void passwordEncryptRoundTripWithTheStandInKey() throws Exception {
		PasswordEncrypt[] got = new PasswordEncrypt[1];
		// Fetches the public key from the server; the result arrives asynchronously, hence the
		// wait.
		PasswordEncrypt.query(server.url() + "/app/ajax/passport/pubsign").subscribe(e -> got[0] = e);
		idleUntil(() -> got[0] != null);
		String first = got[0].encrypt("abc12345");
		String second = got[0].encrypt("abc12345");
		assertNotEquals("abc12345", first);
		// RSA with PKCS#1 v1.5 padding is randomized, so the same password encrypts differently
		// each time.
		assertNotEquals(first, second);
		Field keys = server.getClass().getDeclaredField("keys");
		keys.setAccessible(true);
		// The server's private key is read from its private keys field by reflection.
		Key privateKey = ((KeyPair) keys.get(server)).getPrivate();
		for (String encrypted : new String[]{first, second}) {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			// Each Base64 ciphertext decrypts back to the password with that key.
			assertEquals("abc12345", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8"));
		}
		// without a key there is no text to send
		assertNull(new PasswordEncrypt().encrypt("abc12345"));
	}

	@Test
	public void displayNameMasking() {
		User user = User.getInstance();
		// With nothing set, the display name is empty.
		assertEquals("", User.getDisplayName());
		user.setName("zhangsan");
		// An 8-character name keeps its first and last characters with 6 asterisks between.
		assertEquals("z******n", User.getDisplayName());
		user.setName("zhang@ex.com");
		// An e-mail keeps its domain; the 5-character local part becomes first, three asterisks,
		// last.
		assertEquals("z***g@ex.com", User.getDisplayName());
		user.setNickName("abcdefghij");
		// A nickname wins over the name; 10 characters are cut to the first 8 plus three dots.
		assertEquals("abcdefgh...", User.getDisplayName());
		user.setNickName("13912345678");
		// An 11-digit nickname is masked like a phone number: 3 digits, 5 asterisks, 3 digits.
		assertEquals("139*****678", User.getDisplayName());
		user.setPhoneNumber(13800000001L);
		// A phone number wins over the nickname.
		assertEquals("138*****001", User.getDisplayName());
		user.setRealName("张三");
		user.setSex(1);
		// Real name with sex 1 or 2 wins over the phone: the surname plus a title set by sex.
		assertEquals("张先生", User.getDisplayName());
		user.setSex(2);
		assertEquals("张女士", User.getDisplayName());
		user.setCompanyName("深圳市安居科技有限公司");
		// A company name wins over everything else and is shown whole.
		assertEquals("深圳市安居科技有限公司", User.getDisplayName());
	}
}
