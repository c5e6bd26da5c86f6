/*
 * Adds a shuffle_order column to the presets table, with existing rows getting 0, and then indexes
 * that column.
 */
package com.lanvobex.milk.data.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class M03_Beta3 {
	private static final String TAG = "M03_Beta3";

//////////////////////////////////////////////////////////////////////////////////////////////////
	public void up( SQLiteDatabase db, Context c ) {
		// The ALTER TABLE has no existence check. If the column already exists it throws, the
		// index statement after it is skipped, and only a warning without the exception is logged.
		try {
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
