/*
 * Drives each editor tab of MainActivity through its real views and reads back the preset text
 * that MilkSurfaceView was last given, so each check covers the path from a click through the
 * editor to the renderer. The launcher starts lazily on first use of main and is idled 600 ms.
 * open clicks a menu button, idles 100 ms and returns the top visible fragment. Colour pickers and
 * confirmations are reached through ShadowDialog's latest dialog, and seek bars through their
 * shadowed listener.
 */
package com.lanvobex.milk_debug.ui

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.lanvobex.milk_debug.AppTest
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.TestActivity
import com.lanvobex.milk_debug.ui.editor.BarTypeFragment
import com.lanvobex.milk_debug.ui.editor.CodeEditorFragment
import com.lanvobex.milk_debug.ui.editor.ColorFragment
import com.lanvobex.milk_debug.ui.editor.PositionFragment
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Each editor tab from the main menu, its change checked in the preset that reaches the renderer. */
class EditorTest : AppTest() {
    private val main by lazy { (startLauncher() as MainActivity).also { idle(600) } }
    /**
     * Each read resolves the renderer's current uri and reads that file again, so it always shows
     * the latest hand-off.
     */
    private val text get() = rendererPreset(main)

    private fun open(button: Int): Fragment {
        main.findViewById<View>(button).performClick()
        idle(100)
        return main.supportFragmentManager.fragments.last { it.isVisible }
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun toolbar(): View = main.findViewById(R.id.view_container)

    @Test
    fun codeEditorAppliesParamsWarpAndCompInProMode() {
        main
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Five taps on the About screen's image turn pro mode on. Pausing and resuming the
        // launcher brings the main screen back in front before the code tab opens.
        repeat(5) { about.findViewById<View>(R.id.view_image).performClick() }
        idle()
        launcher.pause().resume() // back on the main screen
        val code = open(R.id.b_code) as CodeEditorFragment
        val params = code.requireView().findViewById<EditText>(R.id.edittext_params)
        assertTrue(params.text.contains("zoom=1.000000 // no zoom"))
        // The edit puts zoom=1.25 and then zoom=1.5 on separate lines. The later value wins, and
        // the original trailing comment is kept on it.
        params.setText(params.text.toString().replace("zoom=1.000000", "zoom=1.25\nzoom=1.5").replaceFirst("\n", "\n\n"))
        code.requireView().findViewById<EditText>(R.id.edittext_warp).setText("shader_body\n{\nret = 0.5;\n}")
        code.requireView().findViewById<EditText>(R.id.edittext_comp).setText("shader_body\n{\nret = 0.25;\n}")
        toolbar().click(R.id.b_ok)
        assertTrue(text, text.contains("zoom=1.5 // no zoom\n") && text.contains("\nbars_mode=6\n")) // a blank line and a repeated key lose no other
        // Each shader line becomes its own backtick-prefixed entry, so "ret = 0.5;", the third
        // line after "shader_body" and "{", lands in warp_3, and likewise in comp_3.
        assertTrue(text, text.contains("warp_3=`ret = 0.5;\n"))
        assertTrue(text, text.contains("comp_3=`ret = 0.25;\n"))
    }

    @Test
    fun colourTabPicksPositionsInvertsAndResets() {
        val colour = open(R.id.b_color).requireView()
        colour.click(R.id.b_top)
        // Typing an eight-digit #AARRGGBB value and pressing OK stores it as bars_thr_color_t in
        // 0xAARRGGBB form.
        val picker = ShadowDialog.getLatestDialog()
        picker.findViewById<EditText>(R.id.text_value).setText("#FF00FF00")
        picker.findViewById<View>(R.id.button_ok).performClick()
        idle()
        assertTrue(text, text.contains("bars_thr_color_t=0xFF00FF00"))
        colour.click(R.id.b_top)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.text_value).setText("#12345")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_ok).performClick() // unreadable: the picker's colour stays
        idle()
        assertTrue(text, text.contains("bars_thr_color_t=0xFF00FF00"))

        // Plus raises bars_thr by 0.1 from its 0.6 default to 0.7. Typing 5 and firing the editor
        // action gives 1.0.
        colour.click(R.id.b_plus)
        assertTrue(text, text.contains("bars_thr=0.7"))
        val position = colour.findViewById<EditText>(R.id.text_position)
        position.setText("5")
        position.onEditorAction(0)
        assertTrue(text, text.contains("bars_thr=1.0")) // clamped

        // The invert switch sets bInvert=1 and adds a comp line that inverts the output. The
        // toolbar's Reset removes both and restores the default threshold and top colour.
        colour.findViewWithTag<View>("invert").performClick()
        idle()
        assertTrue(text, text.contains("bInvert=1") && text.contains("comp_4=`ret=1-ret;"))
        toolbar().click(R.id.b_reset)
        assertTrue(text, text.contains("bInvert=0") && !text.contains("ret=1-ret;"))
        assertTrue(text, text.contains("bars_thr=0.6") && text.contains("bars_thr_color_t=0xFF000B23"))
    }

    @Test
    fun invertedColoursArePickedAsShownAndStoredFlipped() {
        val colour = open(R.id.b_color).requireView()
        colour.findViewWithTag<View>("invert").performClick()
        colour.click(R.id.b_bottom)
        val picker = ShadowDialog.getLatestDialog()
        // With invert on, the picker shows each RGB byte's complement and keeps alpha: FF-FF=00,
        // FF-33=CC, FF-AA=55. Picking #FF000000 is likewise stored as 0xFFFFFFFF.
        assertEquals("#FF00CC55", picker.findViewById<EditText>(R.id.text_value).text.toString()) // 0xFFFF33AA flipped
        picker.findViewById<EditText>(R.id.text_value).setText("#FF000000")
        picker.findViewById<View>(R.id.button_ok).performClick()
        idle()
        assertTrue(text, text.contains("bars_color_b=0xFFFFFFFF"))
    }

    @Test
    fun colourPagesFollowTheBarType() {
        val editor = koin<VisualizationPropertyEditor>()
        // Each call opens the colour tab, counts the pager's pages and backs out, so the next call
        // builds the pages again from the editor's current bar mode and peak setting.
        val pages = { (open(R.id.b_color).requireView().findViewById<ViewPager>(R.id.view_pager)).adapter!!.count.also { main.onBackPressed(); idle() } }
        assertEquals(3, pages()) // mode 6: no peaks
        editor.setBarMode(2)
        editor.enablePeak()
        assertEquals(4, pages())
        editor.setBarMode(0)
        assertEquals(1, pages())
    }

    @Test
    fun typeTabSwitchesBarsSetsEachTypeAndItsLevel() {
        val type = open(R.id.b_type).requireView()
        idle()
        // The on/off switch lives in the shared toolbar, not the tab. Turning it off writes
        // bars_mode=0.
        val switch = toolbar().findViewById<CheckBox>(R.id.view_switch)
        switch.performClick()
        idle()
        assertTrue(text, text.contains("bars_mode=0"))
        switch.performClick()
        idle()
        assertTrue(text, text.contains("bars_mode=6")) // the last type comes back

        val buttons = type.findViewById<ViewGroup>(R.id.button_container)
        assertEquals(7, buttons.childCount)
        // Button i, counting from 0, selects mode i+1. The level row shows only for modes 1, 2, 3
        // and 6.
        for (mode in 1..7) {
            buttons.getChildAt(mode - 1).performClick()
            idle()
            assertTrue(text, text.contains("bars_mode=$mode"))
            val levels = type.findViewById<View>(R.id.frameLayout).visibility
            assertEquals(mode in listOf(1, 2, 3, 6), levels == View.VISIBLE)
        }
        buttons.getChildAt(0).performClick() // mode 1: off, peaks, rounding 1, rounding 2
        idle()
        val level = type.findViewById<TextView>(R.id.text_value)
        // Mode 1 opens at rounding 2, its top level. One minus gives rounding 1, and two more pass
        // through peaks to off, which writes a zero peak height. Four plus steps then climb back,
        // and the fourth has no effect at the top.
        type.click(R.id.b_minus)
        assertEquals("ROUNDING 1", level.text.toString())
        assertTrue(text, text.contains("bars_rounding=1"))
        type.click(R.id.b_minus)
        type.click(R.id.b_minus)
        assertEquals("OFF", level.text.toString())
        assertTrue(text, text.contains("bars_peak_height=0.0"))
        repeat(4) { type.click(R.id.b_plus) } // up to rounding 2, then once more at the top
        assertEquals("ROUNDING 2", level.text.toString())
        val bar = type.findViewById<SeekBar>(R.id.seekbar_position)
        shadowOf(bar).onSeekBarChangeListener.run { onProgressChanged(bar, 0, true); onStopTrackingTouch(bar) }
        idle()
        assertEquals(0, bar.progress) // OFF drops the rounding too
    }

    @Test
    fun typeEditButtonOpensTheCodeEditorInProMode() {
        koin<com.lanvobex.milk_debug.data.AppPreferences>().isProModeEnabled = true
        open(R.id.b_type)
        toolbar().click(R.id.b_edit)
        assertTrue(main.supportFragmentManager.fragments.last() is CodeEditorFragment)
    }

    @Test
    fun moveAndParamsChangeTheirValuesAndReset() {
        // For the Move and Params tabs, the first row's plus must change its key's line. A
        // full-scale drag sets the maximum, 1.0 for bars_x and 128 for bars_num_x, and the row's
        // reset restores the original line.
        for ((button, key) in listOf(R.id.b_move to "bars_x", R.id.b_params to "bars_num_x")) {
            val rows = open(button).requireView().findViewById<ViewGroup>(R.id.layout_params)
            val first = rows.getChildAt(0)
            // before is the whole key=value line, matched together with its newline, so a
            // different value that merely shares the prefix does not match.
            val before = text.lines().first { it.startsWith("$key=") }
            first.click(R.id.b_plus)
            assertFalse(text, text.contains("$before\n"))
            first.findViewById<SeekBar>(R.id.seekbar_position).let { bar ->
                bar.progress = 100
                (shadowOf(bar).onSeekBarChangeListener).onStopTrackingTouch(bar)
            }
            idle()
            assertTrue(text, text.contains(if (key == "bars_x") "bars_x=1.0\n" else "bars_num_x=128\n"))
            first.click(R.id.b_reset)
            assertTrue(text, text.contains("$before\n"))
            main.onBackPressed()
            idle()
        }
        // The fifth Params row holds bars_smooth. It shows two decimals and steps by 0.01, so 0.85
        // becomes 0.86.
        val smoothing = open(R.id.b_params).requireView().findViewById<ViewGroup>(R.id.layout_params).getChildAt(4)
        assertEquals("0.85", smoothing.findViewById<TextView>(R.id.text_value).text.toString()) // a 0..1 value
        smoothing.click(R.id.b_plus)
        assertTrue(text, text.contains("bars_smooth=0.86"))
    }

    @Test
    fun newReloadsThePresetOnlyWhenConfirmed() {
        // Type button 2 selects mode 3. Answering No to New keeps mode 3, while Yes reloads the
        // preset and brings back its mode 6, with the main menu on top afterwards.
        open(R.id.b_type).requireView().findViewById<ViewGroup>(R.id.button_container).getChildAt(2).performClick()
        idle()
        for ((answer, mode) in listOf(R.id.b_negative to 3, R.id.b_positive to 6)) {
            sideMenu(main).findViewById<View>(R.id.menu_new).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(answer).performClick()
            idle()
            assertTrue(text, text.contains("bars_mode=$mode"))
        }
        assertTrue(main.supportFragmentManager.fragments.last { it.isVisible } is MainMenuFragment)
    }

    @Test
    fun mainMenuHidesMoveAndParamsWhileBarsAreOff() {
        open(R.id.b_type)
        // Switching bars off in the type tab hides the Move and Params buttons once Back returns
        // to the main menu.
        toolbar().click(R.id.view_switch)
        main.onBackPressed()
        idle()
        val menu = main.findViewById<View>(R.id.buttons_layout)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.b_move).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.b_params).visibility)
    }

    @Test
    fun testActivityOpensColourMoveAndTypeAndBackReturns() {
        // TestActivity is built on its own, without the launcher. Each of its three buttons must
        // open its fragment, and Back must return to the main menu fragment.
        val sandbox = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        idle()
        for ((button, screen) in listOf(R.id.b_color to ColorFragment::class, R.id.b_move to PositionFragment::class, R.id.b_type to BarTypeFragment::class)) {
            sandbox.findViewById<View>(button).performClick()
            idle()
            assertEquals(screen, sandbox.supportFragmentManager.fragments.last()::class)
            sandbox.onBackPressed()
            idle()
            assertTrue(sandbox.supportFragmentManager.fragments.last { it.isVisible } is MainMenuFragment)
        }
    }
}
