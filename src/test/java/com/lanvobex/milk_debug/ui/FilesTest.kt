/*
 * Starts the app through its launcher and opens the Save, Open and Open song screens from the side
 * menu, building each activity from the intent MainActivity just started. The checks cover files
 * in the installed player's presets folder, the rescan service intent, the preset that reaches the
 * renderer, and the track player. openFromMenu must run after main, since it reads the intent the
 * menu click started. row lays the RecyclerView out first so that view holders exist.
 */
package com.lanvobex.milk_debug.ui

import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.appodeal.ads.Appodeal
import com.lanvobex.audioplayer.PlayerPresetsProvider
import com.lanvobex.milk.MilkAPI
import com.lanvobex.milk_debug.AppTest
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.PresetManager
import com.lanvobex.milk_debug.data.TrackList
import com.lanvobex.milk_debug.player.IPlayer
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Save, Open, Open song and the track seek bar, each from the main screen's side menu. */
class FilesTest : AppTest() {
    private val main by lazy { (startLauncher() as MainActivity).also { idle(600) } }
    /**
     * This is the editor's own preset file, which Save must copy unchanged.
     */
    private val editorText get() = koin<VisualizationPropertyEditor>().properties.file!!.readText()

    private fun <T : android.app.Activity> openFromMenu(item: Int, type: Class<T>): T {
        sideMenu(main).findViewById<View>(item).performClick()
        return Robolectric.buildActivity(type, shadowOf(main).nextStartedActivity).setup().get().also { idle() }
    }

    private fun rows(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.recycler_view).also {
        it.measure(0, 0); it.layout(0, 0, 1000, 2000)
    }

    private fun row(activity: android.app.Activity, pos: Int) = rows(activity).findViewHolderForAdapterPosition(pos)!!.itemView as TextView

    private fun answer(button: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        idle()
    }

    @Test
    fun saveWritesTheEditorsPresetAsksBeforeOverwritingAndRescans() {
        // Touching main launches the app and installs the player, so player.folder exists for the
        // checks below.
        main
        val save = openFromMenu(R.id.menu_save, SaveFileActivity::class.java)
        val name = save.findViewById<EditText>(R.id.edittext_file_name)
        save.findViewById<View>(R.id.button_ok).performClick()
        assertEquals("Enter file name", name.error.toString())

        // An empty name shows an error. "Mine" is saved with .milk added and "Other.milk" as
        // typed; each save writes the editor's preset and starts the scanner service.
        name.setText("Mine")
        save.findViewById<View>(R.id.button_ok).performClick()
        name.setText("Other.milk")
        save.findViewById<View>(R.id.button_ok).performClick()
        assertEquals(editorText, File(player.folder, "Mine.milk").readText())
        assertEquals(MilkAPI.Scanner.COMPONENT_NAME, shadowOf(app).nextStartedService.component)
        assertEquals(2, rows(save).adapter!!.itemCount)

        // Rows are in name order, so row 1 is Other.milk. Clicking it fills the name field, and
        // saving over the existing file waits for the positive answer.
        row(save, 1).performClick()
        assertEquals("Other.milk", name.text.toString()) // sorted by name
        File(player.folder, "Other.milk").writeText("old")
        save.findViewById<View>(R.id.button_ok).performClick()
        answer(R.id.b_positive)
        assertEquals(editorText, File(player.folder, "Other.milk").readText())

        // Deleting also asks first. The sort button then switches the list to date order and says
        // so in a toast.
        row(save, 1).performClick()
        save.findViewById<View>(R.id.button_delete).performClick()
        answer(R.id.b_positive)
        assertFalse(File(player.folder, "Other.milk").exists())
        save.findViewById<View>(R.id.button_sort).performClick()
        assertEquals("Sorted by date", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveAsksForStorageAndEndsWhenDenied() {
        main
        shadowOf(app).denyPermissions("com.lanvobex.audioplayer.permission.ACCESS_MILK_PRESETS")
        val save = openFromMenu(R.id.menu_save, SaveFileActivity::class.java)
        val request = shadowOf(save).lastRequestedPermission
        assertEquals(listOf("com.lanvobex.audioplayer.permission.ACCESS_MILK_PRESETS"), request.requestedPermissions.toList())
        // The activity must finish both on an empty result and on an explicit denial, since
        // neither grants the permission.
        save.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf()) // cancelled: no results
        assertTrue(save.isFinishing)
        save.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(save.isFinishing)
    }

    @Test
    fun openLoadsTheChosenFileAndHighlightsItNextTime() {
        main
        File(player.folder, "A.milk").writeText("[preset00]\nzoom=2.0\n")
        // B is dated 5 s ahead, so date order, newest first, puts B ahead of A, while name order
        // puts A first.
        File(player.folder, "B.milk").apply { writeText("[preset00]\nzoom=3.0\n"); setLastModified(System.currentTimeMillis() + 5000) }
        val files = openFromMenu(R.id.menu_open, FilesActivity::class.java)
        assertEquals("A.milk", row(files, 0).text.toString())
        files.findViewById<View>(R.id.button_sort).performClick()
        assertEquals("B.milk", row(files, 0).text.toString()) // newest first
        row(files, 1).performClick()
        files.findViewById<View>(R.id.button_ok).performClick()
        idle()
        assertTrue(files.isFinishing)
        // The renderer gets a header ending in the author line, and everything after that line
        // must be A.milk unchanged.
        assertEquals("[preset00]\nzoom=2.0\n", rendererPreset(main).substringAfter("author=\"Milk Debug\"\n"))

        val again = openFromMenu(R.id.menu_open, FilesActivity::class.java)
        // Reopening keeps date order, so A.milk is still row 1 and is drawn in the highlight
        // colour as the file last opened.
        assertEquals(Color.parseColor("#EAB234"), row(again, 1).currentTextColor) // still by date
        row(again, 1).performClick()
        again.findViewById<View>(R.id.button_delete).performClick()
        answer(R.id.b_positive)
        assertEquals(listOf("B.milk"), player.folder.list()!!.toList())
    }

    @Test
    fun openWithNoFilesSendsToThePlayer() {
        main
        val files = openFromMenu(R.id.menu_open, FilesActivity::class.java)
        val empty = files.findViewById<View>(R.id.text_empty)
        assertEquals(View.VISIBLE, empty.visibility)
        // With no files, the empty text opens the player app and shows no interstitial, so
        // adsLastShown stays 0. After the player is uninstalled, the same click starts nothing.
        empty.performClick()
        assertEquals(MilkAPI.Scanner.PACKAGE_NAME, shadowOf(files).nextStartedActivity.component!!.packageName)
        assertEquals(0L, koin<AppPreferences>().adsLastShown()) // no interstitial is loaded
        PlayerPresetsProvider.uninstall(app)
        shadowOf(files).clearNextStartedActivities()
        empty.performClick() // no player: nothing starts
        assertNull(shadowOf(files).nextStartedActivity)
    }

    @Test
    fun presetsOfOneModificationTimeAreEachListed() {
        main
        val time = System.currentTimeMillis()
        // Two files sharing one modification time must both be listed and not merged by date.
        listOf("A", "B").forEach { File(player.folder, "$it.milk").apply { writeText("[preset00]\n"); setLastModified(time) } }
        assertEquals(2, rows(openFromMenu(R.id.menu_open, FilesActivity::class.java)).adapter!!.itemCount)
    }

    @Test
    fun interstitialShowsOnlyWhenATestLoadsOne() {
        main
        // Only once an interstitial is loaded does opening the files screen record a show time.
        Appodeal.load(Appodeal.INTERSTITIAL)
        openFromMenu(R.id.menu_open, FilesActivity::class.java)
        assertNotEquals(0L, koin<AppPreferences>().adsLastShown())
    }

    @Test
    fun openSongPlaysThePickedTrackAndTheSeekBarSeeksIt() {
        main
        val tracks = openFromMenu(R.id.menu_open_song, SoundTracksActivity::class.java)
        val names = koin<TrackList>().listAllTracks().map { it.name }
        assertEquals(names.indexOf("Animal Pop - Last Stop"), koin<TrackList>().currentTrackIndex)
        row(tracks, names.indexOf("tones")).performClick()
        idle(600)
        assertTrue(tracks.isFinishing)
        val player = koin<IPlayer>()
        // The expected duration is the cached file's bytes times 8, divided by 128 and then by
        // 1000 in integer steps. For example, a 64,000-byte file gives 4.
        assertEquals(File(app.cacheDir, "tracks/tones.ogg").length() * 8 / 128 / 1000, player.getDuration())

        val seekBar = main.findViewById<SeekBar>(R.id.view_trackSeekbar)
        // Setting 50 and releasing through the listener seeks to half the duration. After 1.2 s of
        // playback the bar follows the play position and has moved off 50.
        seekBar.progress = 50
        shadowOf(seekBar).onSeekBarChangeListener.run {
            onProgressChanged(seekBar, 50, true)
            onStopTrackingTouch(seekBar)
        }
        assertEquals(player.getDuration() / 2, player.getSeekPosition())
        Thread.sleep(1200) // the bar follows the playing position
        idle()
        assertTrue(seekBar.progress in 40..60 && seekBar.progress != 50) // set by the position, in whole seconds

        // Once paused, the position must stay the same through a further 1.1 s.
        player.pause()
        val paused = player.getSeekPosition()
        Thread.sleep(1100)
        assertEquals(paused, player.getSeekPosition())
    }

    @Test
    fun aRefundedPresetsSavedCopyIsDeletedOnResume() {
        // A bucket preset under EXCLUSIVE with origin market-1 is listed as locked after refresh.
        // A saved copy of its text goes into the player folder beside a file with an origin of its
        // own.
        File(app.filesDir, "bucket/EXCLUSIVE/Dd - Gone.milk").apply { parentFile!!.mkdirs(); writeText("metadata-origin=market-1\nzoom=4.0\n") }
        File(app.filesDir, "bucket/EXCLUSIVE.png").writeBytes(byteArrayOf(1))
        main
        val presets = koin<PresetManager>()
        runBlocking { presets.refresh().join() }
        val locked = presets.listLocked().single()
        File(player.folder, "Bought.milk").writeText(locked.visualizationProperties.file!!.readText())
        File(player.folder, "Own.milk").writeText("metadata-origin=mine\n")
        koin<VisualizationPropertyEditor>().loadProperties(locked.visualizationProperties)

        // With the locked preset loaded, resuming must delete its saved copy, keep Own.milk and
        // load the bundled NEW.milk asset. waitFor polls because this runs off the main thread;
        // the new text begins with metadata-name.
        launcher.pause().resume()
        waitFor { editorText.startsWith("metadata-name") }
        assertEquals(listOf("Own.milk"), player.folder.list()!!.toList())
        assertEquals(app.assets.open("milk_presets/NEW.milk").reader().readText(), editorText)
    }
}
