/*
 * The main menu screen wires every direct child of buttons_layout to report its view id through
 * onItemSelected, which the host activity maps to editor screens. The parameter and position
 * buttons appear only when the editor's bar mode is above zero, and this is checked once when the
 * view is created. On each resume, the code button follows the pro-mode preference and a market
 * hint shows when any category has new presets. As a FragmentWithToolbar, it supplies a header
 * with the app name in upper case.
 */
package com.lanvobex.milk_debug.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.PresetManager
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor

import org.koin.android.ext.android.inject

import java.util.Locale

class MainMenuFragment: Fragment(), FragmentWithToolbar {

    private val preferences: AppPreferences by inject()
    private val presetManager: PresetManager by inject()
    private val propertiesEditor: VisualizationPropertyEditor by inject()

    /**
     * The default does nothing, so the host must assign this before the view is created, or taps
     * are lost.
     */
    var onItemSelected: (id: Int) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_main_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listener = View.OnClickListener { onItemSelected(it.id) }
        val layout = requireView().findViewById<LinearLayout>(R.id.buttons_layout)

        // Only direct children get the listener, so buttons nested deeper would not report taps.
        for (i in 0 until layout.childCount) {
            layout.getChildAt(i).setOnClickListener(listener)
        }

        val barsAvailable = propertiesEditor.getBarMode() > 0
        requireView().findViewById<ImageView>(R.id.b_params).isVisible = barsAvailable
        requireView().findViewById<ImageView>(R.id.b_move).isVisible = barsAvailable
    }

    override fun getToolbarView(): View {
        val inflater = LayoutInflater.from(context)
        // The fragment's own view is used as the parent so the header gets layout params, but the
        // header is not attached to it. This means the fragment's view must already exist.
        val toolbarView = inflater.inflate(R.layout.toolbar_header, view as ViewGroup, false)
        toolbarView.findViewById<TextView>(R.id.text_header).text =
            "   " + getString(R.string.app_name).uppercase(Locale.getDefault())
        return toolbarView
    }

    override fun onResume() {
        super.onResume()
        // This is re-read on every resume so a pro-mode change made elsewhere shows when the user
        // returns.
        requireView().findViewById<ImageView>(R.id.b_code)?.isVisible = preferences.isProModeEnabled
        val newPresetsAvailable = presetManager.listCategories().any { it.hasNewPresets }
        requireView().findViewById<ImageView>(R.id.view_market_hint)?.isVisible = newPresetsAvailable
    }

    companion object {
        @JvmStatic
        fun newInstance() = MainMenuFragment()
    }
}
