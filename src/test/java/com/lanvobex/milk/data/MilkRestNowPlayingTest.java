/*
 * Before each test, scans a filled presets folder into the provider. Each test then drives
 * MilkRestNowPlaying as a caller would: moving by uri, id, name, next and prev, switching to
 * shuffle, and importing a preset. A move that is made returns 1; the refused cases shown here
 * return -5, -6 or -7.
 */
package com.lanvobex.milk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lanvobex.milk.MilkAPI;
import com.lanvobex.milk.scanner.MilkPresetScanner;
import com.lanvobex.milk.scanner.MilkScanService;
import com.lanvobex.milk.scanner.MilkScanServiceTest;

import org.junit.Before;
import org.junit.Test;

import com.lanvobex.milk_debug.AppTest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

/** A caller of the library's now-playing API, over the presets a scan put into the provider. */
public class MilkRestNowPlayingTest extends AppTest {
	private Application app;
	private MilkRestNowPlaying np;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		MilkScanServiceTest.fillPresetsFolder(app);
		// handleIntent runs the scan on this thread, so the provider holds the rows before the
		// now-playing object is built.
		Robolectric.buildIntentService(MilkScanService.class, new Intent(MilkAPI.Scanner.ACTION_SCAN)).create().handleIntent();
		np = new MilkRestNowPlaying(app, MilkAPI.ADVANCE_LOCKED, null);
		// Name order makes the walks below predictable: Fractal, NEW, Orb, Rain, Tunnel.
		MilkAPI.Prefs.milk_presets_sort = RestMilkPresets.SORT_NAME;
	}

	@Test
	public void navigatesByUriIdNextPrevAndName() {
		assertEquals(1, np.toUri(RestMilk.Presets.getUri(), true));
		// In name order the list starts at Fractal, and the next preset is NEW.
		assertEquals("Fractal", np.getCurrent().name);
		MilkPreset fractal = np.getCurrent();
		assertEquals(1, np.next(false));
		assertEquals("NEW", np.getCurrent().name); // the app's own preset
		// Under ADVANCE_LOCKED, next(true) returns -7 and the current preset stays NEW, which the
		// following prev confirms by landing on Fractal.
		assertEquals(-7, np.next(true)); // advance is off
		// From NEW, the first prev gives Fractal and the second gives Tunnel, the last name.
		assertEquals(1, np.prev());
		assertEquals(1, np.prev()); // wraps to the last
		assertEquals("Tunnel", np.getCurrent().name);
		long tunnel = np.getCurrent().id;
		assertEquals(1, np.next(false)); // wraps to the first
		assertEquals("Fractal", np.getCurrent().name);
		// A set holding two separately fetched Fractal objects has one member, so equals and
		// hashCode agree for the same row.
		assertEquals(1, new HashSet<>(List.of(fractal, np.getCurrent())).size()); // equal presets hash alike
		assertEquals(1, np.toId(tunnel, -1));
		assertEquals("Tunnel", np.getCurrent().name);
		// The name here is the entry's fragment path inside the zip, including its subfolder.
		assertEquals(1, np.toPresetByName("deep/Krash - Orb.milk"));
		assertEquals("Orb", np.getCurrent().name);
		// An id with no row returns -5.
		assertEquals(-5, np.toId(9999, -1));
	}

	@Test
	public void shuffleKeepsTheCurrentFirst() {
		np.toUri(RestMilk.Presets.getUri(), true);
		np.next(false);
		long current = np.getCurrent().id;
		// Switching to shuffle returns true and puts the current preset at position 0 of the
		// shuffled order.
		assertTrue(np.setAdvance(MilkAPI.ADVANCE_SHUFFLE));
		assertEquals(current, np.getCurrent().id);
		assertEquals(0, np.getCurrent().position);
		int size = np.getCurrent().listSize;
		// size - 1 calls to next(true) reach the last position; with five presets, four steps end
		// at position 4.
		for (int i = 1; i < size; i++) assertEquals(1, np.next(true));
		assertEquals(size - 1, np.getCurrent().position);
		long last = np.getCurrent().id;
		// One more step wraps back to position 0, which holds a different id from the last.
		assertEquals(1, np.next(true)); // the end of the shuffled list goes on with its first row
		assertEquals(0, np.getCurrent().position);
		assertTrue(last != np.getCurrent().id);
	}

	@Test
	public void importedPresetIsCurrentAndSurvivesAFullScan() throws Exception {
		np.toUri(RestMilk.Presets.getUri(), true);
		int size = np.getCurrent().listSize;
		// Writes the text as a file in the presets folder and makes it current; the name shown is
		// the part after " - ".
		assertEquals(1, np.importPresetAndToIt("Mine - Imported.milk", "[preset00]\nzoom=1\n"));
		assertEquals("Imported", np.getCurrent().name);
		long imported = np.getCurrent().id;
		String folderUri = np.getCurrent().uri;
		File file = new File(MilkPresetScanner.getMilkPresetsDir(app), "Mine - Imported.milk");
		assertEquals("[preset00]\nzoom=1\n", Files.readString(file.toPath()));
		// A name that climbs out of the folder is refused with -6, and no move is made.
		assertEquals(-6, np.importPresetAndToIt("../escape.milk", "x"));

		// A full rescan followed by a fresh now-playing object must still find the imported row,
		// with the same id and container uri, in a list that is one preset longer.
		Robolectric.buildIntentService(MilkScanService.class, new Intent(MilkAPI.Scanner.ACTION_SCAN)).create().handleIntent();
		MilkRestNowPlaying again = new MilkRestNowPlaying(app, MilkAPI.ADVANCE_LOCKED, null);
		again.toUri(RestMilk.Presets.getUri(), true);
		assertEquals(1, again.toPresetByName("Mine - Imported.milk"));
		assertEquals(imported, again.getCurrent().id); // kept in the scanned folder's container
		assertEquals(folderUri, again.getCurrent().uri);
		assertEquals(size + 1, again.getCurrent().listSize);
	}
}
