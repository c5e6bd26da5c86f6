/*
 * Tracks which preset is current within a list of presets that a content provider query on a files
 * uri returns. Moves (next, prev, toId, toUri, toPresetByName, importPresetAndToIt) first position
 * mFilesCursor, then pass a result code to updateCurrentTrack. On a positive code,
 * updateCurrentTrack reads that row's id and builds a MilkPreset from a join query into mCurrent.
 * mFilesCursor and mFilesUri are set and cleared as a pair, and mAdvance and mSort record the mode
 * and sort the cursor was loaded with. SQL statements are compiled on first use and released with
 * the cursors in closeNowPlaying.
 */
package com.lanvobex.milk.data;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.milk.MilkAPI;
import com.lanvobex.milk.scanner.MilkPresetScanner;
import com.lanvobex.utils.DataUtils;
import com.lanvobex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Move methods return the MOVE_* codes or 1; a positive result means the files cursor sits on a
 * row and mCurrent has been re-read.
 */
public class MilkRestNowPlaying implements MilkNowPlayingConsts {
	private static final String TAG = "MilkRestNowPlaying";
	private static final boolean DEBUG_CHECKS = false;
	private static final boolean DEBUG_CHECK_THREADS = false;
	private static final boolean ERRORS_LOG = false;
	private static final boolean LOG = false;
	private static final boolean LOG_TIMES = false;

	private Context mContext;

    /** Holds the current cursor for all presets in the current context */
   	private Cursor mFilesCursor;
   	/**
   	 * The uri mFilesCursor was loaded from; toUriCore compares its path and query with a new
   	 * request to decide whether the cursor can be reused.
   	 */
   	private Uri mFilesUri;

   	/** Holds the preset information for the current preset */
    private MilkPreset mCurrent;
	/** Cursor used for retrieving extended information on the current preset */
	private Cursor mTrackCursor;

	/**
	 * Advance mode; setAdvance only accepts values from MilkAPI.ADVANCE_LOCKED to
	 * MilkAPI.ADVANCE_SHUFFLE.
	 */
	private int mAdvance;

	// Presets sort pref the files cursor was loaded with
	private int mSort;

	/**
	 * Cast to MilkRestProvider, so the provider must be an in-process instance, either from the
	 * named system service or from the authority's local provider.
	 */
	private MilkRestProvider mContentProvider;

	private Thread mDebugServiceThread;

	/**
	 * Single selection argument array reused by every track query; a requeried SQLiteCursor is
	 * handed this same array, so its value is overwritten on each read.
	 */
	private String[] mOneArg = new String[1];
    /**
     * Shared by all instances; each incSerialId call takes the next value, so cursor reloads and
     * imports give later presets a new serial.
     */
    protected static final AtomicInteger sNPSerialCounterAtomic = new AtomicInteger(1);

    protected int mSerialId = sNPSerialCounterAtomic.get();

	private PackageManager mPM;
	/**
	 * Maps package names to labels, including the fallback where the label is the package name
	 * itself; entries are never removed.
	 */
	private HashMap<String, String> mAPKCache = new HashMap<>(8);

	/**
	 * Statements compiled lazily on first use and closed in closeNowPlaying; after closing they
	 * are compiled again when next needed.
	 */
	private SQLiteStatement mInsertMilkPresetSt;
	private SQLiteStatement mMilkPresetByNameSt;
	private SQLiteStatement mContSelectSt;
	private SQLiteStatement mContInsertSt;
	/**
	 * Container uri string for the presets folder, built once by importPresetAndToIt.
	 */
	private String mDirContUri;

	public MilkRestNowPlaying(final Context context, int advance, Thread debugServiceThread) {
		mAdvance = advance;
		mContext = context.getApplicationContext();
		mContentProvider = (MilkRestProvider)mContext.getSystemService(MilkRestProvider.SERVICE_NAME);
		if(mContentProvider == null) {
			// The client is released as soon as the local provider object is taken; only the
			// provider reference is kept.
			final ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(RestMilk.getAuthority());
			mContentProvider = (MilkRestProvider)contentProviderClient.getLocalContentProvider();
			contentProviderClient.release();
		}
		mDebugServiceThread = debugServiceThread;

		mPM = context.getPackageManager();
	}
    /**
     * Throws unless called on the thread passed to the constructor.
     */
    private void debugCheckIsServiceThread() {
        if(Thread.currentThread() != mDebugServiceThread) {
            throw new RuntimeException("NOT A SERVICE THREAD=" + Thread.currentThread());
        }
     }
	public void close() {
		closeNowPlaying();
	}

	public void release() { closeNowPlaying(); }
	/**
	 * Closes NowPlaying, releases cursors and statements
	 */
	private void closeNowPlaying() {
		closeFilesCursor();

		if(mTrackCursor != null) {
			mTrackCursor.close();
			mTrackCursor = null;
		}
		mCurrent = null;

		if(mInsertMilkPresetSt != null) {
			mInsertMilkPresetSt.close();
			mInsertMilkPresetSt = null;
		}
		if(mMilkPresetByNameSt != null) {
			mMilkPresetByNameSt.close();
			mMilkPresetByNameSt = null;
		}
		if(mContSelectSt != null) {
			mContSelectSt.close();
			mContSelectSt = null;
		}
		if(mContInsertSt != null) {
			mContInsertSt.close();
			mContInsertSt = null;
		}
	}
	/**
	 * Clears the uri only together with the cursor, keeping the pair consistent.
	 */
	private void closeFilesCursor() {
		if(mFilesCursor != null) {
			mFilesCursor.close();
			mFilesCursor = null;
			mFilesUri = null;
		}
	}
	/**
	 * If the track cursor is active, re-reads the current preset from the files cursor.
	 *
	 * @return true, if the current preset object changed
	 */
	public boolean refreshPreset() {
		if(mTrackCursor != null) {
			MilkPreset current = mCurrent;
			updateCurrentTrack(1);
			
			return current != mCurrent;
		} else {
			return false;
		}
	}

	/**
	 * @return true, if we have something valid inside
	 */
	public boolean hasSomething() {
		return mCurrent != null;
	}

	/**
	 * Returns false for an out-of-range or unchanged value; otherwise the result of reload. For
	 * shuffle the database order is reshuffled first, so the reload sees the new order.
	 */
	public boolean setAdvance(int advance) {
		// Shuffle also reorders the list around the current preset.
		if(advance < MilkAPI.ADVANCE_LOCKED || advance > MilkAPI.ADVANCE_SHUFFLE) {
			return false;
		}

		if(advance != mAdvance) {
			this.mAdvance = advance;
			if(advance == MilkAPI.ADVANCE_SHUFFLE) {
				reshuffle();
            }
			return reload(false);
		}
		return false;
    }
	/**
	 * Reshuffles around the current preset id; does nothing when there is no current preset.
	 */
	private void reshuffle() {
		MilkPreset np = mCurrent;
		if (np == null) {
			return;
        }
		SQLiteDatabase db = Utils.nonNullOrThrow(mContentProvider.getWritableDatabase());
		RestMilk.Presets.reshuffle(db, np.id);
    }

    /**
     * Rebuilds the request from mFilesUri: the current id is added as a path segment and every
     * query parameter except the filter is dropped before the advance is added. For example,
     * filter "x", current id 42 and advance 3 give ".../42?filter=x&advance=3". Returns false when
     * no files uri is loaded.
     */
    public boolean reload(boolean jump_first) {
		boolean ok = false;

		if(mFilesUri != null) {
			final Uri.Builder requery_uri = mFilesUri.buildUpon();
			final MilkPreset np = mCurrent;
			if(np != null) {
				requery_uri.appendEncodedPath(Long.toString(np.id));
			}
			requery_uri.clearQuery();
			String flt = mFilesUri.getQueryParameter(MilkAPI.PARAM_FILTER);
			if(!TextUtils.isEmpty(flt)) {
				requery_uri.appendQueryParameter(MilkAPI.PARAM_FILTER, flt);
			}
			// Also set the current advance
			requery_uri.appendQueryParameter(MilkAPI.PARAM_ADVANCE, Integer.toString(mAdvance));

		    if(toUri(requery_uri.build(), jump_first) > 0) {
			    ok = true;
		    }
	    }

		return ok;
	}

	public int getAdvance() {
		return mAdvance;
	}

    public MilkPreset getCurrent() {
		return mCurrent;
	}

	private long getCurrentId() {
		return mCurrent != null ? mCurrent.id : 0;
	}
	
	/**
	 * The id is matched against the last column of the files cursor; id 0 or no cursor gives
	 * MOVE_CANT_MOVE without moving.
	 */
	public int toId(long id, int posHint) {
		if(mFilesCursor == null || id == 0) {
			return MOVE_CANT_MOVE;
		}
	    final int col = mFilesCursor.getColumnCount() - 1;
	    if(!moveToId(mFilesCursor, col, id, posHint)) {
	    	return MOVE_NO_SUCH_FILE;
	    } else {
		    return updateCurrentTrack(1);
	    }
    }

	public int toUri(Uri uri, boolean startWithFirst) {
		return updateCurrentTrack(toUriCore(uri, startWithFirst));
    }

	/**
	 * An advance given in the uri overrides mAdvance. The cursor is requeried when there is none,
	 * the caller asks to start from the first row, the advance changes, the sort pref changed
	 * outside shuffle, or the files uri path or query differ; otherwise only the position moves.
	 */
	private int toUriCore(Uri uri, boolean startWithFirst) {
		final int uriAdvance = RestMilk.extractAdvance(uri);
		final int advance = uriAdvance != RestMilk.NO_MATCH ? uriAdvance : mAdvance;

    	boolean changed = mAdvance != advance;

		final Uri filesUri = prepareFilesUri(uri, advance).build();
		int c;
    	// Less expensive way - we only move to the new preset but do not recreate the cursor if the files uri didn't change.
		boolean requery = mFilesCursor == null ||
							mFilesUri == null ||
							startWithFirst ||
							changed ||
							(mSort != MilkAPI.Prefs.milk_presets_sort && mAdvance != MilkAPI.ADVANCE_SHUFFLE) ||
							!filesUri.getEncodedPath().equals(mFilesUri.getEncodedPath()) ||
							!TextUtils.equals(filesUri.getEncodedQuery(), mFilesUri.getEncodedQuery());
		if(!requery) {
			// Reuse the loaded cursor as it is.
			c = 1;
		} else {
			c = loadFilesCursorWithResult(filesUri);
		}
		// A positive code becomes MOVE_NO_SUCH_FILE when the uri's last id is not in the cursor.
		c = moveFilesCursorToId(c, uri);

		// Any failure falls back to the first row of whatever cursor is held, which may be the
		// previous one if the reload returned nothing.
		if(c < 0 && mFilesCursor != null) {
			if(mFilesCursor.moveToFirst()) {
				c = 1;
			}
		}

		if(c > 0) {
			mAdvance = advance; // We could have deduced the advance, so update with the actual advance.
			mSort = MilkAPI.Prefs.milk_presets_sort;
		}

		return c;
    }

	/**
	 * Only callers passing forward_only are refused while advance is locked.
	 */
	public int next(boolean forward_only) {
		// Only forward-only callers are refused while advance is locked, so a manual next still
		// works.
		if(forward_only && mAdvance == MilkAPI.ADVANCE_LOCKED) {
			return MOVE_DIDNT_MOVE_LOCKED;
		}
		final Cursor cursor = mFilesCursor;
		if(cursor == null || cursor.isClosed()) {
			return MOVE_NO_FILES;
	    }
	    int res = 1;

	    final int pos = cursor.getPosition();
	    // moveToNext past the end leaves the cursor after the last row, so the old position is
	    // restored before deciding what to do.
	    if(!cursor.moveToNext()) {
	        //restore the current position
	    	cursor.moveToPosition(pos);
	    	res = -1;
	    }
        if(res < 0) {
	        if(mAdvance == MilkAPI.ADVANCE_SHUFFLE && res == -1) {
		        // End reached while shuffling - reload the cursor, keeping the current preset
		        final Uri filesUri = mFilesUri;
		        final long currentId = getCurrentId();
		        // While shuffling, the end of the list reloads the files uri with the current id.
		        // If that replaced the cursor, the old one is closed and this result stands;
		        // otherwise the old cursor wraps to its first row.
		        res = toUriCore(currentId != 0
				        ? RestMilkPresets.buildPresetUri(filesUri, currentId, filesUri.getQueryParameter(MilkAPI.PARAM_FILTER))
				        : filesUri, false);
	        }
	        if(!cursor.isClosed()) {
		        if(cursor.moveToFirst()) {
			        res = 1;
		        } else {
			        res = -1;
		        }
	        }
        }
        return updateCurrentTrack(res);
    }
	
	
	/**
	 * Unlike next, there is no lock check; stepping back from the first row wraps to the last row,
	 * or gives -1 on an empty cursor.
	 */
	public int prev() {
		final Cursor cursor = mFilesCursor;
		if (cursor == null) {
			return MOVE_NO_FILES;
		}
		int pos = cursor.getPosition();
		int res;
        if(cursor.moveToPrevious()) {
	        res = 1;
        } else {
        	cursor.moveToPosition(pos);
	        res = MOVE_CANT_MOVE;
        }

        if(res < 1) {
	        if(cursor.moveToLast()) {
		        res = 1;
	        } else {
		        res = -1;
	        }
        }
		return updateCurrentTrack(res);
    }

	public int toPresetByName(String name) {
		if(mFilesCursor == null) {
			return MOVE_NO_FILES;
		}
		return toId(findPresetByName(name), MilkAPI.NO_POS_HINT);
	}

	/**
	 * Returns 0 for a missing name or one shorter than 6 characters without querying;
	 * simpleQueryForLong throws SQLiteDoneException when no row matches, which also yields 0.
	 */
	private long findPresetByName(String name) {
		if(Utils.isEmpty(name)) {
			return 0;
		}
		if(name.length() < 6) {
			return 0;
		}
		SQLiteStatement st = mMilkPresetByNameSt;
		if(st == null) {
			SQLiteDatabase db = Utils.nonNullOrThrow(mContentProvider.getWritableDatabase());
			st = mMilkPresetByNameSt = Utils.nonNullOrThrow(db.compileStatement(
				"SELECT _id FROM milk_presets WHERE milk_presets.fragment=?"));
		}
		st.bindString(1, name);

		long id = 0;
		try {
			id = st.simpleQueryForLong();
		} catch(SQLiteDoneException e) {
			// nothing
		} catch(Throwable e) {
			Log.e(TAG, "", e);
			id = 0;
		}
		return id;
	}

	/**
	 * Returns -1 for empty text and MOVE_NO_FILES when no list is loaded. A name that resolves
	 * outside the presets folder gives MOVE_CANT_MOVE. A name with no row gets a new row under the
	 * folder's container. The text is then written to the preset file and the cursor moves to that
	 * preset.
	 */
	public int importPresetAndToIt(String name, String text) {
		SQLiteStatement st = mInsertMilkPresetSt;
		if(Utils.isEmpty(text)) {
			return -1;
		}
		if(mFilesCursor == null) {
			return MOVE_NO_FILES;
		}
		File folder = MilkPresetScanner.getMilkPresetsDir(mContext);
		// For example, "../x.milk" resolves outside the folder and is rejected.
		if(name == null || !isInsideFolder(folder, new File(folder, name))) {
			return MOVE_CANT_MOVE;
		}

		long id = findPresetByName(name);
		boolean inserted = false;
		if(id == 0) {
			if(mDirContUri == null) {
				Uri.Builder b = new Uri.Builder();
				b.scheme(MilkAPI.URI_DIR_SCHEME);
				b.authority("");
				b.path(folder.toString() + "/"); // as the scanner writes it
				mDirContUri = b.build().toString();
			}

			String[] ret = new String[2];
			// ret[0] is used as the title and ret[1] as the author of the new row.
			MilkPresetScanner.extract_preset_strings(name, ret);
			final String previewTitle = ret[0];
			final String previewAuthor = ret[1];
			try {
				// Presets imported into the folder hang under one container, keyed by the "dir:"
				// uri of that folder, which is created on first use.
				long pid = findOrCreateCont(mDirContUri, MilkPreset.PRESET_CONT_TYPE_DIR, MilkAPI.DEFAULT_DIR_NAME);
				if(pid != 0) {
					if(st == null) {
						SQLiteDatabase db = Utils.nonNullOrThrow(mContentProvider.getWritableDatabase());
						mInsertMilkPresetSt = Utils.nonNullOrThrow(db.compileStatement(
							"INSERT INTO milk_presets (parent_id, fragment, author, name, updated_at) VALUES(?, ?, ?, ?, ?)"));
						st = mInsertMilkPresetSt;
					}
					st.bindLong(1, pid);
					st.bindString(2, name);
					st.bindString(3, previewAuthor);
					st.bindString(4, previewTitle);
					// updated_at is stored in seconds.
					st.bindLong(5, System.currentTimeMillis()/1000);
					id = st.executeInsert();
					inserted = true;
				}
			} catch(Throwable e) {
				Log.e(TAG, "", e);
			}
		}

		if(id != 0) {
			File f = new File(folder, name);
			// Text goes to a ".temp" sibling first, and the preset file is replaced by rename only
			// after the whole text has been written.
			File tempFile = new File(f + ".temp");

			boolean success = false;
			try {
				try(FileOutputStream fout = new FileOutputStream(tempFile)) {
					try(OutputStreamWriter out = new OutputStreamWriter(fout, StandardCharsets.UTF_8)) {
						out.write(text);
						success = true;
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "", e);
			}
			if(success) {
				// If the rename fails, the method still returns 1 without moving.
				if(tempFile.renameTo(f)) {
					incSerialId();
					if(!inserted) {
						// Preset already existed, look it up again
						return toId(findPresetByName(name), MilkAPI.NO_POS_HINT);
					}
					Uri uri = mFilesUri;
					if(uri != null) {
						uri = RestMilkPresets.buildPresetUri(uri, id, uri.getQueryParameter(MilkAPI.PARAM_FILTER));
						// startWithFirst forces a requery so the new row is part of the list
						// before the cursor moves to it.
						return toUri(uri, true);
					}
				} else {
					Log.e(TAG, "importPresetAndToIt FAIL to rename presetFile=" + f + " tempFile=" + tempFile);
				}
				return 1;
			}
		}

		return MOVE_CANT_MOVE;
	}

	/**
	 * The separator is appended so that a sibling such as "/presets2/a" does not pass as inside
	 * "/presets".
	 */
	private static boolean isInsideFolder(File folder, File f) {
		try {
			String base = folder.getCanonicalPath();
			if(!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch(IOException e) {
			Log.e(TAG, "", e);
			return false;
		}
	}

	/**
	 * Returns the existing container's id for the uri, or inserts one and returns the new row id.
	 * SQL errors other than "no row" propagate to the caller.
	 */
	private long findOrCreateCont(String uri, int type, String name) {
		SQLiteStatement st1 = mContSelectSt;
		if(st1 == null) {
			SQLiteDatabase db = Utils.nonNullOrThrow(mContentProvider.getWritableDatabase());
			mContSelectSt = db.compileStatement("SELECT _id FROM milk_preset_containers WHERE uri=? LIMIT 1");
			st1 = mContSelectSt;
		}
		st1.bindString(1, uri);
		boolean cont_exists = true;
		long pid = 0;
		try {
			pid = st1.simpleQueryForLong();
		} catch(SQLiteDoneException e) {
			cont_exists = false;
		}

		if(!cont_exists) {
			st1 = mContInsertSt;
			if(st1 == null) {
				SQLiteDatabase db = Utils.nonNullOrThrow(mContentProvider.getWritableDatabase());
				st1 = mContInsertSt = db.compileStatement("INSERT INTO milk_preset_containers (uri, type, name, updated_at) VALUES (?, ?, ?, ?)");
			}
			st1.bindString(1, uri);
			st1.bindLong(2, type);
			st1.bindString(3, name);
			st1.bindLong(4, System.currentTimeMillis()/1000);
			pid = st1.executeInsert();
			st1.clearBindings();
		}
		return pid;
	}

	/**
	 * A null or empty result leaves the previous cursor and uri in place and returns
	 * MOVE_CANT_MOVE. On success the new cursor is put on its first row, replaces and closes the
	 * old one, and bumps the serial.
	 */
	private int loadFilesCursorWithResult(Uri uri) {
		if(uri == null) {
			throw new AssertionError();
		}
		Cursor cursor = mContentProvider.query(uri, null, null /*selection*/, null /*selections args*/, null /*sort*/);
		if(cursor == null) {
			return MOVE_CANT_MOVE;
		}
		if(cursor.getCount() == 0) {
			cursor.close();
			return MOVE_CANT_MOVE;
		}

		if(cursor.isBeforeFirst()) {
			cursor.moveToFirst();
		}

		closeFilesCursor();
		mFilesCursor = cursor;
		mFilesUri = uri;

		incSerialId();
		return 1;
	}

	/**
	 * A last id of 0 means the uri names no preset, and the code passes through unchanged. In
	 * shuffle the position hint is ignored and the id is searched.
	 */
	private int moveFilesCursorToId(int c, Uri uri) {
		long id = DataUtils.getLastId(Utils.nonNull(uri));
		if(c > 0 && id != 0 && mFilesCursor != null) {
			int col = mFilesCursor.getColumnCount();
			int posHint = mAdvance == MilkAPI.ADVANCE_SHUFFLE ? MilkAPI.NO_POS_HINT : getPosHint(uri);
			if(!moveToId(mFilesCursor, col - 1, id, posHint)) {
				c = MOVE_NO_SUCH_FILE;
			}
		}
		return c;
	}

	/**
	 * Tries to move the cursor to the row with the given id.
	 * The current position is checked first, then posHint, then all rows. If nothing matches, the position is restored.
	 *
	 * @param c               cursor
	 * @param indexInCursor   index of the column holding the id
	 * @param id              id we're trying to match
	 * @param posHint         position to check before scanning all rows, or NO_POS_HINT
	 * @return true if id was matched
	 */
	private static boolean moveToId(Cursor c, int indexInCursor, long id, int posHint) {
		if(c.getColumnCount() <= indexInCursor) {
			return false;
		}
		// Order of checks: current row, hinted row, then a full scan. For example, with id 7 at
		// row 3, position 0 and hint 3, the hint matches without scanning.
		int pos = c.getPosition();

		if(pos >= 0) {
			try {
				if(c.getLong(indexInCursor) == id) {
					return true;
				}
			} catch(CursorIndexOutOfBoundsException e) {
				Log.e(TAG, "", e);
			}
		}

		if(posHint != MilkAPI.NO_POS_HINT) {
			try {
				if(c.moveToPosition(posHint)) {
					if(c.getLong(indexInCursor) == id) {
						return true;
					}
				}
				// A missed hint restores the old position so the scan result is not mistaken for
				// it.
				c.moveToPosition(pos);
			} catch(CursorIndexOutOfBoundsException e) {
				Log.e(TAG, "", e);
			}
		}

		try {
			// Position -1 makes the first moveToNext land on row 0.
			c.moveToPosition(-1);
			while(c.moveToNext()) {
				if(c.getLong(indexInCursor) == id) {
					return true;
				}
			}
		} catch(CursorIndexOutOfBoundsException e) {
			Log.e(TAG, "", e);
		}
		c.moveToPosition(pos);
		return false;
	}

	private void incSerialId() {
		mSerialId = sNPSerialCounterAtomic.incrementAndGet();
	}

	/**
	 * A missing or unparsable parameter gives NO_POS_HINT.
	 */
	private int getPosHint(Uri uri) {
		final String s = uri.getQueryParameter(MilkAPI.PARAM_POS_HINT);
		int pos = MilkAPI.NO_POS_HINT;
		if(s != null) {
			try {
				pos = Integer.parseInt(s);
			} catch(Exception e) {
			}
		}
		return pos;
	}

	/**
	 * Moves the last id of the uri to the fragment and replaces the query with just the filter and the advance.
	 *
	 * @param uri
	 * @param advance advance to append, or NO_MATCH for none
	 * @return builder for the files uri
	 */
	private static Uri.Builder prepareFilesUri(Uri uri, int advance) {
    	String origFlts = uri.getQueryParameter(MilkAPI.PARAM_FILTER);
		final Uri.Builder b = DataUtils.buildLastIdToFragment(uri);
	    // Dropping the whole query means uris that differ only in position hint produce the same
	    // files uri, so toUriCore can reuse the cursor.
	    b.query(null);
	    if(!TextUtils.isEmpty(origFlts)) {
	    	b.appendQueryParameter(MilkAPI.PARAM_FILTER, origFlts);
		}
		if(advance != RestMilk.NO_MATCH) {
			b.appendQueryParameter(MilkAPI.PARAM_ADVANCE, Integer.toString(advance));
	    }
	    return b;
    }


	/**
	 * Resolves a package name to its application label, falling back to the package name itself.
	 * Results are cached.
	 * 
	 * @param apk
	 * @return
	 */
    private String resolveAPK(String apk) {
		if(!TextUtils.isEmpty(apk)) {
			String s = mAPKCache.get(apk);
			if(s == null) {
				try {
					ApplicationInfo info = mPM.getApplicationInfo(apk, 0);
					s = mPM.getApplicationLabel(info).toString();
				} catch(PackageManager.NameNotFoundException e) {
				}
				if(TextUtils.isEmpty(s)) {
					s = apk;
				}
				mAPKCache.put(apk, s);
			}
			return s;
		} else {
		    return ""; //$NON-NLS-1$
		}
    }
	/**
	 * A non-positive code leaves mCurrent untouched.
	 */
	private int updateCurrentTrack(int c) {
		if(c > 0) {
			mCurrent = getCurrentTrack();
		}
		return c;
	}

	private MilkPreset getCurrentTrack() {
        MilkPreset c = null;
		// The files cursor must be on a row; otherwise the result is null, and mCurrent becomes
		// null.
		if(mFilesUri != null && mFilesCursor != null && !mFilesCursor.isAfterLast() && !mFilesCursor.isBeforeFirst()) {
			final long id = mFilesCursor.getLong(0);
			MilkPreset current = mCurrent;
			final Uri uri = mFilesUri;

			Cursor trackcursor = null;
			mOneArg[0] = Long.toString(id);
			final Cursor tc = mTrackCursor;
			// The previous track cursor is requeried with the new id when possible; otherwise a
			// fresh raw query is run and kept.
			if(tc instanceof SQLiteCursor) {
				final SQLiteCursor sc = (SQLiteCursor)tc;
				sc.setSelectionArguments(mOneArg);
				try {
					if(sc.requery() && !sc.isClosed()){
						// getCount fills the window so the requery's rows are loaded now.
						sc.getCount(); // force-fill
						trackcursor = mTrackCursor;
					}
				} catch(IllegalStateException e) {
					Log.e(TAG, e.getMessage());
				}
			}
        	if(trackcursor == null) {
                // Columns read below: 0 container uri plus uri_extra, 1 container name, 2
                // container type, 3 fragment, 4 author, 5 name, 6 rating.
                trackcursor = mTrackCursor = mContentProvider.rawQuery("SELECT milk_preset_containers.uri||milk_preset_containers.uri_extra, milk_preset_containers.name, milk_preset_containers.type, milk_presets.fragment, milk_presets.author, milk_presets.name, milk_presets.rating  FROM milk_presets INNER JOIN milk_preset_containers ON milk_preset_containers._id = milk_presets.parent_id WHERE milk_presets._id=?", mOneArg);
            }

			if(trackcursor != null) {
				if(trackcursor.moveToFirst()) {
					String containerUri = trackcursor.getString(0);
					if(containerUri == null) {
						containerUri = "";
					}
					String name = trackcursor.getString(5);
					if(name == null) {
						name = "";
					}
					// The container name is treated as a package name and shown as that app's
					// label.
					String containerName = resolveAPK(trackcursor.getString(1));
					MilkPreset npNew = new MilkPreset(id, uri,
						containerUri, containerName, trackcursor.getInt(2), trackcursor.getString(3),
						trackcursor.getString(4), name, trackcursor.getInt(6), mSerialId, mFilesCursor.getPosition(), mFilesCursor.getCount(), mSort, mAdvance);
					// Returning the old object when equal lets refreshPreset detect change by
					// identity.
					c = npNew.equals(current) ? current : npNew; // ensure no new object in case of no changes.
				}
			}
        }
		return c;
    }
}
