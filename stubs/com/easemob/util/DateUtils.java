/* Chat SDK replacement: conversations and messages kept in this process. */
package com.easemob.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** The time alone for today, else the date and time. */
	public static String getTimestampString(Date date) {
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
		boolean today = day.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
		return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}
}
