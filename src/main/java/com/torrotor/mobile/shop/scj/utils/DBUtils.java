package com.torrotor.mobile.shop.scj.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Opens one of the app's databases, first copying it from its raw resource into the databases
 * folder when it is not there yet (a downloaded copy there is kept).
 */
public class DBUtils {

	public static SQLiteDatabase openDatabase(Context context, String dbName, int rawResId) {
		File file = context.getDatabasePath(dbName);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try (InputStream in = context.getResources().openRawResource(rawResId)) {
				Files.copy(in, file.toPath());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}
}
