/*
 * Shows a full-screen dialog with a single confirm button and reports the user's choice once
 * through onComplete as a Result. The Context version builds the dialog and locks orientation
 * while it is open. It sends the back button, the positive button and any other dismissal through
 * one completion lambda, which also unlocks orientation. The Fragment version forwards to it
 * through its context.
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
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ui.lockOrientation
import com.lanvobex.milk_debug.ui.unlockOrientation

fun Context.showOneOptionsDialog(
	title: String,
	message: String,
	positiveString: String = this.getString(R.string.yes),
	onComplete: (Result) -> Unit,
) {

	val dView = LayoutInflater.from(this).inflate(R.layout.dialog_one_option, null, false)

	val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_NoActionBar)
		.setView(dView)
		.create()

	dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


	(this as? Activity)?.lockOrientation()

	// Calls onComplete first, then clears the dismiss listener before dismissing, so closing the
	// dialog here does not call back a second time with CANCELED.
	val complete: (Result) -> Unit = { r ->
		onComplete.invoke(r)
		dialog.setOnDismissListener(null)
		dialog.dismiss()

		(this as? Activity)?.unlockOrientation()
	}

	// view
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

	dView.findViewById<TextView>(R.id.b_positive).setOnClickListener { complete.invoke(Result.POSITIVE) }
	// Any dismissal not made through a button is reported as CANCELED.
	dialog.setOnDismissListener { complete.invoke(Result.CANCELED)}

	dialog.show()

	// Posted so it runs after show has attached dView, then stretches it to the activity root
	// view's size; a non-Activity context keeps the inflated size.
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

fun Fragment.showOneOptionsDialog(
	title: String,
	message: String,
	positiveString: String = "YES",
	onComplete: (Result) -> Unit
) {
	// With no context attached, nothing is shown and onComplete is never called.
	context?.showOneOptionsDialog(title, message, positiveString, onComplete)
}
