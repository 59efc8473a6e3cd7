/*
 * Robolectric tests of registration, password reset, password change and the account screen, which
 * drive real activities by typing into fields and clicking. The server from AppTestSupport is
 * checked through its state, the codes it sent and the calls it received. Tests wait for
 * background results with waitFor before asserting. The account 13800000000 exists beforehand with
 * password 123456.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestSupport {

	/** The server's record of an account. */
	private JSONObject account(String mobile) {
		// Looks up the phone in the server's accounts array by mobileNO, and gives null when there
		// is none.
		for (Object o : server.state().getJSONArray("accounts")) {
			if (mobile.equals(((JSONObject) o).getString("mobileNO"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	@Test
	public void stepOneGetsACodeAndCreatesTheAccount() throws Exception {
		Activity one = Robolectric.buildActivity(RegistStepOneActivity.class).setup().get();
		type(one, R.id.act_regist_step_one_cell_phone_edt, "13700000000");
		one.findViewById(R.id.act_regist_step_one_get_identify_code_btn).performClick();
		// The code request runs in the background, so the test waits until the server holds a code
		// for this number.
		waitFor(() -> server.sentCode("13700000000") != null);
		type(one, R.id.act_regist_step_one_identify_edt, server.sentCode("13700000000"));
		type(one, R.id.act_regist_step_one_password_edt, "abc123");
		one.findViewById(R.id.act_regist_step_one_next_btn).performClick();
		// Takes the next started intent, allowing 10000 for it to appear.
		Intent two = nextStarted(10000);
		assertEquals(RegistStepTwoActivity.class.getName(), two.getComponent().getClassName());
		assertEquals("13700000000", two.getStringExtra("com.torrotor.mobile.shop.scj.mobileNO"));
		// The account now exists on the server with the typed password.
		assertEquals("abc123", account("13700000000").getString("password"));
	}

	@Test
	public void stepOneChecksThePhoneBeforeSending() throws Exception {
		Activity one = Robolectric.buildActivity(RegistStepOneActivity.class).setup().get();
		// Six digits fail the app's phone check before any request is sent.
		type(one, R.id.act_regist_step_one_cell_phone_edt, "137000");
		one.findViewById(R.id.act_regist_step_one_get_identify_code_btn).performClick();
		assertEquals(one.getString(R.string.please_input_correct_cell_phone), ShadowToast.getTextOfLatestToast());
		type(one, R.id.act_regist_step_one_cell_phone_edt, "13700000000");
		type(one, R.id.act_regist_step_one_identify_edt, "1234");
		// A three-letter password is rejected for being shorter than six characters.
		type(one, R.id.act_regist_step_one_password_edt, "abc");
		one.findViewById(R.id.act_regist_step_one_next_btn).performClick();
		assertEquals(one.getString(R.string.please_input_password_less_than_6), ShadowToast.getTextOfLatestToast());
		// A short pause lets any request that had been sent reach the server before the test
		// checks that none arrived.
		waitFor(() -> true, 300);
		assertTrue(server.calls().isEmpty());
	}

	@Test
	public void registeredPhoneIsToldToLogIn() throws Exception {
		Activity one = Robolectric.buildActivity(RegistStepOneActivity.class).setup().get();
		type(one, R.id.act_regist_step_one_cell_phone_edt, "13800000000");
		one.findViewById(R.id.act_regist_step_one_get_identify_code_btn).performClick();
		// 13800000000 is already registered, so asking for a code brings the server's "already
		// registered, please log in directly" message.
		waitFor(() -> "您已注册，请直接登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void forgottenPasswordIsResetAndLogsIn() throws Exception {
		Activity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		type(forget, R.id.act_forget_password_cell_phone_edt, "13800000000");
		forget.findViewById(R.id.act_forget_password_get_identify_code_btn).performClick();
		waitFor(() -> server.sentCode("13800000000") != null);
		type(forget, R.id.act_forget_password_identify_edt, server.sentCode("13800000000"));
		type(forget, R.id.act_forget_password_password_edt, "newpass1");
		forget.findViewById(R.id.act_forget_password_commit_ll).performClick();
		// The reset screen closes once the new password is accepted, and the login below then uses
		// it.
		waitFor(forget::isFinishing);
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.act_login_cell_phone_number_edt, "13800000000");
		type(login, R.id.act_login_password_edt, "newpass1");
		login.findViewById(R.id.act_login_login_btn).performClick();
		assertEquals(MainActivity.class, next().getClass());
	}

	@Test
	public void resetAndLogoutCanBeRetriedWhenTheServerCannotBeReached() throws Exception {
		login();
		Activity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		Activity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		// From here on, every request fails to reach the server.
		server.stop();
		type(forget, R.id.act_forget_password_cell_phone_edt, "13800000000");
		type(forget, R.id.act_forget_password_identify_edt, "1234");
		type(forget, R.id.act_forget_password_password_edt, "newpass1");
		View commit = forget.findViewById(R.id.act_forget_password_commit_ll);
		// Each button must become clickable again after its failed request, so the user can retry.
		tapUntilEnabledAgain(commit);
		View logout = account.findViewById(R.id.act_my_account_logout_commit_ll);
		tapUntilEnabledAgain(logout);
		// A failed logout keeps the account screen open.
		assertFalse(account.isFinishing());
	}

	@Test
	public void passwordChangeIsResentAfterTheSessionExpired() throws Exception {
		login();
		// Sessions on the server are ended, so the change has to renew the login first.
		server.expireSessions();
		Activity modify = Robolectric.buildActivity(ModifyPasswordActvity.class).setup().get();
		type(modify, R.id.act_modify_password_old_edt, "123456");
		type(modify, R.id.act_modify_password_new_edt, "654321x");
		modify.findViewById(R.id.act_modify_password_commit_btn).performClick();
		waitFor(modify::isFinishing);
		assertEquals("654321x", account("13800000000").getString("password"));
		// The app called autoLogin and resent the change, which then reached the server.
		assertTrue(server.calls().contains("account.autoLogin"));
	}

	@Test
	public void passwordChangeShowsTheServersErrorForAWrongOldPassword() throws Exception {
		login();
		Activity modify = Robolectric.buildActivity(ModifyPasswordActvity.class).setup().get();
		type(modify, R.id.act_modify_password_old_edt, "000000");
		type(modify, R.id.act_modify_password_new_edt, "654321x");
		modify.findViewById(R.id.act_modify_password_commit_btn).performClick();
		waitFor(() -> "旧密码不匹配".equals(ShadowToast.getTextOfLatestToast()));
		// The stored password is unchanged after the refused change.
		assertEquals("123456", account("13800000000").getString("password"));
	}

	@Test
	public void myAccountShowsTheScoreAndOpensItsScreens() throws Exception {
		login();
		Activity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		// The score is shown with one decimal and the 分 suffix.
		assertEquals("4.5分", ((TextView) account.findViewById(R.id.act_my_account_evaluate_score_tv)).getText().toString());
		account.findViewById(R.id.act_my_account_modify_password_rl).performClick();
		assertEquals(ModifyPasswordActvity.class.getName(), nextStarted(1000).getComponent().getClassName());
	}
}
