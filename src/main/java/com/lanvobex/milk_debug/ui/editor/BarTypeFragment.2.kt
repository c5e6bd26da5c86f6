package com.lanvobex.milk_debug.ui.editor

/**
 * File-level default, so the value persists across fragment instances for the life of the process.
 */
private var lastType: Int = 6
