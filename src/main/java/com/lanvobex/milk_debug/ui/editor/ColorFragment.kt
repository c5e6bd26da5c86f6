/*
 * Edits the visualization's colors through an injected VisualizationPropertyEditor. A ViewPager
 * whose pages are its own child views shows groups of color buttons. Clicking a button opens a
 * color picker and writes the chosen color back, while the seek bar, the plus and minus buttons
 * and the text field set the color position. Each write to the editor ends with commitChanges. The
 * editor's change listener, added in onViewCreated and removed in onDestroyView, calls updateViews
 * to redraw the position controls and apply the invert theme.
 */
package com.lanvobex.milk_debug.ui.editor

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.forEach
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ui.RUN_CODE_EDITOR
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.VisualizationProperties
import com.lanvobex.milk_debug.ui.hideSoftKeyboard
import com.lanvobex.milk_debug.ui.setThemeColor
import com.lanvobex.milk_debug.ui.dialogs.showColorPicker
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import com.lanvobex.utils.MathUtils
import kotlinx.android.synthetic.main.fragment_color.*
import org.koin.android.ext.android.inject

class ColorFragment: Fragment(), FragmentWithToolbar {
    private val preferences: AppPreferences by inject()
    private val propertiesEditor: VisualizationPropertyEditor by inject()

    /**
     * Needs an attached context on first use. The one instance is shared by every outlined dot and
     * is re-stroked in invertUi, so all those dots change together.
     */
    private val circleDrawable: GradientDrawable by lazy {
        AppCompatResources.getDrawable(context!!, R.drawable.ic_circle) as GradientDrawable
    }
    private val fullCircleDrawable: GradientDrawable by lazy {
        AppCompatResources.getDrawable(context!!, R.drawable.ic_full_circle) as GradientDrawable
    }
    /**
     * Kept as a field so the same instance can be removed in onDestroyView. It ignores its
     * argument and reads the current values from the editor.
     */
    private val updateListener: (properties: VisualizationProperties) -> Unit = { updateViews() }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_color, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps every child page within the offscreen limit so the pager keeps them instead of
        // tearing pages down.
        view_pager.offscreenPageLimit = view_pager.childCount
        view_pager.adapter = object : PagerAdapter() {
            // Bar mode 0 shows only the first page. Without peak color the last child is dropped,
            // so four children give three pages.
            override fun getCount(): Int = if (propertiesEditor.getBarMode() == 0) {
                1
            } else if (!peakColorAvailable) {
                view_pager.childCount - 1
            } else {
                view_pager.childCount
            }

            override fun isViewFromObject(view: View, obj: Any) = (view === obj)
            // Returns the child already inside the pager at that position rather than inflating
            // one, which is why isViewFromObject compares by identity.
            override fun instantiateItem(collection: ViewGroup, position: Int): Any =
                    view_pager[position]
        }

        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Fills the dot for the selected page and outlines the others. Page index 3 hides the
            // transition label, the position field and the seek bar; every other page shows them
            // again.
            override fun onPageSelected(position: Int) {
                view_dots.forEach { (it as ImageView).setImageDrawable(circleDrawable) }
                (view_dots[position] as ImageView).setImageDrawable(fullCircleDrawable)
                if (position == 3) {
                    text_transition.visibility = View.GONE
                    text_position.visibility = View.GONE
                    view_seekbar_layout.visibility = View.GONE
                } else {
                    text_transition.visibility = View.VISIBLE
                    text_position.visibility = View.VISIBLE
                    view_seekbar_layout.visibility = View.VISIBLE
                }
            }
        })

        // In bar mode 0 the dots become INVISIBLE, so they keep their space. The first button row
        // and the position controls are removed, and the view tagged "invert" is shown.
        if (propertiesEditor.getBarMode() == 0) {
            // Hide the parts of the UI that don't apply in this mode.
            view_dots.visibility = View.INVISIBLE
            buttons_layout_1.forEach { it.visibility = View.GONE }
            text_transition.visibility = View.GONE
            view_seekbar_layout.visibility = View.GONE
            text_position.visibility = View.GONE
            view.findViewWithTag<View>("invert").visibility = View.VISIBLE
        }

        // Hides the last dot to match getCount dropping the last page.
        if (!peakColorAvailable) {
            view_dots.children.last().visibility = View.GONE
        }

        // Sets the initial dot state to page 0, because onPageSelected is not called for the first
        // page.
        view_dots.forEach { (it as ImageView).setImageDrawable(circleDrawable) }
        (view_dots[0] as ImageView).setImageDrawable(fullCircleDrawable)

        // All four rows share one listener, which dispatches on the view's tag or id.
        buttons_layout_1.forEach {
            it.setOnClickListener(onClickListener)
        }

        buttons_layout_2.forEach {
            it.setOnClickListener(onClickListener)
        }

        buttons_layout_3.forEach {
            it.setOnClickListener(onClickListener)
        }

        buttons_layout_4.forEach {
            it.setOnClickListener(onClickListener)
        }

        // Steps up by 0.1 and caps at 1, so 0.95 becomes 1.05 and is clamped to 1. The setter
        // commits at once, and the change listener then refreshes the views.
        b_plus.setOnClickListener {
            val changedPos = colorVerticalPosition + .1f
            colorVerticalPosition = if (changedPos > 1f) 1f else changedPos
        }

        // Steps down by 0.1 and floors at 0, so 0.05 becomes 0.
        b_minus.setOnClickListener {
            val changedPos = colorVerticalPosition - .1f
            colorVerticalPosition = if (changedPos < 0f) 0f else changedPos
        }

        // While dragging, only the views preview the position, because updateViews(pos) does not
        // write it. The value is committed once, in onStopTrackingTouch. Progress 0..100 maps to
        // 0..1, and the fromUser check skips the progress that updateViews sets itself.
        sb_position.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            var pos: Float = 0.5f
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                pos = progress / 100f
                updateViews(pos)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                colorVerticalPosition = pos
            }

        })

        text_position.setOnFocusChangeListener { v, hasFocus -> if (!hasFocus) { v.hideSoftKeyboard() } }
        // Accepts a comma as decimal separator, so "0,75" parses to 0.75, and clamps the result to
        // 0..1. Text that does not parse is ignored. Returning false leaves the default
        // editor-action handling in place.
        text_position.setOnEditorActionListener { v, _, _ ->
            val pos = v.text.toString().replace(",", ".").toFloatOrNull()
            if (pos != null) {
                colorVerticalPosition = MathUtils.clamp(pos, 0f, 1f)
                updateViews()
            }
            false
        }

        // Fills the controls from the current state before the listener is added, so they are
        // correct even before any change arrives.
        updateViews()
        propertiesEditor.addChangeListener(updateListener)
        propertiesEditor.saveState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        propertiesEditor.removeChangeListener(updateListener)
    }

    /**
     * Inflates with the fragment view as parent only for layout params; the toolbar is not
     * attached. The edit button shows only in pro mode and sends a RUN_CODE_EDITOR broadcast.
     */
    override fun getToolbarView(): View {
        val root = LayoutInflater
                .from(context)
                .inflate(R.layout.toolbar_color_fragment, view as ViewGroup, false)

        root.findViewById<ImageView>(R.id.b_reset).setOnClickListener {
            reset()
        }

        root.findViewById<ImageView>(R.id.b_edit).let { bEdit ->
            bEdit.visibility = if (preferences.isProModeEnabled) View.VISIBLE else View.GONE
            bEdit.setOnClickListener {
                bEdit.context?.let {
                    it.sendBroadcast(Intent(RUN_CODE_EDITOR))
                }
            }
        }

        return root
    }

    /**
     * A view tagged "invert" toggles inversion. Any other view's id is treated as a color slot for
     * selectColor.
     */
    private val onClickListener = View.OnClickListener {
        if (it.tag == "invert") {
            invertColors()
            return@OnClickListener
        }
        selectColor(it.id)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the pro mode preference on every resume and applies it to the b_edit view found
        // in the activity's hierarchy.
        activity?.findViewById<View>(com.powermilk.spectrumkit.R.id.b_edit)?.visibility = if (preferences.isProModeEnabled) View.VISIBLE else View.GONE

        // getCount reads bar mode and peak availability live, so this makes the pager recount its
        // pages.
        view_pager.adapter?.notifyDataSetChanged()
    }

    /**
     * The default argument reads the committed position, and the seek bar passes an uncommitted
     * one for previewing. For example, 0.37 sets progress 37 and the text "0.37". "%.2f" uses the
     * default locale, which may produce a comma; the editor listener accepts that. The cursor goes
     * before the last character, index 3 in "0.50".
     */
    private fun updateViews(colorPosition: Float = propertiesEditor.getColorPos()) {
        sb_position.progress = (100 * colorPosition).toInt()
        text_position.setText("%.2f".format(colorPosition))
        text_position.setSelection(text_position.text.length - 1)
        text_position.clearFocus()
        invertUi(propertiesEditor.invert)
    }

    /**
     * Uses main gray when inverted and white otherwise. The dots are invalidated because their
     * shared drawables were mutated in place.
     */
    private fun invertUi(invert: Boolean) {
        var color = ContextCompat.getColor(context!!, R.color.colorMainGray)
        if (!invert) color = Color.WHITE
        text_position.setThemeColor(color)
        sb_position.setThemeColor(color)
        view_seekbar_background.setThemeColor(color)

        text_transition.setThemeColor(color)
        circleDrawable.setStroke(5, color)
        fullCircleDrawable.setStroke(5, color)
        fullCircleDrawable.setColor(color)
        view_dots.children.forEach { it.invalidate() }
    }

    /**
     * Several ids read the same slot: b_top and b_row_0 both read the top color, and b_bottom and
     * b_row_3 both read the bottom color. b_row_1 and b_row_2 read the first and second of the
     * center pair. An unknown id yields red.
     */
    private fun getCurrentColor(optionId: Int): Int = when(optionId) {
        R.id.b_top -> propertiesEditor.getColorTop()
        R.id.b_row_0 -> propertiesEditor.getColorTop()
        R.id.b_left_top -> propertiesEditor.getColorLeftTop()
        R.id.b_right_top -> propertiesEditor.getColorRightTop()
        R.id.b_row_1 -> propertiesEditor.getColorsCenter().first
        R.id.b_left_bottom -> propertiesEditor.getColorLeftBottom()
        R.id.b_right_bottom -> propertiesEditor.getColorRightBottom()
        R.id.b_row_2 -> propertiesEditor.getColorsCenter().second
        R.id.b_bottom -> propertiesEditor.getColorBottom()
        R.id.b_row_3 -> propertiesEditor.getColorBottom()

        R.id.b_center -> propertiesEditor.getColorCenter()

        R.id.b_peak_color_top -> propertiesEditor.getPeakColorTop()
        R.id.b_peak_color_bottom -> propertiesEditor.getPeakColorBottom()
        else -> Color.RED
    }

    /**
     * When inverted, XOR with 0x00FFFFFF flips the RGB bits and keeps alpha, so 0xFF102030 becomes
     * 0xFFEFDFCF. The picker therefore shows the color as displayed. Its result is flipped back
     * before storing, so stored colors are always uninverted.
     */
    private fun selectColor(colorId: Int) {
        var currentColor = getCurrentColor(colorId)
        val invert = propertiesEditor.invert
        if (invert) {
            currentColor = currentColor.xor(0x00FFffFF)
        }
        showColorPicker(view as ViewGroup, currentColor) { selectedColor ->
            val color = if (invert) selectedColor.xor(0x00FFffFF) else selectedColor
            when(colorId) {
                R.id.b_top -> propertiesEditor.setColorTop(color)
                R.id.b_row_0 -> propertiesEditor.setColorTop(color)
                R.id.b_left_top -> propertiesEditor.setColorLeftTop(color)
                R.id.b_right_top -> propertiesEditor.setColorRightTop(color)
                R.id.b_row_1 -> propertiesEditor.setColorCenterTop(color)
                R.id.b_left_bottom -> propertiesEditor.setColorLeftBottom(color)
                R.id.b_right_bottom -> propertiesEditor.setColorRightBottom(color)
                R.id.b_row_2 -> propertiesEditor.setColorCenterBottom(color)
                R.id.b_bottom -> propertiesEditor.setColorBottom(color)
                R.id.b_row_3 -> propertiesEditor.setColorBottom(color)

                R.id.b_center -> propertiesEditor.setColorCenter(color)

                R.id.b_peak_color_top -> propertiesEditor.setPeakColorTop(color)
                R.id.b_peak_color_bottom -> propertiesEditor.setPeakColorBottom(color)
            }
            propertiesEditor.commitChanges()
        }
    }

    /**
     * Reads from the editor on every access, and each assignment commits immediately.
     */
    private var colorVerticalPosition
        get() = propertiesEditor.getColorPos()
        set(pos) {
            propertiesEditor.setColorPos(pos)
            propertiesEditor.commitChanges()
        }

    /**
     * True only if the peak is both visible and available.
     */
    private val peakColorAvailable: Boolean
        get() = propertiesEditor.isPeakVisible() && propertiesEditor.isPeakAvailable()

    private fun invertColors() {
        propertiesEditor.toggleInvert()
        propertiesEditor.commitChanges()
    }

    /**
     * Resets inversion, position and every color slot, then commits once, so listeners see a
     * single change.
     */
    private fun reset() {
        propertiesEditor.resetInverted()
        propertiesEditor.resetColorLeftTop()
        propertiesEditor.resetColorRightTop()
        propertiesEditor.resetColorLeftBottom()
        propertiesEditor.resetColorRightBottom()
        propertiesEditor.resetColorPos()
        propertiesEditor.resetColorBottom()
        propertiesEditor.resetColorCenter()
        propertiesEditor.resetColorCenterTop()
        propertiesEditor.resetColorCenterBottom()
        propertiesEditor.resetColorTop()
        propertiesEditor.resetPeakColorTop()
        propertiesEditor.resetPeakColorBottom()
        propertiesEditor.commitChanges()
    }

    companion object {
        @JvmStatic
        fun newInstance(): ColorFragment = ColorFragment()
    }
}
