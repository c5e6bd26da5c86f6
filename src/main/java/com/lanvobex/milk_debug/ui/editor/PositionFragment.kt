/*
 * Supplies the five rows of the Move tab: bar offsets, scales and rotation. Each is a non-integer
 * param tied to the editor's getter, setter and reset.
 */
package com.lanvobex.milk_debug.ui.editor

import kotlin.math.PI

/**
 * The Move tab: position, scale and rotation of the bars.
 */
class PositionFragment : ParamListFragment() {
    override val title = "MOVE"

    override val params by lazy {
        with(propertiesEditor) {
            // Offsets span -1..1 and scales span 0..2. Rotation spans -π..π, about -3.14..3.14, so
            // with a 0.01 step it takes roughly 628 steps from end to end.
            listOf(
                "X" to param(-1f, 1f, .01f, false, ::getBarsX, ::setBarsX, ::resetBarsX),
                "Y" to param(-1f, 1f, .01f, false, ::getBarsY, ::setBarsY, ::resetBarsY),
                "SCALE X" to param(0f, 2f, .01f, false, ::getBarsSX, ::setBarsSX, ::resetBarsSX),
                "SCALE Y" to param(0f, 2f, .01f, false, ::getBarsSY, ::setBarsSY, ::resetBarsSY),
                "ROTATION" to param(-PI.toFloat(), PI.toFloat(), .01f, false, ::getBarsRot, ::setBarsRot, ::resetBarsRot),
            )
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = PositionFragment()
    }
}
