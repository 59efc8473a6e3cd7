/*
 * Keeps an index into the adapter and shows only that item as its single child. setCurrentItem
 * moves the index within range, rebuilds the child and tells the listeners. Taps call
 * setCurrentItem one step up or down.
 */
package com.torrotor.mobile.shop.scj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.torrotor.mobile.shop.scj.adapter.AbstractWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the current item of its adapter; a tap on the upper half moves to the item before, on
 * the lower half to the item after.
 */
public class WheelView extends FrameLayout {

	public interface OnWheelChangedListener {
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}

	private AbstractWheelAdapter mAdapter;
	private int mCurrentItem;
	private final List<OnWheelChangedListener> mListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(AbstractWheelAdapter adapter) {
		mAdapter = adapter;
		// A new adapter resets to the first item without telling listeners.
		mCurrentItem = 0;
		showCurrent();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		// No adapter, an index out of range or no change does nothing, so taps past either end are
		// ignored.
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount() || index == mCurrentItem) {
			return;
		}
		int old = mCurrentItem;
		mCurrentItem = index;
		showCurrent();
		for (OnWheelChangedListener listener : mListeners) {
			listener.onChanged(this, old, index);
		}
	}

	private void showCurrent() {
		removeAllViews();
		if (mAdapter != null && mAdapter.getItemsCount() > 0) {
			// A fresh view is asked for each time, since none is passed to reuse.
			addView(mAdapter.getItem(mCurrentItem, null, this));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Takes every touch from the children, so taps always move the wheel.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// On a 100-pixel view, a tap at y = 30 goes back one item.
			setCurrentItem(mCurrentItem + (event.getY() < getHeight() / 2f ? -1 : 1));
		}
		return true;
	}
}
