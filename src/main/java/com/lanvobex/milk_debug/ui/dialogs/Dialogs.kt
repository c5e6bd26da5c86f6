/*
 * Builds a non-cancelable dialog on a transparent background that holds only a centred spinner,
 * for use as a blocking loader. The Fragment version returns null when the fragment has no
 * context.
 */
package com.lanvobex.milk_debug.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

fun Fragment.createLoader(): AlertDialog? {
    return context?.createLoader()
}

fun Context.createLoader(): AlertDialog {
    val alert = AlertDialog.Builder(this)

    val frameLayout = FrameLayout(this)
    val progressBar = ProgressBar(this)
    // These are raw pixels, not dp, so the spinner's size depends on screen density.
    val params = FrameLayout.LayoutParams(200, 200, Gravity.CENTER)
    progressBar.layoutParams = params
    frameLayout.addView(progressBar)

    val dialog = alert.setView(frameLayout)
        .setCancelable(false)
        .create()
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    return dialog
}
