package com.selvavia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.selvavia.activity.MainActivity;

import biserver.BiServer;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as the phone does, with the BI server stand-in, prints what the
 * home screen shows and writes a picture of it to target/home.png. Not one of the tests; run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		BiServer server = new BiServer(Path.of("stubs/bi-server/data"), 0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SERVICE_URL", server.getUrl()).commit();
		RuntimeEnvironment.getApplication().onCreate();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// The loop ends on time alone, not on any state of the screen; it idles the looper every
		// 50 ms.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("Service URL: " + server.getUrl());
		System.out.println("Screen of " + activity.getTitle() + ":");
		for (String text : Views.texts(screen)) {
			System.out.println("  " + text);
		}
		// The bitmap takes the decor view's laid-out size, which follows the screen qualifiers set
		// on the class.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			// PNG is lossless, so the quality value 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/home.png");
		server.stop();
	}
}
