/*
 * Shows a MilkRenderer on a SurfaceView: the constructor reads colors and blur settings from XML
 * attributes and builds the renderer, the surface callbacks pass creation, size changes and
 * destruction on, and the MilkViewAPI and MilkAAViewAPI methods forward straight to the renderer.
 * Detaching from the window releases the renderer unless the owner manages detachment, and
 * reattaching rebuilds a released renderer. Only the colors and clip radius are copied into a
 * rebuilt renderer.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanvobex.utils.bitmaps.CloseableBitmapWrapper;

public class MilkSurfaceView extends SurfaceView implements SurfaceHolder.Callback, MilkViewAPI, MilkAAViewAPI {
    private static boolean DEBUG_CHECKS = false;
    private static boolean DEBUG_CHECK_THREADS = false;
    private static final boolean LOG = false;
    private static String TAG = "MilkSurfaceView";
    /**
     * Thread that ran the last constructor while thread checks are on; debugCheckIsGuiThread
     * compares against it.
     */
    private static Thread sDebugGuiThread;
    /**
     * When true, onDetachedFromWindow leaves the renderer alone and the owner must call release()
     * itself.
     */
    private boolean mDetachmentManaged;
    /**
     * True until the first start(), so that call passes 0 to the renderer and every later one
     * passes 30.
     */
    private boolean mResumeAfterCreate = true;
    /**
     * Replaced by onAttachedToWindow after a release, so other code should not keep its own
     * reference.
     */
    private MilkRenderer mRenderer;

    public MilkSurfaceView(Context ctx) {
        this(ctx, null);
    }

    public MilkSurfaceView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public MilkSurfaceView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        if (DEBUG_CHECK_THREADS) {
            sDebugGuiThread = Thread.currentThread();
        }
        // Unset attributes fall back to defaults: black background, white AA background and
        // saturation 1.0.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.MilkView, defStyle, 0);
        int bgColor = a.getColor(R.styleable.MilkView_bgColor, Color.BLACK);
        int aaBgColor = a.getColor(R.styleable.MilkView_aaBgColor, Color.WHITE);
        // Clip radius starts at 0; the renderer exists before any surface does and gets one later
        // in surfaceCreated.
        this.mRenderer = createRenderer(bgColor, aaBgColor, 0.0f);
        this.mRenderer.setAaBlurSaturation(a.getFloat(R.styleable.MilkView_aaBlurSaturation, 1.0f));
        // Blur level defaults to 0, scale size to 32 and intensity to 1.0.
        this.mRenderer.setAaBlurLevel(a.getInteger(R.styleable.MilkView_aaBlurLevel, 0));
        this.mRenderer.setAaBlurScaleSize(a.getInteger(R.styleable.MilkView_aaBlurScaleSize, 32));
        this.mRenderer.setAaBlurIntensity(a.getFloat(R.styleable.MilkView_aaBlurIntensity, 1.0f));
        // Recycled only after every attribute has been read; the TypedArray must not be touched
        // afterwards.
        a.recycle();
        // Registered last, so surface callbacks can only arrive once mRenderer is set.
        getHolder().addCallback(this);
    }

    /**
     * Surface views use the BIG profile with flag 0, whereas MilkSmallTextureView uses SMALL with
     * the choreographer flag.
     */
    private MilkRenderer createRenderer(int bgColor, int aaBgColor, float clipRadius) {
        if (DEBUG_CHECKS && this.mRenderer != null && !this.mRenderer.isReleased()) {
            throw new RuntimeException();
        }
        return new MilkRenderer(getContext(), this, MilkRenderer.Profile.BIG, 0, bgColor, aaBgColor, clipRadius);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A previous detach may have released the renderer; rebuild it with the old colors and
        // clip radius.
        if (this.mRenderer.isReleased()) {
            this.mRenderer = createRenderer(this.mRenderer.getBgColor(), this.mRenderer.getAaBgColor(), this.mRenderer.getClipRadius());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Skipped when the owner manages detachment and releases the renderer itself.
        if (!this.mDetachmentManaged) {
            release();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (DEBUG_CHECK_THREADS) {
            debugCheckIsGuiThread();
        }
        // SurfaceView sets the will-not-draw flag by default; clearing it lets the view draw
        // through onDraw.
        setWillNotDraw(false);
        this.mRenderer.init(holder.getSurface());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (DEBUG_CHECK_THREADS) {
            debugCheckIsGuiThread();
        }
        // Forwards every size change; the pixel format is ignored.
        this.mRenderer.onSizeChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (DEBUG_CHECK_THREADS) {
            debugCheckIsGuiThread();
        }
        // Only detaches the renderer from the dying surface; releasing happens on window detach or
        // an explicit release().
        this.mRenderer.detach();
    }

    @Override
    public void release() {
        // Waits for the renderer to quit with a limit of 5000; a released renderer is left
        // untouched.
        if (!this.mRenderer.isReleased()) {
            this.mRenderer.quitWait(5000);
        }
    }

    @Override
    public boolean isReleased() {
        return this.mRenderer.isReleased();
    }

    @Override
    public void start() {
        if (DEBUG_CHECK_THREADS) {
            debugCheckIsGuiThread();
        }
        // Uses the first-start flag to choose 0 or 30, then clears it so later starts pass 30.
        this.mRenderer.start(!this.mResumeAfterCreate ? 30 : 0);
        this.mResumeAfterCreate = false;
    }

    @Override
    public void stop() {
        if (DEBUG_CHECK_THREADS) {
            debugCheckIsGuiThread();
        }
        this.mRenderer.stop();
    }

    @Override
    public boolean isStarted() {
        return this.mRenderer.isStarted();
    }

    @Override
    public void loadPreset(String uri, String fragment, boolean clearAPKFactories) {
        this.mRenderer.loadPreset(uri, fragment, clearAPKFactories);
    }

    @Override
    public void setAshmemAudioSourceFD(long audioSourceFDWithSerial) {
        this.mRenderer.setAshmemAudioSourceFD(audioSourceFDWithSerial);
    }

    /**
     * Throws unless called on the thread recorded by the last constructor; otherwise returns true.
     */
    public static boolean debugCheckIsGuiThread() {
        boolean isok = Thread.currentThread() == sDebugGuiThread;
        if (!isok) {
            throw new RuntimeException("NOT A GUI THREAD=" + Thread.currentThread());
        }
        return isok;
    }

    @Override
    public String getPresetUri() {
        return this.mRenderer.getPresetUri();
    }

    @Override
    public void fadeIn(int ms) {
        // Fading in and fading out both go through one renderer call with a direction flag and a
        // duration.
        this.mRenderer.fade(true, ms);
    }

    @Override
    public void fadeOutAndPause(int ms) {
        this.mRenderer.fade(false, ms);
    }

    /**
     * The blur setters change only the current renderer, so a renderer rebuilt in
     * onAttachedToWindow does not get these values.
     */
    public void setAaBlurIntensity(float aa_blur_intensity) {
        this.mRenderer.setAaBlurIntensity(aa_blur_intensity);
    }

    public void setAaBlurLevel(int aa_blur_level) {
        this.mRenderer.setAaBlurLevel(aa_blur_level);
    }

    public void setAaBlurScaleSize(int aa_blur_scale_size) {
        this.mRenderer.setAaBlurScaleSize(aa_blur_scale_size);
    }

    public void setAaBlurSaturation(float aa_blur_saturation) {
        this.mRenderer.setAaBlurSaturation(aa_blur_saturation);
    }

    @Override
    public void setMilkMode(boolean milkMode, int animateMS) {
        this.mRenderer.setMilkMode(milkMode, animateMS);
    }

    @Override
    public void setAA(String textureUri, Bitmap bitmap, boolean base, int animateMS) {
        this.mRenderer.setAA(textureUri, bitmap, base, animateMS);
    }

    @Override
    public void setAABitmapWrapper(String textureUri, CloseableBitmapWrapper bitmapWrapper, boolean base, int animateMS) {
        this.mRenderer.setAABitmapWrapper(textureUri, bitmapWrapper, base, animateMS);
    }

    @Override
    public void commitAA(boolean swapCurrentAndNext, boolean continueTransitionFromCurrent, boolean removeNext) {
        this.mRenderer.commitAA(swapCurrentAndNext, continueTransitionFromCurrent, removeNext);
    }

    @Override
    public void setAARatio(float ratio) {
        this.mRenderer.setAARatio(ratio);
    }

    @Override
    public void setDetachmentManaged(boolean detachmentManaged) {
        // Set to true before detachment when the owner will call release() itself.
        this.mDetachmentManaged = detachmentManaged;
    }

    @Override
    public void setBarsRect(int left, int top, int right, int bottom) {
        if (DEBUG_CHECK_THREADS) {
            debugCheckIsGuiThread();
        }
        // Forwards the bars rectangle in view coordinates to the renderer.
        this.mRenderer.setBarsRect(left, top, right, bottom);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
