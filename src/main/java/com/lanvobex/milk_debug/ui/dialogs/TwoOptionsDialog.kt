/*
 * Shows a full-screen dialog with positive and negative buttons and reports the choice once
 * through onComplete. While it is open, the Context version hides the given fragment's view and
 * its activity's ad container and locks orientation. A shared completion lambda restores both
 * views, unlocks orientation and closes the dialog. The Fragment version passes itself in so that
 * its own view is hidden.
 */
package com.lanvobex.milk_debug.ui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ui.lockOrientation
import com.lanvobex.milk_debug.ui.unlockOrientation

fun Context.showTwoOptionsDialog(
	title: String? = null,
	message: String,
	backgroundColorRes: Int? = null,
	positiveString: String = this.getString(R.string.yes),
	negativeString: String = this.getString(R.string.no),
	fragment:Fragment? = null,
	onComplete: (Result) -> Unit,
) {
	fragment?.view?.visibility = View.INVISIBLE
	val ad = fragment?.activity?.findViewById<View>(com.powermilk.spectrumkit.R.id.view_ad_container)
	// Saved so that completion restores the ad container's earlier visibility rather than forcing
	// it to VISIBLE.
	val adVisibility = ad?.visibility
	ad?.visibility = View.GONE


	val dView = LayoutInflater.from(this).inflate(R.layout.dialog_two_options, null, false)
	if(backgroundColorRes != null) {
		// The value is a colour resource id; 0 removes the background.
		dView.findViewById<ConstraintLayout>(R.id.main).setBackgroundResource(backgroundColorRes)
	}
	val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_NoActionBar)
		.setView(dView)
		.create()

	dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


	(this as? Activity)?.lockOrientation()

	// Restores the hidden views, calls onComplete, then clears the dismiss listener so the
	// dismissal does not re-enter this lambda with CANCELED. When ad is null, the safe-call
	// assignment skips its right side, so the !! only runs if the ad container was found.
	val complete: (Result) -> Unit = { r ->
		fragment?.view?.visibility = View.VISIBLE
		ad?.visibility = adVisibility!!
		onComplete.invoke(r)
		dialog.setOnDismissListener(null)
		dialog.dismiss()

		(this as? Activity)?.unlockOrientation()
	}

	// view
	if (title == null) {
		dView.findViewById<LinearLayout>(R.id.view_toolbar).visibility = View.GONE
	}
	dView.findViewById<TextView>(R.id.text_title).apply {
		text = title
	}
	dView.findViewById<TextView>(R.id.text_message).text = message
	dView.findViewById<ImageView>(R.id.button_back).setOnClickListener {
		complete.invoke(Result.CANCELED)
	}
	dView.findViewById<TextView>(R.id.b_positive).apply {
		text = positiveString
	}
	dView.findViewById<TextView>(R.id.b_negative).apply {
		text = negativeString
	}

	dView.findViewById<TextView>(R.id.b_positive).setOnClickListener { complete.invoke(Result.POSITIVE) }
	dView.findViewById<TextView>(R.id.b_negative).setOnClickListener { complete.invoke(Result.NEGATIVE) }
	// Any dismissal not made through a button counts as CANCELED.
	dialog.setOnDismissListener { complete.invoke(Result.CANCELED)}

	dialog.show()

	// Posted to run after show attaches dView, then sized to the activity root view; other
	// contexts keep the inflated size.
	dView.post {
		Log.d("dView_TAG", "dview: ${dView}")
		(this as? Activity)?.findViewById<View>(android.R.id.content)?.rootView?.let { rootView ->

			val lp = dView.layoutParams
			lp.height = rootView.height
			lp.width = rootView.width

			dView.layoutParams = lp
		}
	}
}

fun Fragment.showTwoOptionsDialog(
	title: String? = null,
	message: String,
	backgroundColorRes: Int? = null,
	positiveString: String = "YES",
	negativeString: String = "NO",
	onComplete: (Result) -> Unit
) {
	// Passes this fragment so its view is hidden while the dialog is shown; with no context,
	// nothing happens and onComplete is never called.
	context?.showTwoOptionsDialog(title, message, backgroundColorRes, positiveString, negativeString, this, onComplete)
}
