/*
 * Wraps a native audio player through an opaque native_context handle, created from a file
 * descriptor range that is either passed in or opened from the app's assets. Every method takes
 * mLock and checks the handle. Pause and resume throw when the handle is zero or the native call
 * returns a nonzero error, while the getters and seek return a fallback value instead. Once
 * native_create succeeds, the descriptor is detached so the native side owns it. Release zeroes
 * the handle, and finalize releases it if the owner never did.
 */
package com.lanvobex.milk_debug;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.lanvobex.utils.Utils;

import java.io.IOException;

public class DebugOSLPlayer {
	private static final String TAG = "DebugOSLPlayer";
	private static final boolean LOG = BuildConfig.DEBUG;
	
	private Object mLock = new Object();
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so the player must
	 * be created on a thread that has a Looper.
	 */
	private Handler mGuiHandler = new Handler(); 
	private long native_context;

    
    public DebugOSLPlayer( Context ctx, ParcelFileDescriptor pfd, long offset, long len, int tid ) {
		synchronized (mLock) {
			// If creation returns 0, the exception leaves pfd attached, so the caller still owns
			// the descriptor and must close it.
			native_context = native_create( pfd.getFd(), offset, len, tid );
			if( native_context == 0 ) {
				throw new IllegalStateException();
			}
			pfd.detachFd();
		}
	}
    
    public DebugOSLPlayer( Context ctx, String songPath, int tid ) {
    	synchronized (mLock) {
    		AssetFileDescriptor afd = null;
    		try {
    			try {
    				afd = ctx.getResources().getAssets().openFd(songPath);
    				int fd = afd.getParcelFileDescriptor().getFd();
    				if( fd <= 0 ) throw new IllegalArgumentException("can't open songPath=" + songPath);
    				// The start offset and declared length select just the asset's bytes inside
    				// the package file, so the native player reads only that range of the shared
    				// descriptor.
    				native_context = native_create( fd, afd.getStartOffset(), afd.getDeclaredLength(), tid );
    				if( native_context == 0 ) {
    					throw new IllegalStateException();
    				} 
    				// the native player owns the fd from now on
    				afd.getParcelFileDescriptor().detachFd();
    			} catch (IOException ex) {
					// openFd fails with an IOException for an asset it cannot map directly, and
					// that failure reaches the caller as an IllegalArgumentException.
					throw new IllegalArgumentException("can't open songPath=" + songPath, ex);
				}
    		} catch (Throwable ex) {
				if( afd != null ) Utils.closeSilently(afd);
				throw ex;
			}
		 }
	}
    
    public void pause() {
		synchronized (mLock) {
			if( native_context != 0 ) {
				int err = native_pause( native_context );
				if( err != 0 ) {
					throw new IllegalStateException("can't pause, err=" + err);
				}
			} else {
				throw new IllegalStateException("player not inited");
			}
		}
	}

	public void resume() {
		synchronized (mLock) {
			if( native_context != 0 ) {
				int err = native_resume( native_context );
				if( err != 0 ) {
					throw new IllegalStateException("can't resume, err=" + err);
				}
			} else {
				throw new IllegalStateException("player not inited");
			}
		}
	}
    
    @Override
    protected void finalize() throws Throwable {
    	// Runs outside the lock. releaseImpl checks the handle again inside the lock, so an
    	// earlier release turns this into a no-op.
    	if( native_context != 0 ) release();
    }
	
	public boolean isReleased() {
		synchronized (mLock ) {
			return native_context == 0;
	}}

    public long getFDAndSerial() {
    	synchronized (mLock) {
    		// Returns -1 for a released player; otherwise it passes through whatever the native
    		// call returns.
    		if( native_context != 0 ) return native_get_fd_and_serial( native_context );
    		else return -1;
    	}
    }
    
    public void release() {
    	releaseImpl();
    }

	public void releaseImpl() {
		synchronized (mLock) {
			if( native_context != 0 ) {
			native_release( native_context );
			// Zeroing the handle makes every other method treat the player as released and stops
			// native_release from running twice.
			native_context = 0;
		}}
	}
    
    public int getTid() {
    	synchronized (mLock) {
    		if( native_context != 0 ) return native_get_tid( native_context );
    		else return 0;
    	}
    }

    public int getPositionMs() {
    	synchronized (mLock) {
    		if( native_context != 0 ) return native_get_position_ms( native_context );
    		else return 0;
    	}
    }

    public int getDurationMs() {
    	synchronized (mLock) {
    		if( native_context != 0 ) return native_get_duration_ms( native_context );
    		else return 0;
    	}
    }

	/**
	 * Returns the native result, or 0 without seeking when the player is released, so a 0 alone
	 * does not show whether a seek happened.
	 */
	public int seek(int msec) {
    	synchronized (mLock) {
    		if( native_context != 0 ) return native_set_position_ms( native_context, msec );
    		else return 0;
    	}
	}


	private static native final long native_create( int fd, long offset, long len, int tid );
	private static native final long native_get_fd_and_serial( long ctx );
	private static native final void native_release( long ctx );
	private static native final int native_get_tid( long ctx );
	private static native final int native_get_position_ms( long ctx );
	private static native final int native_get_duration_ms( long ctx );
	private static native final int native_set_position_ms( long ctx, int msec );
	private static native final int native_pause( long ctx );
	private static native final int native_resume( long ctx );

}
