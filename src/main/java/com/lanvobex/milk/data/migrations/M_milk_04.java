/*
 * Removes the containers whose uri equals 'compiled:'. If the delete trigger exists, it deletes
 * their presets as well, and any error only logs a warning.
 */
package com.lanvobex.milk.data.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class M_milk_04 {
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
