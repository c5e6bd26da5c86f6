/*
 * Opens the milk.db SQLite database at version 5 and builds or upgrades its schema by running
 * numbered migration steps in a fixed order. onCreate sends a fresh database through onUpgrade as
 * version 0, so creation and upgrade share one code path and a new install runs every step.
 */
package com.lanvobex.milk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvobex.milk.data.migrations.M_milk_01_Initial;
import com.lanvobex.milk.data.migrations.M_milk_02_Indexes;
import com.lanvobex.milk.data.migrations.M_milk_03_Beta3;
import com.lanvobex.milk.data.migrations.M_milk_04;

public class MilkDbHelper extends SQLiteOpenHelper {
        private static final String TAG = "MilkDbHelper";
        private static final boolean LOG = false;

        public final static String DB_NAME = "milk.db"; //$NON-NLS-1$

        private static final int DB_VERSION = 5;

        private Context mContext;

        public MilkDbHelper(Context context) {
                super(context, DB_NAME, null, DB_VERSION);
                mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
                onUpgrade(db, 0, DB_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The checks are independent rather than else-if, so a database at any old version
                // runs each later step in sequence; for example oldVersion 2 skips the first two
                // and runs 03 then 04.
                if(oldVersion <= 0 ) new M_milk_01_Initial().up(db, mContext);
                if(oldVersion <= 1 ) new M_milk_02_Indexes().up(db, mContext);
                if(oldVersion < 3 ) new M_milk_03_Beta3().up(db, mContext);
                if(oldVersion < 4 ) new M_milk_04().up(db, mContext);
        }
}
