package com.lanvobex.utils;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Utils for Cursor, Uri.<br/>
 *
 */
@SuppressWarnings("unused")
public final class DataUtils {

	public static final boolean DEBUG_CHECK_THREADS = false;

	private static final boolean DEBUG_CHECKS = false;


	private static final boolean DEBUG_TESTS = false;

	private static final String TAG = "DataUtils";
	private static final boolean LOG = false;


	/** splitter for semicolon (';') separated items */
	public static final Pattern sSemicolonSplitRe = Pattern.compile(";");

	public static final long NO_ID = 0;

	/** Splitter for '=' pattern */
	public static final Pattern sEqualSplitRe = Pattern.compile("=");


	// allow ':'
	public static final Pattern sSearchSplitPattern = Pattern.compile("[\\s\\:\\-_]+", 0);


	private DataUtils() {

	}




	/**
	 * @param indexOfIdColumn
	 * @param id id to check, of type long
	 * @param pos position hint
	 * @param noPosition "no position" constant, used as a fail value for "no position"
	 * @return current cursor position if it has the given id, or pos if the cursor moved there has the given id.<br/>
	 *  noPosition if id is not there; the cursor is moved back to the original position it had when method was called
	 */
	private static int checkAndMoveCursorForIdPosByPosHint(Cursor c, int indexOfIdColumn, long id, int pos,
			int noPosition) {

		// A column index beyond the cursor's columns cannot hold an id, so return the fail value
		// before moving the cursor.
		if (c.getColumnCount() <= indexOfIdColumn) return noPosition;

		final int origPos = c.getPosition();

		// A negative position (before first) has no row to read, so the current-row check is
		// skipped.
		if (origPos >= 0) {
			// Check here if the current cursor position has the needed id: perhaps we are lucky and there is
			// nothing more to do.

			try {
				// DEBUG_CHECKS disables this shortcut, which forces the hint and scan paths to be
				// tested.
				if (!c.isAfterLast() && !c.isBeforeFirst() && !DEBUG_CHECKS) {
					if (c.getLong(indexOfIdColumn) == id) return origPos;
				}
			} catch (CursorIndexOutOfBoundsException e) {
				Log.e(TAG, "", e);
			}
		}


		if (pos != noPosition) {
			try {
				// The hint is tried only when it differs from the fail value. On a miss the cursor
				// goes back to origPos, so callers see it where it started.
				if (c.moveToPosition(pos) && c.getLong(indexOfIdColumn) == id) return pos; // move to the position hint
				// If moveToPosition(pos) or getLong throws, this restore is skipped and the cursor
				// may stay at the hint position.
				c.moveToPosition(origPos);
			} catch (CursorIndexOutOfBoundsException e) {
				Log.e(TAG, "", e);
			}
		}


		return noPosition;
	}









	/**
	 * Tries to find ID by checking the current position and the posHint position, then by a full scan.<br/>
	 *
	 * @param c
	 * @param indexOfIdColumn
	 * @param id id to check, of type long
	 * @param posHint position hint
	 * @param noPosition "no position" constant, used as a fail value for "no position"
	 * @return noPosition if id is not there and cursor is left on the same original position it had when method was called
	 */
	public static int scanAndMoveCursorForIdPos(Cursor c, int indexOfIdColumn, long id,
			int posHint, final int noPosition) {
		// No forward range (firstPos equals noPosition) and scanOnly is false, so a miss on the
		// hint goes straight to a full scan.
		return scanAndMoveCursorForIdPos(c, indexOfIdColumn, id, posHint, noPosition, noPosition, false, noPosition);
	}

	/**
	 * Tries to find ID by looking at its current position and the posHint position first, then scans forward from firstPos to maxPos
	 * (if firstPos != noPosition and maxPos >= firstPos), then does a full scan (if scanOnly is false).<br/>
	 *
	 * @param c
	 * @param indexOfIdColumn
	 * @param id id to check, of type long
	 * @param posHint position hint
	 * @param firstPos move to this position at start of the forward scan
	 * @param maxPos last position of the forward scan
	 * @param scanOnly <code>true</code> to skip the full scan from the first row
	 * @param noPosition "no position" constant, used as a fail value for "no position"
	 * @return position of the id (cursor is left there), or noPosition if id is not there and cursor is moved back to the original position
	 * it had when method was called.
	 */
	public static int scanAndMoveCursorForIdPos(Cursor c, int indexOfIdColumn, long id,
			final int posHint, final int firstPos, final int maxPos, final boolean scanOnly, final int noPosition) {
		if (c.getColumnCount() <= indexOfIdColumn) return noPosition;

		// 1. check with position hint first
		final int pos = checkAndMoveCursorForIdPosByPosHint(c, indexOfIdColumn, id, posHint, noPosition);
		if (pos != noPosition) return pos;

		// Read after the hint check, which either returned or already restored the original
		// position.
		final int origPos = c.getPosition();

		// 2. Scan forward from firstPos up to maxPos

		final boolean scanForwardFrom = firstPos != noPosition && maxPos >= firstPos;

		if (scanForwardFrom) {
			try {
				// If firstPos is outside the cursor, moveToPosition fails and the forward scan is
				// skipped entirely.
				if (c.moveToPosition(firstPos)) {
					do {
						final int scanFwdPos = c.getPosition();

						if (c.getLong(indexOfIdColumn) == id) {
							return scanFwdPos;
						}

						// stop ONLY if reached the end of scan
						if (scanFwdPos >= maxPos) {
							break;
						}
					} while (c.moveToNext());
				}
			} catch (CursorIndexOutOfBoundsException e) {
				Log.e(TAG, "", e);
			} catch (IllegalStateException e) {
				Log.e(TAG, "", e);
			}
		}

		// 3. Unless scanOnly is set, scan from position 0 to c.getCount()

		if (!scanOnly) {
			try {
				// Position -1 makes the first moveToNext land on row 0, so every row is checked,
				// including any already seen in the forward scan.
				c.moveToPosition(-1);
				while (c.moveToNext()) {
					if (c.getLong(indexOfIdColumn) == id) {
						return c.getPosition();
					}
				}
			} catch (CursorIndexOutOfBoundsException e) {
				Log.e(TAG, "", e);
			} catch (IllegalStateException e) {
				Log.e(TAG, "", e);
			}
		}

		// Nothing done so far: return to the item we started at.
		c.moveToPosition(origPos);
		return noPosition;
	}

	/**
	 * Tries to find pair-ID by looking at its current position.
	 * In case position was not found, full scan is performed
	 *
	 * @param c
	 * @param indexOfFirstIdColumn
	 * @param firstId id of the first column
	 * @param indexOfSecondIdColumn
	 * @param secondId id of the second column
	 * @param noPosition value returned when the ids are not found
	 * @return noPosition if ids are not there and cursor is left on the same original position it had when method was called
	 */
	public static int scanAndMoveCursorForIdPos(Cursor c, int indexOfFirstIdColumn, long firstId,
			int indexOfSecondIdColumn, long secondId, int noPosition) {
		if (c.getColumnCount() <= indexOfFirstIdColumn) return noPosition;

		final int origPos = c.getPosition();

		// The bounds check avoids reading before first or after last.
		if (origPos >= 0 && origPos < c.getCount() && c.getLong(indexOfFirstIdColumn) == firstId &&
				c.getLong(indexOfSecondIdColumn) == secondId) {
			return c.getPosition(); // We are lucky: current position has the needed ID.
		}

		c.moveToPosition(-1);
		while (c.moveToNext()) {
			// Both ids must match on the same row. A match on only the first column keeps
			// scanning.
			if (c.getLong(indexOfFirstIdColumn) == firstId &&
					c.getLong(indexOfSecondIdColumn) == secondId) {
				return c.getPosition();
			}
		}

		// Nothing done so far: return to the item we started at.
		c.moveToPosition(origPos);
		return noPosition;
	}


	/**
	 * Returns "" for a key without '=' (such as "a" in "a&b=1"), null when the key is absent, and
	 * only the first occurrence when a key repeats. Keys are matched against the still-encoded
	 * query.
	 */
	public static String getParam(Uri uri, String key, boolean decode) {
		if (uri == null) return null;

		final String s = uri.getEncodedQuery();

		if (s == null) return null;

		final int len = s.length();

		if (len == 0) return null;

		int keyIndex = 0;
		int nextKey;
		int andIndex;

		do {
			andIndex = s.indexOf('&', keyIndex);
			nextKey = andIndex != -1 ? andIndex : len;

			int i = s.indexOf('=', keyIndex);
			// An '=' found after the next '&' belongs to a later pair, so this key has no value
			// and ends at the '&'.
			int keyEnd = i > nextKey || i == -1 ? nextKey : i;

			// The length check comes before the comparison, so "param" does not match "param2".
			// Keys are compared in encoded form and case-sensitively.
			if (keyEnd - keyIndex == key.length() && s.regionMatches(keyIndex, key, 0, key.length())) {

				if (keyEnd == nextKey) return "";

				int valEnd = nextKey;

				String encodedValue = s.substring(keyEnd + 1, valEnd);
				// The value is percent-decoded only on request. '+' handling follows Uri.decode.
				return decode ? Uri.decode(encodedValue) : encodedValue;
			}

			if (andIndex == -1) {
				return null;
			}

			keyIndex = andIndex + 1;
		} while (true);
	}

	public static int getIntParam(Uri uri, String key, int defValue) {
		if (uri == null) return defValue;

		final String s = uri.getEncodedQuery();

		if (s == null) return defValue;

		final int len = s.length();

		if (len == 0) return defValue;

		int keyIndex = 0;
		int nextKey;
		int andIndex;

		do {
			andIndex = s.indexOf('&', keyIndex);
			nextKey = andIndex != -1 ? andIndex : len;

			int i = s.indexOf('=', keyIndex);
			int keyEnd = i > nextKey || i == -1 ? nextKey : i;

			if (keyEnd - keyIndex == key.length() && s.regionMatches(keyIndex, key, 0, key.length())) {

				// A key with no '=' cannot be parsed as a number, so the default is used.
				if (keyEnd == nextKey) return defValue;

				int valEnd = nextKey;

				// An explicit length makes parseInt reject a value with any non-digit, e.g. "12x"
				// gives defValue.
				return parseInt(s, keyEnd + 1, valEnd - (keyEnd + 1), 10, defValue);
			}

			if (andIndex == -1) {
				return defValue;
			}

			keyIndex = andIndex + 1;
		} while (true);
	}

	public static boolean getBooleanParam(Uri uri, String key, boolean defValue) {
		if (uri == null) return defValue;

		final String s = uri.getEncodedQuery();

		if (s == null) return defValue;

		final int len = s.length();

		if (len == 0) return defValue;

		int keyIndex = 0;
		int nextKey;
		int andIndex;

		do {
			andIndex = s.indexOf('&', keyIndex);
			nextKey = andIndex != -1 ? andIndex : len;

			int i = s.indexOf('=', keyIndex);
			int keyEnd = i > nextKey || i == -1 ? nextKey : i;

			if (keyEnd - keyIndex == key.length() && s.regionMatches(keyIndex, key, 0, key.length())) {

				// A bare key with no '=' gives defValue, not true.
				if (keyEnd == nextKey) return defValue;

				int valEnd = nextKey;

				int iStart = keyEnd + 1;
				// An empty value ("foo=") gives defValue.
				if (valEnd - iStart <= 0) return defValue;

				// Any value starting with '0' is false ("0", "00", even "0abc"). Besides that,
				// only a value starting with "false" is false. Every other non-empty value, such
				// as "fals" or "eee", is true.
				if (s.charAt(iStart) == '0') return false;

				// regionMatches is a prefix test here and is case-sensitive, so "falseX" is false
				// and "FALSE" is true.
				return !s.regionMatches(iStart, "false", 0, 5);
			}

			if (andIndex == -1) {
				return defValue;
			}

			keyIndex = andIndex + 1;
		} while (true);
	}

	public static long getLongParam(Uri uri, String key, long defValue) {
		if (uri == null) return defValue;

		final String s = uri.getEncodedQuery();

		if (s == null) return defValue;

		final int len = s.length();

		if (len == 0) return defValue;

		int keyIndex = 0;
		int nextKey;
		int andIndex;

		do {
			andIndex = s.indexOf('&', keyIndex);
			nextKey = andIndex != -1 ? andIndex : len;

			int i = s.indexOf('=', keyIndex);
			int keyEnd = i > nextKey || i == -1 ? nextKey : i;

			if (keyEnd - keyIndex == key.length() && s.regionMatches(keyIndex, key, 0, key.length())) {

				if (keyEnd == nextKey) return defValue;

				int valEnd = nextKey;

				// As in getIntParam, the whole value must be digits, with an optional leading
				// sign.
				return parseLong(s, keyEnd + 1, valEnd - (keyEnd + 1), 10, defValue);
			}

			if (andIndex == -1) {
				return defValue;
			}

			keyIndex = andIndex + 1;
		} while (true);
	}


	/**
	 * Parses the string argument as a signed int from specified beginIndex position argument in the specified radix.
	 *
	 * Substitute for {@link Integer#parseInt(String, int)} that returns defaultValue instead of throwing on format errors.
	 *
	 * @param s
	 * @param beginIndex
	 * @param length number of chars to parse, or negative to parse up to the first non-digit char
	 * @param radix
	 * @param defaultValue
	 * @return
	 */
	public static int parseInt(String s, int beginIndex, int length, int radix, int defaultValue) {
		if (s == null) return defaultValue;

		if (radix < 2) return defaultValue;
		if (radix > 36) return defaultValue;

		int i = 0;
		int len = s.length();

		if (beginIndex >= 0 && beginIndex < len) {

			int sign = 1;
			int result = 0;
			if (length >= 0) {
				i = beginIndex + length;
				// A length running past the end of the string is clipped to the string length
				// instead of failing.
				if (i <= len) len = i;
			}
			i = beginIndex;

			// Start the limit at -MAX_VALUE so a positive result never overflows; only a leading
			// '-' widens it to MIN_VALUE, giving one more negative value.
			int limit = -Integer.MAX_VALUE;

			if (i < len) {
				int ch = s.charAt(i);
				if (ch < '0') { // Possible leading "+" or "-"
					if (ch == '-') {
						sign = -1;
						limit = Integer.MIN_VALUE;
					} else if (ch != '+') return defaultValue;
					// A sign with nothing after it ("-" or "+") is not a number and returns the
					// default.
					if (len == ++i) return defaultValue;
				}
				final int digitsStart = i;
				// Precomputed so "result * radix" can be checked for overflow before it is done:
				// for radix 10 and a positive sign, multmin is -214748364.
				int multmin = limit / radix;
				int digit;
				while (i < len) {
					// Accumulating negatively avoids surprises near MAX_VALUE
					digit = Character.digit(s.charAt(i), radix);

					if (digit < 0) {
						// Without explicit length, stop at the first non-digit after at least one digit
						if (length < 0 && i > digitsStart) break;

						return defaultValue;
					}
					// result is built as a negative number, so "less than" here means "too large".
					// Example: accumulating "2147483648" with no sign fails at the last digit,
					// because -214748364 * 10 = -2147483640 is less than limit + 8.
					if (result < multmin) return defaultValue;
					result *= radix;
					if (result < limit + digit) return defaultValue;

					result -= digit;
					i++;
				}
			} else {
				return defaultValue;
			}
			// result holds the negated value. A positive sign flips it back, and a negative sign
			// returns it as is, which is how MIN_VALUE can be reached.
			return sign == 1 ? -result : result;
		}

		return defaultValue;
	}

	/**
	 * Parses the string argument as a signed long from specified beginIndex position argument in the specified radix.
	 *
	 * Substitute for {@link Long#parseLong(String, int)} that returns defaultValue instead of throwing on format errors.
	 *
	 * @param s
	 * @param beginIndex
	 * @param length number of chars to parse, or negative to parse up to the first non-digit char
	 * @param radix
	 * @param defaultValue
	 * @return
	 */
	public static long parseLong(String s, int beginIndex, int length, int radix, long defaultValue) {
		if (s == null) return defaultValue;

		if (radix < 2) return defaultValue;
		if (radix > 36) return defaultValue;

		int i;
		int len = s.length();

		if (beginIndex >= 0 && beginIndex < len) {

			long sign = 1;
			long result = 0;

			if (length >= 0) {
				i = beginIndex + length;
				if (i <= len) len = i;
			}

			i = beginIndex;

			// Same negative accumulation as parseInt, with long bounds.
			long limit = -Long.MAX_VALUE;

			if (i < len) {
				int ch = s.charAt(i);
				if (ch < '0') { // Possible leading "+" or "-"
					if (ch == '-') {
						sign = -1;
						limit = Long.MIN_VALUE;
					} else if (ch != '+') return defaultValue;
					if (len == ++i) return defaultValue;
				}
				final int digitsStart = i;
				// Overflow guard for the multiply step. For radix 10 and a positive sign it is
				// -922337203685477580.
				long multmin = limit / radix;
				int digit;

				while (i < len) {
					// Accumulating negatively avoids surprises near MAX_VALUE
					digit = Character.digit(s.charAt(i), radix);

					if (digit < 0) {
						// Without explicit length, stop at the first non-digit after at least one digit
						if (length < 0 && i > digitsStart) break;

						return defaultValue;
					}
					if (result < multmin) return defaultValue;
					result *= radix;
					if (result < limit + digit) return defaultValue;

					result -= digit;
					i++;
				}
			} else {
				return defaultValue;
			}
			return sign == 1 ? -result : result;
		}

		return defaultValue;
	}



	/**
	 * Unlike parseInt, this falls back to Integer.parseInt and logs a warning on bad input instead
	 * of failing silently.
	 */
	public static int getInt(String s, int defValue) {
		if (s == null || s.length() == 0) return defValue;

		int res = defValue;
		try {
			res = Integer.parseInt(s, 10);
		} catch (NumberFormatException e) {
			Log.w(TAG, "value=" + s, e);
		}

		return res;
	}

	public static long getLong(String s, long defValue) {
		if (s == null || s.length() == 0) return defValue;

		long res = defValue;
		try {
			res = Long.parseLong(s, 10);
		} catch (NumberFormatException e) {
			Log.w(TAG, "value=" + s, e);
		}

		return res;
	}



	/**
	 * Takes the target id from the uri fragment and the position hint from the posParamName query param and tries to move cursor to
	 * the position with this id.
	 *
	 * @param cursor
	 * @param idColumn
	 * @param defaultId
	 * @param defaultPos
	 * @param posParamName
	 * @return found position, or defaultPos
	 */
	public static int getTargetPos(Uri uri, Cursor cursor, int idColumn, long defaultId, int defaultPos,
			String posParamName) {

		// The fragment holds the target id, as produced by lastIdToFragment. The posParamName
		// query value is only a position hint.
		String fragment = uri.getEncodedFragment();
		if (fragment != null && fragment.length() > 0) {
			long bestTargetId = getLong(fragment, defaultId);
			// When the fragment equals defaultId, or cannot be parsed (getLong returns defaultId),
			// no scan is done and the cursor is not moved.
			if (bestTargetId != defaultId) {
				// Left cursor on the new id-selected position
				int bestTargetPos = DataUtils
						.getIntParam(uri, posParamName, defaultPos);
				// defaultPos is passed as the no-position value and also as firstPos/maxPos, so
				// the forward range is skipped and a miss on the hint triggers a full scan.
				defaultPos = DataUtils.scanAndMoveCursorForIdPos(cursor, idColumn,
						bestTargetId, bestTargetPos, defaultPos, defaultPos, false, defaultPos);
			}
		}
		return defaultPos;
	}



	/**
	 * Converts URIs that have last path segment that represents id to URIs with id moved into fragment.<br/>
	 * Fragment will start with "-" sign (if path started with it too, and it will be followed by digits, until '/' or the end of path)<br/>
	 * Empty string as id - this method fails (returns false).
	 *
	 * @param path
	 * @param builder
	 * @return <code>false</code> when method fails
	 */
	public static boolean lastIdToFragment(String path, Builder builder) {
		if (path == null) return false;

		final int length = path.length();

		int pos = path.lastIndexOf('/');
		// For a path ending in '/', the id is taken from the segment before that slash: "1/2/"
		// gives path "1" and fragment "2".
		if (pos == length - 1 && pos > 0) pos = path.lastIndexOf('/', pos - 1);

		// An empty, non-numeric or "-"-only segment returns null, and the builder is left
		// unchanged.
		String id = extractIdToString(path, pos + 1);
		if (id == null) return false;

		if (pos >= 0) {
			// The slash before the id is dropped: "/files/-123" becomes path "/files" and fragment
			// "-123".
			builder.encodedPath(path.substring(0, pos)); // will cut of trailing slash.
		} else {
			// A path with no '/' that is all id ("123") leaves an empty path.
			builder.encodedPath(null);
		}

		builder.encodedFragment(id);

		return true;
	}

	/**
	 * @param path
	 * @param offset
	 * @return <code>null</code> when failed to extract valid ID part
	 */
	public static String extractIdToString(String path, int offset) {
		int i = offset;
		int length = path.length();

		if (i >= length) return null;

		// One leading '-' is allowed; "--5" and a bare "-" are rejected.
		if (path.charAt(i) == '-') {
			i++;

			if (i >= length) return null; // only '-' is not an id.
		}

		for (; i < length; i++) {
			final char ch = path.charAt(i);

			if (ch == '/') {
				// The id ends at the next '/', so "5/" yields "5".
				length = i;
				break;
			} else if (ch < '0' || ch > '9') { // non digit, non '/'
				return null;
			}
		}

		// An empty segment (offset at a '/') is not an id.
		if (offset == length) return null;

		return path.substring(offset, length);
	}

	/**
	 * @param path
	 * @param offset index to start from
	 * @return defaultValue if no valid id could be decoded at offset
	 */
	public static long extractId(String path, int offset, long defaultValue) {
		int i = offset;
		int length = path.length();

		if (i >= length) return defaultValue;

		if (path.charAt(i) == '-') {
			i++;

			if (i >= length) return defaultValue; // only '-' is not an id.
		}

		for (; i < length; i++) {
			final char ch = path.charAt(i);

			if (ch == '/') {
				length = i;
				break;
			} else if (ch < '0' || ch > '9') { // non digit, non '/'
				return defaultValue;
			}
		}

		if (offset == length) return defaultValue;

		// The digits have already been checked, so parseLong fails only on overflow, which returns
		// defaultValue.
		return DataUtils.parseLong(path, offset, length - offset, 10, defaultValue);
	}

	/**
	 *
	 * @param path
	 * @return 0 if not found
	 */
	public static long getLastPathSegmentAsId(String path) {
		int length = path.length();

		int pos = path.lastIndexOf('/');

		// A trailing slash means no last segment, so "a/1/" gives 0. Compare getLastId, which
		// looks past one trailing slash.
		if (pos == length - 1) return 0; // ends with /, no last segment

		return extractId(path, pos + 1, 0);
	}

	/**
	 *
	 * @param pathSegm 0-based path segment #
	 * @param u
	 * @return 0 if not found
	 */
	public static long getPathSegmentAsId(int pathSegm, Uri u) {
		return getPathSegmentAsId(pathSegm, u.getEncodedPath());
	}

	/**
	 *
	 * @param pathSegm 0-based path segment #
	 * @param path
	 * @return 0 if not found
	 */
	public static long getPathSegmentAsId(int pathSegm, String path) {
		// A zero id is also the not-found value here, so it cannot be told apart from a real id of
		// 0.
		if (path == null || path.length() == 0) return 0;

		int iStart = 0;

		if (path.charAt(0) == '/') {
			iStart = 1;
		}

		int i;
		for (i = 0; i < pathSegm; i++) {
			// Starting one past the current segment start skips an empty first character, so each
			// pass lands on the next '/'.
			iStart++;
			iStart = path.indexOf('/', iStart);

			if (iStart == -1) return 0;

			iStart++; // skip '/'
		}

		// Undone again by the +1 in the call below, which leaves extractId starting at the segment
		// itself.
		iStart--;
		return extractId(path, iStart + 1, 0);
	}


	/**
	 * Converts a uri such as content://authority/path/123 to content://authority/path#123 (id moved into fragment).<br/>
	 *
	 * @param sourceUri
	 * @return
	 */
	public static Builder buildLastIdToFragment(Uri sourceUri) {
		// Any existing fragment is cleared first. If the path holds no id, the result is the
		// source uri with no fragment.
		final Builder builder = Utils.nonNull(sourceUri.buildUpon().encodedFragment(null));

		String path = sourceUri.getEncodedPath();

		if(path != null) {
			lastIdToFragment(path, builder);
		}

		return builder;
	}

	public static Uri lastIdToFragment(Uri sourceUri) {
		final String path = sourceUri.getEncodedPath();

		if (path == null) return sourceUri;

		int length = path.length();

		int pos = path.lastIndexOf('/');
		// The pos > 0 guard keeps a path of just "/" from searching at index -1.
		if (pos == length - 1 && pos > 0) pos = path.lastIndexOf('/', pos - 1); // uri ends with "/"

		final String id = extractIdToString(path, pos + 1);
		// The original uri is returned unchanged (including its fragment) when no trailing id
		// exists.
		if (id == null) return sourceUri;

		final Builder builder = Utils.nonNull(sourceUri.buildUpon().encodedFragment(null));

		if (pos >= 0) {
			builder.encodedPath(path.substring(0, pos)); // will cut of trailing slash.
		} else {
			builder.encodedPath(null);
		}

		builder.encodedFragment(id);

		return Utils.nonNull(builder.build());
	}

	/**
	 *
	 * @param sourceUri
	 * @return {@link #NO_ID} when ID was not found
	 */
	public static final long getLastId(Uri sourceUri) {
		final String path = sourceUri.getEncodedPath();

		if (path == null || path.length() == 0) return NO_ID;

		int pos = path.lastIndexOf('/');
		// Looks past one trailing slash, so "/5/" gives 5.
		if (pos == path.length() - 1) {
			pos = path.lastIndexOf('/', pos - 1);
		}

		// A path without '/' yields NO_ID even if it is numeric.
		if (pos == -1) return NO_ID;

		return extractId(path, pos + 1, NO_ID);
	}





	public static Uri cutOffQuery(Uri uri) {
		if (TextUtils.isEmpty(uri.getQuery())) return uri;


		Builder bldr = uri.buildUpon();
		bldr.encodedQuery(null);
		return Utils.nonNull(bldr.build());
	}

	public static Builder cutOffQueryB(Uri uri) {
		Builder bldr = Utils.nonNull(uri.buildUpon());
		bldr.encodedQuery(null);

		return bldr;
	}


	/**
	 * Returns the given path segment of the path
	 *
	 * @param pathSegm 0-based path segment #
	 * @param path
	 * @return null for error.
	 */
	public static String getPathSegment(int pathSegm, final String path) {
		if (path == null || pathSegm < 0) return null;

		// An empty path has exactly one empty segment.
		if (path.length() == 0) return pathSegm == 0 ? "" : null;

		int iStart = 0;

		if (path.charAt(0) == '/') {
			iStart = 1;
		}

		int i;
		for (i = 0; i < pathSegm; i++) {
			iStart++;
			iStart = path.indexOf('/', iStart);

			if (iStart == -1) return null;

			iStart++; // skip '/'
		}

		// The search starts at iStart + 1, so an empty segment at iStart is not cut short by its
		// own '/'.
		int end = path.indexOf('/', iStart + 1);

		return path.substring(iStart, end == -1 ? path.length() : end);
	}

	/**
	 * Like {@link #getPathSegment(int, String)} but from Uri obj.
	 *
	 * @param pathSegm
	 * @param u
	 * @return
	 */
	public static String getPathSegment(int pathSegm, Uri u) {
		return getPathSegment(pathSegm, u.getEncodedPath());
	}

	public static String getLastPathSegment(Uri u) {
		String s = u.getEncodedPath();

		int len = s.length();

		int i = s.lastIndexOf('/');

		// A path with no '/' or ending in '/' has no last segment here. The length is
		// pre-decremented to compare with the last index. A null encoded path is not handled.
		if (i == -1 || i == --len) return null;

		return s.substring(i + 1);
	}

	/**
	 * Builds pre-populated builder to query parent node uri.<br/>
	 * Example:<br/>
	 * for uri content://authority/path/some_segment/file_id<br/>
	 * the resulting uri content://authority/path will be returned by the builder.<br/>
	 *
	 * @param sourceUri
	 * @param segm last path segment
	 * @param nullOrShortestSegm alternative segment name: searched first if it is not shorter than segm, otherwise searched only when segm is not found
	 * @param tryIdToFragment <code>true</code> to move the trailing id of the parent path into the fragment
	 * @return <code>null</code> if segm is not found or there is no parent uri.
	 */
	public static Builder buildParentUri(Uri sourceUri, String segm, String nullOrShortestSegm,
			boolean tryIdToFragment) {
		String path = sourceUri.getEncodedPath();

		int i = -1;
		if (nullOrShortestSegm != null) {
			// The longer alternative is tried first so a shorter name, which may be a substring of
			// it, does not match inside it.
			if (nullOrShortestSegm.length() >= segm.length()) {
				i = path.lastIndexOf(nullOrShortestSegm);
			}
		}
		if (i == -1) i = path.lastIndexOf(segm);

		if (i == -1 && nullOrShortestSegm != null) {
			if (nullOrShortestSegm.length() < segm.length()) {
				i = path.lastIndexOf(nullOrShortestSegm);
			}
		}
		if (i == -1) return null;

		// A match at index 0 has no preceding "/", so there is no parent to cut.
		if (i == 0) return null; // has no parent.

		// Assumes the character before the match is '/', which is dropped. The segment itself and
		// everything after it are removed.
		int pos = i - 1; // cut-off trailing '/'

		String parentPath = path.substring(0, pos);

		Builder bldr = sourceUri.buildUpon();
		bldr.encodedFragment(null);
		bldr.encodedQuery(null);

		// Move trailing id into fragment if requested and found
		if (!tryIdToFragment || !lastIdToFragment(parentPath, bldr)) {
			bldr.encodedPath(parentPath);
		}

		return bldr;
	}

	/**
	 *
	 * @param sourceUri
	 * @return <code>null</code> if there is no parent uri
	 */
	public static Builder buildParentUri(Uri sourceUri) {
		String path = sourceUri.getEncodedPath();
		final Builder bldr = sourceUri.buildUpon();
		bldr.clearQuery();
		bldr.encodedFragment(null);

		// When the last segment is an id, the parent is the same path with that id moved into the
		// fragment, not a shorter path.
		if (lastIdToFragment(path, bldr)) return bldr;

		int pos = path.lastIndexOf('/');

		// pos <= 0 means the path is empty, holds only the root slash, or has no slash at all, so
		// there is no parent.
		if (pos <= 0) return null;

		if (pos == path.length() - 1) {
			// path ends with '/': use the previous one
			pos = path.lastIndexOf('/', pos - 1);

			if (pos <= 0) return null;
		}

		bldr.encodedPath(path.substring(0, pos));
		return bldr;
	}

	/**
	 * Builds SQLite "WHERE" selection string, suitable for finding pattern, accept a list of columns against which search should be performed.
	 * Also accepts non-empty list of non-empty args where it puts proper arguments to match the passed pattern phrase.
	 *
	 * @param phrase sentence to search, e.g. "hello world" will produce search query with two words "hello" and "world"
	 * @param columns
	 * @param out
	 * @param args
	 * @param splitPhrase <code>true</code> to split phrase into several words and build filter for each word, <code>false</code> - to use whole phrase for search
	 * @param abcPrefixMode <code>true</code> to match words anywhere in the columns, <code>false</code> to match them only at the start
	 * @return <code>true</code> if a filter was appended to out
	 */
	public static boolean buildCursorFilter(CharSequence phrase, String[] columns, StringBuilder out,
			ArrayList<String> args, boolean splitPhrase, boolean abcPrefixMode) {
		if (columns == null || phrase == null || phrase.length() == 0 ||
				out == null || args == null) return false;

		final String text = phrase.toString();

		// With splitting, the separators are whitespace, ':', '-' and '_'. Runs of them and
		// leading separators yield empty words, which are skipped below.
		String[] words = splitPhrase ? sSearchSplitPattern.split(text) : new String[] { text };

		final int wordStartPos = out.length();
		int matchWordsCnt = 0;

		for (int k = 0; k < words.length; k++) {
			String w = words[k];

			if (w == null || w.length() == 0) continue;

			matchWordsCnt++;

			w = escapeForLike(w);

			// Each argument matches one word. abcPrefixMode puts '%' on both sides (substring
			// match). Otherwise only a trailing '%' is added (prefix match).
			args.add(abcPrefixMode ? "%" + w + "%" : w + "%");
		}

		StringBuilder cln = new StringBuilder();

		// Concatenated columns matched against each word
		for (int k = 0; k < columns.length; k++) {
			String c = columns[k];

			cln.append(c);

			// The columns are concatenated with "||", so each word is matched against their joined
			// text, not against each column separately. An empty columns array yields just "" and
			// no LIKE clause.
			if (k < columns.length - 1) cln.append("||");
			else {
				cln.append(" LIKE ? ESCAPE '\\'");
			}
		}

		// One LIKE clause per added argument, joined by AND, so every word must match. The clause
		// count equals the number of arguments added.
		for (int k = 0; k < matchWordsCnt; k++) {
			if (k != 0) {

				out.append(" AND ");
			}

			out.append(cln);
		}

		// Returns false when every word was empty, even though nothing was appended.
		return out.length() > wordStartPos;
	}

	public static String escapeForLike(String w) {
		String syms = "\\%_";

		for (int j = 0; j < syms.length(); j++) {
			char ch = syms.charAt(j);

			// The backslash must be escaped first. Otherwise the backslashes added for '%' and '_'
			// would be escaped again.
			w = w.replace(String.valueOf(ch), "\\" + ch);
		}

		return w;
	}

	public static boolean buildCursorFilter(CharSequence text, String[] columns, StringBuilder cn,
			ArrayList<String> a) {
		return buildCursorFilter(text, columns, cn, a, true, true);
	}


	/**
	 * Appends SQLite "idColumnName IN(id,id,...)" selection for all given ids.<br/>
	 * <br/>
	 * Nothing is appended if the first id is zero; other zero ids are omitted
	 *
	 * @param sb
	 * @param idColumnName
	 * @param ids
	 */
	public static void buildWhereIN(StringBuilder sb, String idColumnName, long[] ids) {
		buildWhereIN(sb, idColumnName, ids, 0, ids.length);
	}

	/**
	 * Appends SQLite "idColumnName IN(id,id,...)" selection for cnt ids starting at off.<br/>
	 * <br/>
	 * Nothing is appended if the first id is zero; other zero ids are omitted
	 *
	 * @param sb
	 * @param idColumnName
	 * @param ids
	 * @param off index of start id, >= 0
	 * @param cnt >= 1
	 */
	public static void buildWhereIN(StringBuilder sb, String idColumnName, long[] ids, int off, int cnt) {
		// Clamped to the last array index, so a cnt running past the end is cut short. Example:
		// off 1 and cnt 3 on three ids gives limit 2.
		final int limit = Math.min(off + cnt - 1, ids.length - 1);

		// Also catches cnt <= 0 and off past the end. A negative off with a positive cnt reaches
		// ids[off] and throws.
		if (limit < off || off >= ids.length) return;

		// A zero first id suppresses the whole clause, even when later ids are non-zero.
		if (ids[off] == 0) return;

		sb.append(idColumnName).append(" IN(");

		sb.append(ids[off]); // there is at least one item in the loop, as limit is bigger or equals off.

		off++;

		for (/* off is set above */; off <= limit; off++) {

			if (ids[off] != 0) sb.append(',').append(ids[off]);
		}

		sb.append(')');
	}


	/**
	 * Prepends given SQL selection string with a check of idColumnName against the escaped id value.<br/>
	 *
	 * @param selection
	 * @param idColumnName
	 * @param idSelectionValueThatGoesFirst
	 * @return
	 */
	public static String prependIdToSelection(String selection, String idColumnName, String idSelectionValueThatGoesFirst) {
		StringBuilder sb = new StringBuilder();

		sb.append(idColumnName).append('=');
		// The id is quoted as an SQL string literal, so any quotes it contains cannot end the
		// literal.
		DatabaseUtils.appendEscapedSQLString(sb, idSelectionValueThatGoesFirst);

		if (selection != null && selection.length() > 0) {
			// The caller's selection is wrapped in parentheses so an OR inside it cannot bypass
			// the id check.
			sb.append(" AND (");
			sb.append(selection);
			sb.append(')');
		}

		return sb.toString();
	}

	/**
	 * Returns last part of "contentProvider.columnName" string, that is after "."
	 *
	 * @param colName
	 * @return
	 */
	public static final String getRawColName(String colName) {
		final int i = colName.indexOf('.');
		// Only the part after the first '.' is kept: "a.b.c" gives "b.c", and "a." gives "".
		if (i >= 0 && i + 1 <= colName.length()) colName = Utils.nonNull(colName.substring(i + 1));
		return colName;
	}


	// Runtime checks for correctness of the implementation
	private static void debugTests() {
		Log.e(TAG, "DEBUG_TESTS");

		// Fail values that none of the parse cases below expect as a valid result.
		final int ERROR = Integer.MIN_VALUE;
		final long LONG_ERROR = Long.MIN_VALUE;

		Assert.assertEquals(0, parseInt("0",0,1,10,ERROR));
		Assert.assertEquals(1, parseInt("1",0,1,10,ERROR));
		Assert.assertEquals(255, parseInt("255",0,3,10,ERROR));
		Assert.assertEquals(5, parseInt("255",1,1,10,ERROR));
		Assert.assertEquals(55, parseInt("255",1,2,10,ERROR));
		Assert.assertEquals(25, parseInt("255",0,2,10,ERROR));
		Assert.assertEquals(-1, parseInt("-1",0,2,10,ERROR));
		Assert.assertEquals(-255, parseInt("aa-255aa",2,4,10,ERROR));
		Assert.assertEquals(-2, parseInt("aa-255aa",2,2,10,ERROR));
		Assert.assertEquals(-25, parseInt("aa-255aa",2,3,10,ERROR));

		Assert.assertEquals(0, parseInt("0",0,1, 16,ERROR));
		Assert.assertEquals(1, parseInt("1",0,1,16,ERROR));
		Assert.assertEquals(255, parseInt("FF",0,2,16,ERROR));


		Assert.assertEquals(857, parseInt("857",0,3,10,0));
		Assert.assertEquals(0, parseInt("857\n\n",0,5,10,0));
		Assert.assertEquals(857, parseInt("857\n\n",0,-1,10,0));

		Assert.assertEquals(ERROR, parseInt("-",0,1,10,ERROR));
		Assert.assertEquals(ERROR, parseInt("-10",0,1,10,ERROR));
		Assert.assertEquals(ERROR, parseInt("aa-10",2,1,10,ERROR));
		Assert.assertEquals(ERROR, parseInt("10",2,1,10,ERROR));

		Assert.assertEquals(ERROR, parseInt("aa-255aa",6,-1,10,ERROR));
		Assert.assertEquals(-255, parseInt("aa-255aa",2,-1,10,ERROR));
		Assert.assertEquals(255, parseInt("aa-255aa",3,-1,10,ERROR));
		Assert.assertEquals(55, parseInt("aa-255aa",4,-1,10,ERROR));
		Assert.assertEquals(5, parseInt("aa-255aa",5,-1,10,ERROR));
		Assert.assertEquals(ERROR, parseInt("aa-aa",2,-1,10,ERROR));

		Assert.assertEquals(ERROR, parseInt("-",0,-1,10,ERROR));



		Assert.assertEquals(0, parseLong("0",0,1,10,LONG_ERROR));
		Assert.assertEquals(1, parseLong("1",0,1,10,LONG_ERROR));
		Assert.assertEquals(255, parseLong("255",0,3,10,LONG_ERROR));
		Assert.assertEquals(5, parseLong("255",1,1,10,LONG_ERROR));
		Assert.assertEquals(55, parseLong("255",1,2,10,LONG_ERROR));
		Assert.assertEquals(25, parseLong("255",0,2,10,LONG_ERROR));
		Assert.assertEquals(-1, parseLong("-1",0,2,10,LONG_ERROR));
		Assert.assertEquals(-255, parseLong("aa-255aa",2,4,10,LONG_ERROR));
		Assert.assertEquals(-2, parseLong("aa-255aa",2,2,10,LONG_ERROR));
		Assert.assertEquals(-25, parseLong("aa-255aa",2,3,10,LONG_ERROR));

		Assert.assertEquals(0, parseLong("0",0,1, 16,LONG_ERROR));
		Assert.assertEquals(1, parseLong("1",0,1,16,LONG_ERROR));
		Assert.assertEquals(255, parseLong("FF",0,2,16,LONG_ERROR));


		Assert.assertEquals(LONG_ERROR, parseLong("-",0,1,10,LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, parseLong("-10",0,1,10,LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, parseLong("aa-10",2,1,10,LONG_ERROR));

		Assert.assertEquals(-255, parseLong("aa-255aa",2,-1,10,LONG_ERROR));
		Assert.assertEquals(255, parseLong("aa-255aa",3,-1,10,LONG_ERROR));
		Assert.assertEquals(55, parseLong("aa-255aa",4,-1,10,LONG_ERROR));
		Assert.assertEquals(5, parseLong("aa-255aa",5,-1,10,LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, parseLong("aa-255aa",6,-1,10,LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, parseLong("aa-aa",2,-1,10,LONG_ERROR));

		Assert.assertEquals(LONG_ERROR, parseLong("-",0,-1,10,LONG_ERROR));



		Uri uri = Uri.parse("content://auth/abc?param=123&param2=-255&param3=0");

		Assert.assertEquals(123, getIntParam(uri, "param",-1));
		Assert.assertEquals(-255, getIntParam(uri, "param2",-1));
		Assert.assertEquals(0, getIntParam(uri, "param3",-1));

		Assert.assertEquals(-1, getIntParam(uri, "param4",-1));

		Assert.assertEquals(123, getLongParam(uri, "param",-1));
		Assert.assertEquals(-255, getLongParam(uri, "param2",-1));
		Assert.assertEquals(0, getLongParam(uri, "param3",-1));

		Assert.assertEquals(-1, getLongParam(uri, "param4",-1));

		Assert.assertEquals(0, getPathSegmentAsId(0,"/"));
		Assert.assertEquals(111, getPathSegmentAsId(0,"/111"));
		Assert.assertEquals(111, getPathSegmentAsId(0,"/111/"));
		Assert.assertEquals(111, getPathSegmentAsId(0,"/111/222"));
		Assert.assertEquals(0, getPathSegmentAsId(0,"/111z/222"));
		Assert.assertEquals(0, getPathSegmentAsId(0,"/z111/222"));
		Assert.assertEquals(0, getPathSegmentAsId(0,"/1z11/222"));
		Assert.assertEquals(1111, getPathSegmentAsId(0,"/1111/222"));
		Assert.assertEquals(222, getPathSegmentAsId(1,"/111/222"));
		Assert.assertEquals(222, getPathSegmentAsId(1,"/111/222/"));
		Assert.assertEquals(222, getPathSegmentAsId(1,"/111/222/333"));
		Assert.assertEquals(0, getPathSegmentAsId(1,"/111/z222/333"));
		Assert.assertEquals(0, getPathSegmentAsId(1,"/111/222z/333"));


		Assert.assertEquals(null, extractIdToString("",0));
		Assert.assertEquals(null, extractIdToString("abc",0));
		Assert.assertEquals(null, extractIdToString("abc123",0));
		Assert.assertEquals("1", extractIdToString("abc/1", 4));
		Assert.assertEquals("12345667890", extractIdToString("abc/12345667890", 4));
		Assert.assertEquals("-12345667890", extractIdToString("abc/-12345667890", 4));
		Assert.assertEquals(null, extractIdToString("abc/--12345667890", 4));
		Assert.assertEquals(null, extractIdToString("abc/1a",4));
		Assert.assertEquals(null, extractIdToString("abc/-",4));
		Assert.assertEquals(null, extractIdToString("abc/--",4));

		Assert.assertEquals(LONG_ERROR, extractId("",0, LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, extractId("abc",0, LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, extractId("abc123",0, LONG_ERROR));
		Assert.assertEquals(1, extractId("abc/1", 4, LONG_ERROR));
		Assert.assertEquals(12345667890l, extractId("abc/12345667890", 4,LONG_ERROR));
		Assert.assertEquals(-12345667890l, extractId("abc/-12345667890", 4, LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, extractId("abc/--12345667890", 4, LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, extractId("abc/1a",4, LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, extractId("abc/-",4, LONG_ERROR));
		Assert.assertEquals(LONG_ERROR, extractId("abc/--",4, LONG_ERROR));




		Builder b = new Builder();
		Assert.assertEquals("", b.build().getEncodedPath()); // default

		lastIdToFragment(null, b);
		Assert.assertEquals("", b.build().getEncodedPath()); // no changes on fail

		lastIdToFragment("", b);
		Assert.assertEquals("", b.build().getEncodedPath()); // no changes on fail

		lastIdToFragment("a", b);
		Assert.assertEquals("", b.build().getEncodedPath()); // no changes on fail

		lastIdToFragment("a/b", b);
		Assert.assertEquals("", b.build().getEncodedPath()); // no changes on fail


		lastIdToFragment("1", b);
		Assert.assertEquals("", b.build().getEncodedPath());
		Assert.assertEquals("1", b.build().getEncodedFragment());

		lastIdToFragment("123456789", b);
		Assert.assertEquals("", b.build().getEncodedPath());
		Assert.assertEquals("123456789", b.build().getEncodedFragment());

		lastIdToFragment("1/2/", b);
		Assert.assertEquals("1", b.build().getEncodedPath());
		Assert.assertEquals("2", b.build().getEncodedFragment());

		lastIdToFragment("1/2/3", b);
		Assert.assertEquals("1/2", b.build().getEncodedPath());
		Assert.assertEquals("3", b.build().getEncodedFragment());

		lastIdToFragment("/1/2/3", b);
		Assert.assertEquals("/1/2", b.build().getEncodedPath());
		Assert.assertEquals("3", b.build().getEncodedFragment());

		lastIdToFragment("files/123", b);
		Assert.assertEquals("files", b.build().getEncodedPath());
		Assert.assertEquals("123", b.build().getEncodedFragment());

		lastIdToFragment("files/-123", b);
		Assert.assertEquals("files", b.build().getEncodedPath());
		Assert.assertEquals("-123", b.build().getEncodedFragment());

		lastIdToFragment("/files/-123", b);
		Assert.assertEquals("/files", b.build().getEncodedPath());
		Assert.assertEquals("-123", b.build().getEncodedFragment());

		b = new Builder();
		b.encodedPath("unmodified_path");
		b.encodedFragment("unmodified_fragment");
		lastIdToFragment("files/-", b); // parse error
		Assert.assertEquals("unmodified_path", b.build().getEncodedPath());
		Assert.assertEquals("unmodified_fragment", b.build().getEncodedFragment());

		lastIdToFragment("files/--", b); // parse error
		Assert.assertEquals("unmodified_path", b.build().getEncodedPath());
		Assert.assertEquals("unmodified_fragment", b.build().getEncodedFragment());

		lastIdToFragment("files/--5", b); // parse error
		Assert.assertEquals("unmodified_path", b.build().getEncodedPath());
		Assert.assertEquals("unmodified_fragment", b.build().getEncodedFragment());

		lastIdToFragment("files/5-5", b); // parse error
		Assert.assertEquals("unmodified_path", b.build().getEncodedPath());
		Assert.assertEquals("unmodified_fragment", b.build().getEncodedFragment());

		lastIdToFragment("files/-1", b);
		Assert.assertEquals("files", b.build().getEncodedPath());
		Assert.assertEquals("-1", b.build().getEncodedFragment());


		Assert.assertEquals(0, getLastPathSegmentAsId(""));
		Assert.assertEquals(0, getLastPathSegmentAsId("/"));
		Assert.assertEquals(0, getLastPathSegmentAsId("aa/aa"));
		Assert.assertEquals(0, getLastPathSegmentAsId("a"));
		Assert.assertEquals(0, getLastPathSegmentAsId("aaa"));
		Assert.assertEquals(123, getLastPathSegmentAsId("123"));
		Assert.assertEquals(1, getLastPathSegmentAsId("1"));
		Assert.assertEquals(-1, getLastPathSegmentAsId("-1"));
		Assert.assertEquals(-1, getLastPathSegmentAsId("/-1"));
		Assert.assertEquals(1, getLastPathSegmentAsId("/1"));
		Assert.assertEquals(1, getLastPathSegmentAsId("a/1"));
		Assert.assertEquals(1, getLastPathSegmentAsId("a/b/1"));
		Assert.assertEquals(0, getLastPathSegmentAsId("a/b1"));
		Assert.assertEquals(1234567890, getLastPathSegmentAsId("a/b/c/1234567890"));
		Assert.assertEquals(-1234567890, getLastPathSegmentAsId("a/b/c/-1234567890"));
		Assert.assertEquals(0, getLastPathSegmentAsId("a/b/c/-1/"));
		Assert.assertEquals(0, getLastPathSegmentAsId("a/b/c/1/"));


		Assert.assertEquals("", getPathSegment(0, ""));
		Assert.assertEquals(null, getPathSegment(1, ""));
		Assert.assertEquals(null, getPathSegment(0, (String) null));

		Assert.assertEquals("", getPathSegment(0, "/"));
		Assert.assertEquals(null, getPathSegment(1, "/"));

		Assert.assertEquals("z", getPathSegment(0, "/z/"));
		Assert.assertEquals("", getPathSegment(1, "/z/"));
		Assert.assertEquals(null, getPathSegment(2, "/z/"));

		Assert.assertEquals("z", getPathSegment(0, "/z"));
		Assert.assertEquals(null, getPathSegment(1, "/z"));

		Assert.assertEquals("zz11", getPathSegment(0, "/zz11/xx22/yy33/11"));
		Assert.assertEquals("xx22", getPathSegment(1, "/zz11/xx22/yy33/11"));
		Assert.assertEquals("yy33", getPathSegment(2, "/zz11/xx22/yy33/11"));
		Assert.assertEquals("11", getPathSegment(3, "/zz11/xx22/yy33/11"));
		Assert.assertEquals(null, getPathSegment(4, "/zz11/xx22/yy33/11"));
		Assert.assertEquals(null, getPathSegment(-1, "/zz11/xx22/yy33/11"));


		StringBuilder sb = new StringBuilder();
		buildWhereIN(sb, "_id", new long[0]);
		Assert.assertEquals("", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{0});
		Assert.assertEquals("", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{0,0,0});
		Assert.assertEquals("", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{0,0,0});
		Assert.assertEquals("", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3});
		Assert.assertEquals("_id IN(1,2,3)", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3}, 1, 1);
		Assert.assertEquals("_id IN(2)", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3}, 0, 2);
		Assert.assertEquals("_id IN(1,2)", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3}, 3, 3);
		Assert.assertEquals("", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3}, 0, 3);
		Assert.assertEquals("_id IN(1,2,3)", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3}, 1, 3);
		Assert.assertEquals("_id IN(2,3)", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3}, 1, 2);
		Assert.assertEquals("_id IN(2,3)", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3}, 1, 1);
		Assert.assertEquals("_id IN(2)", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3}, 1, 0);
		Assert.assertEquals("", sb.toString());
		sb.setLength(0);
		buildWhereIN(sb, "_id", new long[]{1,2,3}, -1, -1);
		Assert.assertEquals("", sb.toString());



		Assert.assertEquals("", getRawColName(""));
		Assert.assertEquals("", getRawColName("."));
		Assert.assertEquals("foo", getRawColName("foo"));
		Assert.assertEquals("foo", getRawColName("eee.foo"));
		Assert.assertEquals("foo", getRawColName("a.foo"));
		Assert.assertEquals("b", getRawColName("a.b"));
		Assert.assertEquals("", getRawColName("a."));
		Assert.assertEquals("b", getRawColName(".b"));
		Assert.assertEquals("foo", getRawColName(".foo"));
		Assert.assertEquals("", getRawColName("foo."));


		Assert.assertEquals(0, Uri.parse("content://auth/").getPathSegments().size());
		Assert.assertEquals(1, Uri.parse("content://auth/55").getPathSegments().size());
		Assert.assertEquals(1, Uri.parse("content://auth/55/").getPathSegments().size());

		Assert.assertEquals(0, getLastId(Uri.parse("content://auth/")));
		Assert.assertEquals(5, getLastId(Uri.parse("content://auth/5")));
		Assert.assertEquals(5, getLastId(Uri.parse("content://auth/5/")));
		Assert.assertEquals(55, getLastId(Uri.parse("content://auth/5/55")));
		Assert.assertEquals(-55, getLastId(Uri.parse("content://auth/5/-55")));
		Assert.assertEquals(0, getLastId(Uri.parse("content://auth/5/-")));



		boolean useId2Frag = true;

		Assert.assertNull(buildParentUri(Uri.parse("content://auth"), "files", null, useId2Frag));
		Assert.assertNull(buildParentUri(Uri.parse("content://auth/"), "files", null, useId2Frag));

		Assert.assertNull(buildParentUri(Uri.parse("content://auth/foo/bar"), "files", null, useId2Frag));
		Assert.assertNull(buildParentUri(Uri.parse("content://auth/foo/bar/"), "files", null, useId2Frag));

		Assert.assertEquals("content://auth", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/files/111"), "files", null, useId2Frag)).build().toString());
		Assert.assertEquals("content://auth/foo#111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/files"), "files", null, useId2Frag)).build().toString());
		Assert.assertEquals("content://auth/foo#111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/files/"), "files", null, useId2Frag)).build().toString());

		Assert.assertEquals("content://auth/foo/111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/files"), "files", null, !useId2Frag)).build().toString());
		Assert.assertEquals("content://auth/foo/111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/files/"), "files", null, !useId2Frag)).build().toString());

		Assert.assertEquals("content://auth/foo#111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/files/222"), "files", null, useId2Frag)).build().toString());
		Assert.assertEquals("content://auth/foo#111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/files/222/"), "files", null, useId2Frag)).build().toString());

		Assert.assertEquals("content://auth/foo/111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/files/222"), "files", null, !useId2Frag)).build().toString());
		Assert.assertEquals("content://auth/foo/111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/files/222/"), "files", null, !useId2Frag)).build().toString());




		Assert.assertNull(buildParentUri(Uri.parse("content://auth")));
		Assert.assertNull(buildParentUri(Uri.parse("content://auth/")));

		Assert.assertEquals("content://auth#111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/111"))).build().toString());

		Assert.assertEquals("content://auth/foo#111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111"))).build().toString());
		Assert.assertEquals("content://auth/foo#111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/"))).build().toString());

		Assert.assertEquals("content://auth/foo", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/bar"))).build().toString());
		Assert.assertEquals("content://auth/foo", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/bar/"))).build().toString());

		Assert.assertEquals("content://auth/foo/111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/bar"))).build().toString());
		Assert.assertEquals("content://auth/foo/111", Utils.nonNullOrThrow(buildParentUri(Uri.parse("content://auth/foo/111/bar/"))).build().toString());



		Uri u2c;
		Uri u2;


		u2c = Uri.parse("content://auth");
		u2 = lastIdToFragment(u2c);
		Assert.assertEquals(u2c, u2);

		u2c = Uri.parse("content://auth/");
		u2 = lastIdToFragment(u2c);
		Assert.assertEquals(u2c, u2);

		u2c = Uri.parse("content://auth/foo");
		u2 = lastIdToFragment(u2c);
		Assert.assertEquals(u2c, u2);

		u2c = Uri.parse("content://auth/foo/bar");
		u2 = lastIdToFragment(u2c);
		Assert.assertEquals(u2c, u2);

		u2c = Uri.parse("content://auth/foo/bar#123");
		u2 = lastIdToFragment(u2c);
		Assert.assertEquals(u2c, u2);


		// id to fragment

		Assert.assertEquals(Uri.parse("content://auth/foo/bar#123"), lastIdToFragment(Uri.parse("content://auth/foo/bar/123")));

		Assert.assertEquals(Uri.parse("content://auth#123"), lastIdToFragment(Uri.parse("content://auth/123#456")));



		Assert.assertFalse(getBooleanParam(Uri.parse("content://auth"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth"), "foo", true));
		Assert.assertFalse(getBooleanParam(Uri.parse("content://auth?foo="), "foo", false));
		Assert.assertFalse(getBooleanParam(Uri.parse("content://auth?foo=0"), "foo", false));
		Assert.assertFalse(getBooleanParam(Uri.parse("content://auth?foo=00"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=eee"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=t"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=tr"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=tru"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=true"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=1"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=f"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=fa"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=fal"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=fal"), "foo", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=fals"), "foo", false));
		Assert.assertFalse(getBooleanParam(Uri.parse("content://auth?foo=false"), "foo", false));

		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=fals&bar=1"), "bar", false));
		Assert.assertFalse(getBooleanParam(Uri.parse("content://auth?foo=false&bar=0"), "bar", false));
		Assert.assertFalse(getBooleanParam(Uri.parse("content://auth?foo=false&bar=false"), "bar", false));
		Assert.assertTrue(getBooleanParam(Uri.parse("content://auth?foo=false&bar=true"), "bar", false));




		Log.w(TAG, "DEBUG_TESTS OK");
	}
}
