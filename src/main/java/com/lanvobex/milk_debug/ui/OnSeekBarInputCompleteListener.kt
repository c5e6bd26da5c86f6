/*
 * A SeekBar listener that ignores intermediate changes and reports only the final progress, once,
 * when the user releases the thumb.
 */
package com.lanvobex.milk_debug.ui

import android.widget.SeekBar

interface OnSeekBarInputCompleteListener: SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
        onValueChanged(sb.progress)
    }

    fun onValueChanged(progress: Int)
}
