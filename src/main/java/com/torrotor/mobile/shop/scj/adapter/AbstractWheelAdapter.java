/*
 * Subclasses report how many items there are and supply the view for the item at each index.
 */
package com.torrotor.mobile.shop.scj.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items of a WheelView.
 */
public abstract class AbstractWheelAdapter {

	public abstract int getItemsCount();

	public abstract View getItem(int index, View convertView, ViewGroup parent);
}
