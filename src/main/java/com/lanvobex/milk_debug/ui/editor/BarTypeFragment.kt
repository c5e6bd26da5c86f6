/*
 * Lets the user pick one of seven bar display modes and tune the chosen mode's rounding and peak
 * options from a seek bar, a text field and plus/minus buttons. Every read and write goes through
 * the injected VisualizationPropertyEditor: edits are staged, written on release and then
 * committed. The editor's change listener, registered in onViewCreated and removed in
 * onDestroyView, rebuilds the seek bar for the current mode through updateUi. The toolbar switch
 * and the row of mode icons share the top-level lastType, so switching bars off and on restores
 * the last non-zero mode.
 */
package com.lanvobex.milk_debug.ui.editor

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.google.android.flexbox.FlexboxLayout
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ui.RUN_CODE_EDITOR
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.VisualizationProperties
import com.lanvobex.milk_debug.ui.dpToPx
import com.lanvobex.milk_debug.ui.hideSoftKeyboard
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar
import com.lanvobex.milk_debug.ui.setThemeColor
import com.lanvobex.milk_debug.visualization.Param
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor

import org.koin.android.ext.android.inject
import kotlin.math.max

// Last enabled bar type, restored when the switch is turned back on
private var lastType = 1

/**
 * Bar mode 0 means bars are off; modes 1 to 7 match the icons ic_1 to ic_7, whose list index is
 * the mode minus one.
 */
class BarTypeFragment : Fragment(), FragmentWithToolbar {

    private val preferences by inject<AppPreferences>()

    private val propertiesEditor by inject<VisualizationPropertyEditor>()

    /**
     * Inflated on first use with the fragment's root view as the parent for layout params, so it
     * must not be read before onCreateView has returned a view.
     */
    private val tbView by lazy {
        LayoutInflater.from(context).inflate(
            R.layout.toolbar_type_fragment,
            view as ViewGroup,
            false
        )
    }

    /**
     * Replaced by setUpSeekBar for each mode that shows the seek bar; it is kept in a field so the
     * plus/minus buttons can drive the same logic as a drag.
     */
    private var seekbarListener: SeekBar.OnSeekBarChangeListener? = null

    /**
     * Rounding limited to whole steps 0 to 2; the seek bar stages values with setValue and only
     * apply() writes them into the editor.
     */
    private val barsRounding = Param(
        getMax = { 2f },
        getMin = { 0f },
        step = 1f,
        formatStr = "%.0f",
        isInteger = true,
        value = propertiesEditor.getBarsRounding().toFloat(),
        getValue = { propertiesEditor.getBarsRounding().toFloat() },
        onApply = { propertiesEditor.setBarsRounding(it.toInt()) },
        onReset = { propertiesEditor.resetBarsRounding() }
    )

    /**
     * Runs on every editor change, so the staged rounding value and the seek bar position follow
     * changes made from anywhere else.
     */
    private val visListener: (VisualizationProperties) -> Unit = { props ->
        barsRounding.refresh()
        updateUi()
    }

    /**
     * Formats a seek bar position as a label; setUpSeekBar swaps in a mapping for the current
     * mode, and the no-op default covers modes without a seek bar.
     */
    private var showCurrentValue: ((value: Int) -> Unit) = { }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bar_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Deferred with post so the icons are added once the view has been laid out.
        view.post {
            val width = view.width
            createButtons(7, width)
        }
        // Seeds lastType only from a real mode, so opening the screen while bars are off keeps the
        // previous value (1 by default).
        if (propertiesEditor.getBarMode() > 0) {
            lastType = propertiesEditor.getBarMode()
        }
        setUpSeekBar(propertiesEditor.getBarMode())
        requireView().findViewById<TextView>(R.id.text_value).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                v.hideSoftKeyboard()
            }
        }
        // Accepts a comma as the decimal separator; text that does not parse gives null and is
        // ignored, and returning false leaves the default IME action handling in place.
        requireView().findViewById<TextView>(R.id.text_value).setOnEditorActionListener { v, actionId, event ->
            val value= v.text.toString().replace(",", ".").toFloatOrNull()
            value?.let {
                barsRounding.setValue(it)
                barsRounding.apply()
                propertiesEditor.commitChanges()
            }
            false
        }

        // Calls the listener as if the user had dragged one step and released, so the value is
        // both staged and committed; the seek bar itself is not moved here, only when setUpSeekBar
        // runs again. In mode 1 at position 0, minus passes -1, which maps to rounding max(-2, 0)
        // = 0 and matches neither peak branch. With no listener set yet, ?. makes the tap do
        // nothing.
        requireView().findViewById<ImageView>(R.id.b_plus).setOnClickListener {
            seekbarListener?.onProgressChanged(requireView().findViewById(R.id.seekbar_position), requireView().findViewById<SeekBar>(R.id.seekbar_position).progress + 1, true)
            seekbarListener?.onStopTrackingTouch(requireView().findViewById(R.id.seekbar_position))
        }
        requireView().findViewById<ImageView>(R.id.b_minus).setOnClickListener {
            seekbarListener?.onProgressChanged(requireView().findViewById(R.id.seekbar_position), requireView().findViewById<SeekBar>(R.id.seekbar_position).progress - 1, true)
            seekbarListener?.onStopTrackingTouch(requireView().findViewById(R.id.seekbar_position))
        }
        updateUi()
        propertiesEditor.addChangeListener(visListener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateUi()
    }

    /**
     * The views that appear or disappear together with the seek bar and are animated by the slide
     * transition.
     */
    private fun getSeekBarLayout(): List<View> {
        return listOf(
            requireView().findViewById(R.id.frameLayout),
            requireView().findViewById(R.id.text_value),
            requireView().findViewById(R.id.text_rounding)
        )
    }

    private fun getSeekBarTransition(): Slide {
        val transition = Slide(Gravity.TOP)
        transition.duration = 200
        getSeekBarLayout().forEach { view ->
            transition.addTarget(view)
        }
        return transition
    }

    /**
     * The delayed transition must start before setUpSeekBar changes visibilities, otherwise the
     * seek bar views would appear or vanish without sliding.
     */
    private fun updateUi() {
        TransitionManager.beginDelayedTransition(
            view as ViewGroup,
            getSeekBarTransition()
        )
        setUpSeekBar(propertiesEditor.getBarMode())
        val sb = requireView().findViewById<SeekBar>(R.id.seekbar_position)
        showCurrentValue(sb.progress)
        invertUi(propertiesEditor.invert)
    }

    /**
     * Gray controls when the visualization is inverted, white otherwise; context!! throws if the
     * fragment is detached.
     */
    private fun invertUi(isInvert: Boolean) {
        var color = ContextCompat.getColor(context!!, R.color.colorMainGray)

        if (!isInvert) {
            color = Color.WHITE
        }
        requireView().findViewById<SeekBar>(R.id.seekbar_position).setThemeColor(color)
        requireView().findViewById<View>(R.id.view_seekbar_background).setThemeColor(color)
        requireView().findViewById<TextView>(R.id.text_value).setThemeColor(color)
    }

    /**
     * Re-checking the switch restores lastType and unchecking sets mode 0; showSelection(type - 1)
     * then gets -1 for off, which dims all icons and leaves the switch unchecked.
     */
    override fun getToolbarView(): View {
        tbView.findViewById<CheckBox>(R.id.view_switch).apply {
            isChecked = propertiesEditor.getBarMode() > 0
            setOnClickListener {
                val type = if (isChecked) {
                    lastType
                } else {
                    0
                }
                selectType(type)
                showSelection(type - 1)
            }
        }
        tbView.findViewById<ImageView>(R.id.b_edit).apply {
            visibility = if (preferences.isProModeEnabled) View.VISIBLE
            else View.GONE
            // Opening the code editor is requested by broadcasting the RUN_CODE_EDITOR action
            // rather than starting a screen directly.
            setOnClickListener {
                context?.let {
                    it.sendBroadcast(Intent(RUN_CODE_EDITOR))
                }
            }
        }
        return tbView
    }

    override fun onResume() {
        super.onResume()
        // The edit button is looked up in the activity again so its visibility follows the
        // pro-mode setting, which may have changed while the fragment was paused.
        activity?.findViewById<View>(com.powermilk.spectrumkit.R.id.b_edit)?.let {
            it.visibility = if (preferences.isProModeEnabled) View.VISIBLE
            else View.GONE
        }
        // Posted so the refresh and highlight run after the view is laid out, when the icons from
        // createButtons exist.
        view?.post {
            updateUi()
            showSelection(propertiesEditor.getBarMode() - 1)
        }
    }

    /**
     * Icons are resolved by name at runtime as ic_1, ic_2, and so on, and each drawable's resource
     * id is stored in the view's tag. Each button is a 50dp square with 4dp margins on every side;
     * tapping button i selects mode i + 1 and highlights index i.
     */
    private fun createButtons(count: Int, parentWidth: Int) {
        activity?.let {
            val size = dpToPx(50f).toInt()
            for (i in 0 until count) {
                val imageView = ImageView(context)
                val res = it.resources
                val imageResId = res.getIdentifier("ic_${i + 1}", "drawable", it.packageName)
                imageView.setImageDrawable(
                    AppCompatResources.getDrawable(imageView.context, imageResId)
                )
                imageView.setBackgroundResource(R.drawable.ic_empty)
                imageView.tag = imageResId
                val params = ViewGroup.MarginLayoutParams(size, size)
                val margin = dpToPx(4f).toInt()
                params.setMargins(margin, margin, margin, margin)
                imageView.layoutParams = params
                imageView.setOnClickListener {
                    selectType(i + 1)
                    showSelection(i)
                }
                requireView().findViewById<FlexboxLayout>(R.id.button_container).addView(imageView)
            }
            showSelection(propertiesEditor.getBarMode() - 1)
        }
    }

    /**
     * Chooses the seek bar range, its listener and its label mapping for a mode, then moves the
     * bar to the editor's current value. Mode 1 has four positions, where 0 is off with peaks
     * disabled, 1 is peaks with rounding 0, and 2 and 3 are rounding 1 and 2. Modes 3 and 6 use
     * the position directly as rounding 0 to 2; mode 2 only toggles peaks; modes 4, 5 and 7 hide
     * the controls. Any other value, such as 0, leaves visibility and listener as they were and
     * sets position 0.
     */
    private fun setUpSeekBar(type: Int) {
        when (type) {
            1 -> {
                getSeekBarLayout().forEach { it.visibility = View.VISIBLE }
                requireView().findViewById<SeekBar>(R.id.seekbar_position).max = 3
                seekbarListener = object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        sb: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Only user moves are handled, so setting progress from code below does
                        // not write back into the editor.
                        if (fromUser) {
                            // Positions 0 and 1 both mean rounding 0; position 0 also turns peaks
                            // off.
                            barsRounding.setValue(max(progress - 1, 0).toFloat())
                            // Peaks are only changed at positions 0 and 1; moving to 2 or 3 keeps
                            // whatever peak state was set before.
                            if (progress == 1) {
                                propertiesEditor.enablePeak()
                            }
                            if (progress == 0) {
                                propertiesEditor.disablePeak()
                            }
                            showCurrentValue(progress)
                        }
                    }

                    override fun onStartTrackingTouch(sb: SeekBar) {
                    }

                    // The editor is written only on release, so a drag stages many values but
                    // commits once.
                    override fun onStopTrackingTouch(sb: SeekBar) {
                        barsRounding.apply()
                        propertiesEditor.commitChanges()
                    }
                }
                showCurrentValue = {
                    val name = when (it) {
                        0 -> "OFF"
                        1 -> "PEAKS"
                        2 -> "ROUNDING 1"
                        3 -> "ROUNDING 2"
                        else -> "OFF"
                    }
                    requireView().findViewById<TextView>(R.id.text_value).text = name
                }
            }
            3, 6 -> {
                getSeekBarLayout().forEach { it.visibility = View.VISIBLE }
                requireView().findViewById<SeekBar>(R.id.seekbar_position).max = 2
                seekbarListener = object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        sb: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        if (fromUser) {
                            barsRounding.setValue(progress.toFloat())
                            showCurrentValue(progress)
                        }
                    }

                    override fun onStartTrackingTouch(sb: SeekBar) {
                    }

                    override fun onStopTrackingTouch(sb: SeekBar) {
                        barsRounding.apply()
                        propertiesEditor.commitChanges()
                    }
                }
                showCurrentValue =  {
                    val name = when (it) {
                        0 -> "OFF"
                        1 -> "ROUNDING 1"
                        2 -> "ROUNDING 2"
                        else -> "OFF"
                    }
                    requireView().findViewById<TextView>(R.id.text_value).text = name
                }
            }
            2 -> {
                getSeekBarLayout().forEach { it.visibility = View.VISIBLE }
                requireView().findViewById<SeekBar>(R.id.seekbar_position).max = 1
                seekbarListener = object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        sb: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        if (fromUser) {
                            if (progress == 1) {
                                propertiesEditor.enablePeak()
                            }
                            if (progress == 0) {
                                propertiesEditor.disablePeak()
                            }
                            showCurrentValue(progress)
                        }
                    }

                    override fun onStartTrackingTouch(sb: SeekBar) {
                    }

                    // Mode 2 has no rounding, so the peak change made during the drag is committed
                    // without applying barsRounding.
                    override fun onStopTrackingTouch(sb: SeekBar) {
                        propertiesEditor.commitChanges()
                    }
                }
                showCurrentValue = {
                    val name = when (it) {
                        0 -> "OFF"
                        1 -> "PEAKS"
                        else -> "OFF"
                    }
                    requireView().findViewById<TextView>(R.id.text_value).text = name
                }
            }
            4, 5, 7 -> {
                getSeekBarLayout().forEach { it.visibility = View.GONE }
            }
        }
        requireView().findViewById<SeekBar>(R.id.seekbar_position)
            .setOnSeekBarChangeListener(seekbarListener)
        requireView().findViewById<SeekBar>(R.id.seekbar_position).progress =
            when (type) {
                1 -> {
                    // Inverse of the mode 1 mapping: rounding 2 gives position 3, rounding 0 with
                    // peaks visible gives 1, and rounding 0 without peaks gives 0.
                    if (propertiesEditor.getBarsRounding() > 0) {
                        propertiesEditor.getBarsRounding() + 1
                    } else if (propertiesEditor.isPeakVisible()) {
                        1
                    } else {
                        0
                    }
                }
                3, 6 -> {
                    propertiesEditor.getBarsRounding()
                }
                2 -> {
                    if (propertiesEditor.isPeakVisible()) {
                        1
                    } else {
                        0
                    }
                }
                else -> {
                    0
                }
            }
    }

    /**
     * Calls resolve to this function rather than to the property of the same name; it forwards to
     * whichever mapping setUpSeekBar last installed.
     */
    private fun showCurrentValue(value: Int) {
        showCurrentValue.invoke(value)
    }

    /**
     * Dims every icon to alpha 76 of 255 and then restores full alpha only on the selected index;
     * a negative index leaves all dimmed and unchecks the switch.
     */
    internal fun showSelection(selectedIndex: Int) {
        tbView.findViewById<CheckBox>(R.id.view_switch).apply {
            isChecked = selectedIndex >= 0
        }
        val mainContainer: ViewGroup = requireView().findViewById(R.id.button_container)
        for (i in 0 until mainContainer.childCount) {
            val buttonInnerView = mainContainer.getChildAt(i) as ImageView
            buttonInnerView.drawable.alpha = 76
            if (i == selectedIndex) {
                buttonInnerView.drawable.alpha = 255
            }
        }
    }

    /**
     * Mode 0 (off) is not stored in lastType, so turning bars back on can restore the previous
     * mode; the commit makes the change take effect.
     */
    internal fun selectType(type: Int) {
        if (type > 0 ) {
            lastType = type
        }
        propertiesEditor.setBarMode(type)
        propertiesEditor.commitChanges()
    }

    /**
     * Unregisters the listener added in onViewCreated so editor changes no longer reach views that
     * have been destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        propertiesEditor.removeChangeListener(visListener)
    }

    // Shadowed by SeekBar's own member function
    private fun SeekBar.setOnSeekBarChangeListener(l: SeekBar.OnSeekBarChangeListener) {
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            BarTypeFragment()
    }
}
