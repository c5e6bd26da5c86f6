/*
 * Defines the preset URIs, match codes and SQL pieces that MilkRestProvider uses for milk_presets.
 * The constructor, run from RestMilk.init, registers the list, stats and single-id paths.
 * queryMany and queryOne set up a query builder over presets joined to their containers and report
 * defaults through otable. queryStats counts presets per container type, and getSortOrder turns a
 * preference code into an ORDER BY clause. reshuffle rewrites shuffle_order.
 */
package com.lanvobex.milk.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvobex.milk.MilkAPI;
import com.lanvobex.milk.data.MilkTableDefs.MilkPresetContainers;
import com.lanvobex.milk.data.MilkTableDefs.MilkPresets;
import com.lanvobex.utils.DataUtils;

import java.util.ArrayList;

public class RestMilkPresets {
	private static final String TAG = "RestPresets";
	private static final boolean LOG = false;

	private final Uri mAllMilkPresetsUri;
	
	/**
	 * With the current offset these are 10001 to 10004, returned by RestMilk.matchUri for the
	 * constructor's paths.
	 */
	public static final int MILK_PRESETS = RestMilk.MATCHER_OFFSET + 1;
	public static final int MILK_PRESET_ID = RestMilk.MATCHER_OFFSET + 2;

	public static final int MILK_PRESETS_META = RestMilk.MATCHER_OFFSET + 3;
	public static final int MILK_PRESETS_STATS = RestMilk.MATCHER_OFFSET + 4;
	

	/**
	 * The rating sort uses raw values, so LIKE (5) sorts before NONE (0), which sorts before
	 * UNLIKE (1).
	 */
	public static final int RATING_NONE = 0;
	public static final int RATING_UNLIKE = 1;
	public static final int RATING_LIKE = 5;
	
	public static final int DEFAULT_SORT = 0;
	public static final int SORT_NAME = 1;
	public static final int SORT_AUTHOR = 2;
	
	public static final int SORT_CONTAINER = 3;

	public static final int SORT_RATING = 4;
	/**
	 * SORT_TYPE shares 0 with DEFAULT_SORT, so the default order is by container type.
	 */
	public static final int SORT_TYPE = 0;
	
	static final String[] DEFAULT_COL = new String[] {MilkPresets._ID};
	/**
	 * The container name is reachable only through the join that queryMany sets up.
	 */
	public static final String[] SEARCH_FIELDS = new String[] {MilkPresets.NAME, MilkPresetContainers.NAME, MilkPresets.AUTHOR};

	
	RestMilkPresets(String authority) {
		RestMilk.addMatcherUri(authority, "milk_presets", MILK_PRESETS);
		RestMilk.addMatcherUri(authority, "milk_presets/stats", MILK_PRESETS_STATS);
		RestMilk.addMatcherUri(authority, "milk_presets/#", MILK_PRESET_ID);
		
		mAllMilkPresetsUri = RestMilk.getRootUri().buildUpon().appendEncodedPath("milk_presets").build();
	}

	public Uri getUri() {
		return mAllMilkPresetsUri;
	}
	
  public void reshuffle(SQLiteDatabase db, long currentPresetId) {
    db.beginTransactionNonExclusive();
    try {
    	// RANDOM() can itself return Long.MIN_VALUE, so the first update clamps each row to at
    	// least -Long.MAX_VALUE, and only the second update assigns the minimum, to
    	// currentPresetId. Both run in one transaction: if either throws, endTransaction rolls
    	// both back.
    	final String minString = Long.toString(Long.MIN_VALUE);

    	//Generate random shuffle order for all presets
      db.execSQL("UPDATE " + MilkTableDefs.MilkPresets.TABLE + " SET shuffle_order=MAX(" + Long.toString(-Long.MAX_VALUE) + "," +
      		// Long.MIN_VALUE stays reserved for the selected preset
      		"RANDOM())"
      		);
      // Selected preset gets the lowest shuffle order
      db.execSQL("UPDATE " + MilkTableDefs.MilkPresets.TABLE + " SET shuffle_order=" + minString +
      		" WHERE _id=" + currentPresetId);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
	
	/**
	 * Example: id 42 with filter rock appends /42 and PARAM_FILTER=rock, while a null or empty
	 * filter adds no parameter.
	 */
	public static void buildPresetUri(Uri.Builder uri, long id, CharSequence filter) {
		uri.appendEncodedPath(Long.toString(id));
		if(!TextUtils.isEmpty(filter)) {
			uri.appendQueryParameter(MilkAPI.PARAM_FILTER, filter.toString());
		}
	}
	
	public static Uri buildPresetUri(Uri base, long id, CharSequence filter) {
		Uri.Builder u = base.buildUpon();
		buildPresetUri(u, id, filter);
		return u.build();
	}
	
	public static String[] queryMany(Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder sb,
			ArrayList<String> extraArgs, String[] otable) {
		// The inner join supplies container name and type for filtering and sorting, and drops
		// presets whose parent_id matches no container.
		qb.setTables(MilkPresets.TABLE + " INNER JOIN " + MilkPresetContainers.TABLE + " ON " + MilkPresetContainers._ID +
				"=" + MilkPresets.PARENT_ID);

		DataUtils.buildCursorFilter(filter, RestMilkPresets.SEARCH_FIELDS, sb, extraArgs);
		
		// A literal term needing no argument, so extraArgs stays aligned with the filter's
		// placeholders.
		if(MilkAPI.Prefs.milk_hide_unliked) {
			qb.appendWhere(MilkPresets.RATING);
			qb.appendWhere("!=");
			qb.appendWhere(Integer.toString(RestMilkPresets.RATING_UNLIKE));
		}
		
		// otable[2] stays null, so list queries are unlimited unless the URI carries a limit.
		otable[1] = getSortOrder(MilkAPI.Prefs.milk_presets_sort);
		return DEFAULT_COL;
  }
	
	
	
	public static String[] queryOne(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> extraArgs, String[] otable) {
		// For milk_presets/42 this gives 42; a URI without the segment returns null, which
		// queryCore turns into a null cursor.
		final String id = DataUtils.getPathSegment(1, uri);
		final String[] defaultColumns;
		
		if(id != null) {
			qb.setTables(MilkPresets.TABLE + " INNER JOIN " + MilkPresetContainers.TABLE + " ON " + MilkPresetContainers._ID +
					"=" + MilkPresets.PARENT_ID);
			qb.appendWhere(MilkPresets._ID);
			qb.appendWhere("=?");
			
			extraArgs.add(id);

			defaultColumns = DEFAULT_COL;
			otable[2] = "1";
		} else {
			defaultColumns = null;
		}
		return defaultColumns;
	}

  public int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
    // Applies the caller's selection directly to the presets table; a null selection deletes every
    // row.
    return db.delete(MilkPresets.TABLE, selection, selectionArgs);
  }
	
	public static Cursor queryStats(SQLiteDatabase db, Uri uri) {
		// One row per container type with its preset count, ordered by type; types with no presets
		// are absent because of the inner join.
		String sql = "SELECT " + MilkPresetContainers.TYPE +
		", COUNT(*) FROM " + MilkPresetContainers.TABLE + " INNER JOIN " + MilkPresets.TABLE +
		" ON " + MilkPresetContainers._ID + "=" + MilkPresets.PARENT_ID +		
		" GROUP BY " + MilkPresetContainers.TYPE + " ORDER BY " + MilkPresetContainers.TYPE;

		return db.rawQuery(sql, null);
	}
	
	public static final String getSortOrder(int sort) {
		// Example: SORT_AUTHOR | SORT_REVERSE_FLAG sets rev and leaves 2, giving author then name,
		// both descending.
		final boolean rev = (sort & RestMilk.SORT_REVERSE_FLAG) != 0;
		sort = sort & ~RestMilk.SORT_REVERSE_FLAG;
		
		String col;
		switch(sort) {
			case RestMilkPresets.SORT_NAME: {
				col = MilkPresets.NAME + " COLLATE UNICODE ," + MilkPresets.AUTHOR + " COLLATE UNICODE ";
				if(rev) col = MilkPresets.NAME + " COLLATE UNICODE  DESC," + MilkPresets.AUTHOR + " COLLATE UNICODE  DESC";
				break;
			}
			case RestMilkPresets.SORT_AUTHOR: {
				col = MilkPresets.AUTHOR + " COLLATE UNICODE ," + MilkPresets.NAME + " COLLATE UNICODE ";
				if(rev) col = MilkPresets.AUTHOR + " COLLATE UNICODE  DESC," + MilkPresets.NAME + " COLLATE UNICODE  DESC";
				break;
			}
			case RestMilkPresets.SORT_CONTAINER: {
				col = MilkPresetContainers.NAME + "," + MilkPresets.NAME + " COLLATE UNICODE ," + MilkPresets.AUTHOR + " COLLATE UNICODE ";
				if(rev) col = MilkPresetContainers.NAME + " DESC," + MilkPresets.NAME + " COLLATE UNICODE  DESC," + MilkPresets.AUTHOR + " COLLATE UNICODE  DESC";
				break;
			}
			case RestMilkPresets.SORT_RATING: {
				col = MilkPresets.RATING + " DESC," + MilkPresetContainers.TYPE + "," + MilkPresets.NAME + " COLLATE UNICODE ";
				// Reversing makes rating ascending while the type and name tie-breakers turn
				// descending.
				if(rev) col = MilkPresets.RATING + "," + MilkPresetContainers.TYPE + " DESC," + MilkPresets.NAME + " COLLATE UNICODE  DESC";
				break;
			}
			// Any unknown code, once the reverse bit is masked off, uses the container type order.
			default:
			case RestMilkPresets.SORT_TYPE: {
				col = MilkPresetContainers.TYPE + "," + MilkPresets.NAME + " COLLATE UNICODE ," + MilkPresets.AUTHOR + " COLLATE UNICODE ";
				if(rev) col = MilkPresetContainers.TYPE +" DESC," + MilkPresets.NAME + " COLLATE UNICODE  DESC," + MilkPresets.AUTHOR + " COLLATE UNICODE  DESC";
				break;
			}
		}
		return col;
	}


}
