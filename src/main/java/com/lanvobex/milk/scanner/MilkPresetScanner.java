/*
 * Discovers milk presets in several places and records them in two SQLite tables, containers and
 * presets, through the app's in-process content provider. The sources are the native builtin and
 * compiled lists, the app's own APK, plugin APKs found by MilkPresetDiscovery, a presets folder
 * and the zips inside it. A full scan stamps every container and preset it sees with the scan's
 * start time in seconds, then deletes rows whose updated_at is older or null, so anything not seen
 * again disappears. A single-container scan does the same but deletes only that container's stale
 * presets. The nested Scanner holds compiled statements and groups writes into batched
 * transactions; release must follow every use.
 */
package com.lanvobex.milk.scanner;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.milk.ALog;
import com.lanvobex.milk.MilkAPI;
import com.lanvobex.milk.MilkUtils;
import com.lanvobex.milk.NativePresetManager;
import com.lanvobex.milk.NativePresetNamesIterator;
import com.lanvobex.milk.data.MilkDbAPI;
import com.lanvobex.milk.data.MilkPreset;
import com.lanvobex.milk.data.RestMilk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * ATM scan is never incremental, but rather tries to discover all presets
 */
public class MilkPresetScanner {
	private static final String TAG = "MilkPresetScanner";

	private static final boolean LOG_DISABLED = false;
	private static final boolean LOG = false;

	private static final boolean LOG_URI = false;

	public static final String EXTRA_PROVIDER_AUTHORITY = "prov_auth";

	//############### URIs

	public static final String URI_DIR = "dir:";

	private static final String URI_DIR_PREFIX = "dir://";

	/**
	 * Built-in preset resources
	 *
	 * @see MilkPresetScanner#scan_builtin(boolean)
	 * @see #URI_COMPILED
	 */
	public static final String URI_BUILTIN = "builtin:";

	/**
	 * Compiled-in preset resources
	 *
	 * @see MilkPresetScanner#scan_builtin(boolean)
	 * @see #URI_BUILTIN
	 */
	public static final String URI_COMPILED = "compiled:";

	/**
	 * Used by scan_builtin to build container uris; these must stay equal to URI_BUILTIN and
	 * URI_COMPILED without the colon, because skip sets and scanContainer compare against those
	 * strings.
	 */
	public static final String URI_BUILTIN_SCHEME = "builtin";
	public static final String URI_COMPILED_SCHEME = "compiled";

	//##############

	/**
	 * Prefix of apk container uris, see {@link #getContainerUriForApk(String)}
	 */
	public static final String URI_APK_PREFIX = "apk://";

	/**
	 * Only preset entries count toward this cap; directory entries inside the zip do not.
	 */
	private static final int MAX_FILES_IN_ZIP = 10000; // Max files to scan in a zip
	/**
	 * Every write and every container stamp counts as one operation; reaching the limit commits
	 * the batch and begins a new one.
	 */
	private static final int MAX_TRANSACTION_OPS = 1000; // Max operations within one transaction
	/**
	 * Written as the container name once builtin or compiled presets have been recorded.
	 */
	public static final String NAME_BUILTIN = "<builtin>";
	public static final String NAME_COMPILED = "<compiled>";

	private static final boolean DEBUG_CHECKS = false;

	private Context mContext;

	public MilkPresetScanner(Context context) {
		mContext = context;
	}


	/**
	 * Creates the milk_presets/ subfolder under the app data directory through MilkUtils.
	 */
	public static void ensureDir(Context context) {
		MilkUtils.createSubFolder(MilkUtils.getDataUnderscoreDirPath(context), "milk_presets/", true);
	}

	/**
	 * Returns the same folder as ensureDir, creating it and its parents if missing; the mkdirs
	 * result is not checked, so callers such as scanContainer test isDirectory and canRead
	 * themselves.
	 */
	public static File getMilkPresetsDir(Context context) {
		File file = new File(MilkUtils.getDataUnderscoreDirPath(context), "milk_presets/");
		if (!file.exists()) {
			file.mkdirs();
		}

		return file;
	}

	public static String getContainerUriForApk(String pak) {
		return URI_APK_PREFIX + Uri.encode(pak);
	}

	public void scan(String caller, boolean forceScan, ArrayList<String> disabled_uris) {
		Log.w(TAG, "Milk presets scan requested: " + caller);
		long start = System.currentTimeMillis();

		// Resolving the path also creates the folder if it does not exist yet.
		String dir = getMilkPresetsDir(mContext).getPath(); // get external dir path
		MilkPresetDiscovery discovery = new MilkPresetDiscovery();
		// Fills discovery.apks with the plugin packages whose APKs are scanned after the app's own
		// APK.
		discovery.scanPlugins(mContext);
		ArrayList<MilkPresetDiscovery.MilkPresetApkInfo> apks = discovery.apks;
		HashSet<String> uris_to_skip = new HashSet<String>();
		// Disabled container uris are excluded from this scan.
		if (disabled_uris != null) {
			uris_to_skip.addAll(disabled_uris);
		}
		try {
			SQLiteDatabase db = getDb();
			// getDb returns null unless the provider runs in this process; in that case nothing is
			// scanned.
			if(db != null && db.isOpen()) {
				doScan(db, forceScan, dir, apks, uris_to_skip);
				// Runs only when doScan returned normally, because an exception jumps straight to
				// the catch.
				RestMilk.Presets.reshuffle(db, 0); // ensure that on next call we get accurate shuffle
			} else {
				Log.e(TAG, "db is closed, skipping scan");
			}
		} catch (Exception ex) {
			ALog.e(TAG, "failed to scan", ex);
		} finally {
			ALog.w(TAG, "scan in=" + (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * @param uri "dir:"
	 */
	public void scanContainer(String caller, boolean forceScan, String uri) {
		// Here forceScan does not rescan: it only erases the presets of the given container.
		Log.w(TAG, "Milk presets scan requested: " + caller + " container=" + uri);
		long start = System.currentTimeMillis();

		try {
			SQLiteDatabase db = getDb();
			if(db != null && db.isOpen()) {
				doScanContainer(db, forceScan, uri);
			} else {
				Log.e(TAG, "db is closed, skipping scan");
			}
		} catch (Exception ex) {
			ALog.e(TAG, "failed to scan", ex);
		} finally {
			ALog.w(TAG, "scan in=" + (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * Takes the writable database directly from the provider object, so the provider must live in
	 * this process and implement MilkDbAPI. The client is released at once, while the database
	 * reference is kept and returned.
	 */
	private SQLiteDatabase getDb() {
		SQLiteDatabase db = null;
		ContentResolver cr = mContext.getApplicationContext().getContentResolver();
		ContentProviderClient client = cr.acquireContentProviderClient(RestMilk.getAuthority());
		if (client != null) {
			ContentProvider provider = client.getLocalContentProvider();
			if(provider != null) {
				db = ((MilkDbAPI) provider).getWritableDatabase();
			}
			client.release();
		}
		return db;
	}

	/**
	 * The finally ensures Scanner.release runs even if the scan throws, closing its statements and
	 * dropping an unfinished batch.
	 */
	private void doScan(SQLiteDatabase db, boolean forceScan, String dir, ArrayList<MilkPresetDiscovery.MilkPresetApkInfo> apks, HashSet<String> uris_to_skip) {
		Scanner scanner = new Scanner(mContext, db);
		try {
			scanner.doScan(forceScan, dir, apks, uris_to_skip);
		} finally {
			scanner.release();
		}
	}

	private void doScanContainer(SQLiteDatabase db, boolean forceScan, String uri) {
		Scanner scanner = new Scanner(mContext, db);
		try {
			if (forceScan) {
				// Deletes every preset of the container regardless of age; the container row
				// itself is left in place.
				scanner.eraseContainer(uri);
			} else {
				scanner.scanContainer(uri);
			}
		} finally {
			scanner.release();
		}
	}

	/**
	 * Splits a preset file name into name and author, writing them to slots 0 and 1 of the output
	 * array, which needs at least two elements.
	 */
	public static void extract_preset_strings(String name_src, String[] name_author_out) {
		// Milk preset names usually have author, followed by dash, followed by the name
		{ // strip off anything up to the first slash, unless that slash is the last char
			// "a/b/c.milk" keeps "b/c.milk".
			int first_slash = name_src.indexOf('/');
			if (first_slash != -1 && first_slash < name_src.length() - 1) {
				name_src = name_src.substring(first_slash + 1);
			}
		}

		String name, author;
		int delim_idx_pos, delim_idx_len;

		// " - " is preferred: "Geiss - Blur.milk" gives author "Geiss" and name "Blur".
		delim_idx_pos = name_src.indexOf(" - ");
		delim_idx_len = 3;
		// The name ends before the last dot, so the extension is dropped; "Blur.milk" with no
		// delimiter gives name "Blur" and an empty author.
		int end = name_src.lastIndexOf('.');
		if (end == -1) {
			end = name_src.length();
		}
		// A delimiter at position 0 counts as absent, so the fallbacks are tried in turn: space,
		// then dash, then underscore. "Geiss_Blur.milk" gives author "Geiss" and name "Blur".
		if (delim_idx_pos <= 0) {
			delim_idx_pos = name_src.indexOf(" ");
			if (delim_idx_pos <= 0) {
				delim_idx_pos = name_src.indexOf("-");
				if (delim_idx_pos <= 0) {
					delim_idx_pos = name_src.indexOf("_");
					// "_a_b.milk" skips the underscore at index 0 and splits at index 2, giving
					// author "_a", which the check below turns into "a", and name "b".
					if (delim_idx_pos == 0 && name_src.length() > 2) { // leading underscore, look for the next one
						delim_idx_pos = name_src.indexOf("_", delim_idx_pos + 1);
					}
				}
			}
			// All fallback delimiters are one character long, including when the " - " search
			// failed.
			delim_idx_len = 1;
		}
		if (delim_idx_pos != -1) {
			author = name_src.substring(0, delim_idx_pos);
			name = name_src.substring(delim_idx_pos + delim_idx_len, end);
		} else {
			name = name_src.substring(0, end);
			author = "";
		}
		// Only an author longer than one character loses its leading underscore, so a lone "_"
		// stays as it is.
		if (author.length() > 1 && author.startsWith("_")) { // drop _author_name notation
			author = author.substring(1);
		}

		name_author_out[0] = name;
		name_author_out[1] = author;
	}

	/**
	 * Performs one scan over a single database with prepared statements and a running transaction
	 * batch. Its statements are bound and cleared per call, so one instance serves one scan and
	 * must not be used after release.
	 */
	private static class Scanner {
		private SQLiteDatabase mDb;
		private NativePresetManager mNativePresetManager;

		private Context mContext;

		private SQLiteStatement cont_select_st;
		private SQLiteStatement cont_insert_st;
		private SQLiteStatement cont_update_st;

		private SQLiteStatement preset_select_st;
		private SQLiteStatement preset_insert_st;
		private SQLiteStatement preset_update_st;

		private SQLiteStatement mChangesSt;
		private SQLiteStatement mTotalChangesSt;
		private int total_presets_updated;

		private int total_presets_added;

		private int total_containers_added;

		private int total_containers_updated;

		/**
		 * Timestamp of the current scan in seconds. Deletions remove rows strictly older than it,
		 * so rows stamped by an earlier scan in the same second survive as if they had been seen.
		 */
		private long last_update_time;

		private int transaction_ops_count; // continuously monitor transaction size and prevent it from growing above MAX_TRANSACTION_OPS

		String[] name_author = new String[2]; // reused output buffer for extract_preset_strings

		/**
		 * Compiles every statement once up front; each find or update below reuses them with fresh
		 * bindings.
		 */
		public Scanner(Context context, SQLiteDatabase db) {
			cont_select_st = db.compileStatement(
				"SELECT _id FROM milk_preset_containers WHERE uri=? LIMIT 1");
			cont_insert_st = db.compileStatement(
				"INSERT INTO milk_preset_containers (uri, type) VALUES (?, ?)");
			cont_update_st = db.compileStatement(
				"UPDATE milk_preset_containers SET name=?, uri_extra=?, updated_at=? WHERE _id=?");

			preset_select_st = db.compileStatement(
				"SELECT _id FROM milk_presets WHERE parent_id=? AND fragment=? LIMIT 1");
			preset_insert_st = db.compileStatement(
				"INSERT INTO milk_presets (parent_id, fragment, author, name, updated_at) VALUES (?, ?, ?, ?, ?)");
			preset_update_st = db.compileStatement(
				"UPDATE milk_presets SET updated_at=? WHERE _id=?");
			mChangesSt = db.compileStatement("SELECT changes()");
			mTotalChangesSt = db.compileStatement("SELECT total_changes()");

			mDb = db;
			mNativePresetManager = new NativePresetManager(context);
			mContext = context;
		}

		public void release() {
			if (cont_select_st != null) {
				cont_select_st.close();
				cont_select_st = null;
			}
			if (cont_insert_st != null) {
				cont_insert_st.close();
				cont_insert_st = null;
			}
			if (cont_update_st != null) {
				cont_update_st.close();
				cont_update_st = null;
			}
			if (preset_select_st != null) {
				preset_select_st.close();
				preset_select_st = null;
			}
			if (preset_insert_st != null) {
				preset_insert_st.close();
				preset_insert_st = null;
			}
			if (preset_update_st != null) {
				preset_update_st.close();
				preset_update_st = null;
			}
			if (mChangesSt != null) {
				mChangesSt.close();
				mChangesSt = null;
			}
			if (mTotalChangesSt != null) {
				mTotalChangesSt.close();
				mTotalChangesSt = null;
			}
			// A scan that failed mid-batch left its batch open: it is rolled back here, so the
			// connection does not stay in the transaction.
			if (mDb.inTransaction()) {
				mDb.endTransaction();
			}
		}

		/**
		 * A forced scan first deletes all containers. Containers re-created in this pass get new
		 * ids, so every preset is inserted again, and the old preset rows keep their old stamps
		 * until the final delete removes them.
		 */
		public void doScan(boolean forceScan, String dir, ArrayList<MilkPresetDiscovery.MilkPresetApkInfo> apks, HashSet<String> uris_to_skip) {

			if (forceScan) {
				mTotalChangesSt.simpleQueryForLong();
				mDb.delete("milk_preset_containers", "", null);
				mTotalChangesSt.simpleQueryForLong();
			}

			// Taken before any write, so every row touched in this pass carries the same stamp.
			last_update_time = System.currentTimeMillis() / 1000; // UTC (GMT+0), in seconds

			// Opens the first batch; each find or update call below may commit it and open the
			// next.
			restartTransactionIfNeeded();
			if (uris_to_skip == null || !uris_to_skip.contains(URI_BUILTIN)) {
				scan_builtin(false);
			}
			if (uris_to_skip == null || !uris_to_skip.contains(URI_COMPILED)) {
				scan_builtin(true);
			}
			String own_pak = mContext.getPackageName();
			String own_apk = mContext.getApplicationInfo().publicSourceDir;
			scanApkIfEnabled(own_apk, own_pak, MilkPreset.PRESET_CONT_TYPE_OWN_APK, uris_to_skip);
			// The folder is skipped by URI_DIR itself; scanInDirIfEnabled gets a null skip set, so
			// the folder uri it builds is never checked here.
			if ((uris_to_skip == null || !uris_to_skip.contains(URI_DIR)) && dir != null && dir.length() > 0) {
				scanInDirIfEnabled(dir, null);
			}


			for (MilkPresetDiscovery.MilkPresetApkInfo apk : apks) {
				scanApkIfEnabled(apk.path, apk.pak, MilkPreset.PRESET_CONT_TYPE_APK, uris_to_skip);
			}

			// Commits the last batch before the deletes, which run outside the batching.
			endTransactionIfNeeded();

			// Remove the rest
			String[] args = new String[]{Long.toString(last_update_time)};

			// Containers not stamped in this pass are removed, including disabled ones and ones
			// that yielded no presets. Their presets were not restamped either, so the second
			// delete removes them too.
			String sql_del_cont_by_old_time = "updated_at < ? OR updated_at IS NULL";
			mTotalChangesSt.simpleQueryForLong();
			mDb.delete("milk_preset_containers", sql_del_cont_by_old_time, args);
			mTotalChangesSt.simpleQueryForLong();
			String sql_del_preset_by_old_time = "updated_at < ? OR updated_at IS NULL";
			mDb.delete("milk_presets", sql_del_preset_by_old_time, args);
		}

		public void eraseContainer(String uri) {
			if (uri.length() == 0) {
				Log.e(TAG, "eraseContainer bad container=" + uri);
				return;
			}
			// A zero cutoff makes deletePresetsPerContainer drop every preset of the matching
			// containers, whatever their age.
			deletePresetsPerContainer(uri, 0);
		}

		public void scanContainer(String uri) {
			last_update_time = System.currentTimeMillis() / 1000; // UTC (GMT+0), in seconds
			restartTransactionIfNeeded();

			if (uri.equals(URI_BUILTIN)) {
				scan_builtin(false);
			} else if (uri.equals(URI_COMPILED)) {
				scan_builtin(true);
			} else if (uri.equals(URI_DIR)) {
				String dir = MilkPresetScanner.getMilkPresetsDir(mContext).getPath();
				if (dir != null && dir.length() > 0) {
					File f = new File(dir);
					if (f.isDirectory() && f.canRead()) {
						scanInDirIfEnabled(dir, null);
					} else {
						Log.e(TAG, "scanContainer unreadable dir=" + dir);
					}
				} else {
					Log.e(TAG, "scanContainer bad dir=" + dir);
				}
			} else if (uri.startsWith(URI_APK_PREFIX)) {
				// Reverses the Uri.encode applied by getContainerUriForApk.
				String pak = Uri.decode(uri.substring(URI_APK_PREFIX.length()));
				if (pak != null && pak.length() > 0) {
					String own_pak = mContext.getPackageName();

					if (pak.equals(own_pak)) {
						String own_apk = mContext.getApplicationInfo().publicSourceDir;
						// A null skip set means an explicitly requested container is scanned even
						// if it is disabled.
						scanApkIfEnabled(own_apk, pak, MilkPreset.PRESET_CONT_TYPE_OWN_APK, null);
					} else {
						MilkPresetDiscovery discovery = new MilkPresetDiscovery();
						MilkPresetDiscovery.MilkPresetApkInfo info = discovery.getApkPathIfValid(mContext, pak);
						if (info != null) {
							scanApkIfEnabled(info.path, info.pak, MilkPreset.PRESET_CONT_TYPE_APK, null);
						} else {
							Log.e(TAG, "scanContainer invalid presets pak=" + pak);
						}
					}
				}
			} else {
				Log.e(TAG, "scanContainer bad container=" + uri, new Exception());
			}

			// Commits before the delete so that every stamp written in this pass is in place.
			endTransactionIfNeeded();

			// Only stale presets of this container are removed; container rows are never deleted
			// by a single-container scan, even when they end up empty.
			int deleted = deletePresetsPerContainer(uri, last_update_time);
			Log.w(TAG, "deleted presets=" + deleted);
			Log.w(TAG, "added presets=" + total_presets_added);
			Log.w(TAG, "updated presets=" + total_presets_updated);
		}

		private int deletePresetsPerContainer(String uri, long older_than_last_update_time) {
			String type_str = null;
			if (!uri.equals(URI_BUILTIN) && !uri.equals(URI_COMPILED)) { // builtin and compiled are matched by their uri
				// The type list is inlined into the SQL, not bound; it holds the dir and dir-zip
				// types used by scanInDirIfEnabled.
				if (uri.equals(URI_DIR)) { // dir and zips within it are matched by type
					// For the folder, matching by type covers the folder container and every zip
					// container at once, so a zip removed from the folder loses its presets.
					uri = null;
					type_str = MilkPreset.PRESET_CONT_TYPE_DIR + "," + MilkPreset.PRESET_CONT_TYPE_ZIP;
				} else if (!uri.startsWith(URI_APK_PREFIX)) {
					Log.e(TAG, "scanContainer bad container=" + uri, new Exception());
					return 0;
				}
			}

			if (uri == null && type_str == null) {
				return 0; // oops
			}

			ArrayList<String> args = new ArrayList<String>(2);
			if (older_than_last_update_time != 0) {
				args.add(Long.toString(last_update_time));
			}

			StringBuilder buf = new StringBuilder(256);
			if (uri != null) {
				buf.append("uri").append("=?");
				args.add(uri);
			} else {
				buf.append("type").append(" IN(").append(type_str).append(")");
			}

			if (older_than_last_update_time > 0) {
				buf.insert(0, "(updated_at < ? OR updated_at IS NULL) AND parent_id IN (SELECT _id FROM milk_preset_containers WHERE ");
				buf.append(")");
			} else {
				buf.insert(0, "parent_id IN (SELECT _id FROM milk_preset_containers WHERE ");
				buf.append(")");
			}

			String[] args_arr = args.toArray(new String[args.size()]);
			return mDb.delete("milk_presets", buf.toString(), args_arr);
		}

		private void scanApkIfEnabled(String abs_path_to_apk, String pak, int type, HashSet<String> uris_to_skip) {
			if (TextUtils.isEmpty(pak) || TextUtils.isEmpty(abs_path_to_apk)) {
				return;
			}

			String uri_authority = URI_APK_PREFIX + Uri.encode(pak);
			if (uris_to_skip != null && uris_to_skip.contains(uri_authority)) {
				return;
			}

			scan_zip(uri_authority, abs_path_to_apk, pak, true, type);
		}

		private void scan_builtin(boolean compiled) {
			// Closed in the finally below, even when it yields no names.
			NativePresetNamesIterator it = mNativePresetManager.getCompiledNames(!compiled); // must pass inverted arg
			try {
				int cnt = 0;
				if (it != null && it.hasNext()) {
					// Add cont entry
					long parent_id;
					String b_c_scheme;
					if (compiled) {
						b_c_scheme = URI_COMPILED_SCHEME;
					} else {
						b_c_scheme = URI_BUILTIN_SCHEME;
					}
					String uri = new Uri.Builder().scheme(b_c_scheme).build().toString();
					// The uri is just the scheme, e.g. "builtin:", matching URI_BUILTIN.
					parent_id = find_or_create_cont(uri, compiled ? MilkPreset.PRESET_CONT_TYPE_COMPILED : MilkPreset.PRESET_CONT_TYPE_BUILTIN);

					while (it.hasNext()) {
						String fragment = it.next();
						if (fragment == null || TextUtils.isEmpty(fragment)) { // just in case
							Log.e(TAG, "", new Exception());
							continue;
						}
						cnt++;
						update_or_create_preset(parent_id, fragment);
					}
					if (cnt > 0) {
						String zip_name = compiled ? NAME_COMPILED : NAME_BUILTIN;
						update_cont_after_children(parent_id, zip_name, "");
					}
				}
			} finally {
				if (it != null) {
					it.close();
				}
			}
		}

		private void scanInDirIfEnabled(String abs_path_to_dir, HashSet<String> uris_to_skip) {
			// The trailing slash is needed because zip paths are formed by appending names, and a
			// bare "/" is rejected.
			if (!abs_path_to_dir.endsWith("/")) {
				abs_path_to_dir = abs_path_to_dir + "/";
			}
			if (abs_path_to_dir.length() <= 1) {
				return;
			}

			//////////// Container entry
			String uri = new Uri.Builder().scheme(MilkAPI.URI_DIR_SCHEME).authority("").path(abs_path_to_dir).build().toString();
			if (uris_to_skip != null && uris_to_skip.contains(uri)) {
				return;
			}

			//////////
			NativePresetNamesIterator it = mNativePresetManager.getDirFileNames(abs_path_to_dir, true);
			try {
				int cnt;
				if (it != null) {
					// Zips are still scanned when the folder has no loose presets; the folder
					// container is created only when it does.
					if (it.hasNext()) {
						// Add cont entry
						long parent_id = find_or_create_cont(uri, MilkPreset.PRESET_CONT_TYPE_DIR);
						//////////
						cnt = 0;
						while (it.hasNext()) {
							String fragment = it.next();
							cnt++;
							update_or_create_preset(parent_id, fragment);
						}
						if (cnt > 0) {
							update_cont_after_children(parent_id, MilkAPI.DEFAULT_DIR_NAME, "");
						}
					}
					//////// Scan zips within
					String[] zip_file_names = it.getFoundZips();
					for (String zip_name : zip_file_names) {
						//////////// Container entry
						String zip_abs_pat = abs_path_to_dir + zip_name;
						Uri zip_uri = new Uri.Builder().scheme("zip").authority("").path(zip_abs_pat).build();
						String uri_str = zip_uri.toString();

						scan_zip(uri_str, zip_abs_pat, zip_name, false, MilkPreset.PRESET_CONT_TYPE_ZIP);
					}
				}
			} finally {
				if (it != null) {
					it.close();
				}
			}
		}

		/**
		 * The container row is created before reading. If no preset entries are found, it is never
		 * stamped, so a full scan deletes it while a single-container scan leaves it.
		 */
		private void scan_zip(String container_uri, String container_path, String container_name, boolean from_res, int type) {
			if (container_path.length() <= 1) { // must be at least 2 long to match /z.zip (least possible)
				return;
			}

			long parent_id = find_or_create_cont(container_uri, type);
			//////// Iterate all matches within zip
			StringBuilder uri_extra = new StringBuilder();
			NativePresetNamesIterator it;
			if (from_res) {
				it = mNativePresetManager.getAPKNamesFromZip(container_path);
			} else {
				it = mNativePresetManager.getZipNames(container_path, "");
			}
			int cnt = 0;
			try {
				// Stops after MAX_FILES_IN_ZIP presets, silently ignoring the rest.
				while (it.hasNext() && cnt < MAX_FILES_IN_ZIP) {
					String fragment = it.next();
					if (fragment.endsWith("/")) {
						// For plain zips, only the first directory entry is kept, stored in
						// uri_extra; for APKs, directory entries are ignored.
						if (!from_res && uri_extra.length() == 0) {
							uri_extra.append("?tex=").append(Uri.encode(fragment)); // re_tex is stored with trailing slash
						}
					} else {
						update_or_create_preset(parent_id, fragment);
						cnt++;
					}
				}
				if (cnt > 0) {
					update_cont_after_children(parent_id, container_name, uri_extra.toString());
				}
			} finally {
				it.close();
			}
		}

		/**
		 * @param uri_extra reserved (apk ver codes, zip tex, etc)
		 */
		private void update_cont_after_children(long parent_id, String name, String uri_extra) {
			cont_update_st.bindString(1, name);
			cont_update_st.bindString(2, uri_extra);
			cont_update_st.bindLong(3, last_update_time);
			cont_update_st.bindLong(4, parent_id);
			cont_update_st.execute();
			cont_update_st.clearBindings();

			total_containers_updated++;
			restartTransactionIfNeeded();
		}

		/**
		 * Looks up the preset by parent id and fragment. simpleQueryForLong throws
		 * SQLiteDoneException when no row matches, which leads to the insert branch. An existing
		 * preset only gets a fresh timestamp; its name and author are not recomputed.
		 */
		private void update_or_create_preset(long parent_id, String fragment) {
			if (fragment.length() == 0) {
				return;
			}

			{
				preset_select_st.bindLong(1, parent_id);
				preset_select_st.bindString(2, fragment);

				try {
					long preset_id = preset_select_st.simpleQueryForLong(); // "SELECT _ID FROM milk_presets WHERE parent_id=? AND fragment=? LIMIT 1"
					preset_update_st.bindLong(1, last_update_time);
					preset_update_st.bindLong(2, preset_id);
					preset_update_st.execute();
					preset_update_st.clearBindings();

					total_presets_updated++;
				} catch (SQLiteDoneException ex) {
					{ // insert
						preset_insert_st.bindLong(1, parent_id);
						extract_preset_strings(fragment, name_author);
						String name = name_author[0];
						String author = name_author[1];
						preset_insert_st.bindString(2, fragment);
						preset_insert_st.bindString(3, author);
						preset_insert_st.bindString(4, name);
						preset_insert_st.bindLong(5, last_update_time);
						preset_insert_st.execute();
						preset_insert_st.clearBindings();

						total_presets_added++;
					}
				}

				preset_select_st.clearBindings();
			}
			restartTransactionIfNeeded();
		}

		/**
		 * Same lookup-or-insert pattern as for presets. An existing container keeps its stored
		 * type, and a new one has a null updated_at until update_cont_after_children stamps it.
		 */
		private long find_or_create_cont(String uri, int type) {
			/// 1) Check for existance
			cont_select_st.bindString(1, uri);
			long parent_id;
			try {
				parent_id = cont_select_st.simpleQueryForLong(); // SELECT _ID FROM milk_preset_containers WHERE uri=? LIMIT 1
			} catch (SQLiteDoneException ex) {
				cont_insert_st.bindString(1, uri);
				cont_insert_st.bindLong(2, type);
				parent_id = cont_insert_st.executeInsert();
				cont_insert_st.clearBindings();
				total_containers_added++;
				restartTransactionIfNeeded();
			}
			cont_select_st.clearBindings();

			return parent_id;
		}

		/**
		 * Begins a transaction if none is active, or commits and restarts the current one
		 * once it reaches {@link #MAX_TRANSACTION_OPS} operations.
		 */
		private void restartTransactionIfNeeded() {
			// The counter advances only while a transaction is open. The call that raises it to
			// MAX_TRANSACTION_OPS commits and starts a new batch, so each batch spans that many
			// calls.
			if (mDb.inTransaction() && ++transaction_ops_count < MAX_TRANSACTION_OPS) {
				return;
			}

			if (mDb.inTransaction()) {
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
			}
			// Non-exclusive, so it does not take the exclusive lock that beginTransaction would
			// request.
			mDb.beginTransactionNonExclusive();
			transaction_ops_count = 0;
		}

		/**
		 * Commits whatever the open batch holds and resets the counter, so the next
		 * restartTransactionIfNeeded begins a fresh batch.
		 */
		private void endTransactionIfNeeded() {
			if (mDb.inTransaction()) {
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
			}
			transaction_ops_count = 0;
		}
	}
}
