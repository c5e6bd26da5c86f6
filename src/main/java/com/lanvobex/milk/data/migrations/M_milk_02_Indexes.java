/*
 * Creates the (parent_id, fragment) index on presets, which speeds up lookups by container and
 * fragment. IF NOT EXISTS makes a repeated run a no-op.
 */
package com.lanvobex.milk.data.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class M_milk_02_Indexes {
	private static final String TAG = "M02_Indexes";

//////////////////////////////////////////////////////////////////////////////////////////////////
	public void up( SQLiteDatabase db, Context c ) {
		try {
			db.execSQL( "CREATE INDEX IF NOT EXISTS " + " milk_presets_parent_id_fragment_index on milk_presets(parent_id, fragment)" );
		} catch( Exception e ) {
			Log.e( "M02_Indexes", "", e );
		}
	}

	/**
	 * Concatenates its arguments with no separators; up builds its statement with plain + and does
	 * not call this.
	 */
	public static final String sql( String... strings ) {
		StringBuilder b = new StringBuilder( 256  );
		for (String str : strings) {
			b.append( str );
		}
		return b.toString();
	}
}
