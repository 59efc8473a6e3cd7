package com.torrotor.mobile.shop.scj.app;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the screens of the login and registration flow so that they can be closed together.
 */
public class SCJShopActivityManager {

	private static final SCJShopActivityManager instance = new SCJShopActivityManager();

	private final Stack<Activity> mActivities = new Stack<Activity>();

	public static SCJShopActivityManager getManagerInstance() {
		return instance;
	}

	public void pushActivity(Activity activity) {
		mActivities.push(activity);
	}

	public void popAllActivity() {
		while (!mActivities.isEmpty()) {
			mActivities.pop().finish();
		}
	}
}
