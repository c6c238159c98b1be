/*
 * Renders the wallpaper at a chosen size and saves a PNG after start-up and after each requested
 * touch, printing the engine's pattern, the fighter's degree and the frame count for each shot.
 * Size and touches come from system properties and are parsed here before the host is built.
 */
package jp.co.evsato.dotrangerlivewall;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/*
 * Starts the wallpaper with WallpaperHost, the stand-in for Android's wallpaper host, and writes
 * what it shows to target/preview/ as PNG: the frame after the start and after each touch. Not a
 * test (surefire's default includes leave it out); run it with
 *   mvn -B test -Dtest=WallpaperPreview -Dsize=480x854 -Dtouches="240,427,240,427"
 * size is the surface's WIDTHxHEIGHT; each touch is press x,y then release x,y, touches apart by ';'.
 * The default is one tap at the surface's centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPreview {

	@Test
	public void start() throws IOException {
		// Defaults to 480x854; a value without an x or with a non-number throws and ends the run.
		String[] size = System.getProperty("size", "480x854").split("x");
		int width = Integer.parseInt(size[0].trim());
		int height = Integer.parseInt(size[1].trim());
		String touches = System.getProperty("touches", "");
		if (touches.trim().isEmpty()) {
			// With no touches given, one tap at the centre: 480x854 gives 240,427,240,427.
			touches = (width / 2) + "," + (height / 2) + "," + (width / 2) + "," + (height / 2);
		}
		File dir = new File("target/preview");
		dir.mkdirs();
		WallpaperHost host = new WallpaperHost(width, height);
		show(host, new File(dir, "00-start.png"), "start");
		String[] steps = touches.split(";");
		// Each group needs four numbers; touch runs the looper until the turn ends, so each PNG
		// shows the settled frame, named 01-touch.png, 02-touch.png and so on.
		for (int i = 0; i < steps.length; i++) {
			String[] p = steps[i].split(",");
			host.touch(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
					Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
			show(host, new File(dir, String.format("%02d-touch.png", i + 1)), "touch " + steps[i].trim());
		}
	}

	private static void show(WallpaperHost host, File file, String step) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			host.mSurface.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The frame count includes the frames drawn at start-up, and the degree can read 360 after
		// a fourth tap.
		System.out.println(step + ": pattern " + host.mEngine.mShowPattern
				+ ", fighter " + host.mEngine.mCharData[DotRangerLiveWallService.LiveEngine.CD_FIGHTER].mDegree
				+ " degrees, " + host.mFrameTimes.size() + " frames drawn -> " + file);
	}
}
