/*
 * Checks the refusals behind the account jobs: the phone and password formats in CheckUtil, and
 * for each screen the order in which its checks run, with each refusal read back from a toast or
 * dialog. Each input is fixed only after its refusal is seen, so every assert also proves that the
 * earlier checks now pass.
 */
package com.solbebex.blc;

import static com.solbebex.blc.AccountJobsTest.dialogText;
import static com.solbebex.blc.AccountJobsTest.toast;
import static com.solbebex.blc.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.util.CheckUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules the account jobs rest on: formats, refused inputs and the stand-in's refusals. */
public class AccountRulesTest extends AppTestBase {

	/** Clicks button on a, then waits for a toast (the app's own check, or the stand-in's answer). */
	String clickForToast(Activity a, int button) {
		// Clears earlier toasts so the wait below sees only the toast this click causes.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		// Waiting covers refusals that come back from the server as well as checks made within the
		// click.
		waitFor(() -> toast() != null);
		return toast();
	}

	@Test
	public void phoneAndPasswordFormats() {
		// An empty phone passes the format check, so emptiness has its own message on the screens.
		assertTrue(CheckUtil.CheckPhone(""));
		assertTrue(CheckUtil.CheckPhone("13800000000") && CheckUtil.CheckPhone("15912345678") && CheckUtil.CheckPhone("18612345678"));
		// Exactly 11 digits are required: 10 and 12 digits fail.
		assertFalse(CheckUtil.CheckPhone("1380000000") || CheckUtil.CheckPhone("138000000001"));
		// Some second and third digits are refused (154, 170), as is any letter.
		assertFalse(CheckUtil.CheckPhone("15412345678") || CheckUtil.CheckPhone("17012345678") || CheckUtil.CheckPhone("1380000000a"));
		// Six to twenty letters or digits are accepted, and the second string is exactly 20
		// characters.
		assertTrue(CheckUtil.CheckPwd("abc123") && CheckUtil.CheckPwd("ABCdef0123456789xyzW"));
		// Five and 21 characters fail.
		assertFalse(CheckUtil.CheckPwd("abc12") || CheckUtil.CheckPwd("ABCdef0123456789xyzWv"));
		// Spaces, underscores and non-Latin letters fail.
		assertFalse(CheckUtil.CheckPwd("abc 123") || CheckUtil.CheckPwd("abc_123") || CheckUtil.CheckPwd("密码abc123"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty name is checked before the password.
		assertEquals("用户名不能为空", clickForToast(login, R.id.login_bt));
		type(login, R.id.user_et, PHONE);
		assertEquals("密码不能为空", clickForToast(login, R.id.login_bt));
		type(login, R.id.pwd_et, "654321");
		// A well-formed but wrong password is refused by the server, and the screen stays open
		// without a login.
		assertEquals("用户名或密码错误", clickForToast(login, R.id.login_bt));
		assertFalse(Config.isLogin || login.isFinishing());
	}

	@Test
	public void registerRefusesBadInputsAWrongCodeAndARegisteredPhone() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The code button checks for an empty phone first.
		assertEquals("手机号不能为空", clickForToast(register, R.id.getcode));
		type(register, R.id.phone, "12345");
		// The register button checks the phone format before the password.
		assertEquals("手机号格式不正确", clickForToast(register, R.id.register));
		type(register, R.id.phone, "13900000001");
		assertEquals("密码不能为空", clickForToast(register, R.id.register));
		type(register, R.id.pwd, "abc");
		assertEquals("密码须为6到20位字母或数字", clickForToast(register, R.id.register));
		type(register, R.id.pwd, "abc123");
		assertEquals("验证码不能为空", clickForToast(register, R.id.register));
		type(register, R.id.code, "000000");
		// A code the server did not send is refused there.
		assertEquals("验证码错误", clickForToast(register, R.id.register));
		type(register, R.id.phone, PHONE);
		// A registered phone is refused when asking for a code, and the button stays enabled
		// because no countdown starts.
		assertEquals("该手机号已注册", clickForToast(register, R.id.getcode));
		assertTrue(register.findViewById(R.id.getcode).isEnabled());
		assertEquals("该手机号已注册", clickForToast(register, R.id.register));
		// Points the app at a path the server does not serve. The register screen reports this as
		// no response.
		Config.URL = server.url().replace("Address", "gone");
		assertEquals("服务器无响应，数据请求失败", clickForToast(register, R.id.getcode));
		// The code button is enabled again after the failed request.
		assertTrue(register.findViewById(R.id.getcode).isEnabled());
	}

	@Test
	public void resetRefusesBadInputsAWrongCodeAndAnUnknownPhone() {
		ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		// The reset screen's change button also checks for an empty phone first.
		assertEquals("手机号不能为空", clickForToast(forget, R.id.changepwd));
		type(forget, R.id.phone, "23800000000");
		assertEquals("手机号格式不正确", clickForToast(forget, R.id.getcode));
		type(forget, R.id.phone, "13900000009");
		// An unknown phone is refused before any code is sent.
		assertEquals("该手机号未注册", clickForToast(forget, R.id.getcode));
		type(forget, R.id.phone, PHONE);
		type(forget, R.id.pwd, "654321");
		assertEquals("验证码不能为空", clickForToast(forget, R.id.changepwd));
		type(forget, R.id.code, "000000");
		assertEquals("验证码错误", clickForToast(forget, R.id.changepwd));
		// The same broken URL gives the reset screen a different message, about wrong data, than
		// it gives the register screen.
		Config.URL = server.url().replace("Address", "gone");
		assertEquals("服务器响应错误数据，数据请求失败", clickForToast(forget, R.id.getcode));
		assertTrue(forget.findViewById(R.id.getcode).isEnabled());
	}

	@Test
	public void changePasswordChecksItsFieldsAndTheOldOne() {
		login();
		ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		// The new password is checked first, then its repeat, the match, the old password, and
		// last the server's check of the old one.
		assertEquals("密码不能为空", clickForToast(change, R.id.changepwd));
		type(change, R.id.pwd, "abc123");
		assertEquals("请再次输入新密码", clickForToast(change, R.id.changepwd));
		type(change, R.id.pwd2, "abc124");
		assertEquals("两次输入的新密码不一致", clickForToast(change, R.id.changepwd));
		type(change, R.id.pwd2, "abc123");
		assertEquals("旧密码不能为空", clickForToast(change, R.id.changepwd));
		type(change, R.id.oldpwd, "654321");
		assertEquals("原密码错误", clickForToast(change, R.id.changepwd));
		// A refused change leaves the session in place.
		assertTrue(Config.isLogin);
	}

	@Test
	public void profileRefusesAnEmptyEmailAndFeedbackAnEmptyText() {
		login();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// Waits for the profile to load first, since the loaded email could otherwise overwrite
		// the cleared field.
		waitFor(() -> ((EditText) info.findViewById(R.id.userinfo_emailtv)).length() > 0);
		type(info, R.id.userinfo_emailtv, "");
		info.findViewById(R.id.save).performClick();
		// The empty email is refused within the click, in a dialog rather than a toast.
		assertEquals("邮箱不能为空", dialogText());
		Setting_FeedbackActivity feedback = Robolectric.buildActivity(Setting_FeedbackActivity.class).setup().get();
		assertEquals("请填写意见内容！", clickForToast(feedback, R.id.submit));
	}
}
