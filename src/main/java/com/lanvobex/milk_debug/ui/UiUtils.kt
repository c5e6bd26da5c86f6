package com.lanvobex.milk_debug.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Detaches the fragment and, once that has run, attaches it again, so its view is built anew:
 * detach and attach run together would keep the old view. Plain commits, as it runs from inside
 * another transaction's runOnCommit.
 */
fun reattachFragment(activity: FragmentActivity, fragment: Fragment) {
    val manager = activity.supportFragmentManager
    manager.beginTransaction().detach(fragment).runOnCommit {
        manager.beginTransaction().attach(fragment).commit()
    }.commit()
}

/**
 * Uses the system display metrics, so no context is needed. For example, 8dp at density 2.0 gives
 * 16px.
 */
fun dpToPx(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics)

fun View.hideSoftKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Before the view is attached its windowToken is null and no keyboard is hidden.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Legacy mode separates block elements with blank lines.
 */
fun String.fromHtml(): Spanned = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)

/** Keeps the orientation the screen has now until unlockOrientation. */
fun Activity.lockOrientation() {
    // The sensor variants still allow turning between the two sides of the kept orientation.
    requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
}

fun Activity.unlockOrientation() {
    // Gives orientation back to the system default.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

/** A seek bar is tinted, a text takes the colour as its text colour, other views as background tint. */
fun View.setThemeColor(color: Int) {
    val tint = ColorStateList.valueOf(color)
    when (this) {
        is SeekBar -> {
            progressTintList = tint
            thumbTintList = tint
        }
        is TextView -> setTextColor(color)
        else -> ViewCompat.setBackgroundTintList(this, tint)
    }
}
