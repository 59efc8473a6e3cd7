/*
 * Drives the quote screens end to end: a price list is filled in on CommitProgramActivity and
 * submitted, then the saved plan is checked both in the fake server's state and in
 * AlreadyProgramActivity's total. Two helpers link the two sides: prices reads the commit screen's
 * private list of price fields, and plan finds a submitted plan in the server state by request id.
 * Other tests reopen a plan for editing and check the voice note's play state and its cache file.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torrotor.mobile.shop.scj.utils.DataUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RuntimeEnvironment;

public class QuoteTest extends AppTestSupport {

	/**
	 * Opens the submitted-plan screen for one request and plan, with selectStatus 1, taken through
	 * setup so its views can be queried at once.
	 */
	private Activity alreadyProgram(String reqId, String planId) {
		return Robolectric.buildActivity(AlreadyProgramActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				AlreadyProgramActivity.class).putExtra("reqId", reqId).putExtra("planId", planId).putExtra("selectStatus", 1)).setup().get();
	}

	private static List<EditText> prices(Activity commit) throws Exception {
		// Reads the private price-field list by reflection, so renaming mPriceEdts breaks these
		// tests at run time rather than at compile time.
		java.lang.reflect.Field field = CommitProgramActivity.class.getDeclaredField("mPriceEdts");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<EditText> prices = (List<EditText>) field.get(commit);
		// A list that is not built yet counts as empty, so size checks inside waitFor stay false
		// instead of throwing.
		return prices == null ? new ArrayList<EditText>() : prices;
	}

	private JSONObject plan(String reqId) {
		// Linear scan of the server's plans array: the first entry with a matching reqId wins, and
		// null means the submit has not reached the server yet.
		for (Object o : server.state().getJSONArray("plans")) {
			if (reqId.equals(((JSONObject) o).getString("reqId"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	@Test
	public void submittedQuoteIsShownByTheSentQuoteScreen() throws Exception {
		login();
		final Activity commit = Robolectric.buildActivity(CommitProgramActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CommitProgramActivity.class).putExtra("reqId", "r200").putExtra("carModel", "F01-2").putExtra("selectStatus", 1)
				.putExtra("brandNm", "丰田").putExtra("seriesNm", "凯美瑞").putExtra("modelNm", "2015款 2.0L")
				.putExtra("serviceTime", "随时").putExtra("voice", "").putExtra("sec", 0)).setup().get();
		waitFor(() -> prices(commit).size() == 2);
		// A lone dot goes into the first field before the real value, so the field handles text
		// that is not yet a number before the valid prices arrive.
		prices(commit).get(0).setText(".");
		prices(commit).get(0).setText("100");
		prices(commit).get(1).setText("50.5");
		commit.findViewById(R.id.act_commit_program_service_commit_ll).performClick();
		waitFor(() -> plan("r200") != null);
		// The stored total is the sum of the two entries, 100 + 50.5 = 150.5; the screen shows the
		// same total with two decimals, as 150.50.
		assertEquals("150.5", plan("r200").getString("totalFee"));
		final Activity view = alreadyProgram("r200", plan("r200").getString("planId"));
		final TextView total = (TextView) view.findViewById(R.id.act_already_program_service_total_price_tv);
		waitFor(() -> total.getText().toString().equals("￥150.50"));
	}

	@Test
	public void modifyChangesTheTotal() throws Exception {
		login();
		final Activity view = alreadyProgram("r100", "p100");
		final TextView total = (TextView) view.findViewById(R.id.act_already_program_service_total_price_tv);
		waitFor(() -> total.getText().toString().equals("￥150.00"));
		view.findViewById(R.id.act_already_program_service_modify_btn).performClick();
		Intent modify = shadowOf(view).getNextStartedActivityForResult().intent;
		final Activity commit = launch(modify);
		waitFor(() -> prices(commit).size() == 2 && prices(commit).get(0).getText().toString().equals("120.00"));
		prices(commit).get(0).setText("200");
		commit.findViewById(R.id.act_commit_program_service_commit_ll).performClick();
		// The plan starts at 150.00 with a first item of 120.00, which leaves 30 for the second
		// item. Raising the first item to 200 gives 200 + 30 = 230.0.
		waitFor(() -> "230.0".equals(plan("r100").getString("totalFee")));
		assertEquals("200", plan("r100").getJSONArray("items").getJSONObject(0).getString("fee"));
	}

	@Test
	public void quoteVoiceStopsWhenTheScreenLeavesAndPlaysAgainOnReturn() throws Exception {
		login();
		// Every media source reports a 6000 ms duration and no preparation delay, so playback
		// starts right after the tap.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
		ActivityController<CommitProgramActivity> controller = Robolectric.buildActivity(CommitProgramActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommitProgramActivity.class).putExtra("reqId", "r100")
				.putExtra("carModel", "F01-2").putExtra("selectStatus", 1).putExtra("voice", "voice/r100.amr").putExtra("sec", 6)).setup();
		final View voice = controller.get().findViewById(R.id.act_commit_program_service_voice_iv);
		// Gives the drawable resource the voice icon's background was created from, or 0 when it
		// has no background.
		IntSupplier icon = () -> voice.getBackground() == null ? 0 : shadowOf(voice.getBackground()).getCreatedFromResId();
		voice.performClick();
		waitFor(() -> icon.getAsInt() == R.drawable.gray_stop);
		// Leaving the screen resets the icon to play; the tap after resume must then restart
		// playback and show the stop icon again.
		controller.pause().resume();
		assertEquals(R.drawable.gray_play, icon.getAsInt());
		voice.performClick();
		assertEquals(R.drawable.gray_stop, icon.getAsInt());
	}

	@Test
	public void voiceNoteIsFetchedOnceIntoTheCache() throws Exception {
		login();
		final Activity view = alreadyProgram("r100", "p100");
		waitFor(() -> server.calls().contains("plan.request.view") && ((TextView) view.findViewById(
				R.id.act_already_program_service_total_price_tv)).getText().length() > 0);
		view.findViewById(R.id.act_already_program_service_voice_iv).performClick();
		// The cached copy is the voice file's name with .dat appended, and its bytes must equal
		// what the server holds for voice/r100.amr.
		final File cached = new File(DataUtils.getCacheDirectory(app) + "r100.amr.dat");
		waitFor(cached::exists);
		assertArrayEquals(server.file("voice/r100.amr"), Files.readAllBytes(cached.toPath()));
	}
}
