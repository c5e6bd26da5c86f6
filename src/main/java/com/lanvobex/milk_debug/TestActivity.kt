/*
 * Hosts a visualization screen behind a main menu and swaps the menu for one editor screen at a
 * time. onCreate puts the visualization in one container and the menu above it. Picking a menu
 * item creates a color, position or bar-type fragment, hides the menu and adds the editor over it.
 * When the editor provides a toolbar, its view goes into a separate view_container. Back removes
 * the editor, clears that toolbar and shows the menu again, while selectedFragment records which
 * editor is open.
 */
package com.lanvobex.milk_debug

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lanvobex.milk.ALog
import com.lanvobex.milk_debug.ui.MainMenuFragment
import com.lanvobex.milk_debug.ui.VisualizationFragment
import com.lanvobex.milk_debug.ui.editor.BarTypeFragment
import com.lanvobex.milk_debug.ui.editor.ColorFragment
import com.lanvobex.milk_debug.ui.editor.PositionFragment
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import com.lanvobex.utils.Utils
import org.koin.android.ext.android.inject

class TestActivity : AppCompatActivity() {

	companion object {
		private const val TAG = "TestActivity"
	}

	private var selectedFragment: Fragment? = null
	private var mainMenuFragment = MainMenuFragment.newInstance()
	private val editor: VisualizationPropertyEditor by inject()

	var c = 0xFF00FFFF.toInt()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_test)

		mainMenuFragment.onItemSelected = { showSelectedScreen(it) }
		supportFragmentManager.beginTransaction()
			.replace(R.id.container, VisualizationFragment.newInstance())
			.replace(R.id.foreground_container, mainMenuFragment)
			.commit()
	}

	private fun showMainMenu() {
		// Does nothing when no editor is open.
		selectedFragment?.let {
			findViewById<FrameLayout>(R.id.view_container).removeAllViews()
			supportFragmentManager.beginTransaction()
				.remove(it)
				.show(mainMenuFragment)
				.commit()

			selectedFragment = null
		}
	}

	/**
	 * Any id other than the three buttons throws, so every menu item reported through
	 * onItemSelected must map here. b_move is resolved from the spectrumkit R class, unlike the
	 * other two ids.
	 */
	private fun showSelectedScreen(id: Int){
		selectedFragment = when(id){
			R.id.b_color -> ColorFragment.newInstance()
			com.powermilk.spectrumkit.R.id.b_move -> PositionFragment.newInstance()
			R.id.b_type -> BarTypeFragment.newInstance()
			else -> throw RuntimeException("Wrong id")
		}

		supportFragmentManager.beginTransaction()
			.hide(mainMenuFragment)
			.add(R.id.foreground_container, selectedFragment!!)
			.runOnCommit {
				(selectedFragment as? FragmentWithToolbar)?.let {
					findViewById<FrameLayout>(R.id.view_container).removeAllViews()
					findViewById<FrameLayout>(R.id.view_container).addView(it.getToolbarView())
				}
			}
			.commit()
	}

	override fun onPause() {
		super.onPause()
		finish()
	}

	override fun onAttachedToWindow() {
		ALog.w(TAG, "onAttachedToWindow")
		super.onAttachedToWindow()
		Utils.setDrawDuringWindowsAnimating(window.decorView, true)
	}

	/**
	 * With an editor open, back returns to the menu instead of leaving the activity.
	 */
	override fun onBackPressed() {
		if (selectedFragment != null) {
			showMainMenu()
		} else {
			super.onBackPressed()
		}
	}

}
