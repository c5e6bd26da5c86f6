/*
 * Shows a colour-picker dialog with opacity and saturation/value bars beside a hex text field,
 * keeps the two in step, and passes the chosen ARGB colour to onComplete when OK is pressed.
 * Picker changes rewrite the text, and pressing an editor action in the text moves the picker.
 */
package com.lanvobex.milk_debug.ui.dialogs

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import com.larswerkman.holocolorpicker.ColorPicker
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ui.hideSoftKeyboard
import kotlinx.android.synthetic.main.dialog_color_picker.view.*

const val TAG = "ColorTAG"

fun showColorPicker(parent: ViewGroup, initColor: Int = Color.RED, onComplete: (color: Int) -> Unit) {

    val dView = LayoutInflater.from(parent.context).inflate(R.layout.dialog_color_picker, parent, false)
    val dialog = AlertDialog.Builder(parent.context)
        .setView(dView)
        .create()
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


    val colorPicker = dView.picker


    colorPicker.addOpacityBar(dView.opacitybar)
    colorPicker.addSVBar(dView.svbar)
    colorPicker.setShowOldCenterColor(false)
    colorPicker.setOnColorChangedListener(object : ColorPicker.OnColorChangedListener {
        override fun onColorChanged(color: Int) {
            Log.d(TAG, "selectedColor: " + color)
            val text = dView.text_value
            // A colour of 0 keeps the shown RGB digits and zeroes only the alpha, so "#FF112233"
            // becomes "#00112233".
            if (color == 0) {
                text.setText("#00" + text.text.toString().drop(3))
            } else {
                // Formats as eight uppercase hex digits with alpha first, e.g. opaque red gives
                // "#FFFF0000".
                text.setText(String.format("#%08X", color))
            }
            // Puts the cursor after the last character.
            text.setSelection(text.text.toString().length)

        }
    })

    val text = dView.text_value
    text.setOnFocusChangeListener { v, hasFocus ->
        if (!hasFocus) {
            v.hideSoftKeyboard()
        }
    }
    // Text that parseColor rejects is silently ignored. Returning false leaves the action
    // unconsumed, so default handling still runs.
    dView.text_value.setOnEditorActionListener { v, actionId, event ->
        try {
            colorPicker.color = Color.parseColor(v.text.toString())
        } catch (ex: Exception) {
        }
        false
    }

    colorPicker.color = initColor

    dView.button_ok.setOnClickListener {
        val text = dView.text_value
        // Text that parseColor cannot read is ignored, as on Done, and the picker's colour is kept.
        onComplete(try { Color.parseColor(text.text.toString()) } catch (ex: Exception) { colorPicker.color })
        dialog.dismiss()
    }

    dialog.show()
}
