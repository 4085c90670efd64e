/*
 * Walks each account job through the real screens against a local PlatformServer. Tests type into
 * fields, click buttons, follow started activities with next, and wait on the main looper until
 * Config, saved preferences, toasts or dialogs show the expected result. The helpers are static so
 * AccountRulesTest can reuse them.
 */
package com.solbebex.blc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.server.HttpClient;
import com.jalbedor.blc.util.MD5;
import com.jalbedor.blc.util.PublicMethod;

import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account's jobs from their starts: log in, register, passwords, profile, settings, messages, session expiry, leaving. */
public class AccountJobsTest extends AppTestBase {

	/** Starts the activity that from started last, as the host does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		// Idling first runs any posted work, so an activity started from a handler is already
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the intent from the given activity's shadow. If nothing was started it is null and
		// the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// setup() runs create, start and resume, so the returned activity is visible. The cast
			// to T is unchecked, so a wrong expected type fails only where the result is used.
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String toast() {
		// Null while no toast has been shown since the last reset.
		return ShadowToast.getTextOfLatestToast();
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives an empty string when there is no dialog yet or the latest one has no msg view, so
		// waitFor conditions on it never see null.
		return d == null || d.findViewById(R.id.msg) == null ? "" : text(d.getWindow().getDecorView(), R.id.msg);
	}

	/** The me tab's view, after a click on its tab button. */
	static View meTab(MainActivity main) {
		// Clicks the third tab button, whose fragment is fragments.get(2). Idling applies the
		// tab's fragment transaction before the view is read.
		main.findViewById(R.id.tab_rb_c).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.fragments.get(2).getView();
	}

	void logInThrough(LoginActivity login, String phone, String password) {
		type(login, R.id.user_et, phone);
		type(login, R.id.pwd_et, password);
		login.findViewById(R.id.login_bt).performClick();
		// Login completes on a background call, so the test waits for the flag rather than reading
		// it right after the click.
		waitFor(() -> Config.isLogin);
	}

	@Test
	public void autoLoginFromTheSavedNameAndPassword() {
		// Stores the hashed password, as login itself does, and skips the intro through isFrist.
		prefs().edit().putBoolean("isFrist", false).putString("username", PHONE).putString("password", MD5.encryption(PASSWORD))
				.putBoolean("auto_logon", true).commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Moves past the welcome screen's one-second delay, after which it starts MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		MainActivity main = next(welcome);
		waitFor(() -> Config.isLogin);
		View me = meTab(main);
		// The balance is fetched after auto-login, so the test waits for the seeded account's
		// balance, written as "￥ 200.00" with two decimals.
		waitFor(() -> text(me, R.id.accout).equals("￥ 200.00"));
		assertEquals(PHONE, text(me, R.id.login_name));
	}

	@Test
	public void logInRemembersTheAccountAndShowsItOnTheMeTab() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logInThrough(login, PHONE, PASSWORD);
		// The password is kept only as its MD5 hex string, never as typed.
		assertEquals(PHONE, prefs().getString("username", ""));
		assertEquals(MD5.encryption(PASSWORD), prefs().getString("password", ""));
		assertTrue(prefs().getBoolean("auto_logon", false));
		assertFalse(prefs().getString("token", "").isEmpty());
		// The login screen closes itself after starting MainActivity, which next then follows.
		assertTrue(login.isFinishing());
		View me = meTab(next(login));
		assertEquals(PHONE, text(me, R.id.login_name));
		assertEquals("￥ 200.00", text(me, R.id.accout));
		Config.isLogin = false;
		// A fresh login screen is clicked with nothing typed, so its fields must come filled from
		// the saved name and password.
		Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.login_bt).performClick();
		waitFor(() -> Config.isLogin);
	}

	@Test
	public void meTabReReadsTheBalanceWhenTheAppComesBack() {
		login();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		View me = meTab(controller.get());
		// Backgrounds the app and empties the cached balance, so the value shown after resume can
		// only come from a new request.
		controller.pause().stop();
		Config.UserAccout = "";
		controller.restart().resume();
		waitFor(() -> text(me, R.id.accout).equals("￥ 200.00"));
	}

	@Test
	public void registerWithTheSmsCodeThenLogIn() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.phone, "13900000001");
		register.findViewById(R.id.getcode).performClick();
		waitFor(() -> "验证码已发送".equals(toast()));
		// Two seconds into the countdown, the code button stays disabled and its label ends with
		// the wait text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(register.findViewById(R.id.getcode).isEnabled());
		assertTrue(text(register.getWindow().getDecorView(), R.id.getcode).endsWith("后可再次获取"));
		// server.lastCode reads the code the server issued to this phone, in place of an SMS.
		type(register, R.id.code, server.lastCode("13900000001"));
		type(register, R.id.pwd, "abc123");
		register.findViewById(R.id.register).performClick();
		waitFor(() -> "注册成功".equals(toast()));
		// The success dialog's button leads to LoginActivity, where the new account logs in.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		logInThrough(next(register), "13900000001", "abc123");
	}

	@Test
	public void resetThePasswordWithACodeThenLogInWithTheNewOne() {
		ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		type(forget, R.id.phone, PHONE);
		forget.findViewById(R.id.getcode).performClick();
		waitFor(() -> "验证码已发送".equals(toast()));
		type(forget, R.id.code, server.lastCode(PHONE));
		type(forget, R.id.pwd, "654321");
		forget.findViewById(R.id.changepwd).performClick();
		waitFor(() -> "密码修改成功".equals(toast()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's positive button starts LoginActivity, and the new password works there.
		logInThrough(next(forget), PHONE, "654321");
	}

	@Test
	public void changeThePasswordLogsOutToLoginActivity() {
		login();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// UserInfoActivity's changepwd button opens ChangePwdActivity.
		info.findViewById(R.id.changepwd).performClick();
		ChangePwdActivity change = next(info);
		type(change, R.id.oldpwd, PASSWORD);
		type(change, R.id.pwd, "abc123");
		type(change, R.id.pwd2, "abc123");
		change.findViewById(R.id.changepwd).performClick();
		// A changed password ends the session. The app then opens the login screen, where the new
		// password is used.
		waitFor(() -> !Config.isLogin);
		logInThrough(next(change), PHONE, "abc123");
	}

	@Test
	public void profileIsShownAndSaved() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The me tab's me button opens the profile screen, whose fields fill from the server after
		// it opens.
		meTab(main).findViewById(R.id.me).performClick();
		UserInfoActivity info = next(main);
		waitFor(() -> text(info.getWindow().getDecorView(), R.id.userinfo_name).equals("张三"));
		assertEquals("电小宝", text(info.getWindow().getDecorView(), R.id.userinfo_name1));
		assertEquals(PHONE, text(info.getWindow().getDecorView(), R.id.userinfo_phone));
		type(info, R.id.userinfo_name1, "小宝");
		type(info, R.id.userinfo_emailtv, "xb@example.com");
		info.findViewById(R.id.save).performClick();
		waitFor(() -> dialogText().equals("个人信息修改成功"));
		// A second profile screen loads from the server again, so matching values show that the
		// server kept the edits.
		UserInfoActivity again = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		waitFor(() -> text(again.getWindow().getDecorView(), R.id.userinfo_emailtv).equals("xb@example.com"));
		assertEquals("小宝", text(again.getWindow().getDecorView(), R.id.userinfo_name1));
	}

	@Test
	public void settingsSendFeedbackAndLogOut() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		meTab(main).findViewById(R.id.setting).performClick();
		SettingActivity setting = next(main);
		setting.findViewById(R.id.setting_feedback).performClick();
		Setting_FeedbackActivity feedback = next(setting);
		type(feedback, R.id.feedback_content, "希望多建快充桩");
		feedback.findViewById(R.id.submit).performClick();
		// Feedback is confirmed in a dialog, not a toast, so dialogText is polled.
		waitFor(() -> dialogText().equals("感谢您的宝贵意见！"));
		// The settings screen is still alive under the feedback screen, so its logout button can
		// be clicked directly.
		setting.findViewById(R.id.setting_logout).performClick();
		// Checked with no wait, so logout takes effect within the click.
		assertFalse(Config.isLogin);
		// The "x" default makes this pass only if the token is stored as an empty string rather
		// than removed.
		assertEquals("", prefs().getString("token", "x"));
		// Likewise the true default requires auto_logon to be stored as false.
		assertFalse(prefs().getBoolean("auto_logon", true));
		assertTrue(setting.isFinishing());
	}

	@Test
	public void messagesScreenOpensAndGoesBack() {
		// No login is needed to reach the messages screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		meTab(main).findViewById(R.id.my_msg).performClick();
		MyMSgActivity msg = next(main);
		msg.findViewById(R.id.msg_back).performClick();
		assertTrue(msg.isFinishing());
	}

	@Test
	public void userAgreementShowsItsText() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.useragreementbtn).performClick();
		UserAgreementAcivity agreement = next(register);
		// The agreement text is only checked for containing "协议".
		assertTrue(text(agreement.getWindow().getDecorView(), R.id.useragreementtext).contains("协议"));
	}

	@Test
	public void staleTokenClearsTheLoginAndOffersLoginActivity() {
		login();
		// Logs in directly with the same name and hashed password, outside the app, so the server
		// issues a newer session and the app's token goes stale.
		Map<String, Object> elsewhere = new HashMap<String, Object>();
		elsewhere.put("loginName", PHONE);
		elsewhere.put("password", MD5.encryption(PASSWORD));
		HttpClient.RequestServer(Config.URL + "login.do", PublicMethod.getMapParams(elsewhere));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opening the me tab makes the app call the server with its old token, and the answer
		// names a login from another device.
		meTab(main);
		waitFor(() -> dialogText().contains("其他设备登录"));
		// The same message is also shown as a toast.
		waitFor(() -> dialogText().equals(toast()));
		assertFalse(Config.isLogin);
		assertEquals("", prefs().getString("token", "x"));
		// The dialog's button must start LoginActivity from MainActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chargeRunningAtLoginOpensTheChargingTab() {
		login();
		// Starts a charge on the server for this user at pile 5101000102, gun 1, then logs out
		// locally. The server still has a charge running when the user logs in again.
		Map<String, Object> start = new HashMap<String, Object>();
		start.put("clearid", "0");
		start.put("userid", Config.UserId);
		start.put("pileid", "5101000102");
		start.put("gun_num", "1");
		HttpClient.RequestServer(Config.URL + "startchanging.do", PublicMethod.getMapParams(start, context()));
		HttpClient.Logout(context());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		meTab(main).findViewById(R.id.login).performClick();
		LoginActivity login = next(main);
		// MainActivity goes to the background while the login screen is in front.
		controller.pause().stop();
		logInThrough(login, PHONE, PASSWORD);
		// Hands the intent that LoginActivity started to the backgrounded MainActivity, as the
		// system would for an existing task, then brings it back.
		controller.newIntent(shadowOf(login).getNextStartedActivity()).restart().resume();
		// On return, MainActivity offers the running charge in a dialog with the has_charge text.
		assertEquals(main.getString(R.string.has_charge), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's button selects tab_rb_a, shows fragments.get(1) and marks a charge as
		// running.
		assertTrue(((RadioButton) main.findViewById(R.id.tab_rb_a)).isChecked());
		assertTrue(main.fragments.get(1).isVisible());
		assertTrue(Config.isChargeing);
		controller.pause().stop().destroy();
	}

	@Test
	public void backTwiceLeaves() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first back press only warns through a toast.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toast());
		assertFalse(main.isFinishing());
		// The second press calls System.exit. This manager turns exit into an exception so the
		// test JVM survives. Its empty checkPermission lets every other check pass, including
		// removing the manager in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Reached only if the second press returns without exiting.
			throw new AssertionError("the second back did not close the app");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The activity was finished before exit was called.
		assertTrue(main.isFinishing());
	}
}
