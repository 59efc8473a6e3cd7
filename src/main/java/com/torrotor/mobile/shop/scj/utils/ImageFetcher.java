/*
 * Shows the loading image at once. A new thread then downloads the picture into the "temp" cache
 * folder if it is not already there, and decodes it subsampled toward the requested size. The
 * result is posted to the main thread and set only if the view still wants that URL.
 */
package com.torrotor.mobile.shop.scj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Loads pictures by URL into ImageViews: a picture is downloaded once into the disk cache as
 * &lt;key&gt;.png, decoded within the given size and set; the loading image shows meanwhile.
 */
public class ImageFetcher {

	private final Context mContext;
	private final int mWidth;
	private final int mHeight;
	/**
	 * Posts results to the main thread, where views may be changed.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Bitmap mLoadingBitmap;
	private int mLoadingRes;

	public ImageFetcher(Context context, int width, int height) {
		mContext = context.getApplicationContext();
		mWidth = width;
		mHeight = height;
	}

	public void setLoadingImage(String filePath) {
		mLoadingBitmap = BitmapFactory.decodeFile(filePath);
	}

	public void setLoadingImage(int resId) {
		mLoadingRes = resId;
	}

	public void loadImage(String url, String cacheKey, ImageView imageView) {
		loadImage(url, cacheKey, imageView, 0);
	}

	public void loadImage(final String url, String cacheKey, final ImageView imageView, int cornerRadius) {
		if (mLoadingBitmap != null) {
			imageView.setImageBitmap(mLoadingBitmap);
		} else if (mLoadingRes != 0) {
			imageView.setImageResource(mLoadingRes);
		}
		final File file = new File(DiskLruCache.getDiskCacheDir(mContext, "temp"), cacheKey + ".png");
		// The tag marks the latest request for this view, so a recycled view given a new URL
		// ignores an older result.
		imageView.setTag(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url, file);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	private Bitmap fetch(String url, File file) {
		try {
			// The file is found by cacheKey alone, so two URLs with the same key share one
			// picture.
			if (!file.exists()) {
				try (InputStream in = new URL(url).openStream()) {
					Files.copy(in, file.toPath());
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			options.inJustDecodeBounds = false;
			// The downsampling factor comes from the tighter side: 2000x1500 for 400x400 gives
			// min(5, 3) = 3, and the max(1, ...) calls guard against zero sizes.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth / Math.max(1, mWidth),
					options.outHeight / Math.max(1, mHeight)));
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {
			return null;
		}
	}
}
