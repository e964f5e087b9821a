/*
 * Launches MainActivity and checks the device-music list and the main controls. It then draws the
 * whole window into a bitmap and writes it as a PNG, which needs the native graphics mode set on
 * the class.
 */
package com.syvivex.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: MainActivity launched with the stand-ins running; leaves a screenshot of the
 * main screen in target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppRun {

	@Test
	public void startsOnTheDeviceMusicWithBannerSearchAndControls() throws Exception {
		// Three tracks come from the device's audio database, and the first is titled "Blue
		// Morning".
		assertEquals(3, rows());
		assertEquals("Blue Morning", row(0).getTitle());
		for (int id : new int[] { R.id.own_banner, R.id.search_request, R.id.media_controller, R.id.btn_play }) {
			// isShown also requires every ancestor to be visible, not just the view itself.
			assertTrue(activity.findViewById(id).isShown());
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws on a width or
		// height of zero.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The target directory must already exist, or FileOutputStream throws. PNG is lossless, so
		// the quality of 100 is ignored.
		FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"));
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
