/*
 * Draws the letters in equal rows over the view's height and maps a touch's vertical position to
 * the row under it. Each touch other than lifting the finger reports that letter to the listener
 * and shows it in the TextView, so the listener may receive the same letter many times. Lifting
 * the finger hides the TextView.
 */
package com.torrotor.mobile.shop.scj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letters A to Z down the side of a list; touching one reports it and shows it in the given
 * TextView.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("");

	private OnTouchingLetterChangedListener mListener;
	private TextView mTextView;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(24);
		mPaint.setColor(0xFF666666);
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each letter gets an equal slot, and a letter's baseline sits at the bottom of its slot.
		float step = getHeight() / (float) LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f - 8, step * (i + 1), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mTextView != null) {
				mTextView.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		// For example, with 26 letters on a 520-pixel bar, y = 45 gives 45 / 520 * 26 = 2.25, so
		// index 2, "C".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// A drag above or below the bar gives an index outside the array and is ignored.
		if (index >= 0 && index < LETTERS.length) {
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
			if (mTextView != null) {
				mTextView.setText(LETTERS[index]);
				mTextView.setVisibility(View.VISIBLE);
			}
		}
		return true;
	}
}
