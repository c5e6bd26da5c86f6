/*
 * Two sort directions, descending and ascending.
 */
package com.lanvobex.milk_debug.ui

enum class Order { DESCENDING, ASCENDING }
