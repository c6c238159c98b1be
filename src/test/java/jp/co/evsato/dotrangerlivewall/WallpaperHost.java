/*
 * Builds the wallpaper engine on a bitmap-backed surface and feeds it the calls and touch events a
 * wallpaper host would, so tests can read drawn pixels and count frames. The constructor wires a
 * holder whose canvas always draws into mSurface and whose post records the time, then runs the
 * engine's start-up sequence. send, pressAndRelease and touch build on one another, and only touch
 * runs the main looper.
 */
package jp.co.evsato.dotrangerlivewall;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/*
 * Stand-in for Android's wallpaper host (not the wallpaper itself). Android finds the service from
 * the manifest, makes its engine, hands the engine a surface and sends it visibility and touch
 * events. Robolectric attaches no window, so the engine's own holder never gives a canvas: this
 * host makes the engine as onCreateEngine() does, with a surface of its own, a Bitmap that holds
 * every frame drawn, and counts the frames.
 */
public class WallpaperHost {

	public final DotRangerLiveWallService mService;
	public final DotRangerLiveWallService.LiveEngine mEngine;
	public final Bitmap mSurface;
	public final List<Long> mFrameTimes = new ArrayList<Long>();	// uptime of each posted frame

	public WallpaperHost(int width, int height) {
		// ARGB_8888 keeps getPixel exact; every frame draws over this one bitmap, so it always
		// holds the latest frame.
		mSurface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// A fresh Canvas on the same bitmap on each lock.
				return new Canvas(mSurface);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				mFrameTimes.add(SystemClock.uptimeMillis());
			}
		};
		mService = Robolectric.setupService(DotRangerLiveWallService.class);
		// An anonymous LiveEngine subclass, so getSurfaceHolder returns this holder wherever the
		// engine draws.
		mEngine = mService.new LiveEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return holder;
			}
		};
		// Same order as a host: create, surface created, size set, then visible; once this
		// returns, the first frame is already on mSurface.
		mEngine.onCreate(holder);
		mEngine.onSurfaceCreated(holder);
		mEngine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		mEngine.onVisibilityChanged(true);
	}

	public void send(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, meta state 0; the event is recycled as soon as
		// onTouchEvent returns, so the engine cannot keep it.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		mEngine.onTouchEvent(event);
		event.recycle();
	}

	/** Presses at x1,y1 and releases at x2,y2; the frames the release posts are left pending. */
	public void pressAndRelease(int x1, int y1, int x2, int y2) {
		send(MotionEvent.ACTION_DOWN, x1, y1);
		send(MotionEvent.ACTION_UP, x2, y2);
	}

	/** Presses and releases, then runs the main looper until the turn is over. */
	public void touch(int x1, int y1, int x2, int y2) {
		pressAndRelease(x1, y1, x2, y2);
		shadowOf(Looper.getMainLooper()).runUntilEmpty();
	}

	public int pixel(int x, int y) {
		// Alpha is masked off so results compare directly with 0xRRGGBB constants.
		return mSurface.getPixel(x, y) & 0xFFFFFF;
	}
}
