/*
 * Stateless helpers. Server dates arrive as "yyyy-MM-dd HH:mm:ss" strings and are re-printed in
 * shorter patterns through reformat. Prices and distances are printed with a fixed dot decimal.
 * The file helpers build cache, external and photo paths and scale or crop pictures with
 * BitmapFactory.
 */
package com.torrotor.mobile.shop.scj.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formats the server's values ("yyyy-MM-dd HH:mm:ss" dates, prices) and handles the app's files
 * and pictures.
 */
public class DataUtils {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	public static String getTimeStamp() {
		return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(new Date());
	}

	public static String getFormatPrice(String price) {
		try {
			// Locale.US keeps the dot as the decimal separator, so "12.5" becomes "12.50", while
			// null or text that is not a number gives "0.00".
			return String.format(Locale.US, "%.2f", Double.parseDouble(price));
		} catch (NumberFormatException | NullPointerException e) {
			return "0.00";
		}
	}

	public static String getFormatOrderNumber(String number) {
		// Puts a space after each group of four characters that is not at the end: "1234567890"
		// becomes "1234 5678 90".
		return number.replaceAll("(.{4})(?!$)", "$1 ");
	}

	public static String convertMetre(int metre) {
		// 999 gives "999m" and 1500 gives "1.5km".
		return metre < 1000 ? metre + "m" : String.format(Locale.US, "%.1fkm", metre / 1000.0);
	}

	public static String concatString(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			// Null and empty parts are skipped, and the separator goes only between kept parts:
			// ("-", "a", null, "b") gives "a-b".
			if (part != null && part.length() > 0) {
				sb.append(sb.length() > 0 ? separator : "").append(part);
			}
		}
		return sb.toString();
	}

	private static String reformat(String dateTime, String pattern) {
		try {
			Date date = new SimpleDateFormat(DATE_TIME, Locale.CHINA).parse(dateTime);
			return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
		} catch (ParseException | NullPointerException e) {
			// A string in another format comes back unchanged and null becomes "", so callers
			// always get something to show.
			return dateTime == null ? "" : dateTime;
		}
	}

	public static String getShortDateYMD(String dateTime) {
		return reformat(dateTime, "yyyy-MM-dd");
	}

	public static String getShortDateHM(String dateTime) {
		return reformat(dateTime, "HH:mm");
	}

	public static String getShortDateYMDDot(String dateTime) {
		return reformat(dateTime, "yyyy.MM.dd");
	}

	public static String getShortDateTimeYMDDot(String dateTime) {
		return reformat(dateTime, "yyyy.MM.dd HH:mm");
	}

	public static String getShortDateTimeYMDDotDate(Date date) {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(date);
	}

	public static String getUrlFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static String getUrlImageFileName(String url) {
		String name = getUrlFileName(url);
		int dot = name.lastIndexOf('.');
		// Drops only the last extension: "a.b.png" gives "a.b", and ".png" keeps its whole name
		// because its dot is at 0.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String getFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		// 2048 gives "2.00KB" and 3,145,728 gives "3.00MB".
		if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.2fKB", size / 1024.0);
		}
		return String.format(Locale.US, "%.2fMB", size / 1024.0 / 1024.0);
	}

	public static String getCacheDirectory(Context context) {
		return context.getCacheDir().getAbsolutePath() + "/";
	}

	public static String getExternalDirectory(Context context) {
		File dir = context.getExternalFilesDir(null);
		// Without external storage, the app's internal files folder is used instead.
		if (dir == null) {
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static String getPhotoName() {
		// Milliseconds in the name keep two photos taken within one second apart.
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + ".jpg";
	}

	public static boolean isAppBackgroundRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(context.getPackageName())) {
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// A missing process list, or no entry for this package, counts as running in the
		// background.
		return true;
	}

	/**
	 * Writes src scaled down to fit maxWidth by maxHeight as a JPEG to dst, or over src when dst
	 * is null.
	 */
	public static void scaleImage(String src, String dst, int maxWidth, int maxHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, and a file that is not a picture gives no positive
		// width.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		if (options.outWidth <= 0) {
			throw new IOException("not a picture: " + src);
		}
		// The smaller ratio keeps the aspect, and the cap of 1 means pictures are never enlarged:
		// 4000x3000 into 1000x1000 gives 0.25, so 1000x750.
		float scale = Math.min(1f, Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight));
		Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(src),
				Math.max(1, (int) (options.outWidth * scale)), Math.max(1, (int) (options.outHeight * scale)), true);
		// With dst null, the source file is overwritten.
		FileOutputStream out = new FileOutputStream(dst == null ? src : dst);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
		}
	}

	public static Bitmap centerSquareScaleBitmap(String path, int edgeLength) {
		return centerSquareScaleBitmap(BitmapFactory.decodeFile(path), edgeLength);
	}

	/**
	 * The largest centred square of bitmap, scaled to edgeLength.
	 */
	public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
		if (bitmap == null) {
			return null;
		}
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The square is centred: 300x200 gives side 200 and offsets 50 and 0.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, edgeLength, edgeLength, true);
	}
}
