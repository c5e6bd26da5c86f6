/*
 * Owns one native loader context: init creates it, loadPresetUri, loadAA and setRendererEGLContext
 * use it, and release frees it. Each use returns null or false while the handle is zero, so calls
 * before init or after release do no native work. loadAA picks a software bitmap, fits it to the
 * blur scale size through rescaleBitmapIfNeeded, and passes it to native code with the blur
 * settings held in the protected fields. Nonzero native handles come back wrapped as MilkPresetRef
 * or AATexture, and finalize throws if release was never called.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;

import com.lanvobex.utils.bitmaps.CloseableBitmapWrapper;

public final class Loader {
    private static final int BLUR_LEVEL_0 = 0;
    private static final int BLUR_LEVEL_1 = 1;
    private static final int BLUR_LEVEL_2 = 2;
    private static final int BLUR_LEVEL_3 = 3;
    private static final int BLUR_LEVEL_NONE = -1;
    private static final boolean DEBUG_CHECKS = false;
    private static final boolean DEBUG_CHECK_THREADS = false;
    private static final boolean DEBUG_STRICT = false;
    private static final boolean DO_HARDWARE_RESCALE_VIA_PICTURE = false;
    private static final boolean LOG = false;
    private static final String TAG = "Loader";
    private Context mContext;
    protected float mAaBlurIntensity;
    protected int mAaBlurLevel;
    protected float mAaBlurSaturation;
    /**
     * Side of the square that oversized bitmaps are scaled to; rescaleBitmapIfNeeded treats values
     * below 1 as 1.
     */
    protected int mAaBlurScaleSize;
    private PackageManager mPackageManager;
    private Matrix mRescaleMatrix;
    private Thread mThread;
    /**
     * Native context handle; 0 means not yet created or already released, and every public method
     * checks it before calling native code.
     */
    private long native_context;

    /**
     * loadPresetUri treats a zero result as failure.
     */
    private native long native_load_preset_by_uri(long native_context, String uri, String fileName, int width, int height, boolean clearAPKFactories);

    private static native long native_load_aa(long native_context, Bitmap bitmap, int blurLevel, float aa_blur_sat, float aa_blur_intensity);

    /**
     * Also receives the running platform SDK level, taken from Build.VERSION.SDK_INT in init.
     */
    private static native long native_create(AssetManager asset_manager, String src_zip, String cache_dir, int sdk_int, int flags, int meshX, int meshY);

    private static native void native_release(long native_context);

    private static native boolean native_set_renderer_egl_context(long native_context, long eglCtx);

    /**
     * Throws unless the current thread is the one stored in mThread.
     */
    public void debugCheckIsLoaderThread() {
        if (Thread.currentThread() != this.mThread) {
            throw new RuntimeException("NOT A LOADER THREAD=" + Thread.currentThread() + " loader th=" + this.mThread);
        }
    }

    /**
     * Holds the application context rather than the one passed in, so the loader does not keep a
     * short-lived context such as an Activity alive.
     */
    public Loader(Context ctx) {
        this.mContext = ctx.getApplicationContext();
        this.mPackageManager = this.mContext.getPackageManager();
    }

    /**
     * Allowed once per native context: a second call before release throws, so call release first
     * to initialise again.
     */
    public void init(AssetManager asset_manager, String src_zip, String cache_dir, int flags, int meshX, int meshY) {
        if (this.native_context != 0) {
            throw new RuntimeException();
        }
        this.native_context = native_create(asset_manager, src_zip, cache_dir, Build.VERSION.SDK_INT, flags, meshX, meshY);
    }

    /**
     * Returns null when init has not run or the native load yields 0; width and height go to
     * native code unchanged.
     */
    public MilkPresetRef loadPresetUri(String uri, String fileName, int width, int height, boolean clearAPKFactories) {
        long native_ref;
        if (this.native_context != 0 && (native_ref = native_load_preset_by_uri(this.native_context, uri, fileName, width, height, clearAPKFactories)) != 0) {
            return new MilkPresetRef(native_ref);
        }
        return null;
    }

    /**
     * Throwing here signals a Loader dropped without release(); finalization itself never frees
     * the native context.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (this.native_context != 0) {
            throw new RuntimeException("Leaked native_context");
        }
    }

    /**
     * Safe to call repeatedly: zeroing the handle after native_release makes later calls, and
     * finalize, see the loader as released.
     */
    public void release() {
        if (this.native_context != 0) {
            native_release(this.native_context);
            this.native_context = 0L;
        }
    }

    /**
     * Logs a warning and returns null when the package is not installed or its resources cannot be
     * loaded.
     */
    protected AssetManager getAssetManagerForPak(String pakPackageName) {
        try {
            return this.mPackageManager.getResourcesForApplication(pakPackageName).getAssets();
        } catch (Exception e) {
            ALog.w(TAG, "", e);
            return null;
        }
    }

    /**
     * Returns the installed APK path of the package, or null after a logged warning when the
     * lookup fails.
     */
    protected String getAPKPathForPak(String pakPackageName) {
        try {
            return this.mPackageManager.getApplicationInfo(pakPackageName, 0).publicSourceDir;
        } catch (Exception e) {
            ALog.w(TAG, "", e);
            return null;
        }
    }

    public boolean setRendererEGLContext(long eglCtx) {
        if (this.native_context != 0) {
            return native_set_renderer_egl_context(this.native_context, eglCtx);
        }
        return false;
    }

    /**
     * A wrapper, when given, takes precedence over bm and is released in the finally block on
     * every path, including the early return when no context exists.
     */
    public AATexture loadAA(Bitmap bm, CloseableBitmapWrapper closeable_wrapper, boolean verticalOrientation) {
        try {
            if (this.native_context == 0) {
                return null;
            }
            Bitmap loadBitmap = closeable_wrapper != null ? closeable_wrapper.getSoftwareBitmap() : bm;
            if (loadBitmap != null) {
                // A null result from rescaling is passed on to native_load_aa as is.
                loadBitmap = rescaleBitmapIfNeeded(loadBitmap);
            }
            long a_texture_num = native_load_aa(this.native_context, loadBitmap, this.mAaBlurLevel, this.mAaBlurSaturation, this.mAaBlurIntensity);
            // A zero handle from native code means the load failed.
            if (a_texture_num == 0) {
                return null;
            }
            return new AATexture(a_texture_num);
        } finally {
            if (closeable_wrapper != null) {
                closeable_wrapper.release();
            }
        }
    }

    /**
     * Scales to exactly the square size on both sides, so aspect ratio is not kept: with scale
     * size 32, a 640x480 bitmap becomes 32x32, and so does a 20x500 one since only one side needs
     * to exceed 32. A bitmap within the square is returned as is unless it is a hardware bitmap.
     */
    private Bitmap rescaleBitmapIfNeeded(Bitmap bm) {
        int maxWidth = this.mAaBlurScaleSize;
        int maxHeight = maxWidth;
        // A scale size of 0 or less clamps to 1, so any larger bitmap shrinks to 1x1.
        if (maxWidth < 1) {
            maxWidth = 1;
            maxHeight = 1;
        }
        boolean doRescale = bm.getWidth() > maxWidth || bm.getHeight() > maxHeight;
        try {
            // Hardware bitmaps exist from API 26 and keep their pixels in GPU memory only, so they
            // are copied to a readable ARGB_8888 bitmap before use.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || bm.getConfig() != Bitmap.Config.HARDWARE) {
                if (doRescale) {
                    // Bilinear filtering is requested only when blur level is 0.
                    bm = Bitmap.createScaledBitmap(bm, maxWidth, maxHeight, this.mAaBlurLevel == BLUR_LEVEL_0);
                    if (bm == null) {
                        return null;
                    }
                }
            } else {
                bm = bm.copy(Bitmap.Config.ARGB_8888, false);
                if (bm == null) {
                    return null;
                }
                if (doRescale) {
                    bm = Bitmap.createScaledBitmap(bm, maxWidth, maxHeight, this.mAaBlurLevel == BLUR_LEVEL_0);
                    if (bm == null) {
                        return null;
                    }
                }
            }
            return bm;
        } catch (OutOfMemoryError unused) {
            return null;
        }
    }

    private static String dumpBitmap(Bitmap bm) {
        if (bm == null) {
            return "null";
        }
        return "b=" + bm + " w=" + bm.getWidth() + " h=" + bm.getHeight() + " config=" + bm.getConfig();
    }
}
