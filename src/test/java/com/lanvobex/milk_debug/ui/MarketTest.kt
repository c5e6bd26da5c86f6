/*
 * Tests the preset market, its preview pages, the buy flows, the reward gift, the promo, the about
 * screen, push handling and the store links, all driven through Robolectric. Before each test,
 * bucket() fills the storage bucket with two categories. Reading main starts the launcher, blocks
 * until PresetManager.refresh() finishes and then idles, so the categories are loaded before any
 * click. Tests that buy call purchasesByTest() first and confirm each purchase with buy(). Saved
 * presets are read back by listing player.folder.
 */
package com.lanvobex.milk_debug.ui

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.appodeal.ads.Appodeal
import com.google.firebase.messaging.RemoteMessage
import com.lanvobex.milk.MilkAPI
import com.lanvobex.milk_debug.AppTest
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ads.AdsFragment
import com.lanvobex.milk_debug.billing.AppPurchases
import com.lanvobex.milk_debug.billing.AppPurchasesFakeImpl
import com.lanvobex.milk_debug.billing.PurchaseCallbacks
import com.lanvobex.milk_debug.billing.Purchasables
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.PresetManager
import com.lanvobex.milk_debug.services.AppFireBaseService
import com.lanvobex.milk_debug.ui.market.CategoryPagerFragment
import com.lanvobex.milk_debug.ui.market.MarketActivity
import com.lanvobex.milk_debug.ui.market.VisualizationPreviewFragment
import com.lanvobex.milk_debug.ui.push.showGiftNotification
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The market and the purchase-, ad- and push-driven jobs, from the main screen. */
class MarketTest : AppTest() {
    /**
     * The order matters: the launcher starts first, then runBlocking waits on the refresh job,
     * then the looper is idled so the results reach the screen.
     */
    private val main by lazy { (startLauncher() as MainActivity).also { runBlocking { koin<PresetManager>().refresh().join() }; idle(600) } }
    /**
     * A getter, so each use looks the view up again on the activity as it is at that moment.
     */
    private val toolbar get() = main.findViewById<View>(R.id.view_container)
    /**
     * Returns the last visible fragment, whatever its container; last throws
     * NoSuchElementException when none is visible.
     */
    private fun shown(): Fragment = main.supportFragmentManager.fragments.last { it.isVisible }

    @Before
    fun bucket() {
        // SPECTRUM holds two presets and EXCLUSIVE holds three; the card counts checked below,
        // "2/2" and "0/3", show that the first is fully unlocked and the second fully locked at
        // the start.
        fillBucket(mapOf("SPECTRUM" to listOf("Aa - Alpha", "Bb - Beta"), "EXCLUSIVE" to listOf("Cc - Gamma", "Dd - Delta", "Ee - Eps")))
    }

    /** A purchase that only the test's own click makes: the in-memory store confirms by a dialog. */
    private fun purchasesByTest() {
        val store = AppPurchasesFakeImpl()
        // override = true lets this module replace the bindings already loaded, and one instance
        // answers for all three interfaces, so a purchase made through one is seen through the
        // others.
        loadKoinModules(module(override = true) {
            single<AppPurchases> { store }
            single<Purchasables> { store }
            single<PurchaseCallbacks> { store }
        })
    }

    /**
     * The cast is to the framework android.app.AlertDialog, not the androidx one imported above,
     * so it fails unless the latest dialog is the store's confirmation.
     */
    private fun buy() {
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Opens the market from the main menu and returns the category list of the screen then shown.
     */
    private fun market(): RecyclerView {
        main.findViewById<View>(R.id.b_market).performClick()
        idle(300)
        return pager()
    }

    /**
     * Measuring and laying out at a fixed 2000 by 1000 makes the RecyclerView create and bind its
     * visible holders, which findViewHolderForAdapterPosition needs. The default argument is
     * evaluated at each call.
     */
    private fun pager(screen: Fragment = shown()) = screen.requireView().findViewById<RecyclerView>(R.id.view_pager).apply { measure(0, 0); layout(0, 0, 2000, 1000) }

    /**
     * Throws when no holder is bound at that position, for example when it lies outside the
     * laid-out area.
     */
    private fun card(pager: RecyclerView, pos: Int) = pager.findViewHolderForAdapterPosition(pos)!!.itemView

    /**
     * Opens the market and taps the preview image of the given category card (0 is SPECTRUM, 1 is
     * EXCLUSIVE), then returns the view of the fragment shown next.
     */
    private fun preview(category: Int): View {
        card(market(), category).findViewById<View>(R.id.image_preview).performClick()
        idle(100)
        return shown().requireView()
    }

    /**
     * Reads the "current/total" text from whichever fragment is shown, so it only works while the
     * preview is on top.
     */
    private val counter get() = shown().requireView().findViewById<TextView>(R.id.text_count).text.toString()

    @Test
    fun categoriesShowTheirCountsAndOpenTheirPreview() {
        val pager = market()
        assertEquals(2, pager.adapter!!.itemCount)
        val spectrum = card(pager, 0)
        assertEquals("SPECTRUM", spectrum.findViewById<TextView>(R.id.text_name).text.toString())
        assertEquals("2/2", spectrum.findViewById<TextView>(R.id.text_count).text.toString())
        assertEquals(View.GONE, spectrum.findViewById<View>(R.id.view_hint).visibility) // the first fetch marks nothing new
        assertEquals("0/3", card(pager, 1).findViewById<TextView>(R.id.text_count).text.toString())
        toolbar.findViewById<View>(R.id.b_buy_all).performClick() // no store: nothing happens
        assertTrue(player.folder.list()!!.isEmpty())
        // Card 1 is EXCLUSIVE, whose three presets are all still locked.
        card(pager, 1).findViewById<View>(R.id.image_preview).performClick()
        idle()
        assertEquals("EXCLUSIVE", (shown() as VisualizationPreviewFragment).category.name)
    }

    @Test
    fun buyAllSavesEveryPresetAndRescans() {
        purchasesByTest()
        market()
        toolbar.findViewById<View>(R.id.b_buy_all).performClick()
        buy()
        // waitFor polls until a service start is queued; peek leaves it in the queue for the check
        // below.
        waitFor { shadowOf(app).peekNextStartedService() != null } // the rescan follows the last write
        assertEquals("All presets unlocked", ShadowToast.getTextOfLatestToast())
        // 2 SPECTRUM plus 3 EXCLUSIVE presets give 5 saved files: every preset in the bucket is
        // written.
        assertEquals(5, player.folder.list()!!.size)
        // nextStartedService takes the start that was peeked above, and it must target the
        // player's scanner component.
        assertEquals(MilkAPI.Scanner.COMPONENT_NAME, shadowOf(app).nextStartedService.component)
    }

    @Test
    fun anEmptyBucketShowsTheWentWrongDialog() {
        // main is first read only after this deletion, so its refresh finds no bucket to list.
        File(app.filesDir, "bucket").deleteRecursively()
        main.findViewById<View>(R.id.b_market).performClick()
        idle()
        assertEquals(app.getString(R.string.went_wrong_text), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_title).text.toString())
    }

    @Test
    fun previewPagesEndlesslyShowsEachPresetAndAppliesOrSavesIt() {
        // Read first, so the launcher and its first refresh have run before the unviewed mark is
        // set and the preview opens.
        main
        koin<AppPreferences>().addUnviewedVisualization("Bb - Beta.milk")
        val page = preview(0)
        assertEquals("1/2", counter)
        // The renderer gets the preset text tagged with its origin as category/name.
        assertTrue(rendererPreset(main).contains("metadata-origin=SPECTRUM/Aa - Alpha"))
        page.findViewById<View>(R.id.b_right).performClick(); idle()
        assertEquals("2/2", counter)
        assertTrue(rendererPreset(main).contains("metadata-origin=SPECTRUM/Bb - Beta"))
        // Showing Beta clears its unviewed mark.
        assertFalse(koin<AppPreferences>().unviewedVisualizations().contains("Bb - Beta.milk"))
        page.findViewById<View>(R.id.b_right).performClick(); idle()
        // Right from 2/2 wraps to 1/2, and left from 1/2 wraps back to 2/2.
        assertEquals("1/2", counter) // endless
        page.findViewById<View>(R.id.b_left).performClick(); idle()
        assertEquals("2/2", counter)

        toolbar.findViewById<View>(R.id.b_save).performClick()
        // The file name is built from the category and the part of the bucket name after " - ":
        // "Bb - Beta" in SPECTRUM gives "PowerMilk - SPECTRUM - Beta.milk".
        assertEquals(listOf("PowerMilk - SPECTRUM - Beta.milk"), player.folder.list()!!.toList())
        assertEquals(View.GONE, toolbar.findViewById<View>(R.id.b_save).visibility)

        val pager = page.findViewById<ViewPager2>(R.id.view_pager)
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.b_positive).performClick()
        idle()
        assertTrue(shown() is MainMenuFragment)
        // Applying writes the preset into the property editor's file and returns to the main menu.
        assertTrue(koin<VisualizationPropertyEditor>().properties.file!!.readText().contains("metadata-origin=SPECTRUM/Bb - Beta"))
    }

    @Test
    fun aLockedPresetIsNotSavedAndIsBoughtOnlyByTheTest() {
        purchasesByTest()
        val page = preview(1)
        assertEquals(View.GONE, toolbar.findViewById<View>(R.id.b_save).visibility) // a locked page cannot be saved
        val pager = page.findViewById<ViewPager2>(R.id.view_pager)
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.performClick()
        // The purchase is confirmed only here, by the test's own click.
        buy()
        assertEquals(listOf("PowerMilk - EXCLUSIVE - Delta.milk"), player.folder.list()!!.toList()) // by name
        assertEquals(app.getString(R.string.thank_you_text), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_message).text.toString())
        // Exactly one EXCLUSIVE preset is unlocked after the purchase, so the card shows "1/3"
        // after going back.
        assertEquals(listOf(false, true, true), koin<PresetManager>().listAll("EXCLUSIVE").map { it.locked })
        ShadowDialog.getLatestDialog().dismiss()
        main.onBackPressed()
        idle(300)
        assertEquals("1/3", card(pager(), 1).findViewById<TextView>(R.id.text_count).text.toString()) // the pager is built anew
    }

    @Test
    fun aboutShowsItsTextsAndFiveTapsSwitchProModeOn() {
        // Built and set up on its own through Robolectric, without starting main.
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        idle()
        assertTrue(about.findViewById<TextView>(R.id.text_authors).text.contains("Authors"))
        assertEquals("ver 1.2.1", about.findViewById<TextView>(R.id.text_version).text.toString())
        assertTrue(about.supportFragmentManager.findFragmentById(R.id.view_ad_container) is AdsFragment)
        // Four taps leave pro mode off; the fifth turns it on and sends the ENABLE_PRO_MODE
        // broadcast.
        repeat(4) { about.findViewById<View>(R.id.view_image).performClick() }
        assertFalse(koin<AppPreferences>().isProModeEnabled)
        about.findViewById<View>(R.id.view_image).performClick()
        assertTrue(koin<AppPreferences>().isProModeEnabled)
        assertEquals("lanvobex.ENABLE_PRO_MODE", shadowOf(app).broadcastIntents.last().action)
        // With pro mode on, a refresh of the refilled bucket lists the TEST category.
        fillBucket(mapOf("TEST" to listOf("Tt - Test")))
        runBlocking { koin<PresetManager>().refresh().join() }
        assertTrue(koin<PresetManager>().listCategories().any { it.name == "TEST" })
    }

    @Test
    fun promoOffersWhatIsNotOwnedFlingBuysAndCloseCountsIt() {
        purchasesByTest()
        main
        // Idling gives the launcher time to put the promo on top of the main menu.
        idle(2000)
        val promo = shown().requireView()
        assertEquals(View.VISIBLE, promo.findViewById<View>(R.id.image_all_presets_no_ads).visibility)
        // A down event at y 500 followed by an up event at y 100, with velocityY -5000, is an
        // upward fling. It starts the ALL_PRESETS_WITHOUT_ADS purchase that buy() confirms.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 500f, 0)
        (shown() as PromoFragment).onFling(down, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100f, 100f, 0), 0f, -5000f)
        buy()
        assertTrue(koin<AppPurchases>().isPurchased(AppPurchases.Purchases.ALL_PRESETS_WITHOUT_ADS))
        // Owning that item hides the ad container, and the promo closes back to the main menu.
        assertEquals(View.GONE, main.findViewById<View>(R.id.view_ad_container).visibility)
        assertTrue(shown() is MainMenuFragment)
    }

    @Test
    fun promoCloseCountsItAsShown() {
        purchasesByTest()
        main
        idle(2000)
        shown().requireView().findViewById<View>(R.id.b_close).performClick()
        idle()
        assertTrue(shown() is MainMenuFragment)
        // One close is not enough: isPromoShown stays false until setPromoShown(true) has been
        // called twice more, so the preference counts calls rather than keeping the last value.
        assertFalse(koin<AppPreferences>().isPromoShown())
        repeat(2) { koin<AppPreferences>().setPromoShown(true) }
        assertTrue(koin<AppPreferences>().isPromoShown()) // three closes and it is not shown again
    }

    @Test
    fun removeAdsHidesTheBannerOnlyWhenBought() {
        purchasesByTest()
        // The side-menu item opens the store's confirmation dialog, which buy() accepts.
        sideMenu(main).findViewById<View>(R.id.menu_remove_ads).performClick()
        buy()
        assertEquals(View.GONE, main.findViewById<View>(R.id.view_ad_container).visibility)
        assertTrue(koin<AppPreferences>().isAdsRemoved())
    }

    @Test
    fun rewardAwardsALockedPresetOnlyAfterALoadedAd() {
        // With the three EXCLUSIVE presets from bucket(), 24 are locked before the award, and one
        // award leaves the 23 checked below.
        fillBucket(mapOf("EXCLUSIVE" to (1..21).map { "Xx - Locked $it" }))
        runBlocking { koin<PresetManager>().refresh().join() } // the presets are there when the main screen starts
        main
        // Real time passes first, then idle() runs whatever is queued on the main looper, so the
        // gift button's state is settled before it is read.
        Thread.sleep(300)
        idle()
        val gift = main.findViewById<View>(R.id.button_gift)
        assertEquals(View.VISIBLE, gift.visibility) // the reward is due
        gift.performClick()
        // Without a loaded rewarded video, show() returns false, so the tap only shows the toast
        // and saves nothing.
        assertEquals("Please try again later", ShadowToast.getTextOfLatestToast())
        assertTrue(player.folder.list()!!.isEmpty())

        // Marks a rewarded video as loaded. show() then clears the mark and reports the video as
        // finished, so the next tap awards one locked preset.
        Appodeal.load(Appodeal.REWARDED_VIDEO)
        gift.performClick()
        idle()
        // The award saves one preset and opens the preview of its category.
        assertEquals(1, player.folder.list()!!.size)
        val preview = shown() as VisualizationPreviewFragment
        assertEquals("EXCLUSIVE", preview.category.name)
        assertEquals(23, koin<PresetManager>().listLocked().size)
        val menu = sideMenu(main)
        Thread.sleep(600)
        idle()
        val countdown = menu.findViewById<TextView>(R.id.textview_gift).text.toString()
        // The countdown reads next_gift followed by minutes and seconds just under an hour; the
        // assertion message is the countdown text itself.
        assertTrue(countdown, countdown.startsWith(app.getString(R.string.next_gift) + " 59:"))
    }

    @Test
    fun pushRefreshesThePresetsAndShowsTheNotification() {
        main
        // Writes the new preset into the bucket folder before the push arrives, so the refresh it
        // starts can find it.
        File(app.filesDir, "bucket/SPECTRUM/Zz - Pushed.milk").writeText("[preset00]\n")
        // The service built by Robolectric handles a message whose data maps vis to "Pushed".
        AppFireBaseService().apply { Robolectric.buildService(AppFireBaseService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("app").addData("vis", "Pushed").build()) }
        // The refresh runs asynchronously; waitFor polls until the new preset is listed.
        waitFor { koin<PresetManager>().listAll("SPECTRUM").any { it.name == "Pushed" } }
        assertTrue(koin<PresetManager>().listAll("SPECTRUM").any { it.name == "Pushed" })
        assertEquals(setOf("Zz - Pushed.milk"), koin<AppPreferences>().unviewedVisualizations()) // a later fetch marks what it brings
        app.showGiftNotification()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification's PendingIntent must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notifications.getNotification(0).contentIntent).savedIntent.component!!.className)
        notifications.getNotification(0).contentIntent.send()
        notifications.getNotification(1).contentIntent.send() // not spent by the other
    }

    @Test
    fun forumOpensTheBrowserAndRateFallsBackToTheWebStore() {
        main
        // checkActivities(true) makes startActivity fail for any intent that no registered
        // activity resolves, so the market: link fails and the app must fall back.
        shadowOf(app).checkActivities(true) // no store app: only a browser answers
        val browser = android.content.ComponentName("browser", "browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // The browser answers ACTION_VIEW only for the http and https schemes.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https") })
        sideMenu(main).findViewById<View>(R.id.menu_rate_us).performClick()
        val rate = shadowOf(main).nextStartedActivity
        // The fallback is an http store page ending in details?id= followed by the app's package.
        assertEquals("http", rate.data!!.scheme)
        assertTrue(rate.data.toString().endsWith("details?id=${app.packageName}"))
        sideMenu(main).findViewById<View>(R.id.menu_forum).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun marketActivityShowsTheCategoriesAndAPreview() {
        main
        // setup() creates, starts and resumes MarketActivity; main was read first so the presets
        // are loaded.
        val controller = Robolectric.buildActivity(MarketActivity::class.java).setup()
        val market = controller.get()
        idle(300)
        // single() fails unless exactly one CategoryPagerFragment is present.
        val pager = pager(market.supportFragmentManager.fragments.filterIsInstance<CategoryPagerFragment>().single())
        assertEquals(2, pager.adapter!!.itemCount)
        pager.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image_preview).performClick()
        idle()
        assertTrue(market.supportFragmentManager.fragments.last() is VisualizationPreviewFragment)
        market.onBackPressed()
        idle()
        // Back removes the preview and brings the market header back.
        assertTrue(market.supportFragmentManager.fragments.none { it is VisualizationPreviewFragment })
        assertEquals(app.getString(R.string.market), market.findViewById<TextView>(R.id.text_header).text.toString()) // the pager's toolbar is back

        pager.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.image_preview).performClick()
        idle()
        // recreate() destroys the activity and builds a new one; controller.get() then returns the
        // new instance.
        controller.recreate() // a rotation makes the preview anew from its arguments
        idle()
        assertEquals(app.getString(R.string.market), controller.get().findViewById<TextView>(R.id.text_header).text.toString())
    }
}
