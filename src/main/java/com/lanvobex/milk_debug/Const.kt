/*
 * Declares one top-level constant holding the Android API level 29.
 */
package com.lanvobex.milk_debug

const val ANDROID_VER_WITH_PRIVATE_EXTERNAL_CACHE = 29
