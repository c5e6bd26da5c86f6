/*
 * Carries a dialog's toolbar flag and background colour resource id.
 */
package com.lanvobex.milk_debug.ui.dialogs

import androidx.annotation.ColorRes
import androidx.annotation.Keep

@Keep
class DialogParams (val toolbarEnabled: Boolean, @param:ColorRes val backgroundColorRes: Int)
