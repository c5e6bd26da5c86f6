/*
 * A mutable row model for ListAdapter with a name, a selected flag and a highlighted flag.
 */
package com.lanvobex.milk_debug.ui

class ListItem(
    val name: String,
    var selected: Boolean = false,
    var highlighted: Boolean = false
)
