/*
 * Maps URI paths to an integer code and a caller-chosen object using a tree in which each node
 * matches one '/'-separated path segment, either by exact text, as a number (digits with an
 * optional leading '-'), or as any text. addURI walks the tree from the root, reusing children
 * whose segment text is equal and creating the rest, and stamps the code and object on the node
 * where the path ends. Lookups by path, Uri or segment list walk the same tree segment by segment,
 * taking the first child that accepts each segment. matchForMatcher(int) searches the tree depth
 * first for a node by its code. Nodes created on the way to a deeper path keep code -1 and a null
 * object until some path ends on them.
 */
package com.lanvobex.utils;

import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

/**
 * The class is both the tree and each of its nodes: the instance built with the public constructor
 * is the root, and every child is another instance reachable through mChildren.
 */
@SuppressWarnings("WeakerAccess")
public final class FastUriMatcher<T> implements ReadOnlyMatcher<T> {

	public static final boolean DEBUG_STATS = false;

	private static final String TAG = "FastUriMatcher";
	private static final boolean LOG = false;
	private static final boolean DEBUG_TESTS = false;
	private static final boolean DEBUG_CHECKS = false;

	/** Returned by {@link #match} when there is no match */
	public static final int NO_MATCH = -1;

	/** Type of the root node, also the code of intermediate nodes */
	private static final int ROOT = -1;
	/** Node type that matches the exact segment text */
	private static final int EXACT = 0;
	/** Node type that matches a segment of digits, optionally starting with '-' */
	private static final int NUMBER = 1;
	/** Node type that matches any segment */
	private static final int TEXT = 2;


	/**
	 * The segment of this node is mPath.substring(mStart, mEnd).<br/>
	 * Nodes created by addURI share the path string passed to it instead of holding their own segment copies.
	 */
	private final String mPath;
	/**
	 * mStart and mEnd are offsets into mPath, so a node added by addURI holds no string of its
	 * own; the root uses 0 and 0, an empty segment.
	 */
	private final int mStart;
	private final int mEnd;

	/**
	 * mObject and mCode are the only node fields that change after construction: an intermediate
	 * node gets them when a later, shorter path ends on it.
	 */
	private T mObject;
	private int mCode;

	/** The node type: {@link #ROOT}, {@link #EXACT}, {@link #NUMBER} or {@link #TEXT}. */
	private final int mWhich;

	/** Children FastUriMatcher, or null if there are no children. */
	private Array<FastUriMatcher<T>> mChildren;

	/** Creates the root node of the URI tree. */
	public FastUriMatcher(int v, T object) {
		// Unlike other nodes, which get a children array only when their first child is added, the
		// root always has one; its code is whatever the caller passes, not the intermediate
		// marker.
		this(v, object, ROOT, "", 0, 0);
		mChildren = new Array<>(true, 1, FastUriMatcher.class);
	}

	public @Override String toString() {
		return super.toString()+" mPath="+mPath+" mOffset="+mStart+" mEnd="+mEnd+" mWhich="+mWhich+" mCode="+mCode+
				" mObject="+mObject+" subpath=" + mPath.substring(mStart, mEnd);
	}

	/**
	 * Allocates a new substring on every call, which the segment-list lookup pays once for each
	 * exact child it compares.
	 */
	@SuppressWarnings({ "UnusedDeclaration", "JavaDoc" }) private String debugGetText() {
		return mPath.substring(mStart, mEnd);
	}

	/**
	 * For a node that only lies on the way to deeper paths this returns -1, the same value as
	 * NO_MATCH.
	 */
	public @Override int getMatch() {
		return mCode;
	}

	public @Override T getObject() {
		return mObject;
	}

	/** Builds a tree node. */
	private FastUriMatcher(int code, T obj, int which, String path, int start, int end) {
		mPath = path;
		mStart = start;
		mEnd = end;
		mCode = code;
		mWhich = which;
		mObject = obj;
	}


	/** Adds a URI mapping to the given code and object. Older variant which splits the path into separate strings. */
	@Deprecated
	void addURIOld(String authority, String path, int code, T object) {
		// Rejecting negative codes keeps them from colliding with -1, the code intermediate nodes
		// carry; zero passes this check.
		if(code < 0) {
			throw new IllegalArgumentException("code " + code + " is invalid: it must be positive");
		}

		String[] tokens = null;
		if(path != null) {
			// Only one leading slash is stripped, and String.split drops trailing empty strings,
			// so "a/b/" gives two tokens while "a//b" gives an empty middle token. A null path
			// adds nothing.
			if(path.length() > 0 && path.charAt(0) == '/') {
				path = path.substring(1);
			}
			tokens = path.split("/");
		}

		int numTokens = tokens == null ? 0 : tokens.length;
		FastUriMatcher<T> node = this;
		for(int i = 0; i < numTokens; i++) {
			String token = tokens[i];
			boolean alreadyHas = false;
			Array<FastUriMatcher<T>> ourChildren = node.mChildren;
			if(ourChildren != null) {
				int numChildren = ourChildren.size();
				for(int j = 0; j < numChildren; j++) {
					FastUriMatcher<T> other = Utils.nonNullAny(ourChildren.items[j]);
					// Only segment text is compared, not node type, so a "#" token reuses an
					// existing NUMBER child whose text is "#".
					if(token.length() == other.mEnd - other.mStart &&
						token.regionMatches(0, other.mPath, other.mStart, token.length())) {
						alreadyHas = true;
						node = other;
						break;
					}
				}
			}

			boolean isLast = i == numTokens - 1;

			if(!alreadyHas) {
				int which = EXACT;
				if(token.equals("#")) {
					which = NUMBER;
				} else if(token.equals("*")) {
					which = TEXT;
				}

				FastUriMatcher<T> next;
				if(isLast) {
					// Each node here holds its own token string with offsets 0 to its length,
					// unlike addURI, which shares the whole path.
					next = new FastUriMatcher<>(code, object, which, token, 0, token.length());
				} else {
					next = new FastUriMatcher<>(ROOT, null, which, token, 0, token.length());
				}

				if(ourChildren == null) {
					ourChildren = new Array<FastUriMatcher<T>>(true, 1, FastUriMatcher.class);
					node.mChildren = ourChildren;
				}
				ourChildren.add(next);
				node = next;
			} else if(isLast && node.mCode == ROOT) {
				node.mCode = code;
				node.mObject = object;
			}
		}
	}

	/**
	 * Creates a FastUriMatcher mapping a URI to a constant value. Its object can be later retrieved with {@link #matchForObject(android.net.Uri)}, and
	 * the code of the matched node with {@link com.lanvobex.utils.ReadOnlyMatcher#getMatch()}.
	 *
	 * <p>Users must NOT pass in dynamically built FastUriMatcher, since that
	 * results in extra memory usage
	 *
	 * <pre>
	 * 	 FastUriMatcher<KEY> rootMatcher = new FastUriMatcher<KEY>(ROOT, null);
	 *
	 * 	 rootMatcher.addURI(null, lotsOfUris.get(i), key.code, key);
	 *	 ...
	 *
	 *   KEY key = rootMatcher.matchForObject(uri)
	 * 	 </pre>
	 */
	public void addURI(@SuppressWarnings("SameParameterValue") String authority, String path, int code, T object) {
		// Same code rule as addURIOld; a null path throws on the length() call just below.
		if(code < 0) {
			throw new IllegalArgumentException("code " + code + " is invalid: it must be positive");
		}

		int wholeLen = path.length();

		int prev = 0;
		// Only one leading slash is skipped: for "//a" the first segment is the empty text between
		// the two slashes.
		int idx = path.indexOf('/', 0);
		if(idx == 0) {
			prev = 1;
			idx = path.indexOf('/', prev);
		}
		// With no slash left, the segment runs to the end of the string, e.g. "artists" gives the
		// single segment 0..7.
		if(idx < 0) {
			idx = wholeLen;
		}

		FastUriMatcher<T> node = this;

		while(true) {
			int thisIdx = idx;
			int numSegment = thisIdx - prev;
			// When a child with the same segment text exists, it is reused and keeps its earlier
			// code and object, even when this segment is the last one. Re-adding a path therefore
			// does not replace its mapping; an intermediate node that a shorter path ends on takes
			// that path's code and object below.
			boolean alreadyHas = false;
			Array<FastUriMatcher<T>> ourChildren = node.mChildren;
			if(ourChildren != null) {
				int numChildren = ourChildren.size();
				for(int j = 0; j < numChildren; j++) {
					FastUriMatcher<T> other = Utils.nonNullAny(ourChildren.items[j]);
					// Lengths are compared first so regionMatches runs only for candidates of
					// equal size.
					if(numSegment == other.mEnd - other.mStart) {
						if(path.regionMatches(prev, other.mPath, other.mStart, numSegment)) {
							alreadyHas = true;
							node = other;
							break;
						}
					}
				}
			}

			// A single trailing slash ends the path: for "a/b/" (length 4) segment "b" ends at
			// index 3, and 3 >= 3 stops here; for "a/b" it ends at 3, and 3 >= 2.
			boolean isLast = idx >= wholeLen - 1;


			if(!alreadyHas) {
				int which = EXACT;
				// The wildcard types come only from a segment that is exactly one character, so
				// "#5" or "**" become EXACT nodes.
				if(numSegment == 1) {
					char ch = path.charAt(prev);
					if(ch == '#') {
						which = NUMBER;
					} else if(ch == '*') {
						which = TEXT;
					}
				}

				FastUriMatcher<T> next;
				if(isLast) {
					// The new node keeps a reference to the whole path string plus this segment's
					// offsets, e.g. "artists/#" with 8..9 for "#".
					next = new FastUriMatcher<>(code, object, which, path, prev, thisIdx);
				} else {
					next = new FastUriMatcher<>(ROOT, null, which, path, prev, thisIdx);
				}

				if(ourChildren == null) {
					ourChildren = new Array<FastUriMatcher<T>>(true, 1, FastUriMatcher.class);
					node.mChildren = ourChildren;
				}
				ourChildren.add(next);
				node = next;
			} else if(isLast && node.mCode == ROOT) {
				node.mCode = code;
				node.mObject = object;
			}

			if(isLast) {
				break;
			}

			// Moves past the slash that ended the current segment; a missing next slash makes the
			// rest of the string the final segment.
			prev = idx + 1;
			idx = path.indexOf('/', prev);
			if(idx < 0) {
				idx = wholeLen;
			}
		}
	}

    /**
     * Pre-order depth-first search: the node itself is checked before its children, and children
     * are searched in insertion order, so the first node found with the code wins. Passing -1
     * finds an intermediate node if one exists.
     */
    public FastUriMatcher<T> matchForMatcher(int code) {
		if(mCode == code) {
			return this;
		}
		Array<FastUriMatcher<T>> ourChildren = this.mChildren;
		if(ourChildren != null) {
			// Null slots in the children array are skipped rather than dereferenced.
			for(int i = 0; i < ourChildren.size; i++) {
				FastUriMatcher<T> other = ourChildren.items[i];
				if(other == null) {
					continue;
				}

				other = other.matchForMatcher(code);
				if(other != null) {
					return other;
				}
			}
		}
		return null;
	}

    
	/**
	 * Try to match against the path in a url.
	 *
	 * @param uri The url whose path we will match against.
	 *
	 * @return The code for the matched node (added using addURI),
	 * or -1 if there is no matched node.
	 */
	public int match(Uri uri) {
		FastUriMatcher<T> matcher = matchForMatcher(uri);
		if(matcher != null) {
			return matcher.mCode;
		}
		return NO_MATCH;
	}

	/** Returns the object that was passed to {@link #addURI}, or null if no match. */
	public T matchForObject(Uri uri) {
		// A path stopping on an intermediate node yields null here as well, since such nodes hold
		// no object.
		FastUriMatcher<T> matcher = matchForMatcher(uri);
		if(matcher != null) {
			return matcher.mObject;
		}
		return null;
	}

    /**
     * The encoded path is matched as is, so percent-escapes in a segment are compared in their
     * escaped form; a Uri without a path gives null, which the String overload treats as the root.
     */
    public FastUriMatcher<T> matchForMatcher(Uri uri) {
		return matchForMatcher(uri.getEncodedPath());
	}
 
	/**
	 * Try to match against the path segments of a url.
	 *
	 * @param pathSegments The path segments we will match against.
	 *
	 * @return The Matcher for the matched node (added using {@link #addURI(String, String, int, T)},
	 * or null if there is no matched node.
	 * @deprecated 'host' unused, creates a brand new String each time, slow. DO NOT USE
	 */
	@Deprecated
	public FastUriMatcher<T> matchForMatcher(String host, List<String> pathSegments) {
		// Walks one tree level per list element, so the result is the node reached after the last
		// element; an empty list returns this node.
		int numTokens = pathSegments.size();
		FastUriMatcher<T> node = this;
		for(int i = 0; i < numTokens; i++) {
			String token = pathSegments.get(i);
			FastUriMatcher<T> matchingNode = null;
			Array<FastUriMatcher<T>> ourChildren = node.mChildren;
			if(ourChildren != null) {
				int numChildren = ourChildren.size();
				for(int k = 0; k < numChildren; k++) {
					FastUriMatcher<T> other = Utils.nonNullAny(ourChildren.items[k]);

					if(other.mWhich == EXACT) {
						// Exact children compare the whole token against a fresh substring of the
						// node's segment.
						if(other.debugGetText().equals(token)) {
							matchingNode = other;
							break;
						}
					} else if(other.mWhich == NUMBER) {
						int strLen = token.length();
						boolean isNumber = true;
						for(int j = 0; j < strLen; j++) {
							char ch = token.charAt(j);
							// A '-' is accepted only as the first character, so "-5" passes and
							// "5-" does not; an empty token, or "-" alone, also passes because
							// nothing in it is rejected.
							if(!((ch >= '0' && ch <= '9') || (j == 0 && ch == '-'))) {
								isNumber = false;
								break;
							}
						}
						if(isNumber) {
							matchingNode = other;
							break;
						}
					} else if(other.mWhich == TEXT) {
						// A TEXT child accepts any token, so it takes every segment that an
						// earlier sibling in the list did not.
						matchingNode = other;
						break;
					}
				}
			}

			if(matchingNode == null) {
				return null;
			}
			node = matchingNode;
		}
		return node;
	}

    /**
	 * Try to match against the path in a url.
	 *
	 * @param path The url path that will be matched against.
	 *
	 * @return The Matcher for the matched node (added using {@link #addURI(String, String, int, T)},
     * 	 or null if there is no matched node.
	 */
	public FastUriMatcher<T> matchForMatcher(final String path) {
		// Null, "" and "/" all resolve to the node this is called on, which for the tree's root
		// yields the code and object given to the constructor.
		if(path == null) {
			return this;
		}
		int pathLen = path.length();
		if(pathLen == 0 || pathLen == 1 && path.charAt(0) == '/') {
			return this;
		}

		int start = 0;
		// Every leading slash is skipped, not just one, so "///artists" starts the first segment
		// at index 3; a path made only of slashes returns this node.
		while(start < pathLen && path.charAt(start) == '/') {
			start++;
		}
		if(start >= pathLen) {
			return this;
		}

		int end = path.indexOf('/', start);
		if(end < 0) {
			end = pathLen;
		}

		FastUriMatcher<T> node = this;

		while(true) {
			FastUriMatcher<T> matchingNode = null;
			Array<FastUriMatcher<T>> ourChildren = node.mChildren;
			if(ourChildren != null) {
				int numChildren = ourChildren.size;
				// Children are tried in the order they were added and the first that accepts the
				// segment wins, so the order of addURI calls decides between an exact child and a
				// wildcard sibling that both accept a segment.
				for(int k = 0; k < numChildren; k++) {
					FastUriMatcher<T> other = Utils.nonNullAny(ourChildren.items[k]);

					if(other.mWhich == EXACT) {
						// Matching is done in place against the shared path string through
						// offsets, so no substring is created per segment.
						int segmentLen = end - start;
						if(segmentLen == other.mEnd - other.mStart &&
								path.regionMatches(start, other.mPath, other.mStart, segmentLen)) {
							matchingNode = other;
							break;
						}
					} else if(other.mWhich == NUMBER) {
						boolean isNumber = true;
						for(int i = start; i < end; i++) {
							char ch = path.charAt(i);
							// Same number rule as the list variant, with the '-' allowed only at
							// the segment's first index, start.
							if(!((ch >= '0' && ch <= '9') || (i == start && ch == '-'))) {
								isNumber = false;
								break;
							}
						}
						if(isNumber) {
							matchingNode = other;
							break;
						}
					} else if(other.mWhich == TEXT) {
						matchingNode = other;
						break;
					}
				}
			}

			// Fails as soon as a segment finds no accepting child, which includes reaching a node
			// with no children while path remains, e.g. "long/path/here/aaa".
			if(matchingNode == null) {
				return null;
			}
			node = matchingNode;

			// The walk stops when the segment ends at the last or second-to-last index: for
			// "/artists/5/" (length 11), "5" ends at 10 and 10 >= 10 returns the NUMBER node, so
			// one trailing slash is ignored.
			if(end >= pathLen - 1) {
				return node;
			} else {
				start = end + 1;
				end = path.indexOf('/', start);
				if(end < 0) {
					end = pathLen;
				}
			}
		}

	}

    /**
     * Self-checks run with junit Assert, building a sample tree and asserting code and object
     * lookups, root handling of empty and slash-only paths, numeric and wildcard segments, and
     * paths that stop part way.
     */
    private static void debugTests() {
		Log.e(TAG, "DEBUG_TESTS");

		final String authority = "some.authority";

		// This local ROOT shadows the class constant, so the root here is built with code 0 and
		// matchForMatcher(ROOT) finds the root itself on its first check.
		int ROOT = 0;
		int ARTISTS = 1;
		int ARTISTS_ID = 2;
		int ARTISTS_ID_FILES = 3;
		int ARTISTS_ID_FILES_ID = 4;
		int ALBUMS = 11;
		int ALBUMS_ID = 12;
		int ALBUMS_ID_FILES = 13;
		int ALBUMS_ID_FILES_ID = 14;

		int ANY = 101;
		int ANY_SUB = 102;

		int LONG_PATH_HERE = 200;

		FastUriMatcher<String> matcher = new FastUriMatcher<>(ROOT, "ROOT");
		matcher.addURI(authority, "artists", ARTISTS, "ARTISTS");
		matcher.addURI(authority, "artists/#", ARTISTS_ID, "ARTISTS_ID");
		matcher.addURI(authority, "artists/#/files", ARTISTS_ID_FILES, "ARTISTS_ID_FILES");
		matcher.addURI(authority, "artists/#/files/#", ARTISTS_ID_FILES_ID, "ARTISTS_ID_FILES_ID");
		matcher.addURI(authority, "albums", ALBUMS, "ALBUMS");
		matcher.addURI(authority, "albums/#", ALBUMS_ID, "ALBUMS_ID");
		matcher.addURI(authority, "albums/#/files", ALBUMS_ID_FILES, "ALBUMS_ID_FILES");
		matcher.addURI(authority, "albums/#/files/#", ALBUMS_ID_FILES_ID, "ALBUMS_ID_FILES_ID");
		matcher.addURI(authority, "any/*", ANY, "ANY");
		matcher.addURI(authority, "any/*/sub", ANY_SUB, "ANY_SUB");
		matcher.addURI(authority, "long/path/here", LONG_PATH_HERE, "LONG_PATH_HERE");

		FastUriMatcher<String> result = matcher.matchForMatcher(ROOT);
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		result = matcher.matchForMatcher(ARTISTS);
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS, result.mCode);
		Assert.assertEquals("ARTISTS", result.mObject);

		// no match
		Assert.assertNull(matcher.matchForMatcher(5));

		result = matcher.matchForMatcher(ANY);
		Assert.assertNotNull(result);
		Assert.assertEquals(ANY, result.mCode);
		Assert.assertEquals("ANY", result.mObject);

		result = matcher.matchForMatcher(ANY_SUB);
		Assert.assertNotNull(result);
		Assert.assertEquals(ANY_SUB, result.mCode);
		Assert.assertEquals("ANY_SUB", result.mObject);

		result = matcher.matchForMatcher(LONG_PATH_HERE);
		Assert.assertNotNull(result);
		Assert.assertEquals(LONG_PATH_HERE, result.mCode);
		Assert.assertEquals("LONG_PATH_HERE", result.mObject);

		result = matcher.matchForMatcher("");
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		String path = Uri.parse("content://" + authority).getEncodedPath();
		result = matcher.matchForMatcher(path);
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		path = Uri.parse("content://" + authority + "/").getEncodedPath();
		result = matcher.matchForMatcher(path);
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		path = Uri.parse("content://" + authority + "//").getEncodedPath();
		result = matcher.matchForMatcher(path);
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		path = Uri.parse("content://" + authority + "///").getEncodedPath();
		result = matcher.matchForMatcher(path);
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		path = Uri.parse("content://" + authority + "/").getEncodedPath();
		result = matcher.matchForMatcher(path);
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		// A segment list with "unknown" finds no exact child at the root, and no wildcard child
		// sits there, so the lookup fails.
		Assert.assertNull(matcher.matchForMatcher(authority, Utils.nonNullAny(Arrays.asList("unknown"))));
		result = matcher.matchForMatcher("unknown");
		Assert.assertNull(result);
		result = matcher.matchForMatcher("/unknown");
		Assert.assertNull(result);
		result = matcher.matchForMatcher("/unknown/");
		Assert.assertNull(result);
		result = matcher.matchForMatcher("unknown/");
		Assert.assertNull(result);

		result = matcher.matchForMatcher("/");
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		result = matcher.matchForMatcher("//");
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		result = matcher.matchForMatcher("///");
		Assert.assertNotNull(result);
		Assert.assertEquals(ROOT, result.mCode);
		Assert.assertEquals("ROOT", result.mObject);

		result = matcher.matchForMatcher("artists");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS, result.mCode);
		Assert.assertEquals("ARTISTS", result.mObject);

		result = matcher.matchForMatcher("/artists");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS, result.mCode);
		Assert.assertEquals("ARTISTS", result.mObject);

		result = matcher.matchForMatcher("//artists");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS, result.mCode);
		Assert.assertEquals("ARTISTS", result.mObject);

		result = matcher.matchForMatcher("///artists");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS, result.mCode);
		Assert.assertEquals("ARTISTS", result.mObject);

		result = matcher.matchForMatcher("artists/");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS, result.mCode);
		Assert.assertEquals("ARTISTS", result.mObject);

		result = matcher.matchForMatcher("/artists/");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS, result.mCode);
		Assert.assertEquals("ARTISTS", result.mObject);


		result = matcher.matchForMatcher("artists/5");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS_ID, result.mCode);
		Assert.assertEquals("ARTISTS_ID", result.mObject);

		result = matcher.matchForMatcher("/artists/5");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS_ID, result.mCode);
		Assert.assertEquals("ARTISTS_ID", result.mObject);

		result = matcher.matchForMatcher("artists/5/");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS_ID, result.mCode);
		Assert.assertEquals("ARTISTS_ID", result.mObject);

		result = matcher.matchForMatcher("/artists/5/");
		Assert.assertNotNull(result);
		Assert.assertEquals(ARTISTS_ID, result.mCode);
		Assert.assertEquals("ARTISTS_ID", result.mObject);
		// "artistsX" differs in length from "artists", so the exact comparison rejects it before
		// regionMatches.
		Assert.assertNull(matcher.matchForMatcher("artistsX"));


		path = "artists/5/files";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ARTISTS_ID_FILES", result.mObject);

		path = "/artists/5/files";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ARTISTS_ID_FILES", result.mObject);

		path = "artists/5/files/";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ARTISTS_ID_FILES", result.mObject);

		path = "/artists/5/files/";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ARTISTS_ID_FILES", result.mObject);

		path = "artists/5/files/55";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ARTISTS_ID_FILES_ID", result.mObject);

		path = "/artists/-5/files/55";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ARTISTS_ID_FILES_ID", result.mObject);

		path = "artists/5/files/55";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ARTISTS_ID_FILES_ID", result.mObject);

		path = "/artists/5/files/-55";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ARTISTS_ID_FILES_ID", result.mObject);

		result = Utils.nonNullOrThrow(matcher.matchForMatcher("albums"));
		Assert.assertEquals("ALBUMS", result.mObject);

		result = Utils.nonNullOrThrow(matcher.matchForMatcher("albums/5"));
		Assert.assertEquals("ALBUMS_ID", result.mObject);

		result = Utils.nonNullOrThrow(matcher.matchForMatcher("albums/-5/"));
		Assert.assertEquals("ALBUMS_ID", result.mObject);

		path = "albums/5/files";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ALBUMS_ID_FILES", result.mObject);

		path = "/albums/5/files";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ALBUMS_ID_FILES", result.mObject);

		path = "albums/5/files/";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ALBUMS_ID_FILES", result.mObject);

		path = "/albums/5/files/";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ALBUMS_ID_FILES", result.mObject);

		path = "albums/5/files/55";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ALBUMS_ID_FILES_ID", result.mObject);

		path = "/albums/-5/files/55";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ALBUMS_ID_FILES_ID", result.mObject);

		path = "albums/5/files/55";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ALBUMS_ID_FILES_ID", result.mObject);

		path = "/albums/5/files/-55";
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(path));
		Assert.assertEquals("ALBUMS_ID_FILES_ID", result.mObject);


		// "long" and "long/path" reach intermediate nodes that no added path ended on, so lookups
		// succeed but carry a null object.
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(authority, Utils.nonNullAny(Arrays.asList("long"))));
		Assert.assertNull(result.mObject);
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(authority, Utils.nonNullAny(Arrays.asList("long", "path"))));
		Assert.assertNull(result.mObject);
		result = matcher.matchForMatcher(authority, Utils.nonNullAny(Arrays.asList("long", "path", "aaa")));
		Assert.assertNull(result);
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(authority, Utils.nonNullAny(Arrays.asList("long", "path", "here"))));
		Assert.assertEquals("LONG_PATH_HERE", result.mObject);
		result = matcher.matchForMatcher(authority, Utils.nonNullAny(Arrays.asList("long", "path", "here", "aaa")));
		Assert.assertNull(result);

		result = Utils.nonNullOrThrow(matcher.matchForMatcher("long"));
		Assert.assertNull(result.mObject);
		result = Utils.nonNullOrThrow(matcher.matchForMatcher("long/path"));
		Assert.assertNull(result.mObject);
		result = matcher.matchForMatcher("long/path/aaa");
		Assert.assertNull(result);
		result = Utils.nonNullOrThrow(matcher.matchForMatcher("long/path/here"));
		Assert.assertEquals("LONG_PATH_HERE", result.mObject);
		result = matcher.matchForMatcher("long/path/here/aaa");
		Assert.assertNull(result);


		// partials
		result = Utils.nonNullOrThrow(matcher.matchForMatcher(authority, Utils.nonNullAny(Arrays.asList("any"))));
		// "any" alone stops on the intermediate node above the "*" child, hence a non-null node
		// with a null object.
		Assert.assertNull(result.mObject);
		result = Utils.nonNullOrThrow(matcher.matchForMatcher("any"));
		Assert.assertNull(result.mObject);

		result = Utils.nonNullOrThrow(matcher.matchForMatcher("any/a"));
		Assert.assertEquals("ANY", result.mObject);
		result = Utils.nonNullOrThrow(matcher.matchForMatcher("any/a/"));
		Assert.assertEquals("ANY", result.mObject);
		result = Utils.nonNullOrThrow(matcher.matchForMatcher("/any/a"));
		Assert.assertEquals("ANY", result.mObject);
		result = Utils.nonNullOrThrow(matcher.matchForMatcher("/any/a/"));
		Assert.assertEquals("ANY", result.mObject);

		result = Utils.nonNullOrThrow(matcher.matchForMatcher("any/foo"));
		Assert.assertEquals("ANY", result.mObject);
		// "555" is taken by the "*" node, but its only child is the exact "sub", which rejects
		// "bbb".
		result = matcher.matchForMatcher("any/555/bbb");
		Assert.assertNull(result);

		Log.w(TAG, "DEBUG_TESTS Done");
	}

// -------------------- Debug stats ---------------------

	public static int sDebugNodesCount;
	public static int sDebugBytesCount;

}
