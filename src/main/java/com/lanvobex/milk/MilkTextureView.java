/*
 * Hosts a MilkRenderer in a TextureView and forwards the view API calls to it. The constructor
 * reads colours, clip radius and blur settings from XML attributes, then registers the view as its
 * own surface texture listener. The first available texture is wrapped in a Surface for the
 * renderer. When the texture is destroyed, rendering stops, the view is hidden and the texture is
 * kept so it can be reattached. Detaching from the window releases everything unless detachment is
 * managed, and reattaching rebuilds a renderer that was released.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.lanvobex.utils.bitmaps.CloseableBitmapWrapper;

public class MilkTextureView extends TextureView implements TextureView.SurfaceTextureListener, MilkAAViewAPI {
	private static final String TAG = "MilkTextureView";
	private static final boolean LOG = false;

	private static boolean DEBUG_CHECK_THREADS = false;
	protected static boolean DEBUG_CHECKS;

	static {
		if (LOG || DEBUG_CHECK_THREADS) {
			ALog.e(TAG, "DEBUG_CHECK_THREADS");
		}
	}

	protected MilkRenderer mRenderer;

	private SurfaceTexture mSurfaceTexture;

	private boolean mManaged;

	private static Thread sDebugGuiThread;

	/**
	 * Created together with mSurfaceTexture on the first onSurfaceTextureAvailable and cleared
	 * together with it in release; a non-null value means the texture is being kept across destroy
	 * callbacks.
	 */
	private Surface mSurface;

	public static boolean debugCheckIsGuiThread() {
		// Compares against the thread that ran the most recent constructor while
		// DEBUG_CHECK_THREADS was on; it either returns true or throws, and never returns false.
		boolean res = Thread.currentThread() == sDebugGuiThread;
		if (!res) {
			throw new RuntimeException("NOT A GUI THREAD=" + Thread.currentThread());
		}
		return res;
	}

	public MilkTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public MilkTextureView(Context context) {
		this(context, null, 0, 0);
	}

	@Override public void setDetachmentManaged(boolean managed) {
		mManaged = managed;
	}

	public MilkTextureView(Context context, AttributeSet attrs, int defStyle, int style) {
		super(context, attrs, defStyle);

		if (DEBUG_CHECK_THREADS) sDebugGuiThread = Thread.currentThread();

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MilkView, defStyle, style);

		int bgColor = a.getColor(R.styleable.MilkView_bgColor, Color.BLACK);
		int aaBgColor = a.getColor(R.styleable.MilkView_aaBgColor, Color.BLACK);

		// If either colour is fully transparent, the view is made non-opaque so that whatever is
		// behind it can show through.
		if (bgColor == Color.TRANSPARENT || aaBgColor == Color.TRANSPARENT) {
			setOpaque(false);
		}

		// The renderer must exist before the blur setters below run; clipRadius defaults to 0, and
		// the blur defaults are saturation 1, level 0, scale size 32 and intensity 1.
		mRenderer = createRenderer(bgColor, aaBgColor, a.getFloat(R.styleable.MilkView_clipRadius, 0));

		mRenderer.setAaBlurSaturation(a.getFloat(R.styleable.MilkView_aaBlurSaturation, 1));
		mRenderer.setAaBlurLevel(a.getInteger(R.styleable.MilkView_aaBlurLevel, 0));
		mRenderer.setAaBlurScaleSize(a.getInteger(R.styleable.MilkView_aaBlurScaleSize, 32));
		mRenderer.setAaBlurIntensity(a.getFloat(R.styleable.MilkView_aaBlurIntensity, 1));

		// All attribute reads happen before recycle, since a recycled TypedArray must not be used.
		a.recycle();

		setSurfaceTextureListener(this);
	}

	protected MilkRenderer createRenderer(int bgColor, int aaBgColor, float clipRadius) {
		if (DEBUG_CHECKS) {
			// With DEBUG_CHECKS, replacing a renderer that is still live is an error;
			// onAttachedToWindow only calls this after the old renderer was released.
			if (mRenderer != null && !mRenderer.isReleased()) {
				throw new RuntimeException();
			}
		}
		return new MilkRenderer(getContext(), this, MilkRenderer.Profile.BIG, MilkRenderer.INTERNAL_USE_CHOREOGRAPHER, bgColor, aaBgColor, clipRadius);
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching released the renderer unless detachment is managed; the replacement copies the
		// background colours and clip radius from the released instance.
		if (mRenderer.isReleased()) {
			mRenderer = createRenderer(mRenderer.getBgColor(), mRenderer.getAaBgColor(), mRenderer.getClipRadius());
		}
	}

	@Override protected void onDetachedFromWindow() {
		if (!mManaged) {
			release();
		}
		super.onDetachedFromWindow();
	}

	@Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (DEBUG_CHECK_THREADS) debugCheckIsGuiThread();

		if (mSurface == null) {
			Surface s = new Surface(surface);

			mRenderer.init(s);

			mSurface = s;
			mSurfaceTexture = surface;
		} else {
			// reattach the previously kept surface texture
			setSurfaceTexture(mSurfaceTexture);
			setAlpha(1);
		}
	}

	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (DEBUG_CHECK_THREADS) debugCheckIsGuiThread();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mRenderer.stop();
		}

		// Hides the view until the kept texture is reattached; the return below is false while
		// mSurfaceTexture is held, so the framework does not release it, and true only after
		// release has cleared it.
		setAlpha(0);

		// keep the texture alive while we still hold it
		return mSurfaceTexture == null;
	}

	@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (DEBUG_CHECK_THREADS) debugCheckIsGuiThread();

		// With DEBUG_CHECKS, a size of 4000 in either dimension throws here, even though the range
		// check below would accept exactly 4000.
		if (DEBUG_CHECKS && (width >= 4000 || height >= 4000)) throw new AssertionError("w=" + width + " h=" + height);
		// Only sizes from 1 to 4000 in both dimensions reach the renderer; for example, a size of
		// 1080 by 0 returns without calling onSizeChanged.
		if (!(width > 0 && height > 0 && width <= 4000 && height <= 4000)) {
			if (DEBUG_CHECKS) {
				Log.e(TAG, "width=" + width + " height=" + height + " me=" + this, new Exception());
			}
			return;
		}

		mRenderer.onSizeChanged(width, height);
	}

	@Override public boolean hasOverlappingRendering() {
		return false;
	}

	@Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override protected void onVisibilityChanged(View changedView, int visibility) {

		if (visibility == VISIBLE) {
			if (getVisibility() == VISIBLE) {
				// treat as invisible when not actually shown on screen
				if (!isShown()) {
					visibility = INVISIBLE;
				}
			}
		}

		// super receives the adjusted value, not the one the framework passed in.
		super.onVisibilityChanged(changedView, visibility);

		// A visible view resumes the renderer and any other value pauses it; with no renderer,
		// DEBUG_CHECKS turns the call into an error.
		if (mRenderer != null) {
			if (visibility == VISIBLE) {
				mRenderer.resume();
			} else {
				mRenderer.pause(16);
			}
		} else {
			if (DEBUG_CHECKS) {
				throw new AssertionError();
			}
		}
	}

	@Override public void start() {
		if (DEBUG_CHECK_THREADS) debugCheckIsGuiThread();

		mRenderer.start(0);

	}

	@Override public void stop() {
		if (DEBUG_CHECK_THREADS) debugCheckIsGuiThread();

		mRenderer.stop();

	}

	@Override public boolean isStarted() {
		return mRenderer.isStarted();
	}

	@Override public void loadPreset(String uri, String fragment, boolean clearAPKFactories) {
		mRenderer.loadPreset(uri, fragment, clearAPKFactories);
	}

	@Override public void setAshmemAudioSourceFD(long ashmemFDAndSerial) {
		mRenderer.setAshmemAudioSourceFD(ashmemFDAndSerial);
	}

	/**
	 * Safe to call multiple times
	 */
	@Override public void release() {
		// Only a live renderer is quit; the Surface and the kept texture are released after it and
		// both fields are cleared, so a later onSurfaceTextureDestroyed returns true and a later
		// onSurfaceTextureAvailable makes a new Surface.
		if (!mRenderer.isReleased()) {
			mRenderer.quitWait(5000);

			if (mSurface != null) {
				mSurface.release();
				// The texture kept past onSurfaceTextureDestroyed is released with the surface.
				mSurfaceTexture.release();

				mSurface = null;
				mSurfaceTexture = null;
			}
		}
	}

	@Override public boolean isReleased() {
		return mRenderer.isReleased();
	}

	@Override public String getPresetUri() {
		return mRenderer.getPresetUri();
	}

	@Override public void fadeIn(int ms) {
		mRenderer.fade(true, ms);
	}

	@Override public void fadeOutAndPause(int ms) {
		mRenderer.fade(false, ms);
	}

	public void setAaBlurIntensity(float val) {
		mRenderer.setAaBlurIntensity(val);
	}

	public void setAaBlurLevel(int val) {
		mRenderer.setAaBlurLevel(val);
	}

	public void setAaBlurScaleSize(int val) {
		mRenderer.setAaBlurScaleSize(val);
	}

	public void setAaBlurSaturation(float val) {
		mRenderer.setAaBlurSaturation(val);
	}

	@Override public void setMilkMode(boolean milkMode, int animateMS) {
		mRenderer.setMilkMode(milkMode, animateMS);
	}

	@Override public void setAA(String textureUri, Bitmap bitmap, boolean base, int animateMS) {
		mRenderer.setAA(textureUri, bitmap, base, animateMS);
	}

	@Override public void setAABitmapWrapper(String textureUri, CloseableBitmapWrapper bitmapWrapper, boolean base, int animateMS) {
		mRenderer.setAABitmapWrapper(textureUri, bitmapWrapper, base, animateMS);
	}

	@Override public void commitAA(boolean swapCurrentAndNext, boolean continueTransitionFromCurrent, boolean removeNext) {
		mRenderer.commitAA(swapCurrentAndNext, continueTransitionFromCurrent, removeNext);
	}

	@Override public void setAARatio(float ratio) {
		mRenderer.setAARatio(ratio);
	}

	@Override public void setBarsRect(int left, int top, int right, int bottom) {
		if (DEBUG_CHECK_THREADS) debugCheckIsGuiThread();
		mRenderer.setBarsRect(left, top, right, bottom);
	}
}
