/*
 * Drives the launcher activity under Robolectric and checks its main screen, each main-menu button
 * and each side-menu item. The activity is started lazily, once per test, when main is first read.
 * Every click is followed by idle(), so queued fragment transactions and posted work run before
 * the test reads the fragment manager or the shadow's queue of started activities.
 */
package com.lanvobex.milk_debug.ui

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.lanvobex.milk_debug.AppTest
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ui.editor.BarTypeFragment
import com.lanvobex.milk_debug.ui.editor.ColorFragment
import com.lanvobex.milk_debug.ui.editor.ParametersFragment
import com.lanvobex.milk_debug.ui.editor.PositionFragment
import com.lanvobex.milk_debug.ui.market.CategoryPagerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    /**
     * Read lazily, so a test starts the launcher only when it first touches main; the cast fails
     * if the launcher is not MainActivity.
     */
    private val main by lazy { startLauncher() as MainActivity }

    /**
     * Picks the last fragment in the foreground container that is not hidden, so a screen added
     * over the main menu is found instead of the menu; returns null when none is there.
     */
    private fun shownForeground(): Fragment? =
        main.supportFragmentManager.fragments.lastOrNull { it.id == R.id.foreground_container && !it.isHidden }

    /**
     * Clicks an item in the side menu returned by sideMenu(main), then runs the work that the
     * click queued.
     */
    private fun sideMenu(item: Int) {
        sideMenu(main).findViewById<View>(item).performClick()
        idle()
    }

    @Test
    fun mainScreenShowsTheVisualizationMenuAndSeekBar() {
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is VisualizationFragment)
        assertTrue(shownForeground() is MainMenuFragment)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.view_trackSeekbar).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.b_code).visibility) // pro mode only
    }

    @Test
    fun eachMainMenuButtonOpensItsScreenAndBackLeavesIt() {
        val screens = mapOf(
            R.id.b_color to ColorFragment::class, R.id.b_type to BarTypeFragment::class,
            R.id.b_move to PositionFragment::class, R.id.b_params to ParametersFragment::class,
            R.id.b_market to CategoryPagerFragment::class)
        // Each button is opened, the exact class of the foreground fragment is compared, and back
        // must bring the main menu again, so every button starts from the same screen.
        for ((button, screen) in screens) {
            main.findViewById<View>(button).performClick()
            idle()
            assertEquals(screen, shownForeground()!!::class)
            main.onBackPressed()
            idle()
            assertTrue(shownForeground() is MainMenuFragment)
        }
    }

    @Test
    fun eachSideMenuItemDoesItsJob() {
        val opens = mapOf(
            R.id.menu_save to SaveFileActivity::class.java.name, R.id.menu_open to FilesActivity::class.java.name,
            R.id.menu_open_song to SoundTracksActivity::class.java.name, R.id.menu_about to AboutActivity::class.java.name)
        // nextStartedActivity takes intents off the shadow's queue in order, so each check reads
        // the intent its own click started.
        for ((item, activity) in opens) {
            sideMenu(item)
            assertEquals(activity, shadowOf(main).nextStartedActivity.component!!.className)
        }
        sideMenu(R.id.menu_forum)
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        sideMenu(R.id.menu_rate_us)
        assertEquals("market", shadowOf(main).nextStartedActivity.data!!.scheme)
        sideMenu(R.id.menu_new)
        assertNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        // Dismissed so the dialog does not stay on screen while the later items are clicked.
        ShadowDialog.getLatestDialog().dismiss()
        sideMenu(R.id.menu_reward)
        assertEquals("Please try again later", ShadowToast.getTextOfLatestToast()) // no ad is loaded
        sideMenu(R.id.menu_remove_ads)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.view_ad_container).visibility) // unpaid
        sideMenu(R.id.menu_promo)
        assertTrue(shownForeground() is MainMenuFragment) // no store: the promo closes at once
    }
}
