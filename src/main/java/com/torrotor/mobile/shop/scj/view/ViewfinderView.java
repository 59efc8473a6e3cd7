/*
 * Draws a mask around the framing rectangle from the camera manager. After drawResultBitmap it
 * also draws the given bitmap inside the frame, and drawViewfinder clears it again.
 */
package com.torrotor.mobile.shop.scj.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.torrotor.mobile.shop.scj.camera.CameraManager;

/**
 * Darkens the preview outside the framing square and shows the decoded picture once a scan
 * succeeds.
 */
public class ViewfinderView extends View {

	private final Paint paint = new Paint();
	private Bitmap resultBitmap;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn before the camera manager exists.
		if (CameraManager.get() == null) {
			return;
		}
		Rect frame = CameraManager.get().getFramingRect();
		int width = getWidth();
		int height = getHeight();
		// The mask is darker while a result is shown.
		paint.setColor(resultBitmap != null ? 0xB0000000 : 0x60000000);
		// Four bands cover everything outside the frame: above, left, right and below.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		if (resultBitmap != null) {
			// The bitmap is stretched to fill the frame.
			canvas.drawBitmap(resultBitmap, null, frame, paint);
		}
	}
}
