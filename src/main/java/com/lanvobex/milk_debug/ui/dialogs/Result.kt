/*
 * Dialog outcome; CANCELED covers the back button and other dismissals.
 */
package com.lanvobex.milk_debug.ui.dialogs

enum class Result {
	POSITIVE,
	NEGATIVE,
	CANCELED
}
