/*
 * Tests the preset content provider against rows written straight into its database: three presets
 * in two containers, a folder of type 20 and a zip of type 15. Queries are checked for the
 * container join, the flt filter, the lim limit, sort prefs and the hide-unliked pref. The tests
 * also cover the shuffle order, single-row and stats queries, update counts and notifications, and
 * the uri matcher's path order. The prefs a test changes are reset after each test.
 */
package com.lanvobex.milk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanvobex.milk.MilkAPI;
import com.lanvobex.utils.FastUriMatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanvobex.milk_debug.AppTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class MilkRestProviderTest extends AppTest {
	/**
	 * This is the provider's debug authority; the tests reach it through the app's
	 * ContentResolver.
	 */
	static final Uri PRESETS = Uri.parse("content://com.lanvobex.milk.data.debug/milk_presets");
	private ContentResolver cr;

	@Before
	public void fill() {
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		SQLiteDatabase db = new MilkDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Fixed ids let the expected id lists below be written out literally.
		db.execSQL("INSERT INTO milk_preset_containers (_id, uri, type, name) VALUES (1, 'dir:///p/', 20, 'dir'), (2, 'zip:///p/z.zip', 15, 'zipped')");
		db.execSQL("INSERT INTO milk_presets (_id, parent_id, fragment, name, author, rating) VALUES "
				+ "(1, 1, 'b.milk', 'Beta', 'Zed', 0), (2, 1, 'a.milk', 'Alpha', 'Yan', 1), (3, 2, 'c.milk', 'Gamma', 'Xu', 5)");
	}

	@After
	public void resetPrefs() {
		MilkAPI.Prefs.milk_hide_unliked = false;
		MilkAPI.Prefs.milk_presets_sort = 0;
	}

	/**
	 * Collects column 0 of every row in cursor order; the assertions treat it as the preset id.
	 */
	private List<Long> ids(Uri uri) {
		List<Long> ids = new ArrayList<>();
		try (Cursor c = cr.query(uri, null, null, null, null)) {
			while (c.moveToNext()) ids.add(c.getLong(0));
		}
		return ids;
	}

	@Test
	public void queryJoinsContainersAndAppliesFilterLimitSortAndHiding() {
		// The zip's preset, type 15, comes first; then the folder's two by name, Alpha (2) before
		// Beta (1).
		assertEquals(List.of(3L, 2L, 1L), ids(PRESETS)); // by type, then name
		// Here flt matches the container's name; on the next line it matches an author.
		assertEquals(List.of(3L), ids(PRESETS.buildUpon().appendQueryParameter("flt", "zipped").build()));
		assertEquals(List.of(1L), ids(PRESETS.buildUpon().appendQueryParameter("flt", "Zed").build()));
		// lim=2 caps the result at two rows.
		assertEquals(2, ids(PRESETS.buildUpon().appendQueryParameter("lim", "2").build()).size());
		// Sorting by author, as written in fill, gives ids 3, 2, 1.
		MilkAPI.Prefs.milk_presets_sort = RestMilkPresets.SORT_AUTHOR;
		assertEquals(List.of(3L, 2L, 1L), ids(PRESETS));
		// With the reverse flag OR'd in, rating order gives ids 1, 2, 3, which have ratings 0, 1
		// and 5.
		MilkAPI.Prefs.milk_presets_sort = RestMilkPresets.SORT_RATING | RestMilk.SORT_REVERSE_FLAG;
		assertEquals(List.of(1L, 2L, 3L), ids(PRESETS));
		MilkAPI.Prefs.milk_hide_unliked = true;
		// Hiding unliked drops only id 2, whose rating is 1, and keeps the rows rated 0 and 5.
		assertEquals(List.of(1L, 3L), ids(PRESETS));
	}

	@Test
	public void shuffleOrderFollowsTheReshuffle() {
		SQLiteDatabase db = new MilkDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// After reshuffle with 3, a query carrying adv=3 starts with id 3.
		RestMilk.Presets.reshuffle(db, 3);
		assertEquals(3L, (long) ids(PRESETS.buildUpon().appendQueryParameter("adv", "3").build()).get(0));
	}

	@Test
	public void oneRowAndStats() {
		// An id appended to the path returns that row alone.
		assertEquals(List.of(3L), ids(Uri.withAppendedPath(PRESETS, "3")));
		// Each stats row holds a container type and its preset count, here 15 with one preset,
		// then 20 with two.
		try (Cursor c = cr.query(Uri.withAppendedPath(PRESETS, "stats"), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(15, c.getInt(0));
			assertEquals(1, c.getInt(1));
			assertTrue(c.moveToNext());
			assertEquals(20, c.getInt(0));
			assertEquals(2, c.getInt(1));
		}
	}

	@Test
	public void updateCountsRowsAndNotifiesUnlessAsked() {
		ShadowContentResolver shadow = shadowOf(cr);
		ContentValues v = new ContentValues();
		v.put("rating", 5);
		// A single-row update changes one row and records one notification.
		assertEquals(1, cr.update(Uri.withAppendedPath(PRESETS, "1"), v, null, null));
		assertEquals(1, shadow.getNotifiedUris().size());
		// With ncu=1, both folder rows update but the notification count stays at 1.
		assertEquals(2, cr.update(PRESETS.buildUpon().appendQueryParameter("ncu", "1").build(), v, "parent_id=?", new String[]{"1"}));
		assertEquals(1, shadow.getNotifiedUris().size());
		// Row 1 now has rating 5 and would match if the OR escaped the id, so a count of 1 proves
		// it did not.
		assertEquals(1, cr.update(Uri.withAppendedPath(PRESETS, "2"), v, "rating=? OR rating=?", new String[]{"0", "5"})); // the OR stays within the id
	}

	@Test
	public void aPathAddedAfterALongerOneItStartsMatchesItsOwnCode() {
		// The path things/# is added before its own prefix things, and each still returns its own
		// code.
		FastUriMatcher<Object> matcher = new FastUriMatcher<>(RestMilk.ROOT, null);
		matcher.addURI(null, "things/#", 2, null);
		matcher.addURI(null, "things", 1, null);
		assertEquals(1, matcher.match(Uri.parse("content://a/things")));
		assertEquals(2, matcher.match(Uri.parse("content://a/things/7")));
	}
}
