/*
 * Deletes the container rows whose uri is exactly 'compiled:'. Where the initial schema's delete
 * trigger exists, that trigger also removes those containers' presets. Errors only produce a
 * warning.
 */
package com.lanvobex.milk.data.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class M04 {
	private static final String TAG = "M04";

//////////////////////////////////////////////////////////////////////////////////////////////////
	public void up( SQLiteDatabase db, Context c ) {
		try {
			db.execSQL( "DELETE FROM milk_preset_containers WHERE uri='compiled:'" );
		} catch( Exception e ) {
			Log.w(TAG, "");
		}
	}
}
