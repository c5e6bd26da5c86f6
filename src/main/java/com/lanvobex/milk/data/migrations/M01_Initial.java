/*
 * Creates the preset schema: a containers table, a presets table whose parent_id holds a
 * container's _id, an index on each table, and a trigger linking the two tables. Every statement
 * uses IF NOT EXISTS, so running up again leaves objects that already exist unchanged.
 */
package com.lanvobex.milk.data.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class M01_Initial {
	private static final String TAG = "M01_Initial";

//////////////////////////////////////////////////////////////////////////////////////////////////
	public void up( SQLiteDatabase db, Context c ) {
		// If any statement throws, the statements after it are skipped and the error is only
		// logged, so the caller never learns of it.
		try {
			db.execSQL( sql( "CREATE TABLE IF NOT EXISTS ", "milk_preset_containers", " (",
					"_id INTEGER PRIMARY KEY, ",
					"uri TEXT, ",
					"uri_extra TEXT NOT NULL DEFAULT '', ",
					"name TEXT, ",
					"type INTEGER, ",
					"updated_at INTEGER)" ) );
			db.execSQL( sql( "CREATE UNIQUE INDEX IF NOT EXISTS ", " ", "milk_preset_containers", "_uri_index on ", "milk_preset_containers", "(uri)" ) );

			db.execSQL( sql( "CREATE TABLE IF NOT EXISTS ", "milk_presets", " (",
					"_id INTEGER PRIMARY KEY, ",
					"parent_id INTEGER, ",
					"fragment TEXT, ",
					"author TEXT, ",
					"name TEXT, ",
					"rating INTEGER NOT NULL DEFAULT 0, ",
					"category INTEGER NOT NULL DEFAULT 0, ",
					"updated_at INTEGER)" ) );

			db.execSQL( sql( "CREATE INDEX IF NOT EXISTS ", " ", "milk_presets", "_parent_id_name_category_index on ", "milk_presets",
					"(parent_id, name, category)" )
			);

			// Triggers
			db.execSQL( sql( "CREATE TRIGGER IF NOT EXISTS ", "milk_preset_containers", "_trigger DELETE ON ",
					"milk_preset_containers", " BEGIN ",
					"DELETE FROM ", "milk_presets", " WHERE parent_id=old._id;",
			"END" ) );
		} catch( Exception e ) {
			Log.e( "", "", e );
		}
	}

	/**
	 * Joins the parts in order with no separator, so any spaces must be inside the parts
	 * themselves. For example, "milk_presets" followed by "_parent_id_name_category_index on "
	 * gives a single index name, and calling it with no arguments gives an empty string.
	 */
	public static final String sql( String... strings ) {
		StringBuilder b = new StringBuilder( 256  );
		for (String str : strings) {
			b.append( str );
		}
		return b.toString();
	}
}
