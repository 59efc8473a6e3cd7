/*
 * Wraps a SQLiteOpenHelper for chat_users.db, version 1, whose one table, users, is keyed by
 * username. The table is created the first time a database is opened. saveContactList clears the
 * table and writes each user inside one transaction, so a throw partway leaves the previous rows
 * in place.
 */
package com.torrotor.mobile.shop.scj.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Stores the chat contacts in the app's own database.
 */
public class UserDao {

	private final SQLiteOpenHelper mHelper;

	public UserDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "chat_users.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE users (username TEXT PRIMARY KEY, nick TEXT, header TEXT)");
			}

			// Does nothing; with version 1 there is no earlier schema to migrate.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** Replaces the stored contacts with users. */
	public void saveContactList(List<User> users) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("users", null, null);
			for (User user : users) {
				ContentValues values = new ContentValues();
				values.put("username", user.getUsername());
				values.put("nick", user.getNick());
				values.put("header", user.getHeader());
				// replace keeps one row per username, so when the list holds duplicate usernames
				// the last one wins.
				db.replace("users", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
