/*
 * Robolectric tests of the VIP card screens, run against the API server that the base class holds
 * as server. sellVip is the common start for three of the tests. Each test checks what the app
 * shows or starts after one click, and the first also checks what that click changed in the
 * server's state.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class VipTest extends AppTestSupport {

	private Activity sellVip() throws Exception {
		login();
		final Activity vip = Robolectric.buildActivity(SellVIPActivity.class).setup().get();
		// Either container ends the wait, because the test does not fix which one the screen shows
		// once it has loaded.
		waitFor(() -> vip.findViewById(R.id.act_sell_vip_card_step0_container_ll).getVisibility() == View.VISIBLE
				|| vip.findViewById(R.id.act_sell_vip_container_ll).getVisibility() == View.VISIBLE);
		return vip;
	}

	@Test
	public void boundChannelIsShownAsAQrCodeOfItsUrl() throws Exception {
		final Activity vip = sellVip();
		type(vip, R.id.act_sell_vip_card_step0_num_edt, "8001");
		vip.findViewById(R.id.act_sell_vip_card_step0_conmit_btn).performClick();
		final ImageView qr = (ImageView) vip.findViewById(R.id.act_sell_vip_qrcode_iv);
		// The image arrives asynchronously after the click, so the test polls until the drawable
		// is a BitmapDrawable, which also guards the cast below.
		waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		// getPixels copies ARGB ints row by row with the width as stride. RGBLuminanceSource and
		// HybridBinarizer then turn them into the black and white grid that the QR reader decodes,
		// and decode throws, failing the test, if it finds no code.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		// ShopApiServer builds qrUrl as url() + "/vip/" + snum, so the code must carry exactly the
		// bound channel's URL.
		assertEquals(server.url() + "/vip/8001", text);
		assertEquals("sp1001", server.state().getJSONArray("channels").getJSONObject(0).getString("spId"));
	}

	@Test
	public void takenChannelNumberShowsTheServersError() throws Exception {
		Activity vip = sellVip();
		type(vip, R.id.act_sell_vip_card_step0_num_edt, "8002");
		vip.findViewById(R.id.act_sell_vip_card_step0_conmit_btn).performClick();
		// Passes only once the latest toast shows the message of the server's channel_is_used
		// error.
		waitFor(() -> "对应渠道已被占用".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareHandsItsDataToTheChooser() throws Exception {
		Activity vip = sellVip();
		vip.findViewById(R.id.act_sell_vip_card_share_iv).performClick();
		Intent share = nextStarted(10000);
		assertEquals("星光汽车服务会员洗车卡", share.getStringExtra("title"));
		Activity shareScreen = launch(share);
		Intent chooser = shadowOf(shareScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("星光汽车服务会员洗车卡", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The server's share_url is url() plus the share type's path plus spId, and the app puts
		// it after the content and a space.
		assertEquals("在星光汽车服务办会员卡，洗车更划算 " + server.url() + "/vip/share/sp1001", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadPageOpensTheLinkInABrowser() throws Exception {
		Activity download = Robolectric.buildActivity(DownloadSCJClientActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DownloadSCJClientActivity.class)).setup().get();
		download.findViewById(R.id.act_download_scj_btn).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(download).getNextStartedActivity().getAction());
	}
}
