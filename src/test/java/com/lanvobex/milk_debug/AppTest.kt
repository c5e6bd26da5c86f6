package com.lanvobex.milk_debug

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.google.firebase.FirebaseApp
import com.lanvobex.audioplayer.PlayerPresetsProvider
import com.lanvobex.milk.MilkSurfaceView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric starts the manifest's App anew for each test; what App.onCreate starts for the
 * whole process (Koin, Firebase) is stopped after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A getter, so each test gets the application of its own run.
     */
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by startLauncher or directly by a test that needs the player.
     */
    protected lateinit var player: PlayerPresetsProvider
    protected lateinit var launcher: ActivityController<out Activity>

    /**
     * Fetches by type from the global Koin that App.onCreate starts.
     */
    protected inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** Runs what is due on the main thread, and what comes due within the given time. */
    protected fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits up to 5 s for work on background threads, running the main thread meanwhile. */
    protected fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Returns at once if already done; after 5 s it returns without failing, and the caller's
        // assert reports the problem.
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // Runs main-thread posts made by the background work.
            idle()
        }
    }

    /**
     * Starts the launcher activity as the phone does, with the host's player app installed and
     * the storage permission granted.
     */
    protected fun startLauncher(): Activity {
        // Installed before launch so the activity finds the player at start.
        player = PlayerPresetsProvider.install(app)
        // Granted up front so the launcher does not ask for it.
        shadowOf(app).grantPermissions("com.lanvobex.audioplayer.permission.ACCESS_MILK_PRESETS")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is taken from the manifest's launch intent, so the test follows whichever
        // activity launches the app.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        launcher = Robolectric.buildActivity(activityClass, Intent(launch)).setup()
        // Runs what onCreate posted.
        return launcher.get().also { idle() }
    }

    /** Opens the main screen's side menu and gives its items. */
    protected fun sideMenu(main: Activity): View {
        main.findViewById<View>(R.id.button_menu).performClick()
        // The menu is a popup window, so its content is the latest popup's view.
        return shadowOf(app).latestPopupWindow.contentView
    }

    /** Fills the storage bucket's folder: per category its image and its presets, "Author - Name". */
    protected fun fillBucket(presets: Map<String, List<String>>): File = File(app.filesDir, "bucket").apply {
        for ((category, names) in presets) {
            File(this, "$category/").mkdirs()
            File(this, "$category.png").writeBytes(byteArrayOf(1))
            // Each preset's origin is "category/Author - Name".
            names.forEach { File(this, "$category/$it.milk").writeText("metadata-origin=$category/$it\n[preset00]\nzoom=1.0\n") }
        }
    }

    /** The text of the preset the visualization last handed to the renderer. */
    protected fun rendererPreset(activity: Activity): String {
        val uri = activity.findViewById<MilkSurfaceView>(R.id.milk_view).presetUri!!
        return File(Uri.parse(uri.substringBefore('#')).path!!, Uri.decode(uri.substringAfter('#'))).readText()
    }

    @After
    fun stopApp() {
        if (this::launcher.isInitialized) launcher.close() // its screen's timers stop with it
        // Stopping Koin lets the next test's App.onCreate start it again.
        stopKoin()
        // Firebase instances are cleared for the same reason.
        FirebaseApp.clearInstancesForTest()
    }
}
