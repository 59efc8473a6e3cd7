package com.torrotor.mobile.shop.scj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the server replacement with its data file, the app's settings pointed at it, and
 * SplashActivity launched; prints each screen reached and the last one's text, and saves it as
 * target/screen.png. With -Dstart.login=1 the seeded shop is logged in first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

	@Test
	public void start() throws Exception {
		if (System.getProperty("start.login") != null) {
			login();
		}
		Activity screen = launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		System.out.println("screen: " + screen.getClass().getSimpleName());
		for (Intent started; (started = nextStarted(3000)) != null;) {
			screen = launch(started);
			System.out.println("screen: " + screen.getClass().getSimpleName());
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("text:\n" + visibleText(root));
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
