/*
 * Declares access to a readable and a writable SQLite database handle.
 */
package com.lanvobex.milk.data;

import android.database.sqlite.SQLiteDatabase;

public interface MilkDbAPI {
        public SQLiteDatabase getReadableDatabase();
        public SQLiteDatabase getWritableDatabase();
}
