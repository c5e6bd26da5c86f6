/*
 * Contract for an activity whose title can be set from a string.
 */
package com.lanvobex.milk_debug.ui.interfaces

interface ParentActivity {

    fun setTitle(title: String)
}
