/*
 * Covers service codes entered by hand and codes read by the camera. validate types a code into
 * ServiceValidateActivity and taps check; a known code leads to a detail screen whose confirm
 * credits the shop. scan runs the QR scanner without a real camera: it opens the preview surface,
 * draws a QR code straight into an NV21 preview frame sized from the camera's parameters, and
 * hands that frame to the preview callback, then returns the next started screen's intent.
 */
package com.torrotor.mobile.shop.scj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrotor.mobile.shop.scj.camera.CameraManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ServiceCodeTest extends AppTestSupport {

	/**
	 * Only taps check and does not wait, so callers use next, a toast or a server call to see the
	 * outcome.
	 */
	private Activity validate(String code) throws Exception {
		Activity validate = Robolectric.buildActivity(ServiceValidateActivity.class).setup().get();
		type(validate, R.id.act_service_validate_edt, code);
		validate.findViewById(R.id.act_service_validate_validate_ll).performClick();
		return validate;
	}

	@Test
	public void typedCodeIsCheckedAndConfirmed() throws Exception {
		login();
		validate("123456789012");
		Activity detail = next();
		assertEquals(ServiceValidateDetailNewActivity.class, detail.getClass());
		detail.findViewById(R.id.act_service_validate_detail_confirm_validate_ll).performClick();
		Intent result = nextStarted(10000);
		assertTrue(result.getBooleanExtra("success", false));
		assertEquals("30.00", result.getStringExtra("money"));
		// The balance 1230.00 is 30.00 more than the 1200.00 that the transaction query in
		// RequestLayerTest reads for sp1001, matching the money reported for the confirmed code.
		assertEquals("1230.00", server.state().getJSONArray("accounts").getJSONObject(0).getJSONObject("shop").getString("balance"));
	}

	@Test
	public void emptyAndUnknownCodesAreRefused() throws Exception {
		login();
		validate("");
		assertEquals("服务码不能为空", ShadowToast.getTextOfLatestToast());
		// An empty code is refused on the device, so no check request reaches the server.
		assertFalse(server.calls().contains("service.code.check"));
		validate("999999999999");
		waitFor(() -> "服务验证码不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void checkAndConfirmCanBeRetriedWhenTheServerCannotBeReached() throws Exception {
		login();
		Activity validate = validate("123456789012");
		Activity detail = next();
		// The server is stopped only after the detail screen is open, so both the confirm button
		// and the earlier check button meet a failed request.
		server.stop();
		View confirm = detail.findViewById(R.id.act_service_validate_detail_confirm_validate_ll);
		tapUntilEnabledAgain(confirm);
		View check = validate.findViewById(R.id.act_service_validate_validate_ll);
		tapUntilEnabledAgain(check);
	}

	/** Opens the scanner, lets its surface come up and shows the camera a frame holding text as a QR code. */
	private Intent scan(String text) throws Exception {
		Activity scanner = Robolectric.buildActivity(ScanWashCarQrcodeActivity.class).setup().get();
		((ScanWashCarQrcodeActivity) scanner).surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
		// The opened camera is held in a private field of the CameraManager singleton, and the QR
		// image has to match its preview size.
		Field field = CameraManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(CameraManager.get());
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
		// which is 1.5 bytes per pixel. A 640x480 preview, for example, takes 307200 + 153600 =
		// 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// A value of 128 is neutral chroma, so only the luma plane written below carries the
		// image.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark QR modules become luma 0 and light ones 255, filling only the first
				// width*height bytes.
				nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
		return nextStarted(10000);
	}

	@Test
	public void scannedMemberCodeIsRedeemed() throws Exception {
		login();
		Intent result = scan("VIP-WASH-0001");
		assertEquals(ScanWashCarQrcodeResultActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(result.getBooleanExtra("success", false));
		assertEquals("25.00", result.getStringExtra("money"));
		// The first member code's remaining times are 2 after the redemption.
		assertEquals(2, server.state().getJSONArray("vipCodes").getJSONObject(0).getIntValue("times"));
	}

	@Test
	public void expiredMemberCodeShowsWhy() throws Exception {
		login();
		Intent result = scan("VIP-WASH-0002");
		// A default of true means the assertion also fails when the success extra is missing.
		assertFalse(result.getBooleanExtra("success", true));
		assertEquals("二维码已过期，请重新生成", result.getStringExtra("tips"));
	}
}
