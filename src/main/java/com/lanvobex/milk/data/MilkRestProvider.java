/*
 * Serves the milk preset database through Android's ContentProvider interface and, via MilkDbAPI,
 * exposes the helper's databases and a raw SQL path. onCreate picks the SQLiteOpenHelper: either
 * an application service named by a static set beforehand, or a new MilkDbHelper. query matches
 * the URI through RestMilk. The stats URI is answered directly. List and single-preset URIs go
 * through queryCore, which lets RestMilkPresets configure an SQLiteQueryBuilder and then merges
 * the caller's selection, arguments, projection, sort and limit with those defaults. update writes
 * to the presets table and notifies observers unless a transaction is open or the URI opts out.
 */
package com.lanvobex.milk.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.milk.MilkAPI;
import com.lanvobex.milk.data.MilkTableDefs.MilkPresets;
import com.lanvobex.utils.DataUtils;
import com.lanvobex.utils.Utils;

import java.util.ArrayList;

public class MilkRestProvider extends ContentProvider implements MilkDbAPI {
	private static final String TAG = "MilkRestProvider";
	
	public static final String SERVICE_NAME = "MilkRestProvider";
	
	public static final boolean LOG_QUERIES = false;
	
	/** Normal DB helper fetched by service name <br/>
	 * See {@link #setDbHelperServiceName(String)} */
	private static String sDbHelperServiceName;
	/**
	 * Chosen once in onCreate and used by every query, update and rawQuery call, so none of them
	 * may run before onCreate.
	 */
	private SQLiteOpenHelper mDbHelper;
	
	private static final boolean LOG = false;
	private static final boolean LOG_NOTIFY = false;
	
	/**
	 * Static, so it has to be set before the provider is created; a later call leaves an already
	 * chosen helper in place.
	 */
	public static void setDbHelperServiceName(String name) {
		sDbHelperServiceName = name;
	}
	
	@Override
	public final SQLiteDatabase getReadableDatabase() {
		return mDbHelper.getReadableDatabase();
	}
	
	@Override
	public final SQLiteDatabase getWritableDatabase() {
		return mDbHelper.getWritableDatabase();
	}
	
	@Override
	public boolean onCreate() {
		final Context context = getContext();
		
		if(sDbHelperServiceName != null) {
			// The looked-up service is cast, so a service that is not an SQLiteOpenHelper fails
			// here with ClassCastException.
			mDbHelper = (SQLiteOpenHelper)context.getApplicationContext().getSystemService(sDbHelperServiceName);
			if(mDbHelper == null) {
				// A configured name that resolves to nothing fails provider creation, with the
				// name as the message, instead of falling back to MilkDbHelper.
				throw new IllegalStateException(sDbHelperServiceName);
			}
		} else {
			mDbHelper = new MilkDbHelper(context);
		}
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = getWritableDatabase();
		
		// Needs RestMilk.init to have run, because the matcher is created there; reads also use
		// the writable database.
		int match = RestMilk.matchUri(uri);

		boolean processed = false;
		Cursor c = null;
		
		//Handle some special cases.
		if(match == RestMilkPresets.MILK_PRESETS_STATS) {
			// Stats bypass queryCore, so the caller's projection, selection, sort order and limit
			// are all ignored.
			c = RestMilkPresets.queryStats(db, uri);
			processed = true;
		}

		if(processed) {
			if(c != null) {
				try {
					// Only stats cursors are registered for change notification; a failure here is
					// logged and the cursor is still returned.
					c.setNotificationUri(getContext().getContentResolver(), uri);
				} catch(Exception e) {
					Log.e(TAG, "", e);
				}
			}
			return c;
		}

		// The limit comes from the URI query string; null lets queryCore fall back to the
		// handler's default.
		final String lim = uri.getQueryParameter(MilkAPI.PARAM_LIMIT);
		
		// A shuffle advance mode replaces any caller sort with ascending shuffle_order, which
		// reshuffle fills so the current preset comes first.
		if(RestMilk.extractAdvance(uri) == MilkAPI.ADVANCE_SHUFFLE) sortOrder = "shuffle_order";
		return queryCore(db, uri, match, projection, selection, selectionArgs, sortOrder, lim); // No notify for regular requests.
	}
	
	/**
	 * The handlers fill qb with tables and fixed WHERE terms, put filter text into filter and its
	 * values into extraArgs, and write defaults into otable: index 0 GROUP BY, 1 sort order, 2
	 * limit.
	 */
	private Cursor queryCore(SQLiteDatabase db, Uri uri, int match, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, String lim) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final ArrayList<String> extraArgs = new ArrayList<String>();
		final String[] otable = new String[3]; // result
		String flt = uri.getQueryParameter(MilkAPI.PARAM_FILTER);
		
		final StringBuilder filter;
		if(!TextUtils.isEmpty(flt)) {
			filter = new StringBuilder();
		} else {
			// An empty filter is treated the same as no filter.
			flt = null;
			filter = null;
		}
		
		String[] defaultColumns;
		switch(match) {
			case RestMilkPresets.MILK_PRESETS:
				defaultColumns = RestMilkPresets.queryMany(uri, qb, flt, filter, extraArgs, otable);
				break;
			case RestMilkPresets.MILK_PRESET_ID:
				defaultColumns = RestMilkPresets.queryOne(uri, qb, extraArgs, otable);
				break;
			default:
				// Unknown URIs are logged and yield a null cursor, where update throws.
				Log.e(TAG, "", new IllegalArgumentException("Unknown URI " + uri + " match=" + match));
				return null;
		}
		
		if(defaultColumns == null) {
			Log.e(TAG, "query() defaultColumn == null");
			return null;
		}
		
		// Filter text F with selection rating=? becomes F AND (rating=?), keeping the filter's
		// placeholders first.
		if(filter != null && filter.length() > 0) {
			if(selection != null) {
				filter.append(" AND (");
				filter.append(selection);
				filter.append(')');
			}
			selection = filter.toString();
		}
		
		// Handler arguments stay ahead of the caller's, because the builder's WHERE terms and the
		// filter precede the caller's selection in the SQL; an id 42 with caller arguments {5}
		// gives {42, 5}.
		if(extraArgs.size() > 0) {
			if(selectionArgs != null) {
				for(String arg : selectionArgs) {
					extraArgs.add(arg);
				}
			}
			
			selectionArgs = extraArgs.toArray(new String[extraArgs.size()]);
		}
		
		if(projection == null) projection = defaultColumns;
		if(sortOrder == null) sortOrder = otable[1];
		// A single preset query sets otable[2] to "1", so a missing limit limits it to one row.
		if(lim == null) lim = otable[2];
		
		// Neither queryMany nor queryOne sets otable[0], so no GROUP BY is applied.
		return qb.query(db, projection, selection, selectionArgs, otable[0], null, sortOrder, lim);
	}
	
	private static String[] getTargetTable(int match) {
		switch(match) {
			case RestMilkPresets.MILK_PRESETS:
				return new String[] {MilkPresets.TABLE, MilkPresets.TABLE};
			default:
				Log.e(TAG, "Unknown match for target shuffle table " + match, new Exception());
				return null;
		}
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Uri nonNullUri = Utils.nonNullOrThrow(uri);
		int count = 0;
		
		int match = RestMilk.matchUri(nonNullUri);
		
		SQLiteDatabase db = getWritableDatabase();
		switch(match) {
			case RestMilkPresets.MILK_PRESETS: {
				count = db.update(MilkPresets.TABLE, values, selection, selectionArgs);
				break;
			}

			case RestMilkPresets.MILK_PRESET_ID: {
				StringBuilder sb = new StringBuilder();

				sb.append(MilkPresets._ID).append("=?");

				// The caller's selection is parenthesized, so an OR in it stays within the addressed id.
				if(selection != null) {
					sb.append(" AND (").append(selection).append(')');
				}
				count = db.update(MilkPresets.TABLE, values, sb.toString(), prependId(selectionArgs, DataUtils.getPathSegment(1, uri)));

				break;
			}

			default:
				// Unknown URIs throw here, while query only logs them.
				throw new IllegalArgumentException("Unknown URI " + nonNullUri + " match=" + match);
		}
		
		// No rows changed, or a transaction still open, means no notification is sent.
		if(count > 0 && !db.inTransaction()) {
			// PARAM_NO_CONTENT_UPDATE=1 suppresses the change notification
			if(!"1".equals(nonNullUri.getQueryParameter(MilkAPI.PARAM_NO_CONTENT_UPDATE))) {
				getContext().getContentResolver().notifyChange(nonNullUri, null);
			}
		}
		return count;
	}
	

	/**
	 * Runs any SQL on the writable database, bypassing URI matching, filters and notifications.
	 */
	public Cursor rawQuery(String sql, String[] args) {
		return getWritableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Example: {x, y} with id 7 gives a new array {7, x, y}, and null or empty input gives {7};
	 * the id goes first because id=? precedes the caller's selection.
	 */
	private static String[] prependId(String[] args, String newArgId) {
		final String[] args2;
		if(args != null && args.length != 0) {
			args2 = new String[args.length + 1];
			System.arraycopy(args, 0, args2, 1, args.length);
		} else {
			args2 = new String[1];
		}
		args2[0] = newArgId;
		return args2;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public String getType(Uri uri) {
		// Only the presets list URI gets the directory type; single preset, stats and unmatched
		// URIs all get the item type.
		return RestMilk.matchUri(uri) == RestMilkPresets.MILK_PRESETS
				? "vnd.android.cursor.dir/vnd.lanvobex.milk.row" : "vnd.android.cursor.item/vnd.lanvobex.milk.row";
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
}
