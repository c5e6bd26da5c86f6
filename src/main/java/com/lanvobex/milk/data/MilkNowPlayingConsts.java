/*
 * Defines int result codes for a move operation; the codes named for missing files, refusals or
 * locks are negative.
 */
package com.lanvobex.milk.data;

/**
 * Constants 
 */
public interface MilkNowPlayingConsts {
        public static final int MOVED = 0;
        public static final int MOVE_OK = 1;
        public static final int MOVE_NO_FILES = -1;
        public static final int MOVE_NO_SUCH_FILE = -5;
        public static final int MOVE_CANT_MOVE = -6;
        public static final int MOVE_DIDNT_MOVE_LOCKED = -7;
}
