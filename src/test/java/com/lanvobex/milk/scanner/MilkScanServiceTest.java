/*
 * Tests the preset scan service, run synchronously through Robolectric. Before each test a presets
 * folder is filled with loose files, a subfolder and a zip. Results are read back from the
 * provider as type:fragment:name:author strings for container types 8, 15 and 20. The tests cover
 * a full scan and its broadcasts, a rescan after deletions, erasing and rescanning one container,
 * and an insert that fails.
 */
package com.lanvobex.milk.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanvobex.milk.MilkAPI;
import com.lanvobex.milk.data.MilkDbAPI;
import com.lanvobex.milk.data.RestMilk;

import org.junit.Before;
import org.junit.Test;

import com.lanvobex.milk_debug.AppTest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MilkScanServiceTest extends AppTest {
	private Application app;
	private File dir;

	/** Fills the app's presets folder with two files, one in a sub-folder, and a zip of two. */
	public static File fillPresetsFolder(Application app) throws Exception {
		File dir = MilkPresetScanner.getMilkPresetsDir(app);
		new File(dir, "sub").mkdirs();
		Files.writeString(new File(dir, "Geiss - Tunnel.milk").toPath(), "[preset00]\n");
		Files.writeString(new File(dir, "sub/Rovastar - Fractal.milk").toPath(), "[preset00]\n");
		// This is not a .milk file, and the listings below show that the scan leaves it out.
		Files.writeString(new File(dir, "readme.txt").toPath(), "not a preset");
		// The zip holds two presets, one under deep/, plus a text entry that does not appear after
		// a scan.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")))) {
			for (String name : new String[]{"Zylot - Rain.milk", "deep/Krash - Orb.milk", "deep/notes.txt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write("[preset00]\n".getBytes());
				zip.closeEntry();
			}
		}
		// The folder is returned so that a test can delete files from it; MilkRestNowPlayingTest
		// also calls this to seed its provider.
		return dir;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dir = fillPresetsFolder(app);
	}

	/**
	 * handleIntent runs the service's work on this thread, so the scan has finished when run
	 * returns.
	 */
	private void run(Intent intent) {
		Robolectric.buildIntentService(MilkScanService.class, intent).create().handleIntent();
	}

	private List<String> folderPresets() {
		List<String> names = new ArrayList<>();
		// The query joins container columns and sorts by fragment, so loose files, zip entries and
		// subfolder paths come out interleaved by path.
		try (Cursor c = app.getContentResolver().query(RestMilk.Presets.getUri(),
				new String[]{"milk_preset_containers.type", "fragment", "milk_presets.name", "author"},
				"milk_preset_containers.type IN (8, 15, 20)", null, "fragment")) {
			while (c.moveToNext()) names.add(c.getInt(0) + ":" + c.getString(1) + ":" + c.getString(2) + ":" + c.getString(3));
		}
		return names;
	}

	@Test
	public void scanFindsTheFolderAndZipPresetsAndBroadcasts() {
		run(new Intent(MilkAPI.Scanner.ACTION_SCAN));
		// The expected rows are the folder's two (type 20), the zip's two (type 15) and NEW at
		// type 8. Each file name is split at " - " into author and name, and NEW has an empty
		// author.
		assertEquals(List.of(
				"20:Geiss - Tunnel.milk:Tunnel:Geiss",
				"8:NEW.milk:NEW:",
				"15:Zylot - Rain.milk:Rain:Zylot",
				"15:deep/Krash - Orb.milk:Orb:Krash",
				"20:sub/Rovastar - Fractal.milk:Fractal:Rovastar"), folderPresets());
		// Exactly these two broadcasts are checked: started first, finished second.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(MilkAPI.Scanner.ACTION_SCAN_STARTED, sent.get(0).getAction());
		assertEquals(MilkAPI.Scanner.ACTION_SCAN_FINISHED, sent.get(1).getAction());
	}

	@Test
	public void rescanDropsStaleRowsAndContainerScanErases() throws InterruptedException {
		run(new Intent(MilkAPI.Scanner.ACTION_SCAN));
		// Without this wait, the second scan could stamp rows with the same second as the first,
		// and stale rows could not be told apart.
		Thread.sleep(1100); // rows are stamped in whole seconds
		new File(dir, "Geiss - Tunnel.milk").delete();
		new File(dir, "pack.zip").delete();
		run(new Intent(MilkAPI.Scanner.ACTION_SCAN));
		// Deleting the loose file and the whole zip leaves only the subfolder preset and NEW.
		assertEquals(List.of("8:NEW.milk:NEW:", "20:sub/Rovastar - Fractal.milk:Fractal:Rovastar"), folderPresets());

		// Scanning the "dir:" container with erase removes that container's rows.
		Intent erase = new Intent(MilkAPI.Scanner.ACTION_SCAN_CONTAINER).putExtra("container", "dir:").putExtra("erase", true);
		run(erase);
		assertEquals(List.of("8:NEW.milk:NEW:"), folderPresets()); // the folder's presets only
		// Scanning the same container again without erase brings the count back to 2: NEW and the
		// one folder preset still on disk.
		run(new Intent(MilkAPI.Scanner.ACTION_SCAN_CONTAINER).putExtra("container", "dir:"));
		assertEquals(2, folderPresets().size());
	}

	@Test
	public void aScanThatFailsMidBatchLeavesNoTransactionOpen() {
		// Reaches the provider's own database through the local provider object, so the trigger
		// below acts on the same database the scan writes to.
		SQLiteDatabase db = ((MilkDbAPI) app.getContentResolver().acquireContentProviderClient(RestMilk.getAuthority()).getLocalContentProvider()).getWritableDatabase();
		// The trigger aborts the insert for one preset, so the scan fails partway through;
		// afterwards the database must not be left inside a transaction.
		db.execSQL("CREATE TRIGGER fail BEFORE INSERT ON milk_presets WHEN NEW.name = 'Fractal' BEGIN SELECT RAISE(ABORT, 'failed'); END");
		run(new Intent(MilkAPI.Scanner.ACTION_SCAN));
		assertFalse(db.inTransaction());
	}
}
