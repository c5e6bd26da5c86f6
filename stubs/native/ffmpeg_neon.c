/* Stand-in for libffmpeg_neon.so: the app loads it at start; nothing of it is called. */
