/*
 * Supplies the twelve rows of the Params tab to ParamListFragment, each bound through param to one
 * getter, setter and reset of the injected editor. The two bar counts take their bounds from the
 * editor's ranges and step by whole numbers. The other rows are fractions that step by 0.01, or by
 * 0.001 for the two peak rows that span 0..0.1.
 */
package com.lanvobex.milk_debug.ui.editor

/**
 * The Params tab: bar counts, spacing, smoothing, sensitivity, bass and peaks.
 */
class ParametersFragment : ParamListFragment() {
    override val title = "PARAMS"

    /**
     * Lazy, so the list is built on first read in onViewCreated. The same Param objects and range
     * bounds are then kept for as long as this fragment instance lives.
     */
    override val params by lazy {
        with(propertiesEditor) {
            // Each Int range's first and last values become the float min and max; a range of
            // 1..64, for example, gives 1f and 64f.
            val nx = getBarsNxRange()
            val ny = getBarsNyRange()
            // Peak height and spacing span 0..0.1 in steps of 0.001, which is a hundred steps, the
            // same count as the 0.01 steps over 0..1 used elsewhere.
            listOf(
                "BARS X" to param(nx.first.toFloat(), nx.last.toFloat(), 1f, true, ::getBarsNX, ::setBarsNX, ::resetBarsNX),
                "BARS Y" to param(ny.first.toFloat(), ny.last.toFloat(), 1f, true, ::getBarsNY, ::setBarsNY, ::resetBarsNY),
                "SPACING X" to param(0f, 1f, .01f, false, ::getBarsSpX, ::setBarsSpX, ::resetBarsSpX),
                "SPACING Y" to param(0f, 1f, .01f, false, ::getBarsSpY, ::setBarsSpY, ::resetBarsSpY),
                "SMOOTHING" to param(0f, 1f, .01f, false, ::getBarsSmooth, ::setBarsSmooth, ::resetBarsSmooth),
                "SENSITIVITY" to param(0f, 1f, .01f, false, ::getBarsSens, ::setBarsSens, ::resetBarsSens),
                "BASS SENSITIVITY" to param(0f, 1f, .01f, false, ::getBassSens, ::setBassSens, ::resetBassSens),
                "BASS SMOOTHING" to param(0f, 1f, .01f, false, ::getBarsBass, ::setBarsBass, ::resetBarsBass),
                "PEAK HEIGHT" to param(0f, .1f, .001f, false, ::getPeakHeight, ::setPeakHeight, ::resetPeakHeight),
                "PEAK SPACING" to param(0f, .1f, .001f, false, ::getPeakSpacing, ::setPeakSpacing, ::resetPeakSpacing),
                "PEAK DELAY" to param(0f, 1f, .01f, false, ::getPeakDelay, ::setPeakDelay, ::resetPeakDelay),
                "PEAK ACCELERATION" to param(0f, 1f, .01f, false, ::getPeakAcceleration, ::setPeakAcceleration, ::resetPeakAcceleration),
            )
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ParametersFragment()
    }
}
