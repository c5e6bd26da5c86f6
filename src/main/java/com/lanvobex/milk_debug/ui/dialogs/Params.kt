/*
 * Holds optional background and title bar visibility values, both unset by default.
 */
package com.lanvobex.milk_debug.ui.dialogs

class Params {
	var background: Int? = null
	var titleBarVisibility: Int? = null
}
