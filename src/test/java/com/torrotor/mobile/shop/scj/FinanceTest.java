/*
 * Checks the wallet and withdrawal screens against the server. The wallet lists transactions and
 * pages them through the shared pull helpers. The apply screen answers empty, zero and
 * over-balance amounts with toasts and forwards only an accepted amount. The detail screen rejects
 * card numbers that are too short or too long before any submit call is made. The last test
 * submits a withdrawal using the code the server recorded as sent, checks the success screen and
 * the lowered balance, then pages the withdrawal records.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class FinanceTest extends AppTestSupport {

	@Test
	public void walletShowsTheBalanceAndTheTransactions() throws Exception {
		login();
		// Ten older copies of the first transaction fill the first page of ten. pullUpThenDown
		// then expects three more rows from the next page, so the seeded array must hold three
		// rows of its own.
		olderRows("transactions", 0, 10);
		final Activity wallet = Robolectric.buildActivity(MyFinanceActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) wallet.findViewById(R.id.act_my_finance_lv);
		waitFor(() -> rows(list) == 10);
		pullUpThenDown(list, "transactions", 3);
		assertEquals("1200", ((TextView) wallet.findViewById(R.id.act_my_finance_total_balance_tv)).getText().toString());
		// The balance is split across two views: the whole part, and the dot with the cents.
		assertEquals(".00", ((TextView) wallet.findViewById(R.id.act_my_finance_total_balance_dot_tv)).getText().toString());
	}

	@Test
	public void amountIsCheckedAgainstTheBalance() throws Exception {
		Activity apply = Robolectric.buildActivity(ApplyWithdrawActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ApplyWithdrawActivity.class).putExtra("banlance", "100.00")).setup().get();
		apply.findViewById(R.id.act_apply_withdraw_next_step_btn).performClick();
		assertEquals(apply.getString(R.string.withdraw_input_empty), ShadowToast.getTextOfLatestToast());
		// A lone dot is refused with the same empty-input toast as no input at all.
		type(apply, R.id.act_apply_withdraw_edt, ".");
		apply.findViewById(R.id.act_apply_withdraw_next_step_btn).performClick();
		assertEquals(apply.getString(R.string.withdraw_input_empty), ShadowToast.getTextOfLatestToast());
		type(apply, R.id.act_apply_withdraw_edt, "0");
		apply.findViewById(R.id.act_apply_withdraw_next_step_btn).performClick();
		assertEquals(apply.getString(R.string.withdraw_input_less_than_0), ShadowToast.getTextOfLatestToast());
		// 100.01 is one cent over the 100.00 balance and is refused, while 100 equals the balance
		// and is accepted.
		type(apply, R.id.act_apply_withdraw_edt, "100.01");
		apply.findViewById(R.id.act_apply_withdraw_next_step_btn).performClick();
		assertEquals(apply.getString(R.string.withdraw_over_limit), ShadowToast.getTextOfLatestToast());
		type(apply, R.id.act_apply_withdraw_edt, "100");
		apply.findViewById(R.id.act_apply_withdraw_next_step_btn).performClick();
		// The accepted amount is forwarded as the text typed, 100, with no added decimals.
		assertEquals("100", shadowOf(apply).getNextStartedActivityForResult().intent.getStringExtra("com.torrotor.mobile.shop.scj.withdraw"));
	}

	@Test
	public void bankCardIsCheckedBeforeSending() throws Exception {
		login();
		final Activity detail = Robolectric.buildActivity(ApplyWithdrawDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ApplyWithdrawDetailActivity.class)
						.putExtra("com.torrotor.mobile.shop.scj.withdraw", "50")).setup().get();
		// Waits for the server's card number to fill the field, so the values typed below are not
		// overwritten by that load.
		waitFor(() -> ((TextView) detail.findViewById(R.id.act_apply_withdraw_detail_bank_card_num_edt)).getText().length() > 0);
		type(detail, R.id.act_apply_withdraw_detail_identify_edt, "1234");
		type(detail, R.id.act_apply_withdraw_detail_bank_card_num_edt, "622202");
		detail.findViewById(R.id.act_apply_withdraw_detail_commit_ll).performClick();
		assertEquals(detail.getString(R.string.bank_card_short), ShadowToast.getTextOfLatestToast());
		type(detail, R.id.act_apply_withdraw_detail_bank_card_num_edt, "622202020000000000000000");
		detail.findViewById(R.id.act_apply_withdraw_detail_commit_ll).performClick();
		// A six-digit card is too short and a 24-digit one too long; the call list checked next
		// shows that neither reached the server.
		assertEquals(detail.getString(R.string.bank_card_long), ShadowToast.getTextOfLatestToast());
		assertTrue(!server.calls().contains("sp.cash.submit"));
		// With the server stopped, the valid card passes the checks and its request fails.
		// tapUntilEnabledAgain requires the commit view to be disabled while the request runs and
		// enabled again once it has failed.
		server.stop();
		type(detail, R.id.act_apply_withdraw_detail_bank_card_num_edt, "6217000012345678901");
		View commit = detail.findViewById(R.id.act_apply_withdraw_detail_commit_ll);
		tapUntilEnabledAgain(commit);
	}

	@Test
	public void withdrawalIsSubmittedWithTheSmsCodeAndTheBalanceDrops() throws Exception {
		login();
		final Activity detail = Robolectric.buildActivity(ApplyWithdrawDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ApplyWithdrawDetailActivity.class)
						.putExtra("com.torrotor.mobile.shop.scj.withdraw", "50")).setup().get();
		waitFor(() -> ((TextView) detail.findViewById(R.id.act_apply_withdraw_detail_bank_name_edt)).getText().toString().equals("工商银行大连分行"));
		detail.findViewById(R.id.act_apply_withdraw_detail_get_identify_code_btn).performClick();
		// The code is read from what the server recorded as sent for shop sp1001, so the test
		// depends on no fixed code.
		waitFor(() -> server.sentCode("sp1001") != null);
		type(detail, R.id.act_apply_withdraw_detail_identify_edt, server.sentCode("sp1001"));
		type(detail, R.id.act_apply_withdraw_detail_bank_card_num_edt, "6217000012345678901");
		detail.findViewById(R.id.act_apply_withdraw_detail_commit_ll).performClick();
		waitFor(detail::isFinishing);
		Activity success = launch(shadowOf(detail).getNextStartedActivity());
		// The success line is the bank name, two spaces, the word for tail number and the card's
		// last four digits, 8901 of 6217000012345678901.
		assertEquals("工商银行大连分行  尾号 8901", ((TextView) success.findViewById(R.id.bank_number_tv)).getText().toString());
		// The wallet's 1200.00, less the 50 withdrawn, leaves 1150.00 in the server's first
		// account.
		assertEquals("1150.00", server.state().getJSONArray("accounts").getJSONObject(0).getJSONObject("shop").getString("balance"));

		// Nine older copies of the first record, together with the records already present, fill a
		// first page of ten; one more row is expected from the next page.
		olderRows("cashes", 0, 9);
		Activity records = Robolectric.buildActivity(WithdrawRecordListActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) records.findViewById(R.id.act_withdraw_record_list_lv);
		waitFor(() -> rows(list) == 10);
		pullUpThenDown(list, "cashes", 1);
	}
}
