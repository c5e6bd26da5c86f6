/*
 * Runs one DELETE on the containers table. Each removed row fires the delete trigger, if present,
 * so the presets whose parent_id matches the row are removed too. A failure only logs a warning
 * without the exception.
 */
package com.lanvobex.milk.data.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Deletes containers with uri="compiled:".
 */
public class M_milk_889 {
	private static final String TAG = "M_milk_889";

//////////////////////////////////////////////////////////////////////////////////////////////////
	public void up( SQLiteDatabase db, Context c ) {
		try {
			db.execSQL( "DELETE FROM milk_preset_containers WHERE uri='compiled:'" );
		} catch( Exception e ) {
			Log.w(TAG, "");
		}
	}
}
