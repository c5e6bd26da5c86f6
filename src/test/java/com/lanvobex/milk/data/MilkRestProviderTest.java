package com.lanvobex.milk.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MilkRestProviderTest {
	@Test
	public void queryAnswersTheRowsInTheDb() {
		RestMilk.init("com.lanvobex.milk.data.debug"); // as App does at start
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse("content://com.lanvobex.milk.data.debug/milk_presets");
		SQLiteDatabase db = new MilkDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("INSERT INTO milk_preset_containers (_id, uri, type, name) VALUES (1, 'dir:///p/', 20, 'dir')");
		db.execSQL("INSERT INTO milk_presets (parent_id, fragment, name, author) VALUES (1, 'a.milk', 'A', 'x'), (1, 'b.milk', 'B', 'y')");
		try (Cursor c = cr.query(uri, null, null, null, null)) {
			assertEquals(2, c.getCount());
		}
	}
}
