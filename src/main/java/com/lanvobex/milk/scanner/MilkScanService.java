/*
 * Runs preset scans on the IntentService worker thread. The static startScan,
 * startAPKContainerScan and startContainerScan helpers pack a cause, an erase flag and either a
 * container URI or a list of disabled containers into an Intent. onHandleIntent unpacks them,
 * hands the work to MilkPresetScanner and broadcasts a started action before and a finished action
 * after. The volatile static scan mode is SCANNING while a scan runs, and other threads read it
 * through getScanMode. The helpers share the SharedPreferences file named by VIS_PRESETS_PREF,
 * which holds disabled-container flags and entries keyed by container URI.
 */
package com.lanvobex.milk.scanner;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.PowerManager;
import android.util.Log;

import com.lanvobex.milk.ALog;
import com.lanvobex.milk.MilkAPI;
import com.lanvobex.milk.data.RestMilk;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class MilkScanService extends IntentService {
	public static final String VIS_PRESETS_PREF = "vis_presets";
	private static final boolean LOG = false;
	private static final boolean DEBUG_CHECKS = false;
	private static final String TAG = "MilkScanService";
	private static final boolean USE_WAKELOCK = false;
	public static final int SCAN_IDLE = 0;
	public static final int SCANNING = 1;
	/**
	 * Built lazily on the first call and reused afterwards, so only the package name of the first
	 * context passed in is ever used.
	 */
	private static ComponentName sComponentName;
	/**
	 * Volatile because the worker thread writes it and any thread may read it through getScanMode.
	 */
	private static volatile int sScanMode;


	public MilkScanService() {
		super("MilkScanService");
	}

	public static ComponentName getComponentName(Context ctx) {
		if( sComponentName == null ) {
			sComponentName = new ComponentName( ctx.getPackageName(), MilkScanService.class.getName());
		}
		return sComponentName;
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {
		if( !checkPermissions() ) {
			Log.w(TAG, "skipping scan, no WRITE_EXTERNAL_STORAGE permission");
			return;
		}
		
		if( aIntent == null ) {
			Log.e(TAG, "!intent", new Exception());
			return;
		}

		// The mode is set and the started broadcast is sent only after both early returns, so a
		// skipped intent sends neither a started nor a finished broadcast.
		sScanMode = SCANNING;
		sendBroadcast( new Intent(MilkAPI.Scanner.ACTION_SCAN_STARTED) );

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

		// Saved so the finally block can put the worker thread back to its previous priority,
		// since IntentService handles every queued intent on that same thread.
		int oldThreadPriority = android.os.Process.getThreadPriority( android.os.Process.myTid() );
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try {
			Thread.sleep(20); // give a chance to some other ops to be executed first
		} catch( InterruptedException ex ) {
		}
		try {
			MilkPresetScanner scanner = new MilkPresetScanner( this );
			String cause = aIntent.getStringExtra( MilkAPI.Scanner.EXTRA_CAUSE );
			boolean erase = aIntent.getBooleanExtra( MilkAPI.Scanner.EXTRA_ERASE, false );
			
			String action = aIntent.getAction();
			// A container action needs a non-null container URI and otherwise only logs a stack
			// trace. Any other action runs a full scan with the disabled list from the extras,
			// which is null when that extra is absent.
			if( MilkAPI.Scanner.ACTION_SCAN_CONTAINER.equals(action) ) {
				String containerUri = aIntent.getStringExtra( MilkAPI.Scanner.EXTRA_CONTAINER );
				if( containerUri != null ) {
					scanner.scanContainer( cause, erase, containerUri );
				} else {
					Log.e(TAG, "onHandleIntent bad container=" + containerUri, new Exception());
				}
			} else {
				scanner.scan( cause, erase, aIntent.getStringArrayListExtra(MilkAPI.Scanner.EXTRA_DISABLED_CONTAINERS) );
			}
		} finally {
			sScanMode = SCAN_IDLE;
			android.os.Process.setThreadPriority( oldThreadPriority );
			sendBroadcast( new Intent(MilkAPI.Scanner.ACTION_SCAN_FINISHED) );
		}
	}
	
	public static int getScanMode() {
		return sScanMode;
	}
	
	public static void startScan( Context ctx, String cause, boolean aErase, ArrayList<String> disabledContainers ) {
		Intent intent = new Intent( ctx, MilkScanService.class );
		intent.setAction( MilkAPI.Scanner.ACTION_SCAN );
		intent.putExtra( MilkAPI.Scanner.EXTRA_CAUSE, cause );
		if( aErase ) intent.putExtra( MilkAPI.Scanner.EXTRA_ERASE, true );
		// With no explicit list, the disabled containers are rebuilt from preferences. For
		// example, keys "a:b"=true, "c:d"=false and "x"=true give just ["a:b"], because "x" has no
		// colon.
		if( disabledContainers == null ) {
			SharedPreferences pref = ctx.getSharedPreferences( VIS_PRESETS_PREF, Context.MODE_PRIVATE );
			Map<String, ?> prefMap = pref.getAll();
			Set<String> keys = prefMap.keySet();
			ArrayList<String> list = new ArrayList<String>();
			for( String key : keys ) {
				// container keys contain ':' and are set to true when disabled
				if( key.contains(":") && pref.getBoolean(key, false) ) {
					list.add( key );
				}
			}
			disabledContainers = list;
		}
		intent.putExtra( MilkAPI.Scanner.EXTRA_DISABLED_CONTAINERS, disabledContainers );
		// A failure to start the service is logged and swallowed, so callers get no signal that
		// the scan was not queued.
		try {
			ctx.startService( intent );
		} catch( Throwable ex ) {
			Log.e(TAG, "", ex);
		}
	}
	
	public static void startAPKContainerScan( Context ctx, String cause, boolean aErase, String apk, boolean aClearLastScanDate ) {
		startContainerScan(ctx, cause, aErase, MilkPresetScanner.getContainerUriForApk( apk ), aClearLastScanDate );
	}
	
	public static void startContainerScan( Context ctx, String cause, boolean aErase, String aContainerUri, boolean aClearLastScanDate ) {
		// Removes the preference entry keyed by this container URI before the scan is queued;
		// apply writes it asynchronously.
		if( aClearLastScanDate ) {
			SharedPreferences pref = ctx.getSharedPreferences( VIS_PRESETS_PREF, Context.MODE_PRIVATE );
			pref.edit().remove( aContainerUri ).apply();
		}		
		
		Intent intent = new Intent( ctx, MilkScanService.class );
		intent.setAction( MilkAPI.Scanner.ACTION_SCAN_CONTAINER );
		intent.putExtra( MilkAPI.Scanner.EXTRA_CAUSE, cause );
		if( aErase ) intent.putExtra( MilkAPI.Scanner.EXTRA_ERASE, true );
		intent.putExtra( MilkAPI.Scanner.EXTRA_CONTAINER, aContainerUri );
		try {
			ctx.startService( intent );
		} catch( Throwable ex ) {
			Log.e(TAG, "", ex);
		}
	}

	/**
	 * Asks for at most one preset row. A null cursor counts as empty, while a query exception is
	 * logged and counts as not empty.
	 */
	private static boolean isDbEmpty( Context ctx ) {
		try {
			Cursor cursor = ctx.getContentResolver().query( RestMilk.Presets.getUri(), null, null, null, "1 LIMIT 1" );
			if( cursor == null ) {
				ALog.e(TAG, "got empty db");
				return true;
			}
			boolean empty = !cursor.moveToFirst();
			cursor.close();
			return empty;
		} catch (Exception ex) {
			ALog.e(TAG, "", ex);
			return false;
		}
	}

	private boolean checkPermissions() {
		return true;
	}


}
