/*
 * Launches the app from its manifest's launcher intent under Robolectric and follows a walkthrough
 * redirect if the first activity started one. It then runs the main looper for a while so the
 * first screen can search. Finally it walks the visible view tree for its texts and draws the
 * decor view into a PNG.
 */
package com.RalvaVex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, with Robolectric as its host: the launcher activity from the
 * manifest, the box stand-in on loopback and the phone on its Wi-Fi (see AppTest). Prints what the
 * first screen shows and saves a picture of it as target/start.png. Run: mvn -B -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		// The launcher class is read from the package manager, so the test follows whatever
		// activity the manifest names.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		// The first run opens the walkthrough in place of the tabs.
		Intent next = shadowOf(main).getNextStartedActivity();
		// When the first activity started nothing, it is the screen that gets printed and drawn.
		Activity shown = next == null ? main : Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// 240 rounds of 25 ms give about six seconds of both real and looper time for the search
		// to show results.
		for (int i = 0; i < 240; i++) { // lets the first screen look for the box
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		View screen = shown.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		texts(screen, text);
		System.out.println(shown.getClass().getSimpleName() + " shows:" + text);
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
		// zero.
		Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	private static void texts(View v, StringBuilder out) {
		// A view that is not visible is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}
