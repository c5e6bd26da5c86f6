/*
 * Lets a fragment supply its own toolbar view to the hosting activity.
 */
package com.lanvobex.milk_debug.ui.interfaces

import android.view.View

interface FragmentWithToolbar {

    fun getToolbarView(): View?
}
