/*
 * Drives the live wallpaper through WallpaperHost under Robolectric with native graphics, and
 * checks it by reading pixels of the drawn surface and fields of the engine. The tests cover
 * discovery from the manifest and image loading, scaling with bars, the tap that turns the
 * character ring 90 degrees in 10-degree frames, the drag limit, touches ignored mid-turn,
 * stopping while hidden, pending frames removed on destroy, and the geometry helpers. Every frame
 * after the one drawn on release waits on the main looper, so each test moves the turn on with
 * runOneTask or runUntilEmpty and counts frames through the host's frame times.
 */
package jp.co.evsato.dotrangerlivewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import jp.co.evsato.dotrangerlivewall.DotRangerLiveWallService.LiveEngine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DotRangerLiveWallServiceTest {

	// The placeholders' colours (src/main/res/drawable).
	private static final int BAR = 0x000000;
	private static final int BG_FIGHTER = 0xB03030;	// bg_01
	private static final int BG_HUNTER = 0x2E7D32;	// bg_02
	private static final int BG_PRIEST = 0xC0A020;	// bg_03
	private static final int BG_WIZARD = 0x3040B0;	// bg_04
	private static final int TITLE = 0xD0D0D0;
	private static final int FIGHTER = 0xFF8000;
	private static final int HUNTER = 0x80FF80;
	private static final int PRIEST = 0xFFFFA0;
	private static final int WIZARD = 0xC060FF;

	// On 480x854 the art is scaled 1.5 below a 66 px bar: (240, 100) is background only.
	private static final int BG_POINT_X = 240;
	private static final int BG_POINT_Y = 100;

	/**
	 * Frames queued by the engine only run when a test drives the main looper through this shadow.
	 */
	private static ShadowLooper mainLooper() {
		return shadowOf(Looper.getMainLooper());
	}

	/**
	 * The fighter's mDegree stands for the whole ring's turn in these tests: 10 more per frame, 90
	 * per tap.
	 */
	private static int fighterDegree(WallpaperHost host) {
		return host.mEngine.mCharData[LiveEngine.CD_FIGHTER].mDegree;
	}

	// --- 1. Found and started ---

	@Test
	public void hostFindsTheWallpaperAndItsEngineLoadsTheImages() throws Exception {
		// Resolves services for the wallpaper action the way the system does, so the manifest
		// entry, its BIND_WALLPAPER guard and its meta-data must all be present.
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(DotRangerLiveWallService.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		// WallpaperInfo parses the service's wallpaper meta-data, so this line fails if that XML
		// is missing or malformed, and the thumbnail must load from it.
		WallpaperInfo info = new WallpaperInfo(app, found.get(0));
		assertEquals(DotRangerLiveWallService.class.getName(), info.getServiceName());
		assertNotNull(info.loadThumbnail(pm));

		// From here the real path is used: the service's own onCreateEngine, then onCreate loading
		// the images into the private field image, read by reflection.
		DotRangerLiveWallService service = Robolectric.setupService(DotRangerLiveWallService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		assertTrue(engine instanceof LiveEngine);
		engine.onCreate(engine.getSurfaceHolder());
		Bitmap[] images = ReflectionHelpers.getField(engine, "image");
		assertEquals(LiveEngine.IMAGE_MAX, images.length);
		for (Bitmap image : images) {
			assertNotNull(image);
		}
		// The first image sets the art size the scaling checks depend on: 480 / 320 gives the
		// scale of 1.5 on a 480 px wide surface.
		assertEquals(320, images[0].getWidth());
		assertEquals(480, images[0].getHeight());
	}

	// --- 2. Drawn fitted to the surface ---

	@Test
	public void tallSurfaceGetsBarsAboveAndBelowAndTheWholeScene() {
		// 480x854 is taller than the art's 2:3, so the width fits at scale 1.5 and the art is 720
		// px high; mOffsetY is in art units, (854 / 1.5 - 480) / 2 = 44.67, held as 44, which is
		// the 66 px bar.
		WallpaperHost host = new WallpaperHost(480, 854);
		assertEquals(44, ReflectionHelpers.<Integer>getField(host.mEngine, "mOffsetY").intValue());
		// y 30 and 820 lie in the bars because the art spans y 66 to 786; y 70 and 780 sit just
		// inside the art.
		assertEquals(BAR, host.pixel(240, 30));
		assertEquals(BAR, host.pixel(240, 820));
		assertEquals(BG_FIGHTER, host.pixel(240, 70));
		assertEquals(BG_FIGHTER, host.pixel(240, 780));
		assertEquals(TITLE, host.pixel(240, 215));
		// Each character's centre: its raw top-left plus the offset, times 1.5, plus half of 72x96.
		assertEquals(FIGHTER, host.pixel(153, 594));
		assertEquals(HUNTER, host.pixel(141, 510));
		assertEquals(WIZARD, host.pixel(267, 519));
		assertEquals(PRIEST, host.pixel(157, 454));
	}

	@Test
	public void wideSurfaceGetsBarsAtTheSides() {
		// Here the height fits at scale 1, so the 320 px wide art is centred and spans about x 267
		// to 587: x 100 and 800 fall in the side bars, 270 and 584 just inside the art.
		WallpaperHost host = new WallpaperHost(854, 480);
		assertEquals(BAR, host.pixel(100, 240));
		assertEquals(BAR, host.pixel(800, 240));
		assertEquals(BG_FIGHTER, host.pixel(270, 20));
		assertEquals(BG_FIGHTER, host.pixel(584, 460));
		assertEquals(TITLE, host.pixel(427, 100));
	}

	// --- 3. A tap turns the ring ---

	@Test
	public void tapTurnsNinetyDegreesInTenDegreeFramesThroughTheFade() {
		WallpaperHost host = new WallpaperHost(480, 854);
		int before = host.mFrameTimes.size();
		// A 10 by 10 move, about 14 px, still counts as a tap; the release draws the first frame
		// at once, which is why the degree is already 10 before the looper runs.
		host.pressAndRelease(200, 300, 210, 310);
		assertEquals(10, fighterDegree(host));
		List<Integer> background = new ArrayList<Integer>();
		background.add(host.pixel(BG_POINT_X, BG_POINT_Y));
		// Each runOneTask draws one more frame and the probe is sampled after it, giving ten
		// samples, index 0 being the release frame.
		while (host.mFrameTimes.size() < before + 10) {
			mainLooper().runOneTask();
			background.add(host.pixel(BG_POINT_X, BG_POINT_Y));
		}
		// Nothing more is queued after the tenth frame: the count stays at ten and the turn stops
		// at 90.
		mainLooper().runUntilEmpty();
		assertEquals(before + 10, host.mFrameTimes.size());
		// Frames follow each other 16 ms apart on the looper's clock.
		for (int i = before + 1; i < host.mFrameTimes.size(); i++) {
			assertEquals(16L, host.mFrameTimes.get(i) - host.mFrameTimes.get(i - 1));
		}
		assertEquals(90, fighterDegree(host));
		assertEquals(1, host.mEngine.mShowPattern);

		// The fade rises from none to nearly white and falls back; under it the background turns
		// from the fighter's to the wizard's, the new front character's.
		assertEquals(BG_FIGHTER, (int) background.get(0));
		assertEquals(BG_FIGHTER, (int) background.get(1));
		int peak = 0;
		for (int i = 1; i < background.size(); i++) {
			// Only the blue channel is compared: the fighter's and wizard's backgrounds have blue
			// 0x30 and 0xB0, so only the fade can push it above 0xF0.
			if ((background.get(i) & 0xFF) > (background.get(peak) & 0xFF)) {
				peak = i;
			}
		}
		assertTrue((background.get(peak) & 0xFF) > 0xF0);
		// The peak must fall mid-turn, in samples 3 to 7, not at either end of the fade.
		assertTrue(peak > 2 && peak < 8);
		assertEquals(BG_WIZARD, (int) background.get(9));
		assertEquals(WIZARD, host.pixel(184, 600));
	}

	@Test
	public void fourTapsBringTheFighterBackAndAFifthStartsOver() {
		WallpaperHost host = new WallpaperHost(480, 854);
		// The new front character's background: wizard, priest, hunter, then the fighter again.
		int[] background = {BG_WIZARD, BG_PRIEST, BG_HUNTER, BG_FIGHTER};
		// Centre taps with no move: the pattern runs 1, 2, 3, 0 and the degree 90, 180, 270, 360,
		// not wrapped to 0 after the fourth tap.
		for (int tap = 1; tap <= 4; tap++) {
			host.touch(240, 427, 240, 427);
			assertEquals(tap % 4, host.mEngine.mShowPattern);
			assertEquals(tap * 90, fighterDegree(host));
			assertEquals(background[tap - 1], host.pixel(BG_POINT_X, BG_POINT_Y));
		}
		assertEquals(FIGHTER, host.pixel(153, 594));
		// The fifth tap reads 90, not 450, so after a full circle the degree starts over instead
		// of adding on.
		host.touch(240, 427, 240, 427);
		assertEquals(90, fighterDegree(host));
		assertEquals(1, host.mEngine.mShowPattern);
		assertEquals(BG_WIZARD, host.pixel(BG_POINT_X, BG_POINT_Y));
	}

	// --- 4. Drags and touches during a turn start nothing ---

	@Test
	public void dragOfTwentyPixelsStartsNoTurn() {
		WallpaperHost host = new WallpaperHost(480, 854);
		int frames = host.mFrameTimes.size();
		// (100,100) to (112,116) is 12 by 16, exactly 20 px: not a tap, and not even a frame is
		// drawn; the 19 px move below does turn the ring.
		host.touch(100, 100, 112, 116);
		assertEquals(0, fighterDegree(host));
		assertEquals(0, host.mEngine.mShowPattern);
		assertEquals(frames, host.mFrameTimes.size());
		host.touch(100, 100, 119, 100);
		assertEquals(90, fighterDegree(host));
	}

	@Test
	public void pressDuringATurnStartsNoSecondOneNorDoesItsLateRelease() {
		WallpaperHost host = new WallpaperHost(480, 854);
		// Tap, one frame, a second tap mid-turn, another frame, then a bare press still mid-turn;
		// only the first turn may happen.
		host.pressAndRelease(240, 427, 240, 427);
		mainLooper().runOneTask();
		host.pressAndRelease(240, 427, 240, 427);
		mainLooper().runOneTask();
		host.send(MotionEvent.ACTION_DOWN, 240, 427);
		mainLooper().runUntilEmpty();
		assertEquals(90, fighterDegree(host));
		assertEquals(1, host.mEngine.mShowPattern);
		// The press came in mid-turn, so its release after the turn is not a tap either.
		host.send(MotionEvent.ACTION_UP, 240, 427);
		mainLooper().runUntilEmpty();
		assertEquals(90, fighterDegree(host));
	}

	// --- 5. Hidden stops, shown resumes ---

	@Test
	public void hiddenMidTurnStopsAndShownFinishesTheTurn() {
		WallpaperHost host = new WallpaperHost(480, 854);
		// The release frame plus two looper frames leave the fighter at 30 degrees when the
		// wallpaper is hidden.
		host.pressAndRelease(240, 427, 240, 427);
		mainLooper().runOneTask();
		mainLooper().runOneTask();
		host.mEngine.onVisibilityChanged(false);
		int frames = host.mFrameTimes.size();
		// While hidden the queued work draws nothing and the degree stays at 30.
		mainLooper().runUntilEmpty();
		assertEquals(frames, host.mFrameTimes.size());
		assertEquals(30, fighterDegree(host));

		// Shown again, one frame is drawn at once without running the looper, and the rest of the
		// turn then comes from the looper.
		host.mEngine.onVisibilityChanged(true);
		assertEquals(frames + 1, host.mFrameTimes.size());
		mainLooper().runUntilEmpty();
		assertEquals(90, fighterDegree(host));
		assertEquals(1, host.mEngine.mShowPattern);
		assertEquals(BG_WIZARD, host.pixel(BG_POINT_X, BG_POINT_Y));
	}

	@Test
	public void destroyRemovesThePendingFrame() {
		WallpaperHost host = new WallpaperHost(480, 854);
		host.pressAndRelease(240, 427, 240, 427);
		int frames = host.mFrameTimes.size();
		// Destroyed right after the release frame, the degree stays at 10: the frames queued for
		// the rest of the turn never run.
		host.mEngine.onDestroy();
		mainLooper().runUntilEmpty();
		assertEquals(frames, host.mFrameTimes.size());
		assertEquals(10, fighterDegree(host));
	}

	// --- 6. Geometry ---

	@Test
	public void rotatePosTurnsTheFighterOntoTheHuntersAnchorKeepingTheImageOffset() {
		LiveEngine e = new WallpaperHost(480, 854).mEngine;
		double[] center = {e.rotateCenterX, e.rotateCenterY};
		double[] anchor = {e.rotateFighterX, e.rotateFighterY};
		// Turning the fighter's anchor 90 degrees about the ring's centre lands exactly on the
		// hunter's anchor.
		double[] turned = e.rotatePos(anchor, 90, center, anchor);
		assertEquals(e.rotateHunterX, turned[0], 1e-9);
		assertEquals(e.rotateHunterY, turned[1], 1e-9);
		// A point offset by (-30, -20) from the anchor, as an image corner, keeps that same offset
		// after a 180 turn: the anchor given last is turned and the offset carried over unturned.
		double[] image = {anchor[0] - 30, anchor[1] - 20};
		turned = e.rotatePos(image, 180, center, anchor);
		assertEquals(e.rotatePriestX - 30, turned[0], 1e-9);
		assertEquals(e.rotatePriestY - 20, turned[1], 1e-9);
	}

	@Test
	public void distanceDirectionAndDegreeRules() {
		LiveEngine e = new WallpaperHost(480, 854).mEngine;
		// A 3-4-5 triangle: (10,10) to (13,14) is 5.
		assertEquals(5.0f, e.getDistance(10, 10, 13, 14), 1e-6f);
		// Directions are degrees with screen y flipped: a point 40 px above reads 90, one 40 px to
		// the right reads 0.
		assertEquals(90.0, e.getDirection(50, 50, 50, 10), 1e-9);
		assertEquals(0.0, e.getDirection(50, 50, 90, 50), 1e-9);
		// 360 is left as 360 while negatives get 360 added: -10 gives 350.
		assertEquals(360, e.adjust360Degree(360));
		assertEquals(350, e.adjust360Degree(-10));
	}
}
