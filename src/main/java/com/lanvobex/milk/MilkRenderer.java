/*
 * Runs a native preset visualizer from Java by turning public calls, made from any thread, into
 * messages for two handler threads. The renderer HandlerThread owns native_context and makes every
 * native render call. The loader thread builds presets and AA textures through Loader and hands
 * them to the renderer as messages; without FLAG_LOADER_THREAD both handlers share the renderer
 * looper. The renderer thread parks in doInitWaiting until init() supplies a Surface, and any
 * request that arrives before a native context exists is kept in the mPending fields and replayed
 * by handleInit. Frames come from a Choreographer callback or from self-posted messages, and keep
 * coming while native_render_frame returns true or forced frames remain. quitWait stops both
 * threads and releases the native context.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.lanvobex.utils.Utils;
import com.lanvobex.utils.bitmaps.CloseableBitmapWrapper;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Instances must end with quitWait, because finalize throws if the native handle is still nonzero
 * when the object is collected.
 */
public final class MilkRenderer {
   //-------------------- Internal state

   static final String TAG = "MilkRenderer";
   /**
    * Fragment loaded from the built-in scheme when a requested preset fails to load;
    * loader_handleLoadPresetUri tries it at most once per renderer.
    */
   private static final String DEFAULT_PRESET_FRAG = "Poweramp - spectrum-centered";
   // guarded by this
   private UriAndFragment mLastUriAndFragment;
   /**
    * Handle returned by native_create, where 0 means no native renderer exists yet or any more. It
    * is set in handleInit and cleared in handleQuit, both on the renderer thread, and nearly every
    * handle* method branches on it to either call native code or store a pending request.
    */
   protected long native_context;
   /**
    * Booleans travel in Message.arg1 as these two ints, and handlers test for equality with
    * ARG_TRUE.
    */
   protected static final int ARG_FALSE = 0;
   protected static final int ARG_TRUE = 1;
   protected final RendererHandler mRendererHandler;
   protected final HandlerThread mRendererThread;
   protected final HandlerThread mLoaderThread; // == mRendererThread if profile has no FLAG_LOADER_THREAD

   /**
    * -1 means no fade is pending. handleFade turns negative durations into 0 before storing them,
    * so a stored value is never -1 by accident.
    */
   private int mPendingFadeDurationMS = -1;
   private boolean mPendingFadeIn;
   private int mPendingAASwapSerial;
   /**
    * A negative value means a manual transition. The value reaches native code only when the
    * renderer is started or rendering; otherwise 0 is passed.
    */
   private int mPendingAALoadTexFadeMSOrManualIfNegative;
   private boolean mPendingAALoadTexCurrent;
   private AATexture mPendingAALoadTex;
   private MilkPresetRef mPendingNewPreset;
   /**
    * Rendering needs mResumed and mStarted both true, unless doResume is forced for loading;
    * mRendering records whether a frame loop is actually scheduled.
    */
   protected boolean mResumed = false;
   protected boolean mStarted = false;
   protected boolean mRendering = false;
   /**
    * Counter for frame skipping in 30 fps mode with a Choreographer; see the frame callback below.
    */
   int mDropFrame;
   /**
    * Frames still to draw after native code reports nothing more to draw, set to 1 by a size
    * change.
    */
   int mNeedsForceRenderedFrames;
   /**
    * Starts at 1 and is pre-incremented by commitAA on each swap. setAA and setAABitmapWrapper tag
    * their loads with the current value, and a commit without a swap sends 0 instead.
    */
   private int mAASwapSerial = 1;

   private boolean mLoadedDefaultOnce;
   private boolean mReleased;
   private boolean mReleasing;

   /**
    * Packed descriptor-and-serial value written by the caller thread and read by the renderer
    * thread. 0 means nothing was set, and then handleInit asks the default resolver.
    */
   private AtomicLong mAudioSourceFDAndSerial = new AtomicLong(0);

   /**
    * Monitor on which the renderer thread parks until init(), detach() or quitWait() wakes it;
    * mReleasing is read and written under it.
    */
   private Object mInitialWaitObj = new Object();
   /**
    * Monitor used by detach() to block its caller until the renderer thread has handled the detach
    * or quit.
    */
   private Object mDetachWaitObj = new Object();
   protected final LoaderHandler mLoaderHandler;
   /**
    * Count of View.postInvalidate calls still owed after a start; handleStart only ever raises it
    * and each rendered frame lowers it by one.
    */
   int mNeedsInvalidatesAfterResume;

   protected Choreographer mChoreographer;
   private int mWidth;
   private int mHeight;

   /**
    * Combination of INTERNAL_ALWAYS_INVALIDATE and INTERNAL_USE_CHOREOGRAPHER from the
    * constructor.
    */
   int mInternalFlags;
   // effective flags used for native_create
   int mFlags;
   /**
    * In 30 fps mode, the number of display frames per rendered frame, computed in handleInit from
    * the display refresh rate.
    */
   int mShowFrameFor30Fps;
   private float mClipRadius;

   //-------------------- Public flags

   public static final int PREF_FLAG_CROP_ASPECT = 0x00000004;

   // Disabled for displays smaller than 1024 (with PREF_FLAG_HD) or 512 pixels
   public static final int PREF_FLAG_HARDWARE_SCALER_X = 0x00000010;

   public static final int PREF_FLAG_ENABLE_GLES3 = 0x00000020;

   public static final int PREF_FLAG_30_FPS = 0x00000040;

   public static final int PREF_FLAG_DYNAMIC_SCREEN_TEXSIZE = 0x00000080;

   /**
    * Only the low 12 bits can be toggled through changeDefaultPrefs, which keeps the preference
    * bits apart from the Profile bits in 0x000FF000.
    */
   public static final int PREF_FLAGS_MASK = 0x00000FFF;

   public static final int PREF_FLAG_HD = 0x00000002;
   public static final int PREF_FLAG_STRICT = 0x00000001;

   /**
    * Process-wide preference bits, merged into a renderer's flags at its first init, and only when
    * its profile has FLAG_ALLOW_PREFS.
    */
   private static int sDefaultPrefsFlags = 0;
   private static boolean sEnableGLES3;


   /**
    * Each profile's flags stay inside Profile.FLAGS_MASK, so preference bits can be ORed into the
    * same int passed to native_create. meshX and meshY go to both native_create and the loader.
    */
   public enum Profile {
      SMALL(Profile.FLAG_SMALL_ZERO | Profile.FLAG_SCREEN_TEXSIZE, 8, 4),
      BIG(Profile.FLAG_ALLOW_CODE | Profile.FLAG_SHADER_ENGINE | Profile.FLAG_ALLOW_PREFS | Profile.FLAG_LOADER_THREAD, 32, 24);

      protected static final int FLAG_ALLOW_PREFS = 0x00008000;
      protected static final int FLAG_SCREEN_TEXSIZE = 0x00010000;
      protected static final int FLAG_ALLOW_CODE = 0x00004000;
      protected static final int FLAG_SHADER_ENGINE = 0x00002000;
      protected static final int FLAG_LOADER_THREAD = 0x00001000;
      /**
       * Zero, so ORing it into SMALL adds no bit; SMALL differs from BIG by FLAG_SCREEN_TEXSIZE
       * and by lacking the other four flags.
       */
      protected static final int FLAG_SMALL_ZERO = 0;
      public int meshY;
      public int meshX;
      public final int flags;
      protected static final int FLAGS_MASK = 0x000FF000;

      Profile(int flags, int meshX, int meshY) {
         this.flags = flags;
         this.meshX = meshX;
         this.meshY = meshY;
      }
   }

   public interface DebugHost {
      void debugText(String text);
   }

   //-------- Lifecycle / init

   private static String sCacheDir;
   /**
    * Copy of the static path, which stays null if the context had no cache directory when the
    * first instance was built.
    */
   private final String mCacheDir;

   protected Context mContext;

   private static final boolean LOG = false;
   private static final boolean LOG_AA = false;

   private final Profile mProfile;
   /**
    * INTERNAL_ALWAYS_INVALIDATE - view.postInvalidate after every rendered frame
    * INTERNAL_USE_CHOREOGRAPHER - render frames from Choreographer callbacks
    */
   public static final int INTERNAL_ALWAYS_INVALIDATE = 0x0001;
   public static final int INTERNAL_USE_CHOREOGRAPHER = 0x0002;

   /**
    * Starts the renderer thread at urgent display priority and, for profiles with
    * FLAG_LOADER_THREAD, a separate loader thread. R_MSG_INIT_WAIT is queued so the renderer
    * thread parks as soon as it runs, and L_MSG_INIT prepares the loader in parallel.
    */
   public MilkRenderer(Context ctx, View view, MilkRenderer.Profile profile, int internalFlags, int bgColor, int aaBgColor, float clipRadius) {
      // The first instance stores the cache path statically and every later instance reuses it,
      // even if it is created from another context.
      if (sCacheDir == null) {
         File cacheDir = ctx.getCacheDir();
         if (cacheDir != null) {
            sCacheDir = cacheDir.getAbsolutePath();
         }
      }
      mView = view;
      mContext = ctx;
      mProfile = profile;
      mCacheDir = sCacheDir;
      mInternalFlags = internalFlags;
      mBgColor = bgColor;
      mAaBgColor = aaBgColor;
      mClipRadius = clipRadius;

      mRendererThread = new HandlerThread("milk renderer", Process.THREAD_PRIORITY_URGENT_DISPLAY);
      mRendererThread.start();
      // The loader must exist before L_MSG_INIT can be handled, so it is built before either
      // handler is created.
      mPresetLoader = new Loader(ctx);

      // With a shared looper, ownThread is false, so L_MSG_QUIT leaves the looper running and the
      // renderer's own quit stops it.
      if ((profile.flags & Profile.FLAG_LOADER_THREAD) != 0) {
         mLoaderThread = new HandlerThread("milk loader", Process.THREAD_PRIORITY_DEFAULT);
         mLoaderThread.start();
         mLoaderHandler = new LoaderHandler(mLoaderThread.getLooper(), this, true);
      } else {
         mLoaderThread = mRendererThread;
         mLoaderHandler = new LoaderHandler(mRendererThread.getLooper(), this, false);
      }

      mRendererHandler = new RendererHandler(mRendererThread.getLooper(), this);

      // order is not guaranteed, so enforce it and wait initially
      mRendererHandler.sendEmptyMessage(R_MSG_INIT_WAIT);
      mLoaderHandler.sendEmptyMessage(L_MSG_INIT);
   }

   private int mBgColor;
   private int mAaBgColor;

   public int getBgColor() {
      return mBgColor;
   }

   public int getAaBgColor() {
      return mAaBgColor;
   }

   public float getClipRadius() {
      return mClipRadius;
   }

   /**
    * Takes the init-wait lock so the handoff cannot race the renderer thread, which holds the same
    * lock while it removes R_MSG_INIT_WAIT and decides whether to wait. If the wait message has
    * not run yet it is removed here; if the thread is already parked, notifyAll wakes it.
    * R_MSG_INIT then goes to the front of the queue, ahead of any requests already queued.
    */
   public synchronized void init(Surface surface) {
      if (mReleased) {
         return;
      }
      synchronized (mInitialWaitObj) {
         mRendererHandler.removeMessages(R_MSG_INIT_WAIT);
         Message msg = mRendererHandler.obtainMessage(R_MSG_INIT, 0, 0, surface);
         mRendererHandler.sendMessageAtFrontOfQueue(msg);
         mInitialWaitObj.notifyAll();
      }
   }

   /**
    * Throws instead of returning false, so callers only ever see true.
    */
   public boolean debugCheckIsRendererThread() {
      boolean result = Thread.currentThread() == mRendererThread;
      if (!result) {
         throw new RuntimeException("NOT A GL THREAD=" + Thread.currentThread());
      }
      return result;
   }

   /**
    * Blocks the caller until the renderer thread has run handleDetach or handleQuit. Before
    * blocking it wakes a renderer thread parked in the initial wait, which could otherwise never
    * reach the detach message.
    */
   public synchronized void detach() {
      if (mReleased) {
         return;
      }
      cancelFrame();
      mRendering = false;
      synchronized (mInitialWaitObj) {
         mRendererHandler.removeMessages(R_MSG_INIT_WAIT);
         mInitialWaitObj.notifyAll();
      }
      synchronized (mDetachWaitObj) {
         // The message is sent while this thread holds mDetachWaitObj, and the renderer needs that
         // lock to call notifyAll, so the notification cannot arrive before wait() starts and
         // releases the lock.
         mRendererHandler.obtainMessage(R_MSG_DETACH).sendToTarget();
         try {
            mDetachWaitObj.wait();
         } catch (InterruptedException e) {
            Log.w(TAG, "", e);
         }
      }
   }

   private static MilkAudioSourceResolver sDefaultAudioSource;
   private static Thread sDebugGuiThread;
   static long sDebugAppStart;

   @SuppressWarnings("unused")
   public static void setDefaultAudioSourceResolver(MilkAudioSourceResolver defaultAudioSource) {
      MilkRenderer.sDefaultAudioSource = defaultAudioSource;
   }

   @SuppressWarnings("unused")
   public static void setEnableGLES3(boolean enable) {
      sEnableGLES3 = enable;
   }

   /**
    * Changes only the static bits. They are read at a renderer's first init, so renderers that
    * were already initialized keep their old flags.
    */
   public static synchronized void changeDefaultPrefs(int flags, boolean on) {
      if (on) {
         // For example, flags 0x1040 with on set adds only 0x040, because the mask drops the
         // 0x1000 bit, which lies in the Profile range.
         sDefaultPrefsFlags |= (flags & PREF_FLAGS_MASK);
      } else {
         sDefaultPrefsFlags &= ~(flags & PREF_FLAGS_MASK);
      }
   }

   public static boolean debugCheckIsGuiThread() {
      boolean result = Thread.currentThread() == sDebugGuiThread;
      if (!result) {
         throw new RuntimeException("NOT A GUI THREAD=" + Thread.currentThread());
      }
      return result;
   }

   /**
    * Guards against a renderer being dropped without quitWait; handleQuit zeroes the handle, so a
    * normal shutdown never throws here.
    */
   @Override protected void finalize() throws Throwable {
      super.finalize();
      if (native_context != 0) {
         throw new RuntimeException("Leaked native_context");
      }
   }

   public boolean isReleased() {
      return mReleased;
   }

   /**
    * Any queued start or stop is removed first, so only the latest of the two runs. The argument
    * is the number of invalidations wanted after the resume.
    */
   public void start(int needInvalidatesAfterResume) {
      if (mReleased) {
         return;
      }
      mRendererHandler.removeMessages(R_MSG_START);
      mRendererHandler.removeMessages(R_MSG_STOP);
      mRendererHandler.obtainMessage(R_MSG_START, needInvalidatesAfterResume, 0).sendToTarget();
   }

   public void stop() {
      if (mReleased) {
         return;
      }
      mRendererHandler.removeMessages(R_MSG_START);
      mRendererHandler.removeMessages(R_MSG_STOP);
      mRendererHandler.obtainMessage(R_MSG_STOP, 0, 0).sendToTarget();
   }

   public boolean isStarted() {
      return mStarted;
   }

   public void resume() {
      if (mReleased) {
         return;
      }
      mRendererHandler.removeMessages(R_MSG_RESUME);
      mRendererHandler.removeMessages(R_MSG_PAUSE);
      mRendererHandler.obtainMessage(R_MSG_RESUME, 0, 0).sendToTarget();
   }

   /**
    * The pause is delayed, so a resume() inside that window removes it and rendering never stops.
    */
   public void pause(int delayedMS) {
      if (mReleased) {
         return;
      }
      mRendererHandler.removeMessages(R_MSG_RESUME);
      mRendererHandler.removeMessages(R_MSG_PAUSE);
      mRendererHandler.sendMessageDelayed(mRendererHandler.obtainMessage(R_MSG_PAUSE, ARG_FALSE, 0), delayedMS);
   }

   public boolean isResumed() {
      return mResumed;
   }

   /**
    * Only the newest size is kept in the queue; handleSizeChanged records it and forwards it to
    * native code when a context exists.
    */
   public void onSizeChanged(int w, int h) {
      if (mReleased) {
         return;
      }
      mRendererHandler.removeMessages(R_MSG_SIZE_CHANGED);
      mRendererHandler.obtainMessage(R_MSG_SIZE_CHANGED, w, h).sendToTarget();
   }

   public void setBarsRect(int leftZoom, int topZoom, int rightZoom, int bottomZoom) {
      if (mReleased) {
         return;
      }

      // clamp to 16-bit range so two values can be packed into one int
      leftZoom = Math.min(Short.MAX_VALUE, Math.max(-Short.MAX_VALUE, leftZoom));
      topZoom = Math.min(Short.MAX_VALUE, Math.max(-Short.MAX_VALUE, topZoom));
      rightZoom = Math.min(Short.MAX_VALUE, Math.max(-Short.MAX_VALUE, rightZoom));
      bottomZoom = Math.min(Short.MAX_VALUE, Math.max(-Short.MAX_VALUE, bottomZoom));

      // Packing example: left -5 and top 10 give arg1 = 0x000AFFFB, with top in the high half and
      // left's two's-complement low half in the low half.
      mRendererHandler.removeMessages(R_MSG_SET_BARS_RECT);
      mRendererHandler.obtainMessage(R_MSG_SET_BARS_RECT,
            leftZoom & 0x0000FFFF | ((topZoom & 0x0000FFFF) << 16),
            rightZoom & 0x0000FFFF | ((bottomZoom & 0x0000FFFF) << 16)
      ).sendToTarget();
   }

   /**
    * Equal values are ignored. A new value is stored atomically before the message is posted, and
    * the handler reads the atomic when it runs, so the newest value applies even after coalescing.
    */
   public void setAshmemAudioSourceFD(long ashmemFDAndSerial) {
      if (mReleased) {
         return;
      }
      if (mAudioSourceFDAndSerial.get() == ashmemFDAndSerial) {
         return;
      }
      mAudioSourceFDAndSerial.set(ashmemFDAndSerial);
      mRendererHandler.removeMessages(R_MSG_SET_AUDIO_SOURCE);
      mRendererHandler.obtainMessage(R_MSG_SET_AUDIO_SOURCE).sendToTarget();
   }

   /**
    * Setting mReleasing under the wait lock makes a renderer thread that has not parked yet return
    * at once from doInitWaiting, and notifyAll wakes one that has. The loader queue is cleared so
    * only its quit runs, and the renderer quit goes to the front of its queue.
    */
   public synchronized void quitWait(int maxWait) {
      if (mReleased) {
         return;
      }
      synchronized (mInitialWaitObj) {
         mReleasing = true;
         mInitialWaitObj.notifyAll();
         mLoaderHandler.removeCallbacksAndMessages(null);
         mLoaderHandler.sendEmptyMessage(L_MSG_QUIT);
      }
      mRendererHandler.sendMessageAtFrontOfQueue(mRendererHandler.obtainMessage(R_MSG_QUIT));

      try {
         // Each join waits at most five seconds. mReleased is set afterwards in any case, so later
         // public calls return early.
         mRendererThread.join(5*1000); // limited wait in case the thread hangs
      } catch (InterruptedException e) {
         ALog.e(TAG, "", e);
      }
      if (mLoaderThread != null && mLoaderThread != mRendererThread) {
         try {
            mLoaderThread.join(5*1000);
         } catch (InterruptedException e) {
            ALog.e(TAG, "", e);
         }
      }
      mReleased = true;
   }

   //-------- Renderer and Loader implementation

   public void loadPreset(String uri, String fragment, boolean clearAPKFactories) {
      if (mReleased) {
         return;
      }
      // A newer load replaces the queued ones.
      mLoaderHandler.removeMessages(L_MSG_LOAD_PRESET_URI);
      // mWidth and mHeight are read on the caller thread and carry the last size the renderer
      // handled, which is 0 before any size change.
      Message msg = mLoaderHandler.obtainMessage(L_MSG_LOAD_PRESET_URI);

      UriAndFragment uriAndFragment = new UriAndFragment();
      uriAndFragment.uri = uri;
      uriAndFragment.fragment = fragment;
      uriAndFragment.clearAPKFactories = clearAPKFactories;

      // The record is published under the instance lock, so getPresetUri reports the most recently
      // requested preset, whether or not it has loaded.
      synchronized (this) {
         mLastUriAndFragment = uriAndFragment;
      }
      msg.obj = uriAndFragment;
      msg.arg1 = mWidth;
      msg.arg2 = mHeight;
      msg.sendToTarget();
   }

   public void fade(boolean fromBlack, int animateMS) {
      if (mReleased) {
         return;
      }
      // Only the newest fade stays queued, and a negative duration becomes 0 if it must be stored
      // for later.
      mRendererHandler.removeMessages(R_MSG_FADE);
      mRendererHandler.obtainMessage(R_MSG_FADE, fromBlack ? ARG_TRUE : ARG_FALSE, animateMS, null).sendToTarget();
   }

   protected static final class UriAndFragment {
      String uri;
      String fragment;
      boolean clearAPKFactories;
   }

   /**
    * Joins the last requested uri and its encoded fragment. For example uri "x" with fragment "a
    * b" gives "x#a%20b", while a uri already ending in '#' gets no second '#'.
    */
   public String getPresetUri() {
      synchronized (this) {
         if (mLastUriAndFragment == null) {
            return null;
         }
         if (TextUtils.isEmpty(mLastUriAndFragment.fragment)) {
            return mLastUriAndFragment.uri;
         } else {
            return (mLastUriAndFragment.uri.endsWith("#") ? mLastUriAndFragment.uri + Uri.encode(mLastUriAndFragment.fragment) : mLastUriAndFragment.uri + "#" + Uri.encode(mLastUriAndFragment.fragment));
         }
      }
   }

   public static File ensureCacheDirs(Context ctx) {
      // The application context is used so that a caller's activity context is not kept.
      ctx = ctx.getApplicationContext(); // prevent leaks
      File configDir = ctx.getCacheDir();
      if (configDir != null) {
         configDir = MilkUtils.createSubFolder(configDir, "milk_shaders", true);
         return configDir;
      } else {
         return null;
      }
   }

   /**
    * listFiles is used only for its filter's side effect: the filter deletes every entry except
    * ".nomedia" and always answers false, so the returned array is discarded.
    */
   public static void cleanCache(Context ctx) {
      File root = ensureCacheDirs(ctx);
      if (root != null) {
         root.listFiles(new FileFilter() {
            @Override public boolean accept(File pathname) {
               if (".nomedia".equals(pathname.getName())) {
                  return false;
               }
               pathname.delete();
               return false;
            }
         });
      }
   }

   //-------- AA utils

   public void setAaBlurIntensity(float intensity) {
      mPresetLoader.mAaBlurIntensity = intensity;
   }

   public void setAaBlurLevel(int blurLevel) {
      mPresetLoader.mAaBlurLevel = blurLevel;
   }

   public void setAaBlurScaleSize(int blurSize) {
      mPresetLoader.mAaBlurScaleSize = blurSize;
   }

   public void setAaBlurSaturation(float saturation) {
      mPresetLoader.mAaBlurSaturation = saturation;
   }

   public void setMilkMode(boolean milkMode, int animateMS) {
      if (mReleased) {
         return;
      }
      // Only the newest mode change stays queued; native code decides whether the mode actually
      // changed.
      mRendererHandler.removeMessages(R_MSG_SET_MILK_MODE);
      mRendererHandler.obtainMessage(R_MSG_SET_MILK_MODE, milkMode ? ARG_TRUE : ARG_FALSE, animateMS).sendToTarget();
   }

   /**
    * base chooses the current or the next AA slot. A queued load for the same slot is dropped. The
    * load carries the swap serial as it stands now, so a texture requested before a later swap can
    * be told apart by native code.
    */
   public void setAA(String textureUri, Bitmap bitmap, boolean base, int animateMS) {
      if (mReleased) {
         return;
      }
      final int msg = base ? L_MSG_LOAD_AA_CURRENT : L_MSG_LOAD_AA_NEXT;
      mLoaderHandler.removeMessages(msg); // other texture being loaded/already loaded are not needed at this point anyway
      mLoaderHandler.obtainMessage(msg, mAASwapSerial, animateMS, bitmap).sendToTarget();
   }

   /**
    * Same path as setAA, but hands the loader a CloseableBitmapWrapper, which loader_handleLoadAA
    * tells apart from a Bitmap by type.
    */
   public void setAABitmapWrapper(String textureUri, CloseableBitmapWrapper bitmapWrapper, boolean base, int animateMS) {
      if (mReleased) {
         return;
      }
      final int msg = base ? L_MSG_LOAD_AA_CURRENT : L_MSG_LOAD_AA_NEXT;
      mLoaderHandler.removeMessages(msg); // other texture being loaded/already loaded are not needed at this point anyway
      mLoaderHandler.obtainMessage(msg, mAASwapSerial, animateMS, bitmapWrapper).sendToTarget();
   }

   public void setAARatio(float ratio) {
      if (mReleased) {
         return;
      }
      // The float travels as raw int bits in arg1 and is turned back with Float.intBitsToFloat.
      // Ratio messages are not coalesced, so each one is applied in order.
      mRendererHandler.obtainMessage(R_MSG_SET_AA_RATIO, Float.floatToRawIntBits(ratio), 0).sendToTarget();
   }


   /**
    * Commit flags are bit values, so both can be set at once: continue plus remove gives 3.
    */
   private static final int COMMIT_FLAG_CONTINUE_TRANSITION = 0x00000001;
   private static final int COMMIT_FLAG_REMOVE_NEXT = 0x00000002;

   public void commitAA(boolean swapCurrentAndNext, boolean continueTransitionFromCurrent, boolean removeNext) {
      if (mReleased) {
         return;
      }
      int flags = continueTransitionFromCurrent ? COMMIT_FLAG_CONTINUE_TRANSITION : 0;
      flags |= (removeNext ? COMMIT_FLAG_REMOVE_NEXT : 0);
      // A swap pre-increments the serial; for example, serial 1 sends 2, and later setAA calls tag
      // their loads with 2. Without a swap, 0 is sent and the serial is unchanged.
      mRendererHandler.obtainMessage(R_MSG_COMMIT_AA, swapCurrentAndNext ? ++mAASwapSerial : 0, flags).sendToTarget();
   }

   //-------- Renderer implementation

   protected static final class RendererHandler extends Handler {
      /**
       * Cleared on quit, so any message that arrives afterwards is logged and dropped.
       */
      private MilkRenderer mRenderer;
      /**
       * Once set, only R_MSG_QUIT and R_MSG_NEW_PRESET are processed: pending presets are
       * destroyed so their native objects are freed, and every other message is discarded.
       */
      private boolean mLimitedLoopOnQuit;

      protected RendererHandler(Looper loop, MilkRenderer renderer) {
         super(loop);
         mRenderer = renderer;
      }

      @Override public void handleMessage(Message msg) {
         MilkRenderer r = mRenderer;
         if (r == null) {
            ALog.e(TAG, "msg for null renderer=" + msg, new Exception());
            return;
         }

         if (mLimitedLoopOnQuit) {
            switch (msg.what) {
               case R_MSG_QUIT: {
                  break;
               }
               case R_MSG_NEW_PRESET: {
                  MilkPresetRef ref = (MilkPresetRef)msg.obj;
                  if (ref != null) {
                     ref.destroy();
                  }
                  return;
               }
               default:
                  return;
            }
         }
         switch (msg.what) {
            case R_MSG_INIT: {
               r.handleInit((Surface)msg.obj);
               break;
            }
            case R_MSG_DETACH: {
               r.handleDetach();
               break;
            }
            case R_MSG_INIT_WAIT: {
               r.handleWait();
               break;
            }
            case R_MSG_RESUME: {
               r.handleResume(false);
               break;
            }
            case R_MSG_PAUSE: {
               r.handlePause();
               break;
            }
            case R_MSG_SIZE_CHANGED: {
               r.handleSizeChanged(msg.arg1, msg.arg2);
               break;
            }
            case R_MSG_SET_BARS_RECT: {
               // Undoes the packing in setBarsRect by sign-extending bit 15. For example, the low
               // half 0xFFFB becomes 0xFFFFFFFB, which is -5 again.
               int left = msg.arg1 & 0x0000FFFF;
               int top = (msg.arg1 >>> 16) & 0x0000FFFF;
               int right = msg.arg2 & 0x0000FFFF;
               int bottom = (msg.arg2 >>> 16) & 0x0000FFFF;
               if ((left & 0x00008000) != 0) {
                  left = (left | 0xFFFF0000);
               }
               if ((top & 0x00008000) != 0) {
                  top = (top | 0xFFFF0000);
               }
               if ((right & 0x00008000) != 0) {
                  right = (right | 0xFFFF0000);
               }
               if ((bottom & 0x00008000) != 0) {
                  bottom = (bottom | 0xFFFF0000);
               }
               r.handleSetBarsRect(left, top, right, bottom);
               break;
            }
            // If presets are still queued, the quit is moved behind them and the limited mode
            // destroys them first; the quit then runs in full once it comes round again.
            case R_MSG_QUIT: {
               if (hasMessages(R_MSG_NEW_PRESET)) {
                  // destroy pending presets first, then quit
                  mLimitedLoopOnQuit = true;
                  removeMessages(R_MSG_QUIT);
                  sendEmptyMessage(R_MSG_QUIT);
                  break;
               }

               r.handleQuit();
               // Everything left in the queue is removed and the renderer reference is dropped
               // before the looper stops. quitSafely is used from API 18 on, plain quit below it.
               removeCallbacksAndMessages(null);
               mRenderer = null;
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                  getLooper().quitSafely();
               } else {
                  getLooper().quit();
               }
               break;
            }
            case R_MSG_NEW_PRESET: {
               r.handleNewPreset((MilkPresetRef)msg.obj);
               break;
            }
            case R_MSG_SET_AUDIO_SOURCE: {
               r.handleSetAudioSource();
               break;
            }
            // Frame step for the loop without a Choreographer; the callback posts this message
            // again while rendering continues.
            case R_MSG_RENDER_FRAME_NO_CHOR: {
               r.mChorFrameCallback.doFrame(System.nanoTime());
               break;
            }
            case R_MSG_START: {
               r.handleStart(msg.arg1);
               break;
            }
            case R_MSG_STOP: {
               r.handleStop();
               break;
            }
            case R_MSG_FADE: {
               r.handleFade(msg.arg1 == ARG_TRUE, msg.arg2);
               break;
            }
            case R_MSG_SET_MILK_MODE: {
               r.handleSetMilkMode(msg.arg1 == ARG_TRUE, msg.arg2);
               break;
            }
            case R_MSG_SET_NULL_AA_CURRENT:
            case R_MSG_SET_NULL_AA_NEXT: {
               r.handleSetNullAA(msg.what == R_MSG_SET_NULL_AA_CURRENT, msg.arg1, msg.arg2);
               break;
            }
            case R_MSG_SET_AA_CURRENT:
            case R_MSG_SET_AA_NEXT: {
               if (msg.obj instanceof AATexture) {
                  r.handleSetAA((AATexture)msg.obj, msg.what == R_MSG_SET_AA_CURRENT, msg.arg1, msg.arg2);
               }
               break;
            }
            case R_MSG_SET_AA_RATIO: {
               r.handleSetAARatio(Float.intBitsToFloat(msg.arg1));
               break;
            }
            case R_MSG_COMMIT_AA: {
               r.handleCommitAA(msg.arg1, msg.arg2);
               break;
            }
            // Any unknown code fails loudly instead of being ignored.
            default:
               throw new RuntimeException("bad msg=" + msg);
         }
      }
   }

   /**
    * release() hands the native preset to native_set_preset. Without a context only the newest
    * pending preset is kept and the older one is destroyed; after release, a preset for an already
    * released renderer is destroyed.
    */
   protected void handleNewPreset(MilkPresetRef ref) {
      if (ref == null) {
         return;
      }

      if (mReleased) {
         ref.destroy();
         return;
      }

      if (native_context != 0) {
         native_set_preset(native_context, ref.release());
         handleResume(false);
      } else {
         destroyPendingPreset();
         mPendingNewPreset = ref;
      }
   }

   /**
    * Reads the atomic at handling time, so the latest value set by setAshmemAudioSourceFD is
    * applied.
    */
   protected void handleSetAudioSource() {
      if (native_context != 0) {
         native_set_audio_source_fd_and_serial(native_context, mAudioSourceFDAndSerial.get());
      }
   }

   /**
    * With a context, the fade starts at once and resumes rendering if it was idle. Without one,
    * the fade is stored for handleInit to replay.
    */
   protected void handleFade(boolean fromBlack, int animateMS) {
      if (native_context != 0) {
         native_fade(native_context, fromBlack, animateMS);
         if (!mRendering) {
            handleResume(false);
         }
      } else {
         animateMS = animateMS < 0 ? 0 : animateMS;
         mPendingFadeIn = fromBlack;
         mPendingFadeDurationMS = animateMS;
      }
   }

   /**
    * Removes both kinds of scheduled frames, Choreographer callbacks and queued no-Choreographer
    * messages, so that at most one frame loop runs after a restart.
    */
   protected void cancelFrame() {
      if (mChoreographer != null) {
         mChoreographer.removeFrameCallback(mChorFrameCallback);
      }
      mRendererHandler.removeMessages(R_MSG_RENDER_FRAME_NO_CHOR);
   }

   /**
    * The detach waiter is woken before pending AA and preset objects are destroyed and the native
    * handle is released and zeroed, so a blocked detach() does not outlive the renderer thread.
    */
   protected void handleQuit() {
      doPause();

      mStarted = false;
      mResumed = false;
      mRendering = false;
      cancelFrame();
      if (mChoreographer != null) {
         mChoreographer.removeFrameCallback(mChorFrameCallback);
         mChoreographer = null;
      }
      synchronized (mDetachWaitObj) {
         mDetachWaitObj.notifyAll(); // release a possible detach() waiter
      }
      destroyPendingAARequest();
      destroyPendingPreset();
      if (native_context != 0) {
         native_release(native_context);
         native_context = 0;
      }

      mSurface = null;
   }

   /**
    * L_ and R_ codes overlap, for example 3 and -1, without conflict, because each handler has its
    * own queue and switch.
    */
   protected static final int L_MSG_QUIT = 3;
   protected static final int R_MSG_QUIT = 3;

   protected static final int L_MSG_RENDERER_GL_CONTEXT = 2;
   protected static final int L_MSG_LOAD_PRESET_URI = 1;
   protected static final int L_MSG_LOAD_AA_CURRENT = 4;
   protected static final int L_MSG_LOAD_AA_NEXT = 5;
   protected static final int L_MSG_INIT = -1;
   protected static final int R_MSG_INIT = -1;
   protected static final int R_MSG_RESUME = 4;
   protected static final int R_MSG_PAUSE = 6;
   protected static final int R_MSG_SIZE_CHANGED = 5;
   protected static final int R_MSG_NEW_PRESET = 8;
   protected static final int R_MSG_SET_AUDIO_SOURCE = 9;
   protected static final int R_MSG_START = 10;
   protected static final int R_MSG_STOP = 11;
   protected static final int R_MSG_FADE = 12;
   protected static final int R_MSG_SET_MILK_MODE = 13;
   protected static final int R_MSG_SET_AA_NEXT = 15;
   protected static final int R_MSG_SET_AA_CURRENT = 14;
   protected static final int R_MSG_DETACH = -3;
   protected static final int R_MSG_RENDER_FRAME_NO_CHOR = -2;
   protected static final int R_MSG_INIT_WAIT = 16;
   protected static final int R_MSG_SET_AA_RATIO = 17;
   protected static final int R_MSG_COMMIT_AA = 18;
   protected static final int R_MSG_SET_BARS_RECT = 19;
   protected static final int R_MSG_SET_NULL_AA_CURRENT = 20;
   protected static final int R_MSG_SET_NULL_AA_NEXT = 21;

   protected static final boolean DEBUG_CHECK_THREADS = false;
   protected static final boolean DEBUG_CHECKS = false;
   protected static final boolean DEBUG_ALWAYS_INVALIDATE = false;
   protected static final boolean DEBUG_NO_ONRESUME_INVALIDATES = false;
   protected static final boolean LOG_FRAMES = false;
   protected static final int DEBUG_CHECK_FRAME_SKIP_FOR_FPS = 0;
   private static final boolean DEBUG_LOG_SLOW_RENDERS = false;
   private static final boolean DEBUG_LOG_FIRST_FRAME = false;
   private static final int DEBUG_FIRST_FRAME_STARTED = 1;
   private static final int DEBUG_FIRST_FRAME_ENDED = 2;

   private boolean mHasPendingAACommit;
   private boolean mHasPendingAARatio;
   private float mPendingAARatio;
   private int mPendingAACommitFlags;
   private boolean mPendingAACommitSwapCurrentNext;
   private boolean mHasPendingSetMilkMode;
   private int mPendingMilkModeAnimateMS;
   private boolean mPendingMilkMode;

   /**
    * forceForLoading lets a frame loop start while the renderer is not started, so AA texture
    * changes can be drawn.
    */
   protected void handleResume(boolean forceForLoading) {
      mResumed = true;
      doResume(forceForLoading);
   }

   protected void handlePause() {
      mResumed = false;
      doPause();
   }

   /**
    * Repeated starts are ignored. The owed invalidation count keeps the larger of the stored and
    * requested values; for example stored 2 and requested 1 keeps 2.
    */
   protected void handleStart(int needsInvalidatesAfterResume) {
      if (mStarted) {
         return;
      }
      mStarted = true;
      if (needsInvalidatesAfterResume > mNeedsInvalidatesAfterResume) {
         mNeedsInvalidatesAfterResume = needsInvalidatesAfterResume;
      }
      doResume(false);
   }

   protected void handleStop() {
      if (!mStarted) {
         return;
      }
      mStarted = false;
      doPause();
   }

   /**
    * Returns early without a context, when already rendering, or when not resumed, and also when
    * not started unless forced. Otherwise any leftover frame is cancelled and the first frame is
    * drawn at once on this thread.
    */
   private void doResume(boolean forceForLoading) {
      if (native_context == 0 || mRendering || !mResumed) {
         return;
      }
      if (!mStarted && !forceForLoading) {
         return;
      }

      cancelFrame();
      mRendering = true;
      native_on_resume(native_context);
      mChorFrameCallback.doFrame(System.nanoTime());
   }

   /**
    * Pauses only when at least one of mResumed or mStarted is false. Callers clear their flag
    * first: for example, stop() clears mStarted and then this call pauses native rendering.
    */
   private void doPause() {
      if (native_context == 0 || (mResumed && mStarted)) {
         return;
      }
      cancelFrame();
      mRendering = false;
      native_on_pause(native_context);
   }

   protected void handleSizeChanged(int w, int h) {
      if (native_context != 0) {
         native_size_changed(native_context, w, h);
      }

      // The stored size changes only on a real change. When the previous size was 0x0, the first
      // size, no forced frame is drawn.
      final int oldW = mWidth;
      final int oldH = mHeight;
      if (oldW != w || oldH != h) {
         mWidth = w;
         mHeight = h;

         if (oldW != 0 && oldH != 0 && mStarted) {
            // render one frame for the new size even if rendering stops
            mNeedsForceRenderedFrames = 1;
            mChorFrameCallback.doFrame(System.nanoTime());
         }
      }
   }

   protected void handleSetBarsRect(int left, int top, int right, int bottom) {
      if (native_context != 0) {
         native_set_bars_rect(native_context, left, top, right, bottom);
      }
   }

   protected void handleSetMilkMode(boolean milkMode, int animateMS) {
      if (mReleased) {
         return;
      }
      if (native_context != 0) {
         // native_set_milk_mode reports whether the mode changed, and only a change resumes
         // rendering; without a context the request is kept for handleInit.
         final boolean modeChanged = native_set_milk_mode(native_context, milkMode, animateMS);
         if (modeChanged) {
            handleResume(false);
         }
      } else {
         mHasPendingSetMilkMode = true;
         mPendingMilkMode = milkMode;
         mPendingMilkModeAnimateMS = animateMS;
      }
   }

   /**
    * Without a context only the newest pending texture is kept and the previous one is destroyed.
    * With a context the texture is released to native code, and the fade is 0 unless the renderer
    * is started or rendering.
    */
   protected void handleSetAA(AATexture texture, boolean current, int swapSerial, int animateMSOrManualIfNegative) {
      if (mReleased) {
         texture.destroy();
         return;
      }
      if (native_context != 0) {
         final int fade = mStarted || mRendering ? animateMSOrManualIfNegative : 0;
         native_set_aa(native_context, texture.release(), current, swapSerial, fade);
         handleResume(true);
      } else {
         destroyPendingAARequest();
         mPendingAALoadTex = texture;
         mPendingAALoadTexCurrent = current;
         mPendingAASwapSerial = swapSerial;
         mPendingAALoadTexFadeMSOrManualIfNegative = animateMSOrManualIfNegative;
      }
   }

   protected void handleSetNullAA(boolean current, int swapSerial, int animateMSOrManualIfNegative) {
      if (mReleased) {
         return;
      }
      if (native_context != 0) {
         final int fade = mStarted || mRendering ? animateMSOrManualIfNegative : 0;
         native_set_aa(native_context, 0, current, swapSerial, fade);
         handleResume(true);
      } else {
         destroyPendingAARequest();
         // A null texture request is stored as an AATexture wrapping 0, so handleInit can replay
         // it through the same handleSetAA path.
         mPendingAALoadTex = new AATexture(0);
         mPendingAALoadTexCurrent = current;
         mPendingAASwapSerial = swapSerial;
         mPendingAALoadTexFadeMSOrManualIfNegative = animateMSOrManualIfNegative;
      }
   }

   /**
    * Destroys the stored texture before dropping the reference, so replacing a pending request
    * does not leak it.
    */
   private void destroyPendingAARequest() {
      if (mPendingAALoadTex != null) {
         mPendingAALoadTex.destroy();
      }
      mPendingAALoadTex = null;
   }

   private void destroyPendingPreset() {
      if (mPendingNewPreset != null) {
         mPendingNewPreset.destroy();
         mPendingNewPreset = null;
      }
   }

   private static final boolean USE_FAST_NULL_AA = false;

   protected void handleSetAARatio(float ratio) {
      if (mReleased) {
         return;
      }
      if (native_context != 0) {
         // Without a context only the last ratio is stored, and handleInit later replays it
         // through setAARatio.
         native_set_aa_ratio(native_context, ratio);
         handleResume(false);
      } else {
         mHasPendingAARatio = true;
         mPendingAARatio = ratio;
      }
   }

   protected void handleCommitAA(int swapSerial, int flags) {
      if (mReleased) {
         return;
      }
      if (native_context != 0) {
         native_commit_aa(native_context, swapSerial, flags);
         handleResume(false);
      } else {
         mHasPendingAACommit = true;
         // Only whether a swap was requested is stored. The replay goes through commitAA, which
         // posts a new message with a freshly incremented serial.
         mPendingAACommitSwapCurrentNext = swapSerial != 0;
         mPendingAACommitFlags = flags;
      }
   }

   /**
    * Loader-side dispatcher. mOwnThread is false when it shares the renderer looper, and is passed
    * on so that loaded AA textures are either posted to the renderer or applied directly.
    */
   protected static final class LoaderHandler extends Handler {
      private MilkRenderer mRenderer;
      private final boolean mOwnThread;

      public LoaderHandler(Looper looper, MilkRenderer r, boolean ownThread) {
         super(looper);
         mRenderer = r;
         mOwnThread = ownThread;
      }

      @Override public void handleMessage(Message msg) {
         MilkRenderer r = mRenderer;
         if (r == null) {
            ALog.e(TAG, "msg for null renderer=" + msg);
            return;
         }

         switch (msg.what) {
            case L_MSG_INIT: {
               r.loader_handleInit();
               break;
            }
            case L_MSG_LOAD_PRESET_URI: {
               r.loader_handleLoadPresetUri((UriAndFragment)msg.obj, msg.arg1, msg.arg2);
               break;
            }
            case L_MSG_RENDERER_GL_CONTEXT: {
               r.loader_handleRendererGLContext((Long)msg.obj);
               break;
            }
            case L_MSG_LOAD_AA_CURRENT:
            case L_MSG_LOAD_AA_NEXT: {
               final boolean current = msg.what == L_MSG_LOAD_AA_CURRENT;
               r.loader_handleLoadAA(msg.obj, mOwnThread, current, msg.arg1, msg.arg2);
               break;
            }
            // Releases the loader, clears its queue and drops the renderer reference; only a
            // loader with its own thread quits its looper.
            case L_MSG_QUIT: {
               r.loader_handleQuit(mOwnThread);
               removeCallbacksAndMessages(null);
               mRenderer = null;
               if (mOwnThread) {
                  getLooper().quit();
               }
               break;
            }
            default: {
               throw new RuntimeException("bad msg=" + msg);
            }
         }
      }
   }

   /**
    * Runs first in the loader queue because the constructor posts it. GLES3 is added here whenever
    * it is enabled, without the FLAG_ALLOW_PREFS check that handleInit applies.
    */
   protected void loader_handleInit() {
      String srcZip = mContext.getApplicationInfo().publicSourceDir;
      int flags = mProfile.flags;
      if (sEnableGLES3) {
         flags |= PREF_FLAG_ENABLE_GLES3;
      }
      mPresetLoader.init(mContext.getResources().getAssets(), srcZip, mCacheDir, flags, mProfile.meshX, mProfile.meshY);
   }

   /**
    * Receives the renderer's EGL context after the first successful native_create, posted or
    * called directly depending on whether the threads are shared.
    */
   protected void loader_handleRendererGLContext(long egl) {
      mPresetLoader.setRendererEGLContext(egl);
   }

   protected void loader_handleLoadPresetUri(UriAndFragment uriAndFragment, int width, int height) {
      MilkPresetRef ref = mPresetLoader.loadPresetUri(uriAndFragment.uri, uriAndFragment.fragment, width, height, uriAndFragment.clearAPKFactories);

      if (ref != null) {
         // With a shared thread the preset is handed over in the same call; otherwise it is posted
         // to the renderer thread.
         if (mLoaderThread == mRendererThread) { // no async loading was going on, no state/GL context/threading issues
            handleNewPreset(ref);
         } else {
            mRendererHandler.obtainMessage(R_MSG_NEW_PRESET, ref).sendToTarget();
         }
      } else {
         ALog.e(TAG, "preset=null, failed to load=" + uriAndFragment.uri + " frag=" + uriAndFragment.fragment + " trying=" + DEFAULT_PRESET_FRAG);
         // The fallback is tried only once per renderer, so a broken default cannot cause repeated
         // retries; later failures are only logged.
         if (!mLoadedDefaultOnce) {
            mLoadedDefaultOnce = true;
            ref = mPresetLoader.loadPresetUri(PresetPakInfo.SCHEME_BUILTIN, DEFAULT_PRESET_FRAG, width, height, false);
            if (ref == null) {
               ALog.e(TAG, "failed to load default preset=" + DEFAULT_PRESET_FRAG);
            } else {
               mRendererHandler.obtainMessage(R_MSG_NEW_PRESET, ref).sendToTarget();
            }
         }
      }
   }

   /**
    * w is a CloseableBitmapWrapper, a Bitmap or null, and any other type is treated as null.
    * onRenderer carries the handler's mOwnThread, so true means the texture is posted to the
    * renderer thread instead of applied here.
    */
   protected void loader_handleLoadAA(Object w, boolean onRenderer, boolean current, int swapSerial, int animateMSOrManualIfNegative) {
      CloseableBitmapWrapper bitmapWrapper = null;
      Bitmap bitmap = null;
      if (w != null) {
         if (w instanceof CloseableBitmapWrapper) {
            bitmapWrapper = (CloseableBitmapWrapper)w;
         } else if (w instanceof Bitmap) {
            bitmap = (Bitmap)w;
         }
      }
      AATexture texture = mPresetLoader.loadAA(bitmap, bitmapWrapper, current);
      // A null texture from the loader drops the request silently, with no pending state left
      // behind.
      if (texture != null) {
         if (onRenderer) {
            mRendererHandler.obtainMessage(current ? R_MSG_SET_AA_CURRENT : R_MSG_SET_AA_NEXT, swapSerial, animateMSOrManualIfNegative, texture).sendToTarget();
         } else {
            handleSetAA(texture, current, swapSerial, animateMSOrManualIfNegative);
         }
      }
   }

   protected void loader_handleQuit(boolean ownThread) {
      mPresetLoader.release();
   }

   // called in renderer thread
   protected void handleWait() {
      // Parks the renderer thread until init(), detach() or quitWait() notifies mInitialWaitObj.
      doInitWaiting();
   }

   /**
    * Drops any duplicate wait message and returns at once if release has begun. Otherwise it waits
    * for one notification: an interrupt is logged and the wait is retried, and the first notify
    * ends it.
    */
   private void doInitWaiting() {
      synchronized (mInitialWaitObj) {
         mRendererHandler.removeMessages(R_MSG_INIT_WAIT);
         if (mReleasing) {
            return;
         }

         while (true) {
            try {
               mInitialWaitObj.wait();
               return;
            } catch (InterruptedException e) {
               Log.w(TAG, "", e);
            }
         }
      }
   }

   /**
    * Wakes the detach() caller even when there is no native context or surface. After detaching,
    * the renderer parks until the next init() call.
    */
   protected void handleDetach() {
      // After the surface is detached and the caller released, the thread parks until init() posts
      // R_MSG_INIT at the front of the queue and notifies.
      handlePause();
      if (native_context == 0 || mSurface == null) {
         synchronized (mDetachWaitObj) {
            mDetachWaitObj.notifyAll();
         }
         return;
      }
      native_detach_surface(native_context);
      mSurface = null;
      synchronized (mDetachWaitObj) {
         mDetachWaitObj.notifyAll(); // release the detach() waiter
      }
      doInitWaiting();
   }

   protected Surface mSurface;
   View mView;

   protected void handleInit(Surface surface) {
      // The first init creates the native context; later inits only reattach a new surface to the
      // existing one.
      final boolean firstInit = native_context == 0;
      long eglContext;
      if (firstInit) {
         // Defaults to 60. On API 28 and up the display rate is rounded and clamped to 50 through
         // 240, for example 59.94 Hz becomes 60 and 300 Hz becomes 240.
         int maxRefreshRate = 60;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
               WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
               maxRefreshRate = Math.round(wm.getDefaultDisplay().getRefreshRate());
               maxRefreshRate = Utils.minMax(maxRefreshRate, 50, 240);
            } catch (Throwable e) {
               Log.e(TAG, "", e);
            }
         }
         if ((mInternalFlags & INTERNAL_USE_CHOREOGRAPHER) != 0) {
            mChoreographer = Choreographer.getInstance();
         } else {
            mChoreographer = null;
         }

         final String srcZip = mContext.getApplicationInfo().publicSourceDir;
         long audioSourceAshmemFDAndSerial = mAudioSourceFDAndSerial.get();
         // When no audio source was set, the process-wide resolver, read under the class lock,
         // supplies one if it exists.
         if (audioSourceAshmemFDAndSerial == 0) {
            MilkAudioSourceResolver resolver;
            synchronized (MilkRenderer.class) {
               resolver = MilkRenderer.sDefaultAudioSource;
            }
            if (resolver != null) {
               audioSourceAshmemFDAndSerial = resolver.getAshmemFDAndSerial();
            }
         }

         Resources res = mContext.getResources();
         int flags = mProfile.flags;
         // Default preferences and GLES3 apply only to profiles with FLAG_ALLOW_PREFS.
         if ((flags & Profile.FLAG_ALLOW_PREFS) != 0) {
            flags |= sDefaultPrefsFlags;
            if (sEnableGLES3) {
               flags |= PREF_FLAG_ENABLE_GLES3;
            }
            if ((flags & PREF_FLAG_HARDWARE_SCALER_X) != 0) {
               // The hardware scaler needs both display sides at least 1024 with HD, or 512
               // without; for example a 720x1280 display with HD drops the flag.
               int minResForHiRes = (flags & PREF_FLAG_HD) != 0 ? 1024 : 512;
               DisplayMetrics dm = res.getDisplayMetrics();
               if (dm.heightPixels < minResForHiRes || dm.widthPixels < minResForHiRes) {
                  Log.w(TAG, "Disabling PREF_HARDWARE_SCALER_X");
                  flags &= ~PREF_FLAG_HARDWARE_SCALER_X;
               }
            }
         }
         // Example: a 120 Hz display gives 4 display frames per rendered frame, and 50 Hz gives
         // max(1, 1) = 1. The native refresh rate is then set to 30.
         if ((flags & PREF_FLAG_30_FPS) != 0) {
            mShowFrameFor30Fps = Math.max(1, maxRefreshRate / 30);
            maxRefreshRate = 30;
         }
         mFlags = flags;
         native_context = native_create(audioSourceAshmemFDAndSerial, res.getAssets(), surface, srcZip, mCacheDir, Build.VERSION.SDK_INT, flags, mProfile.meshX, mProfile.meshY, mBgColor, mAaBgColor, mClipRadius, maxRefreshRate);
         // If creation fails the handle stays 0, so later inits try creation again and handlers
         // keep storing pending requests.
         if (native_context == 0) {
            ALog.e(TAG, "failed native_create", new Exception());
            return;
         }
         eglContext = native_get_egl_context(native_context);
      } else {
         eglContext = 0; // dummy
         if (!native_attach_surface(native_context, surface)) {
            ALog.e(TAG, "handleInit failed native_attach_surface", new Exception());
            return;
         }
      }
      // Set only after create or attach succeeds, so handleDetach sees no surface if init failed.
      mSurface = surface;

      if (firstInit) {
         if (mLoaderThread == mRendererThread) { // no async loading was going on, no state/GL context/threading issues
            loader_handleRendererGLContext(eglContext);
         } else {
            mLoaderHandler.obtainMessage(L_MSG_RENDERER_GL_CONTEXT, 0, 0, eglContext).sendToTarget();
         }
      }

      // try to resume  ASAP
      if (mPendingFadeDurationMS != -1) {
         handleFade(mPendingFadeIn, mPendingFadeDurationMS);
         mPendingFadeDurationMS = -1;
      } else {
         handleResume(false);
      }

      // Replays stored requests in a fixed order: AA texture, preset, milk mode, ratio, commit.
      // The ratio and commit replays post new messages, so they run after this method returns.
      if (mPendingAALoadTex != null) {
         handleSetAA(mPendingAALoadTex, mPendingAALoadTexCurrent, mPendingAASwapSerial, mPendingAALoadTexFadeMSOrManualIfNegative);
         mPendingAALoadTex = null;
      }
      if (mPendingNewPreset != null) {
         handleNewPreset(mPendingNewPreset);
         mPendingNewPreset = null;
      }

      if (mHasPendingSetMilkMode) {
         handleSetMilkMode(mPendingMilkMode, mPendingMilkModeAnimateMS);
         mHasPendingSetMilkMode = false;
      }
      if (mHasPendingAARatio) {
         setAARatio(mPendingAARatio);
         mHasPendingAARatio = false;
      }
      if (mHasPendingAACommit) {
         commitAA(mPendingAACommitSwapCurrentNext, (mPendingAACommitFlags & COMMIT_FLAG_CONTINUE_TRANSITION) != 0, (mPendingAACommitFlags & COMMIT_FLAG_REMOVE_NEXT) != 0);
         mHasPendingAACommit = false;
      }
   }

   protected long mDebugPrevFrameTime;
   int mDebugFirstFrame;

   /**
    * One frame step shared by both loops. It reschedules itself while native code wants more
    * frames or forced frames remain, pauses otherwise, and then issues any invalidations that are
    * owed.
    */
   final Choreographer.FrameCallback mChorFrameCallback = new Choreographer.FrameCallback() {
      @Override public void doFrame(long frameTimeNanos) {
         if (native_context == 0) {
            return;
         }
         // in 30 fps mode with Choreographer, render only every mShowFrameFor30Fps-th frame
         if (mChoreographer != null && (mFlags & PREF_FLAG_30_FPS) != 0) {
            mDropFrame++;
            if (mDropFrame != 1 && mDropFrame <= mShowFrameFor30Fps) {
               if (mDropFrame >= mShowFrameFor30Fps) {
                  mDropFrame = 0;
               }
               mChoreographer.postFrameCallback(this);
               return;
            }
         }
         boolean doContinue = native_render_frame(native_context, frameTimeNanos);
         if (doContinue) {
            if (mChoreographer != null) {
               mChoreographer.postFrameCallback(this);
            } else {
               if ((mFlags & PREF_FLAG_30_FPS) != 0) {
                  long nowNS = System.nanoTime();
                  // Sleeps for what remains of a 33 ms budget measured from frameTimeNanos; for
                  // example, a render that took 12 ms sleeps 21 ms, and one that took over 33 ms
                  // sleeps not at all.
                  int fts = 33 - (int)(nowNS - frameTimeNanos) / 1000000;
                  if (fts > 0) {
                     SystemClock.sleep(fts);
                  }
               }
               mRendererHandler.sendEmptyMessage(R_MSG_RENDER_FRAME_NO_CHOR);
            }
         } else {
            // When native reports nothing more to draw, forced frames (such as after a size
            // change) are still rendered; rendering pauses once none is due.
            if (mNeedsForceRenderedFrames > 0) {
               mNeedsForceRenderedFrames--;
               if (mChoreographer != null) {
                  mChoreographer.postFrameCallback(this);
               } else {
                  mRendererHandler.sendEmptyMessage(R_MSG_RENDER_FRAME_NO_CHOR);
               }
            } else {
               handlePause();
            }
         }
         // With INTERNAL_ALWAYS_INVALIDATE every step invalidates the view; otherwise only the
         // invalidations still owed after a start are posted.
         if ((mInternalFlags & INTERNAL_ALWAYS_INVALIDATE) != 0) {
            mView.postInvalidate();
         } else if (mNeedsInvalidatesAfterResume > 0) {
            mView.postInvalidate();
            mNeedsInvalidatesAfterResume--;
         }
      }
   };

   /**
    * Shared by both threads: the loader thread loads presets and AA textures, and quitWait ends
    * with its release through loader_handleQuit.
    */
   protected final Loader mPresetLoader;

   /**
    * Apart from native_create, which returns the handle, each of these static natives takes
    * native_context as its first argument and is called only from the renderer thread.
    */
   private static native boolean native_attach_surface(long native_context, Surface surface);
   private static native long native_create(long ashmemFDAndSerial, AssetManager assets, Surface surface, String srcZip, String cacheDir, int sdkInt, int flags, int meshX, int meshY, int bgColor, int aaBgColor, float clipRadius, int refreshRate);
   private static native void native_detach_surface(long native_context);
   private static native long native_get_egl_context(long native_context);

   protected static native boolean native_render_frame(long native_context, long frameTimeNS);
   private static native void native_release(long native_context);

   private static native void native_set_preset(long native_context, long native_preset);
   private static native void native_set_aa(long native_context, long native_texture, boolean current, int swapSerial, int animateMSOrManualIfNegative);
   private static native void native_set_aa_ratio(long native_context, float ratio);
   private static native void native_commit_aa(long native_context, int swapSerial, int flags);

   private static native void native_set_audio_source_fd_and_serial(long native_context, long fdAndSerial);
   private static native void native_size_changed(long native_context, int width, int height);
   private static native void native_set_bars_rect(long native_context, int left, int top, int right, int bottom);
   private static native void native_fade(long native_context, boolean fade_from_black, int animateMS);
   private static native void native_on_pause(long native_context);
   private static native void native_on_resume(long native_context);
   private static native boolean native_set_milk_mode(long native_context, boolean milk_mode, int animateMS);

}
