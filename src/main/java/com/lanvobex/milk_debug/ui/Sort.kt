/*
 * Sets the saved-file list order: by name, or the storage's default.
 */
package com.lanvobex.milk_debug.ui

enum class Sort {
    BY_NAME, DEFAULT
}
