/*
 * Two handlers split a scan. This one runs on the main looper and drives the camera and the host,
 * while decodeHandler runs on the decode HandlerThread and only decodes. The constructor starts
 * the preview and autofocus and asks for one frame; CameraManager delivers it to decodeHandler,
 * whose outcome comes back here as DECODED or DECODE_FAILED. A failure requests the next frame, so
 * frames are decoded one at a time until a code is found. A success goes to the host, and no
 * further frame is requested.
 */
package com.torrotor.mobile.shop.scj.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torrotor.mobile.shop.scj.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs a scan: starts the preview, decodes preview frames with zxing on its own thread until one
 * holds a code, and hands that result to the scanning screen.
 */
public class CaptureActivityHandler extends Handler {

	private static final int DECODE = 1;
	private static final int DECODED = 2;
	private static final int DECODE_FAILED = 3;
	private static final int AUTO_FOCUS = 4;

	/** The scanning screen that shows the viewfinder and takes the decoded result. */
	public interface Host {
		void drawViewfinder();

		void handleDecode(Result result, Bitmap barcode);
	}

	private final Host host;
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Cleared only by quitSynchronously; once false, handleMessage ignores everything.
	 */
	private boolean running = true;

	public CaptureActivityHandler(Host host, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		// Bound to the main looper so the host's drawing and result callbacks run on the UI
		// thread, whichever thread builds this handler.
		super(Looper.getMainLooper());
		this.host = host;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Without format or charset hints, MultiFormatReader tries every format it supports.
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread.start();
		// Created after start() because a HandlerThread gives no looper before it runs.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// arg1 and arg2 carry the width and height that CameraManager.requestPreviewFrame
				// puts on the message.
				decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
		// CameraManager.init and openDriver must already have run; with no camera open, these
		// calls do nothing.
		CameraManager.get().startPreview();
		CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
		restartPreviewAndDecode();
	}

	private void restartPreviewAndDecode() {
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		host.drawViewfinder();
	}

	private void decode(byte[] data, int width, int height) {
		// Covers the whole frame, unmirrored, reading the luminance bytes at the start of the NV21
		// data.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// A reduced grayscale image of the frame, rendered from the luminance source, goes to
			// the host with the result.
			Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			// The result and bitmap travel in one Object array, which handleMessage unpacks by
			// index 0 and 1.
			obtainMessage(DECODED, new Object[] { result, barcode }).sendToTarget();
		} catch (ReaderException e) {
			sendEmptyMessage(DECODE_FAILED);
		} finally {
			// Reset after every attempt so the reader's state from one frame does not carry into
			// the next.
			reader.reset();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (!running) {
			return;
		}
		if (msg.what == DECODED) {
			Object[] decoded = (Object[]) msg.obj;
			host.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
		} else if (msg.what == DECODE_FAILED) {
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		} else if (msg.what == AUTO_FOCUS) {
			// Each completed focus posts AUTO_FOCUS after 1.5 seconds, which asks for focus again,
			// keeping the lens refocusing during the scan.
			CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
		}
	}

	public void quitSynchronously() {
		running = false;
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			// Waits at most 500 ms for the decode thread to end; an interrupt is passed back to
			// the thread's flag.
			decodeThread.join(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Runs after the join, so a result the decode thread posted meanwhile is dropped too.
		removeCallbacksAndMessages(null);
	}
}
