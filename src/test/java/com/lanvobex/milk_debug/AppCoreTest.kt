/*
 * App-level Robolectric tests over the Koin graph, using the helpers koin, app, player and
 * fillBucket. They cover the tracks, default preset and notification channel present at start,
 * round trips through the preset editor, and the preset manager's bucket and locks. They also
 * cover the content-resolver storage, purchases with no store connection, and the reward timer's
 * alarm and notification.
 */
package com.lanvobex.milk_debug

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.lanvobex.audioplayer.PlayerPresetsProvider
import com.lanvobex.milk_debug.ads.RewardTimer
import com.lanvobex.milk_debug.billing.AppPurchases
import com.lanvobex.milk_debug.billing.PurchaseCallbacks
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.LocalMilkFilesStorage
import com.lanvobex.milk_debug.data.MilkContentResolverStorage
import com.lanvobex.milk_debug.data.PresetManager
import com.lanvobex.milk_debug.data.TrackList
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppCoreTest : AppTest() {

    @Test
    fun appStartsWithTracksKoinEditorAndChannel() {
        // Start-up copies three tracks into cacheDir/tracks; Default.mp3 must have the same byte
        // count as its asset.
        assertEquals(setOf("Animal Pop - Last Stop.mp3", "Default.mp3", "tones.ogg"), File(app.cacheDir, "tracks").list()!!.toSet())
        assertEquals(app.assets.open("Default.mp3").readBytes().size.toLong(), File(app.cacheDir, "tracks/Default.mp3").length())
        // The editor's properties file starts out holding the bundled NEW.milk text.
        val text = koin<VisualizationPropertyEditor>().properties.file!!.readText()
        assertEquals(app.assets.open("milk_presets/NEW.milk").reader().readText(), text)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.notification_def_channel)))
        // A TrackList over a folder whose only file is Only.mp3 picks that file, and a TrackList
        // over an empty folder has a null current track.
        val one = File(app.cacheDir, "one").apply { mkdirs(); File(this, "Only.mp3").writeText("") }
        assertEquals("Only", TrackList(one).currentTrack!!.name) // without the named track, the first
        assertNull(TrackList(File(app.cacheDir, "none").apply { mkdirs() }).currentTrack)
    }

    @Test
    fun editorRoundTripKeepsMetadataParamsCommentsAndShaders() {
        // This text has metadata, a trailing comment on a value, a per-frame line, and warp and
        // comp shader blocks in backquoted numbered lines. The comp body ret = 1 - ret; is what
        // the editor reads as inverted, as the next assertions show.
        val text = "metadata-name=\"A\"\nmetadata-author=\"B\"\nmetadata-origin=\"market/A\"\n[preset00]\nzoom=1.0 // slow zoom\nper_frame_1=a = b;\n" +
                "warp_1=`shader_body\nwarp_2=`{\nwarp_3=`ret = 1;\nwarp_4=`}\n" +
                "comp_1=`shader_body\ncomp_2=`{\ncomp_3=`ret = 1 - ret;\ncomp_4=`}\n"
        val source = File(app.filesDir, "in.milk").apply { writeText(text) }
        val editor = koin<VisualizationPropertyEditor>()
        editor.loadFromFile(source)
        // The origin comes back quoted, and trim removes the quotes.
        assertEquals("market/A", editor.getOrigin()?.trim('"'))
        assertTrue(editor.invert)
        editor.commitChanges()
        // Committing without changes must write back exactly the same text.
        assertEquals(text, editor.properties.file!!.readText())

        // Turning invert off and replacing the raw params must keep the new params with their
        // comment and drop the inverting comp line.
        editor.setInverted(false)
        editor.setRawParams("zoom=2.0 // faster\nrot=0.1\n")
        editor.commitChanges()
        val written = editor.properties.file!!.readText()
        assertTrue(written, written.contains("zoom=2.0 // faster\nrot=0.1\n"))
        assertFalse(written.contains("ret = 1 - ret;"))
        // The file must come out unchanged, even though source and target are the same file.
        editor.loadProperties(editor.properties) // its own file loads into itself
        assertEquals(written, editor.properties.file!!.readText())

        // Loading a comp block that does not invert and then setting invert adds ret=1-ret; as
        // comp_4. The closing brace moves to comp_5 and keeps its comment.
        editor.loadFromInputStream("comp_1=`shader_body\ncomp_2=`{\ncomp_3=`ret = 1;\ncomp_4=`} // end\n".byteInputStream())
        editor.setInverted(true)
        editor.commitChanges()
        assertTrue(editor.properties.file!!.readText(), editor.properties.file!!.readText().contains("comp_4=`ret=1-ret;\ncomp_5=`} // end"))
    }

    @Test
    fun presetManagerLoadsTheBucketAndKeepsLocksInForce() {
        // Two categories hold the same two presets; every EXCLUSIVE preset starts locked and no
        // SPECTRUM preset does.
        val bucket = fillBucket(mapOf("SPECTRUM" to listOf("Aa - One", "Bb - Two"), "EXCLUSIVE" to listOf("Aa - One", "Bb - Two")))
        val manager = koin<PresetManager>()
        // refresh returns a Job, and join waits inside runBlocking until it finishes.
        runBlocking { manager.refresh().join() }
        val categories = manager.listCategories()
        assertEquals(listOf("SPECTRUM", "EXCLUSIVE"), categories.map { it.name })
        // Each category's image uri points at the bucket's png of the same name.
        assertTrue(categories[0].image.toString().endsWith("/bucket/SPECTRUM.png"))
        assertEquals(listOf("One", "Two"), manager.listAll("SPECTRUM").map { it.name })
        assertTrue(manager.listAll("SPECTRUM").none { it.locked })
        assertTrue(manager.listAll("EXCLUSIVE").all { it.locked })
        // Rewards are not available in this setup.
        assertFalse(manager.isRewardsAvailable())

        // Unlocking the first EXCLUSIVE preset by reward leaves only the second one locked.
        koin<AppPreferences>().setPresetUnlockedByReward(manager.listAll("EXCLUSIVE")[0].id)
        assertEquals(listOf(false, true), manager.listAll("EXCLUSIVE").map { it.locked })
        // Installing the package named here unlocks every EXCLUSIVE preset, including the one no
        // reward unlocked.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "exclusive.poweramp.vis" })
        assertTrue(manager.listAll("EXCLUSIVE").none { it.locked })

        // After a file is deleted and the bucket refreshed, the main looper is idled before the
        // list is read, so work queued on it runs first.
        File(bucket, "SPECTRUM/Bb - Two.milk").delete()
        runBlocking { manager.refresh().join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("One"), manager.listAll("SPECTRUM").map { it.name })
    }

    @Test
    fun contentResolverStorageWorksThroughThePlayersProvider() {
        // Once the player's provider is installed, Koin hands out MilkContentResolverStorage as
        // the storage.
        player = PlayerPresetsProvider.install(app)
        val storage = koin<LocalMilkFilesStorage>()
        assertTrue(storage is MilkContentResolverStorage)
        val properties = koin<VisualizationPropertyEditor>().properties
        storage.saveToFile(properties, "Mine.milk")
        storage.saveToFile(properties, "Other.milk")
        assertEquals(properties.file!!.readText(), File(player.folder, "Mine.milk").readText())
        assertEquals(setOf("Mine.milk", "Other.milk"), storage.listAllFiles().toSet())
        assertTrue(storage.hasFile("Mine"))
        // Counts the open file descriptors of this process. Twenty listings must add fewer than
        // ten, so listings cannot be leaving their handles open.
        val descriptors = { File("/proc/self/fd").list()!!.size }
        val open = descriptors()
        repeat(20) { storage.listAllFiles() }
        assertTrue(descriptors() < open + 10) // each listing closes the one before
        assertEquals(properties.file!!.readText(), storage.getFile("Mine.milk")!!.getInputStream().reader().readText())
        // Deleting Mine.milk leaves Other.milk as the only file listed.
        storage.deleteFile("Mine.milk")
        assertEquals(listOf("Other.milk"), storage.listAllFiles())
    }

    @Test
    fun contentResolverStorageRefusesAnOldPlayer() {
        // With the player at version code 884, the storage lists nothing and getFile returns null.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.lanvobex.audioplayer"; versionCode = 884 })
        val storage = MilkContentResolverStorage(app)
        assertEquals(emptyList<String>(), storage.listAllFiles())
        assertNull(storage.getFile("Mine.milk"))
    }

    @Test
    fun purchasesAnswerUnpaid() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val purchases = koin<AppPurchases>()
        assertTrue(koin<PurchaseCallbacks>() === purchases) // one store behind every face
        // In tests there is no store connection: the purchase callback never runs, isReady stays
        // false, and no purchase counts as bought.
        purchases.initWith(activity)
        var answered = false
        purchases.startPurchase(AppPurchases.Purchases.ALL_PRESETS.string) { answered = true }
        assertFalse(answered)
        assertFalse(purchases.isReady())
        AppPurchases.Purchases.values().forEach { assertFalse(purchases.isPurchased(it)) }
    }

    @Test
    fun rewardTimerCountsAnHourAndItsAlarmShowsTheGift() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // RewardTimer takes the activity as a Koin parameter.
        val timer = GlobalContext.get().get<RewardTimer> { parametersOf(activity) }
        // The reward is ready at first. After rewardReceived it is not, and an alarm is set for
        // one hour after rewardLastGiven, that is 60*60*1000 = 3,600,000 ms later.
        assertTrue(timer.isRewardReady())
        timer.rewardReceived()
        assertFalse(timer.isRewardReady())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val due = koin<AppPreferences>().rewardLastGiven() + 60 * 60 * 1000
        assertEquals(due, alarm.triggerAtTime)

        // Delivering the gift broadcast by hand posts notification 1 with the title checked below.
        RewardTimer.GiftBroadcastReceiver().onReceive(app, Intent())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Reward is ready", shadowOf(notification).contentTitle)
    }
}
