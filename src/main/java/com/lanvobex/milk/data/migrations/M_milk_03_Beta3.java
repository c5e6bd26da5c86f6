/*
 * Adds shuffle_order to the presets table, defaulting to 0, then indexes it so queries can order
 * presets by it.
 */
package com.lanvobex.milk.data.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class M_milk_03_Beta3 {
	private static final String TAG = "M03_Beta3";

//////////////////////////////////////////////////////////////////////////////////////////////////
	public void up( SQLiteDatabase db, Context c ) {
		try {
			// This step has no existence guard. If the column is already present it throws, the
			// index creation is skipped, and a warning is logged without the exception.
			db.execSQL( sql("ALTER TABLE ", "milk_presets", " ADD COLUMN shuffle_order INTEGER DEFAULT 0" ) );

			db.execSQL( sql("CREATE INDEX IF NOT EXISTS ", "milk_presets", "_shuffle_order ON ", "milk_presets", "(shuffle_order)" ) );
		} catch( Exception e ) {
			Log.w( TAG, "" );
		}
	}

	public static final String sql( String... strings ) {
		StringBuilder b = new StringBuilder( 256  );
		for (String str : strings) {
			b.append( str );
		}
		return b.toString();
	}
}
