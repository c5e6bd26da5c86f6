/*
 * Base type for a named track with an optional uri, empty by default.
 */
package com.lanvobex.milk_debug.data

open class SoundTrack (val name: String, val uri: String = "") {

}
