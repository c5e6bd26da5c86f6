/*
 * Fills the scanner's presets folder and runs MilkScanService once by hand. Then it opens
 * ListActivity on the scanned result and checks its rows, its scroll position and the result of a
 * pick. Other tests call the helpers that send a preset to the player app, rescan its presets,
 * launch it and check its build, reading the intents they start through Robolectric's shadows.
 */
package com.lanvobex.milk_debug

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import com.lanvobex.audioplayer.PlayerPresetsProvider
import com.lanvobex.milk.MilkAPI
import com.lanvobex.milk.scanner.MilkScanService
import com.lanvobex.milk.scanner.MilkScanServiceTest
import com.lanvobex.milk_debug.poweramp.PowerampAPIHelper
import com.lanvobex.milk_debug.poweramp.checkRequiredPowerampBuild
import com.lanvobex.milk_debug.poweramp.launchPoweramp
import com.lanvobex.milk_debug.poweramp.sendPreset
import com.lanvobex.milk_debug.poweramp.startRescanVisPresets
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** ListActivity over the app's own scanned presets, and the helpers that drive the player app. */
class PlayerAndListTest : AppTest() {
    /**
     * startScan only queues the service intent. The service is then built from that intent, and
     * handleIntent runs the scan on the test thread, so the presets exist before any list opens.
     * Each extra adds an empty preset file.
     */
    private fun scan(extra: Int = 0) {
        MilkScanServiceTest.fillPresetsFolder(app).let { dir -> (1..extra).forEach { File(dir, "Zz - More $it.milk").writeText("") } }
        MilkScanService.startScan(app, "test", false, null)
        Robolectric.buildIntentService(MilkScanService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
    }

    private fun listWith(pos: Int): Activity =
        Robolectric.buildActivity(ListActivity::class.java, Intent(app, ListActivity::class.java).putExtra("pos", pos)).setup().get()

    /**
     * Without a measure and layout pass the ListView has no child rows. A 4000 px tall layout
     * creates rows for the items that fit, and each row's text1 holds its label.
     */
    private fun ListView.rows(): List<String> {
        measure(0, 0); layout(0, 0, 1000, 4000)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(android.R.id.text1).text.toString() }
    }

    @Test
    fun listOpensScrolledToPos() {
        scan(extra = 30)
        // Thirty extra presets make the list long enough for position 20, passed as the "pos"
        // extra, to become the first visible row.
        val view = listWith(20).findViewById<ListView>(android.R.id.list)
        assertEquals(20, view.firstVisiblePosition)
    }

    @Test
    fun listShowsTheScannedPresetsAndReturnsThePickedOne() {
        scan()
        val list = listWith(0)
        val view = list.findViewById<ListView>(android.R.id.list)
        assertEquals(listOf("NEW", "Rain", "Orb", "Tunnel", "Fractal"), view.rows()) // by container type
        // Clicking row 1 with its real adapter id must finish with RESULT_OK and return the
        // fragment, a zip uri, the position and the same id.
        view.performItemClick(view.getChildAt(1), 1, view.adapter.getItemId(1))
        assertTrue(list.isFinishing)
        val result = shadowOf(list).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals("Zylot - Rain.milk", result.getStringExtra("fragment"))
        assertTrue(result.getStringExtra("uri")!!.startsWith("zip:///") && result.getStringExtra("uri")!!.endsWith("/pack.zip"))
        assertEquals(1, result.getIntExtra("pos", -1))
        assertEquals(view.adapter.getItemId(1), result.getLongExtra("id", 0))
    }

    @Test
    fun aPresetGoneFromTheListReturnsNothing() {
        scan()
        val list = listWith(0)
        val view = list.findViewById<ListView>(android.R.id.list)
        view.rows()
        // No row has the id 9999, so the pick has no preset behind it and the activity stays open
        // with no result.
        view.performItemClick(view.getChildAt(0), 0, 9999)
        assertFalse(list.isFinishing)
    }

    @Test
    fun sendPresetHandsItToThePlayerAndOpensIt() {
        val player = PlayerPresetsProvider.install(app)
        val vis = koin<VisualizationPropertyEditor>().properties
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        sendPreset(caller, "Mine", vis)
        // nextStartedActivity hands back the most recent intent first, so the list is reversed.
        // Each call to started() only sees intents started since the previous call.
        val started = { generateSequence { shadowOf(caller).nextStartedActivity }.toList().reversed() } // in start order
        val command = started().single()
        assertEquals(PowerampAPIHelper.getApiActivityComponentName(app), command.component)
        assertEquals(200, command.getIntExtra("cmd", 0))
        assertEquals("Mine.milk", command.getStringExtra("name"))
        assertEquals(vis.file!!.readText(), command.getStringExtra("data"))
        // Idling lets the installed player provider handle the command. It stores vis_mode for the
        // sent name, then an open-main activity and one more command are started.
        idle()
        assertEquals(1, player.preferences.getValue("Mine.milk").getInt("vis_mode"))
        val (open, next) = started()
        assertEquals("com.lanvobex.audioplayer.ACTION_OPEN_MAIN", open.action)
        assertEquals(3, next.getIntExtra("cmd", 0))
    }

    @Test
    fun rescanLaunchAndTheBuildCheckReachThePlayer() {
        // The check shows a toast and returns false while no player is installed, and returns true
        // once PlayerPresetsProvider.install has run.
        assertFalse(checkRequiredPowerampBuild(app)) // no player installed
        assertEquals("You have not installed the latest Poweramp version", ShadowToast.getTextOfLatestToast())
        PlayerPresetsProvider.install(app)
        assertTrue(checkRequiredPowerampBuild(app))
        startRescanVisPresets(app)
        val rescan = shadowOf(app).nextStartedService
        assertEquals(MilkAPI.Scanner.COMPONENT_NAME, rescan.component)
        assertEquals(MilkAPI.Scanner.ACTION_SCAN, rescan.action)
        assertEquals(app.packageName, rescan.getStringExtra("pak"))
        app.launchPoweramp()
        assertEquals(MilkAPI.Scanner.PACKAGE_NAME, shadowOf(app).nextStartedActivity.component!!.packageName)
    }
}
