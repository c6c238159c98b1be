/*
 * Runs an Android live wallpaper that draws a background, a fading overlay, a title and four
 * character sprites placed around a circle, and turns that circle a quarter turn on each tap.
 * onCreate decodes the bitmaps. onSurfaceChanged then fits the background to the screen, builds
 * scaled drawables and places the characters, and drawFrame paints one frame from that shared
 * state. A tap starts rotateProc, which adds ten degrees to every character's angle per step and
 * re-posts drawFrame and itself through the Handler until ninety degrees are covered. Midway,
 * while the overlay is most opaque, the draw-order pattern advances so a different character is
 * drawn last and its background shows.
 */
package jp.co.evsato.dotrangerlivewall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class DotRangerLiveWallService extends WallpaperService {

	/**
	 * Handler() binds to the Looper of the thread that builds the service, so drawRunnable runs
	 * there; every post is preceded by removeCallbacks, which keeps at most one frame pending.
	 */
	private final Handler mHandler = new Handler();

	public Engine onCreateEngine() {
		return new LiveEngine();
	}

	public class LiveEngine extends Engine {

		// [1] 定数宣言
		// (1)基礎情報
		public final static int CD_FIGHTER = 0;		// Char番号：ファイター
		public final static int CD_PRIEST = 1;		// Char番号：プリースト
		public final static int CD_HUNTER = 2;		// Char番号：ハンター
		public final static int CD_WIZARD = 3;		// Char番号：ウィザード
		public final static int CHAR_MAX = 4;		// Char最大数
		public final static long PERMIT_DRAG_TIME = 500L;	// 判定：ドラッグ許容時間[ms]
		/**
		 * A release closer than this to its press counts as a tap and starts a turn; a longer
		 * movement is ignored.
		 */
		public final static int PERMIT_DRAG_DISTANCE = 20;	// 判定：ドラッグ許容距離[px]
		// (2)画像情報
		public final static int IMAGE_BG_FIGHTER = 0;	// Bitmap配列番号：ファイター背景
		/**
		 * These indices address image[] and mDrawable[] and are independent of the CD_* numbers:
		 * hunter's background is 1 while CD_HUNTER is 2.
		 */
		public final static int IMAGE_BG_HUNTER = 1;	// Bitmap配列番号：ハンター背景
		public final static int IMAGE_BG_PRIEST = 2;	// Bitmap配列番号：プリースト背景
		public final static int IMAGE_BG_WIZARD = 3;	// Bitmap配列番号：ウィザード背景
		public final static int IMAGE_TITLE = 4;		// Bitmap配列番号：タイトル画像
		public final static int IMAGE_FIGHTER = 5;		// Bitmap配列番号：ファイター
		public final static int IMAGE_HUNTER = 6;		// Bitmap配列番号：ハンター
		public final static int IMAGE_WIZARD = 7;		// Bitmap配列番号：ウィザード
		public final static int IMAGE_PRIEST = 8;		// Bitmap配列番号：プリースト
		public final static int IMAGE_FADE = 9;			// Bitmap配列番号：フェード画像
		public final static int IMAGE_MAX = 10;		// Bitmap配列最大値
		/**
		 * Measured on the background at its 160 dpi size; setCenterXY multiplies them by
		 * mBgScaleX/Y.
		 */
		public final static int ROTATE_CENTER_X = 160;	// 回転の中心[px:X座標]		
		public final static int ROTATE_CENTER_Y = 300;	// 回転の中心[px:Y座標]	        
		public final static int ROTATE_CENTER_DIST = 55;// 回転の中心からキャラの座標までの距離[px]
		/**
		 * rotateProc adds this per step, so a 90-degree turn takes nine steps, posted about 16 ms
		 * apart.
		 */
		public final static int ROTATE_QUANTITY = 10;	// 回転量[degree/回]
		public final static int SHOW_PATTERN_MAX = 4;	// 最大表示パターン[種類]
		/**
		 * Entry i must be the resource for IMAGE_* index i, because loadImages decodes
		 * IMAGE_RESOURCE[i] into image[i].
		 */
		public final int[] IMAGE_RESOURCE = {
				R.drawable.bg_01,					// ファイター背景
				R.drawable.bg_02,					// ハンター背景
				R.drawable.bg_03,					// プリースト背景
				R.drawable.bg_04,					// ウィザード背景
				R.drawable.title,					// タイトル画像
				R.drawable.fighter, 				// ファイター
				R.drawable.hunter,					// ハンター
				R.drawable.wizard,					// ウィザード
				R.drawable.priest,					// プリースト
				R.drawable.fade,					// フェード画像
		};
		// (3)場所情報(RAWデータ)
		public final int BG_X = 0;			//背景X座標[px]
		public final int BG_Y = 0;			//背景Y座標[px]
		/**
		 * Raw positions on the 160 dpi background; setImageXY scales them by mBgScaleX/Y and adds
		 * the centring offset.
		 */
		public final int TITLE_X = 12;		//タイトル画像X座標[px]
		public final int TITLE_Y = 70;		//タイトル画像Y座標[px]
		public final int FIGHTER_X = 78;	//ファイターX座標[px]
		public final int FIGHTER_Y = 320;	//ファイターY座標[px]
		public final int HUNTER_X = 70;  	//ハンターX座標[px]
		public final int HUNTER_Y = 286;  	//ハンターY座標[px]
		public final int WIZARD_X = 154; 	//ウィザードX座標[px]
		public final int WIZARD_Y = 270;  	//ウィザードY座標[px]
		public final int PRIEST_X = 81;  	//プリーストX座標[px]
		public final int PRIEST_Y = 227;  	//プリーストY座標[px]
		// (4)場所情報（変換済データ）
		public int mBgX;		//背景X座標[px]
		public int mBgY;		//背景Y座標[px]
		public int mTitleX;		//タイトル画像X座標[px]
		public int mTitleY;		//タイトル画像Y座標[px]
		/**
		 * Declared double, but setImageXY assigns int-truncated values as it does for the other
		 * characters.
		 */
		public double mFighterX;	//ファイターX座標[px]
		public double mFighterY;	//ファイターY座標[px]
		public int mHunterX;	//ハンターX座標[px]
		public int mHunterY;  	//ハンターY座標[px]
		public int mWizardX; 	//ウィザードX座標[px]
		public int mWizardY;  	//ウィザードY座標[px]
		public int mPriestX;  	//プリーストX座標[px]
		public int mPriestY;  	//プリーストY座標[px]
		// (5)変換後の回転中心
		public double rotateCenterX;
		public double rotateCenterY;
		/**
		 * Each character's anchor point on a circle around rotateCenter: fighter below, hunter
		 * left, priest above, wizard right (canvas y grows downward).
		 */
		public double rotateFighterX;
		public double rotateFighterY;
		public double rotateHunterX;
		public double rotateHunterY;
		public double rotatePriestX;
		public double rotatePriestY;
		public double rotateWizardX;
		public double rotateWizardY;
		// (6)キャラクタ情報
		public CharcterData[] mCharData = new CharcterData[this.CHAR_MAX];
		// [2] スタック実装
		// (1)表示優先度テーブル
		public int [][] mShowPriority = new int[][]{
				{CD_PRIEST, CD_WIZARD, CD_HUNTER, CD_FIGHTER},
				{CD_HUNTER, CD_PRIEST, CD_FIGHTER, CD_WIZARD},
				{CD_FIGHTER, CD_WIZARD, CD_HUNTER, CD_PRIEST},
				{CD_WIZARD, CD_FIGHTER, CD_PRIEST, CD_HUNTER}
		};

		// 内部変数
		// (1)画像情報
		private Bitmap[] image = new Bitmap[IMAGE_MAX];			// 画像を格納
		/**
		 * Screen-scaled copies built by setBitmapScale; drawFrame draws only these, never the raw
		 * image[] bitmaps.
		 */
		private BitmapDrawable[] mDrawable = new BitmapDrawable[IMAGE_MAX]; 	// 重なる画像を表示
		/**
		 * rotateProc re-posts the next frame only while this is true.
		 */
		private boolean mVisible;								// スクリーン状態
		// (2)スケール変換情報
		private float mScaleX;									// スケールX
		/**
		 * Screen pixels per bitmap pixel; every stored position is in bitmap pixels and is
		 * multiplied by these in drawFrame.
		 */
		private float mScaleY;									// スケールY
		// (3)数値計算情報
		private double[] mBasePos = new double[2];					// ベース座標：基準座標
		/**
		 * Work matrices overwritten on every rotatePos call.
		 */
		private double[][] mMoveMat = new double[3][3];				// 回転行列：基本行列
		private double[][] mRotateMat = new double[3][3];			// 回転行列：回転行列
		private double[] mPos = new double[3];						// ベース座標：計算中計算
		private Matrix matrix = new Matrix();					// 行列変換格納エリア
		// (4)制御情報
		private int mSavedTouchX; // タッチ座標（自動回転用）
		private int mSavedTouchY;
		/**
		 * Half the unused screen margin converted to bitmap pixels, so drawFrame's multiply by
		 * mScaleX/Y gives back screen pixels.
		 */
		private int mOffsetX;
		private int mOffsetY;
		// ループ用処理
		private final Runnable drawRunnable = new Runnable() {
			// Draws first, then lets rotateProc decide whether to post this runnable again.
			public void run() {
				drawFrame();
				rotateProc();
			}
		};
		/**
		 * Background drawn beneath everything; always taken from the last column of the current
		 * mShowPriority row.
		 */
		private BitmapDrawable mAfterBitmap; // 切替後表示画像
		private int mBgWidth;				// 背景の幅
		private int mBgHeight;				// 背景の高さ
		private int mBgWidth160dpi;			// 背景の幅（＠160ｄｐｉ）
		private int mBgHeight160dpi;		// 背景の高さ（＠160ｄｐｉ）
		/**
		 * Bitmap density over 160: a background 480 px wide that is 320 px at 160 dpi gives 1.5.
		 */
		private float mBgScaleX;			// 背景の伸縮率Ｘ
		private float mBgScaleY;			// 背景の伸縮比Ｙ
		/**
		 * Angle the fighter must reach to end the current turn.
		 */
		private int mMoveDegree = 0; // 移動後の角度
		/**
		 * Row of mShowPriority used for draw order, 0 to 3.
		 */
		public int mShowPattern = 0; // 表示パターン（ｘの値）
		/**
		 * Degrees added per step; 0 until a tap sets ROTATE_QUANTITY.
		 */
		public int mRotateDirection = 0; // 回転方向
		/**
		 * True during a turn; presses and releases are ignored while set.
		 */
		private boolean mRotateChar; // キャラクター動作中
		private int mDistance; // ドラッグ距離
		private boolean mTouch = false; // タッチ中
		/**
		 * Alpha 0 to 255 for the fade overlay; 0 leaves it invisible.
		 */
		private int mFadeAlpha; // フェード値
		/**
		 * Pattern row to switch to during the turn, chosen at press time.
		 */
		private int mNextIdx; // 次の指定値

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			//タッチの有効化
			setTouchEventsEnabled(true);
			// Must come before the size reads below, which use image[IMAGE_BG_FIGHTER];
			// onSurfaceChanged in turn depends on mBgWidth/Height.
			loadImages();
			mBgWidth = image[IMAGE_BG_FIGHTER].getWidth();
			mBgHeight = image[IMAGE_BG_FIGHTER].getHeight();
			mBgWidth160dpi = image[IMAGE_BG_FIGHTER].getScaledWidth(160);
			mBgHeight160dpi = image[IMAGE_BG_FIGHTER].getScaledHeight(160);
			mBgScaleX = (float)mBgWidth / (float)mBgWidth160dpi;
			mBgScaleY = (float)mBgHeight / (float)mBgHeight160dpi;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Drops any pending frame so nothing draws after the engine is destroyed.
			mHandler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// Draws at once; rotateProc resumes posting only if a turn was already in progress.
			if (mVisible) {
				drawFrame();
				rotateProc();
			} else {
				// With no runnable pending and mVisible false, a turn pauses at its current angle
				// and continues when visibility returns.
				mHandler.removeCallbacks(drawRunnable);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			// Example: a 480x800 screen and a 320x480 background give 1.667 and 1.5, so the width
			// branch runs: 480 wide and 720 high.
			float _basisRatio = (float)height / (float)width;
			float _currentRatio = (float)mBgHeight / (float)mBgWidth;
			int _width;
			int _height;
			// 基準比率より背景が横長い場合：幅を基準に拡大（余白が縦にできる）
			if(_currentRatio < _basisRatio) {
				// X,Yは同じ値
		        _width = width;
		        _height = (int)(width * _currentRatio);
			}
			// それ以外の場合：高さを基準に拡大（余白が横にできる）
			else {
				// Background proportionally wider than the screen, so its height is fitted and the
				// width follows.
				_currentRatio = (float)mBgWidth / (float)mBgHeight;
		        _height = height;
				_width = (int)(height * _currentRatio);
			}
	        // スケール算出
	        mScaleX = (float)_width / (float) mBgWidth;
	        mScaleY = (float)_height / (float) mBgHeight;
	    	// 比率をセット
	        setBitmapScale();
	    	// オフセットをセット
	        mOffsetX = (int)(Math.abs((width - _width )/ 2 ) / mScaleX);
	        // The margin is halved with integer division before scaling: (800 - 720) / 2 = 40, and
	        // 40 / 1.5 gives 26.
	        mOffsetY = (int)(Math.abs((height - _height )/ 2 ) / mScaleY);

	        // 変数初期化
	        mMoveDegree = 0;
	        // initCharData below rebuilds every character at angle 0, so a turn in progress is
	        // dropped when the surface changes.
	        mShowPattern = 0;
			mRotateDirection = 0;
			mRotateChar = false;
	        // 位置を設定
	        setImageXY();
	        // Both must run before initCharData, which copies their results, as it also takes the
	        // drawables setBitmapScale just built.
	        setCenterXY();

			initCharData();

			// The last column holds the character drawn on top; its background becomes the visible
			// one.
			int _idx = mShowPriority[mShowPattern][SHOW_PATTERN_MAX - 1];
			mAfterBitmap = mCharData[_idx].mBgBitmap;

			drawFrame();
		}

	    @Override
	    public void onSurfaceDestroyed(SurfaceHolder holder) {
	        super.onSurfaceDestroyed(holder);
	    }

		@Override
		public void onTouchEvent(MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// A press during a turn leaves mTouch false, so its matching release is
					// ignored as well.
					if (!mRotateChar) {
						mSavedTouchX = (int) event.getX();
						mSavedTouchY = (int) event.getY();
						mFadeAlpha = 0;
						// Wraps after the last row: pattern 3 leads to 0.
						mNextIdx = mShowPattern;
						mNextIdx++;
						if(SHOW_PATTERN_MAX <= mNextIdx){
							mNextIdx = 0;
						}
						mTouch = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					// Only a release that follows an accepted press is handled.
					if(mTouch){
						mTouch = false;
						// 回転中は処理をしない
						if(!mRotateChar){
							// 後ろの画像を保存
							int _idx = mShowPriority[mShowPattern][SHOW_PATTERN_MAX - 1];
							mAfterBitmap = mCharData[_idx].mBgBitmap;
							// Straight-line distance in pixels: a press at (0,0) and a release at
							// (12,16) give 20, which is not below 20, so no turn starts.
							mDistance = (int)getDistance(mSavedTouchX, mSavedTouchY, (int)event.getX(),(int)event.getY());
							// 回転判定:タッチ判定
							if(PERMIT_DRAG_DISTANCE > mDistance){
								mRotateDirection = ROTATE_QUANTITY;
								// From angle 0 the target is 90; from 270 it is 360, which
								// adjust360Degree leaves unchanged.
								mMoveDegree = mCharData[CD_FIGHTER].mDegree + 90;
								mMoveDegree = adjust360Degree(mMoveDegree);
								mRotateChar = true;

								// Draws the current frame and takes the first step, after which
								// rotateProc keeps posting until the target is reached.
								drawFrame();
								rotateProc();
							}
						}
					}

					break;
			}
		}

		// ___LOGIC___
		private void setImageXY(){
			// The background itself is not scaled by mBgScaleX/Y; only the overlaid items are.
			mBgX = mOffsetX + BG_X;
			mBgY = mOffsetY + BG_Y;
			mTitleX = (int)(mOffsetX + TITLE_X * mBgScaleX);
			mTitleY = (int)(mOffsetY + TITLE_Y * mBgScaleY);
			mFighterX = (int)(mOffsetX + FIGHTER_X * mBgScaleX);
			mFighterY = (int)(mOffsetY + FIGHTER_Y * mBgScaleY);
			mHunterX = (int)(mOffsetX + HUNTER_X * mBgScaleX);
			mHunterY = (int)(mOffsetY + HUNTER_Y * mBgScaleY);
			mWizardX = (int)(mOffsetX + WIZARD_X * mBgScaleX);
			mWizardY = (int)(mOffsetY + WIZARD_Y * mBgScaleY);
			mPriestX = (int)(mOffsetX + PRIEST_X * mBgScaleX);
			mPriestY = (int)(mOffsetY + PRIEST_Y * mBgScaleY);
		}

		private void setCenterXY(){
			// With an offset of 0 and mBgScaleX 1.5, the centre X is 160 * 1.5 = 240.
			rotateCenterX = mOffsetX + (ROTATE_CENTER_X * mBgScaleX);
			rotateCenterY = mOffsetY + (ROTATE_CENTER_Y * mBgScaleY);
			rotateFighterX = rotateCenterX;
			// Anchor distances are truncated to int before they are added to the centre.
			rotateFighterY = rotateCenterY + (int)(ROTATE_CENTER_DIST * mBgScaleY);
			rotateHunterX = rotateCenterX - (int)(ROTATE_CENTER_DIST * mBgScaleX);
			rotateHunterY = rotateCenterY;
			rotatePriestX = rotateCenterX;
			rotatePriestY = rotateCenterY - (int)(ROTATE_CENTER_DIST * mBgScaleY);
			rotateWizardX = rotateCenterX + (int)(ROTATE_CENTER_DIST * mBgScaleX);
			rotateWizardY = rotateCenterY;
		}

		/*
		 * 画像読み込み
		 */
		private void loadImages(){

			// Decodes each of the ten resources into the slot with the same index.
			image[0] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[0]);
			image[1] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[1]);
			image[3] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[3]);
			image[2] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[2]);
			image[4] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[4]);
			image[5] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[5]);
			image[6] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[6]);
			image[7] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[7]);
			image[8] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[8]);
			image[9] = BitmapFactory.decodeResource(getResources(), IMAGE_RESOURCE[9]);
		}

		/*
		 * 比率セット
		 * onSurfaceChangedで使用
		 */
		private void setBitmapScale(){
			// Each bitmap is scaled by the same mScaleX/Y and given bounds at 0,0, so its place on
			// screen comes only from the canvas matrix in drawFrame.
			Bitmap _bmp = Bitmap.createScaledBitmap(image[0],(int)(image[0].getWidth() * mScaleX), (int)(image[0].getHeight() * mScaleY),true);
			mDrawable[0] = new BitmapDrawable(_bmp);
			mDrawable[0].setBounds(0, 0, mDrawable[0].getBitmap().getWidth(), mDrawable[0].getBitmap().getHeight());
			_bmp = Bitmap.createScaledBitmap(image[1],(int)(image[1].getWidth() * mScaleX), (int)(image[1].getHeight() * mScaleY),true);
			mDrawable[1] = new BitmapDrawable(_bmp);
			mDrawable[1].setBounds(0, 0, mDrawable[1].getBitmap().getWidth(), mDrawable[1].getBitmap().getHeight());
			_bmp = Bitmap.createScaledBitmap(image[3],(int)(image[3].getWidth() * mScaleX), (int)(image[3].getHeight() * mScaleY),true);
			mDrawable[3] = new BitmapDrawable(_bmp);
			mDrawable[3].setBounds(0, 0, mDrawable[3].getBitmap().getWidth(), mDrawable[3].getBitmap().getHeight());
			_bmp = Bitmap.createScaledBitmap(image[2],(int)(image[2].getWidth() * mScaleX), (int)(image[2].getHeight() * mScaleY),true);
			mDrawable[2] = new BitmapDrawable(_bmp);
			mDrawable[2].setBounds(0, 0, mDrawable[2].getBitmap().getWidth(), mDrawable[2].getBitmap().getHeight());
			_bmp = Bitmap.createScaledBitmap(image[4],(int)(image[4].getWidth() * mScaleX), (int)(image[4].getHeight() * mScaleY),true);
			mDrawable[4] = new BitmapDrawable(_bmp);
			mDrawable[4].setBounds(0, 0, mDrawable[4].getBitmap().getWidth(), mDrawable[4].getBitmap().getHeight());
			_bmp = Bitmap.createScaledBitmap(image[5],(int)(image[5].getWidth() * mScaleX), (int)(image[5].getHeight() * mScaleY),true);
			mDrawable[5] = new BitmapDrawable(_bmp);
			mDrawable[5].setBounds(0, 0, mDrawable[5].getBitmap().getWidth(), mDrawable[5].getBitmap().getHeight());
			_bmp = Bitmap.createScaledBitmap(image[6],(int)(image[6].getWidth() * mScaleX), (int)(image[6].getHeight() * mScaleY),true);
			mDrawable[6] = new BitmapDrawable(_bmp);
			mDrawable[6].setBounds(0, 0, mDrawable[6].getBitmap().getWidth(), mDrawable[6].getBitmap().getHeight());
			_bmp = Bitmap.createScaledBitmap(image[7],(int)(image[7].getWidth() * mScaleX), (int)(image[7].getHeight() * mScaleY),true);
			mDrawable[7] = new BitmapDrawable(_bmp);
			mDrawable[7].setBounds(0, 0, mDrawable[7].getBitmap().getWidth(), mDrawable[7].getBitmap().getHeight());
			_bmp = Bitmap.createScaledBitmap(image[8],(int)(image[8].getWidth() * mScaleX), (int)(image[8].getHeight() * mScaleY),true);
			mDrawable[8] = new BitmapDrawable(_bmp);
			mDrawable[8].setBounds(0, 0, mDrawable[8].getBitmap().getWidth(), mDrawable[8].getBitmap().getHeight());
			_bmp = Bitmap.createScaledBitmap(image[9],(int)(image[9].getWidth() * mScaleX), (int)(image[9].getHeight() * mScaleY),true);
			mDrawable[9] = new BitmapDrawable(_bmp);
			mDrawable[9].setBounds(0, 0, mDrawable[9].getBitmap().getWidth(), mDrawable[9].getBitmap().getHeight());
		}

		/*
		 * キャラクター情報初期化
		 * 表示イメージに合わせ変換
		 */
		private void initCharData(){
			// 座標：座標はシフト済の場所を仕様
			// 基準座標：基準座標もシフト済の場所を仕様
			// 中点：シフト済の回転中心を設定
			// 画像：スケーリング後のイメージを設定

			// (1)プリースト
			mCharData[CD_PRIEST] = new CharcterData();
			// mPos is the sprite's drawing corner and mBaseCharPos its anchor on the circle;
			// rotatePos uses both to move the sprite.
			mCharData[CD_PRIEST].mPos[0] = mPriestX;
			mCharData[CD_PRIEST].mPos[1] = mPriestY;
			mCharData[CD_PRIEST].mBaseCharPos[0] = rotatePriestX;
			mCharData[CD_PRIEST].mBaseCharPos[1] = rotatePriestY;
			mCharData[CD_PRIEST].mScale = 1.0f;
			mCharData[CD_PRIEST].mDegree = 0;
			mCharData[CD_PRIEST].mCharBitmap = mDrawable[IMAGE_PRIEST];
			// Becomes mAfterBitmap when this character is in the last column of the pattern row.
			mCharData[CD_PRIEST].mBgBitmap = mDrawable[IMAGE_BG_PRIEST];

			// (2)ファイター
			mCharData[CD_FIGHTER] = new CharcterData();
			mCharData[CD_FIGHTER].mPos[0] = mFighterX;
			mCharData[CD_FIGHTER].mPos[1] = mFighterY;
			mCharData[CD_FIGHTER].mBaseCharPos[0] = rotateFighterX;
			mCharData[CD_FIGHTER].mBaseCharPos[1] = rotateFighterY;
			mCharData[CD_FIGHTER].mScale = 1.0f;
			mCharData[CD_FIGHTER].mDegree = 0;
			mCharData[CD_FIGHTER].mCharBitmap = mDrawable[IMAGE_FIGHTER];
			mCharData[CD_FIGHTER].mBgBitmap = mDrawable[IMAGE_BG_FIGHTER];

			// (3)ウィザード
			mCharData[CD_WIZARD] = new CharcterData();
			mCharData[CD_WIZARD].mPos[0] = mWizardX;
			mCharData[CD_WIZARD].mPos[1] = mWizardY;
			mCharData[CD_WIZARD].mBaseCharPos[0] = rotateWizardX;
			mCharData[CD_WIZARD].mBaseCharPos[1] = rotateWizardY;
			mCharData[CD_WIZARD].mScale = 1.0f;
			mCharData[CD_WIZARD].mDegree = 0;
			mCharData[CD_WIZARD].mCharBitmap = mDrawable[IMAGE_WIZARD];
			mCharData[CD_WIZARD].mBgBitmap = mDrawable[IMAGE_BG_WIZARD];

			// (4)ハンター
			mCharData[CD_HUNTER] = new CharcterData();
			mCharData[CD_HUNTER].mPos[0] = mHunterX;
			mCharData[CD_HUNTER].mPos[1] = mHunterY;
			mCharData[CD_HUNTER].mBaseCharPos[0] = rotateHunterX;
			mCharData[CD_HUNTER].mBaseCharPos[1] = rotateHunterY;
			mCharData[CD_HUNTER].mScale = 1.0f;
			mCharData[CD_HUNTER].mDegree = 0;
			mCharData[CD_HUNTER].mCharBitmap = mDrawable[IMAGE_HUNTER];
			mCharData[CD_HUNTER].mBgBitmap = mDrawable[IMAGE_BG_HUNTER];
		}

		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas can return null while the surface is unavailable; then nothing is
				// drawn, and finally unlocks only a canvas that was locked.
				c = holder.lockCanvas();
				if (c != null) {
					c.drawColor(Color.BLACK);
					// 背景画像
					matrix.reset();
					// Stored positions are bitmap pixels; multiplying by the screen scale gives
					// the canvas offset.
					matrix.setTranslate(mBgX * mScaleX, mBgY * mScaleY);
					c.setMatrix(matrix);
					mAfterBitmap.draw(c);
					// フェード画像
					matrix.reset();
					matrix.setTranslate(mBgX * mScaleX, mBgY * mScaleY);
					c.setMatrix(matrix);
					// Drawn over the background and under the title and characters.
					mDrawable[IMAGE_FADE].setAlpha(mFadeAlpha);
					mDrawable[IMAGE_FADE].draw(c);
					// タイトル画像
					matrix.reset();
					matrix.setTranslate(mTitleX * mScaleX, mTitleY * mScaleY);
					c.setMatrix(matrix);
					mDrawable[IMAGE_TITLE].draw(c);
					// キャラ画像
					matrix.reset();
					// 基準点をセット
					mBasePos[0] = rotateCenterX;
					mBasePos[1] = rotateCenterY;
					// 回転後のキャラクター情報を算出
					for(int i = 0; i < SHOW_PATTERN_MAX; i++){
						// Column order is draw order, so the character in column 3 ends up on top.
						int _idx = mShowPriority[mShowPattern][i];
						// 現在の角度で回転させた座標を求める
						double[] _result = rotatePos(mCharData[_idx].mPos, mCharData[_idx].mDegree, mBasePos, mCharData[_idx].mBaseCharPos);
						matrix.reset();
						// _result is the rotated corner in bitmap pixels, scaled here like every
						// other position.
						matrix.setTranslate((float)_result[0] * mScaleX, (float)_result[1] * mScaleY);
						c.setMatrix(matrix);
						mCharData[_idx].mCharBitmap.draw(c);
					}
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
		}

		/**
		 * 回転処理
		 */
		public void rotateProc(){
			// 回転中の場合のみ処理
			if(mRotateChar){
				// (1)フェードインアウト
				// 移動後の値からフェード判定
				int _sub = mMoveDegree - mCharData[CD_FIGHTER].mDegree;
				// The angle still to turn maps 90 to 0 onto a half sine wave: 90 gives 0, 80 gives
				// 87, 50 gives 251, 40 gives 251, 10 gives 87.
				float _ratio = _sub / 90.0f;
				float _degree = 180.0f * _ratio;
				mFadeAlpha = (int)(255.0f * (float)Math.sin((float)Math.toRadians(_degree)));
				// (2)角度を変更（回転する）
				for(int i = 0; i < CHAR_MAX; i++){
					// All four characters share one angle step, so they stay a quarter circle
					// apart.
					mCharData[i].mDegree += mRotateDirection;
					mCharData[i].mDegree = adjust360Degree(mCharData[i].mDegree);
				}
				// (3)動作終了判定
				if(mCharData[CD_FIGHTER].mDegree == mMoveDegree){
					mRotateChar = false;
					// 最終的にフェード値が０付近になるので０とする
					mFadeAlpha = 0;
				}
				// 透明度が最大(251)の場合：一番後ろに移動する（表示パターン値加算）
				if(251 == mFadeAlpha){
					// Per the trace above, 251 occurs at 50 and 40 degrees remaining, so the
					// pattern switches while the overlay is nearly opaque; the second match sets
					// the same row again.
					mShowPattern = mNextIdx;
				}
				// 後ろの画像を保存
				int _idx = mShowPriority[mShowPattern][SHOW_PATTERN_MAX - 1];
				mAfterBitmap = mCharData[_idx].mBgBitmap;
				// Clears any pending frame before posting so repeated calls never queue two.
				mHandler.removeCallbacks(drawRunnable);
				if (mVisible) {
					mHandler.postDelayed(drawRunnable, 16);
				}
			}
		}

		/**
		 * 回転後のキャラクター座標
		 * @param pos キャラクターの現在座標
		 * @param degree キャラクターの現在角度
		 * @param basePos 基準座標
		 * @param baseCharPos 基準座標からのキャラの位置
		 */
		public double[] rotatePos(double[] pos, int degree, double[] basePos, double[] baseCharPos){
			// 基本行列
			mMoveMat[0][0] = 1; mMoveMat[0][1] = 0; mMoveMat[0][2] = 0;
			mMoveMat[1][0] = 0; mMoveMat[1][1] = 1; mMoveMat[1][2] = 0;
			mMoveMat[2][0] = 0; mMoveMat[2][1] = 0; mMoveMat[2][2] = 1;

			// 回転行列
			double _radian = Math.toRadians(degree);
			// Standard 2D rotation; at 90 degrees (x, y) becomes (-y, x), carrying the fighter's
			// anchor below the centre to the hunter's spot on the left.
			mRotateMat[0][0] = Math.cos(_radian); mRotateMat[0][1] = -Math.sin(_radian); mRotateMat[0][2] = 0;
			mRotateMat[1][0] = Math.sin(_radian); mRotateMat[1][1] = Math.cos(_radian); mRotateMat[1][2] = 0;
			mRotateMat[2][0] = 0; mRotateMat[2][1] = 0; mRotateMat[2][2] = 1;

			// 基準座標からキャラクター座標までの距離
			double _subX = baseCharPos[0] - pos[0];
			// Net effect of the five steps: the anchor is rotated about basePos, then the sprite's
			// own corner-to-anchor offset is added back, so the sprite orbits without turning.
			double _subY = baseCharPos[1] - pos[1];

			mPos[0] = pos[0];
			mPos[1] = pos[1];
			mPos[2] = 1;

			// (1)基準座標からキャラクター座標までの距離分、座標を移動
			mMoveMat[0][2] = _subX;
			mMoveMat[1][2] = _subY;
			// After this move the point equals baseCharPos.
			double[] _result = multiplyMatrixNxM(mMoveMat, mPos);

			// (1)原点までの距離を取得
			mMoveMat[0][2] = -basePos[0];
			mMoveMat[1][2] = -basePos[1];
			// (2)原点に戻す
			_result = multiplyMatrixNxM(mMoveMat, _result);

			// (3)回転
			_result = multiplyMatrixNxM(mRotateMat, _result);

			// (4)原点から戻す
			mMoveMat[0][2] = basePos[0];
			mMoveMat[1][2] = basePos[1];
			_result = multiplyMatrixNxM(mMoveMat, _result);

			// (5)座標の移動分を戻す
			mMoveMat[0][2] = -_subX;
			mMoveMat[1][2] = -_subY;
			_result = multiplyMatrixNxM(mMoveMat, _result);
			// The array comes fresh from multiplyMatrixNxM, so callers may keep it.
			return _result;
		}

		/**
		 * 行列計算：3x3の正方行列限定（result = a x b）
		 */
		public double[] multiplyMatrixNxM(double[][] a, double[] b ){
			// 行列の計算
			double[] temp = {0, 0, 0};
			// Multiplies a 3x3 matrix by a 3-element column vector into a new array.
			for (int i=0; i<3; i++){
				for (int j=0; j<3; j++){
					temp[i] += a[i][j] * b[j];
				}
			}
			return temp;
		}

		/**
		 * 2点間の距離を計算する
		 * @param x1 ドラッグ前のx
		 * @param y1 ドラッグ前のy
		 * @param x2 ドラッグ後のx
		 * @param y2 ドラッグ後のy
		 * @return 求められた距離
		 */
		public float getDistance(int x1, int y1,int x2,int y2){
			float _subX = x2 - x1;
			float _subY = y2 - y1;
			
			// ２点間の距離を算出
			return FloatMath.sqrt((_subX * _subX) + (_subY * _subY)); 
		}
		
		/**
		 * 2点間の方向
		 * @param x1 始点のx
		 * @param y1 始点のy
		 * @param x2 終点のx
		 * @param y2 終点のy
		 * @return 方向（度数法）
		 */
		public double getDirection(int x1, int y1,int x2,int y2){
			// atan2 is negated because canvas y grows downward; a target straight above gives -90,
			// negated 90, plus 360 is 450, minus 360 is 90.
			double _atan = Math.atan2(y2-y1, x2-x1);
			double _d = Math.toDegrees(-_atan) + 360;
			if(_d >= 360){
				_d = _d - 360;
			}
			return _d;
		}
		/**
		 * 角度を0～360の間に調整する
		 * @param degree 角度
		 * @return 調整した角度 degree
		 */
		public int adjust360Degree(int degree) {
			// Corrects at most once in each direction, so inputs from -360 to 720 land in 0 to 360
			// and 360 stays 360; callers only add 10 or 90 to an in-range angle.
			int _tmp = degree;
		    if (360 < _tmp) {
		        _tmp = _tmp - 360;
		    }
		    if (_tmp < 0) {
		        _tmp = _tmp + 360;
		    }
			return _tmp;
		}
	}
	
	/*
	 * ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	 *                    キャラクターデータ
	 * ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	 */
	public class CharcterData {
		/**
		 * Fixed drawing corner in bitmap pixels; rotation is applied at draw time, not stored
		 * here.
		 */
		public double[] mPos = new double[2];					// 座標
		/**
		 * Holds an absolute anchor point from setCenterXY, which rotatePos turns about the
		 * rotation centre.
		 */
		public double[] mBaseCharPos = new double[2];			// 基準座標からの距離ベクトル
		public float mScale;									// スケール
		/**
		 * Current angle in degrees, changed by rotateProc and kept in range by adjust360Degree.
		 */
		public int mDegree;										// 角度：０が０度
		public BitmapDrawable mCharBitmap;					    // 描画イメージ（キャラ）
		public BitmapDrawable mBgBitmap;						// 描画イメージ（背景）
	}
}
