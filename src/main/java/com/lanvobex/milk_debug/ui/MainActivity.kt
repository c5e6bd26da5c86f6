/*
 * The app's single host screen keeps a visualization in a background container and stacks editor,
 * market and promo screens over a main menu in a foreground container. fragmentStack mirrors that
 * foreground stack, with the menu at the bottom. addFragment pushes a fragment and hides the one
 * below it, moveBack pops the top one, and showMainMenu clears everything above the menu.
 * currentFragment being null means the menu is on top, so a back press then goes to the default
 * activity behaviour. The activity also drives the track seek bar, rewarded-ad gifts, the
 * purchase-driven ad banner and a popup side menu. Listeners, the broadcast receiver and the timer
 * registered in onCreate are released in onDestroy.
 */
package com.lanvobex.milk_debug.ui

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.forEach
import androidx.fragment.app.Fragment

import com.lanvobex.milk.ALog
import com.lanvobex.milk_debug.App
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.STORAGE_CODE
import com.lanvobex.milk_debug.hasStoragePermission
import com.lanvobex.milk_debug.ads.AdsFragment
import com.lanvobex.milk_debug.ads.RewardAdCallback
import com.lanvobex.milk_debug.ads.RewardTimer
import com.lanvobex.milk_debug.ads.initRewardedAds
import com.lanvobex.milk_debug.ads.showRewardedAds
import com.lanvobex.milk_debug.billing.AppPurchases
import com.lanvobex.milk_debug.billing.PurchaseCallbacks
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.data.LocalMilkFilesStorage
import com.lanvobex.milk_debug.data.PresetManager
import com.lanvobex.milk_debug.data.SoundTrack
import com.lanvobex.milk_debug.data.TrackList
import com.lanvobex.milk_debug.data.createFileName
import com.lanvobex.milk_debug.data.getOrigin
import com.lanvobex.milk_debug.player.IPlayer
import com.lanvobex.milk_debug.poweramp.startRescanVisPresets
import com.lanvobex.milk_debug.ui.dialogs.Result
import com.lanvobex.milk_debug.ui.dialogs.showTwoOptionsDialog
import com.lanvobex.milk_debug.ui.editor.BarTypeFragment
import com.lanvobex.milk_debug.ui.editor.CodeEditorFragment
import com.lanvobex.milk_debug.ui.editor.ColorFragment
import com.lanvobex.milk_debug.ui.editor.ParametersFragment
import com.lanvobex.milk_debug.ui.editor.PositionFragment
import com.lanvobex.milk_debug.ui.interfaces.FragmentWithToolbar
import com.lanvobex.milk_debug.ui.market.CategoryPagerFragment
import com.lanvobex.milk_debug.ui.market.VisualizationPreviewFragment
import com.lanvobex.milk_debug.visualization.VisualizationPropertyEditor
import com.lanvobex.utils.Utils

import java.util.Stack
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_main.*

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

/**
 * These are broadcast actions handled by bReceiver.
 */
const val ENABLE_PRO_MODE = "lanvobex.ENABLE_PRO_MODE"
const val RUN_CODE_EDITOR = "lanvobex.RUN_CODE_EDITOR"

class MainActivity : AppCompatActivity() {
    private val app by lazy { application as App }

    private val propEditor by inject<VisualizationPropertyEditor>()

    private val presetManager by inject<PresetManager>()
    private val appPurchases by inject<AppPurchases>()
    private val purchaseCallbacks by inject<PurchaseCallbacks>()
    private val appPreferences by inject<AppPreferences>()

    private val fileStorage by inject<LocalMilkFilesStorage>()

    private val trackList by inject<TrackList>()

    private val player by inject<IPlayer>()

    /**
     * The activity itself is passed as a parameter when the timer is resolved.
     */
    private val rewardTimer by inject<RewardTimer> { parametersOf(this) }

    /**
     * Null means the main menu is showing, and onBackPressed uses that to choose between moveBack
     * and finishing.
     */
    private var currentFragment: Fragment? = null
    private var mainMenuFragment: MainMenuFragment = MainMenuFragment.newInstance()
    private val fragmentStack = Stack<Fragment>()

    /**
     * Null tracks are ignored. State loss is allowed because the callback may fire after the
     * activity has saved its state.
     */
    private val trackChangeListener: (SoundTrack?) -> Unit = {
        if (it != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, VisualizationFragment.newInstance())
                .commitAllowingStateLoss()
        }
    }

    /**
     * A push refreshes presets that may have been unlocked elsewhere.
     */
    private val pushListener: (Any) -> Unit = {
        presetManager.refresh()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any synthetic view such as view_ad_container is touched.
        setContentView(R.layout.activity_main)

        appPurchases.initWith(this)

        if (appPreferences.isAdsRemoved()) {
            view_ad_container.visibility = View.GONE
        } else {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.view_ad_container, AdsFragment.newInstance())
                .commit()
        }

        // The callback has to be wired before the menu is shown, or taps on the menu would do
        // nothing.
        mainMenuFragment.onItemSelected = this::showSelectedScreen

        // The menu is the stack's permanent bottom entry, and fragmentStack.last() in addFragment
        // relies on it being there.
        fragmentStack.push(mainMenuFragment)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, VisualizationFragment.newInstance())
            .replace(R.id.foreground_container, mainMenuFragment)
            .runOnCommit { updateToolbar(mainMenuFragment) }
            .commit()

        button_back.setOnClickListener {
            onBackPressed()
        }

        button_menu.setOnClickListener {
            showSideMenu()
        }

        button_gift.setOnClickListener {
            showRewardedAd()
        }

        setUpTrackSeekBar()

        val filter = IntentFilter()
        filter.addAction(RUN_CODE_EDITOR)
        filter.addAction(ENABLE_PRO_MODE)
        registerReceiver(bReceiver, filter)

        trackList.addTrackSelectedListener(trackChangeListener)

        presetManager.refresh()

        // The gift button and reward timer are only set up when presets can be earned as rewards.
        if (presetManager.isRewardsAvailable()) {
            initRewardedAds()
            // This fires when a reward becomes claimable. It updates both the gift button and the
            // side menu's label, if that menu has been opened.
            rewardTimer.setOnRewardTimeListener {
                this.button_gift.visibility = View.VISIBLE
                menu?.contentView?.findViewById<TextView?>(R.id.textview_gift)?.apply {
                    text = getString(R.string.get_reward)
                }
            }
            rewardTimer.setUpdateListener {
                if (this.button_gift.visibility == View.VISIBLE) this.button_gift.visibility =
                    View.GONE
                menu?.contentView?.findViewById<TextView?>(R.id.textview_gift)
                    ?.apply {
                        // The argument is read as remaining milliseconds, so 125000 becomes mins 2
                        // and secs 5, shown as "2:05".
                        val mins = it / 1000 / 60
                        val secs = (it / 1000) % 60
                        text = String.format(getString(R.string.next_gift) + " %d:%02d", mins, secs)
                    }
            }
        }

        app.addPushListener(pushListener)

        // The promo opens two seconds after startup, and only if it has never been shown and
        // shouldShowPromo still holds.
        if (!appPreferences.isPromoShown()) {
            Handler().postDelayed({
                showPromo()
            }, 2000)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == STORAGE_CODE && grantResults.isNotEmpty()) {
            when (grantResults[0]) {
                PackageManager.PERMISSION_GRANTED -> {
                }
                PackageManager.PERMISSION_DENIED -> {
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only these two screens are reattached after a configuration change. Other fragments keep
        // their current views.
        if ((currentFragment is CategoryPagerFragment) || (currentFragment is BarTypeFragment)) {
            reattachFragment(this, currentFragment!!)
        }
    }

    override fun onResume() {
        super.onResume()
        // The ad flag is read again on every resume because removeAds and checkCanceledPurchases
        // can change it while the activity is away.
        view_ad_container.visibility = if (appPreferences.isAdsRemoved()) View.GONE else View.VISIBLE

        checkCanceledPurchases()
    }

    override fun onAttachedToWindow() {
        ALog.w(TAG, "onAttachedToWindow")

        super.onAttachedToWindow()
        Utils.setDrawDuringWindowsAnimating(window.decorView, true)
    }

    public override fun onBackPressed() {
        if (currentFragment != null) {
            moveBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * This undoes each registration made in onCreate, and stops the seek-bar timer if it was
     * started.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(bReceiver)
        trackList.removeTrackSelectedListener(trackChangeListener)
        appPurchases.close()

        seekUpdateTimer?.cancel()
        app.removePushListener(pushListener)
    }

    private fun removeAds() {
        // The banner is hidden and the flag stored only when the purchase result is OK. Any other
        // result leaves ads on.
        appPurchases.startPurchase(AppPurchases.Purchases.REMOVE_ADS.string) {
            if (it == AppPurchases.Result.OK) {
                view_ad_container.visibility = View.GONE
                appPreferences.setAdsRemoved(true)
            }
        }
    }

    /**
     * The timer is kept so that onDestroy can cancel it.
     */
    private var seekUpdateTimer: Timer? = null

    private fun setUpTrackSeekBar() {
        view_trackSeekbar.setPadding(0, 0, 0, 0)

        // This is shared by the listener and the timer so that periodic updates don't move the
        // thumb while the user drags it.
        var seekbarTouched = false

        view_trackSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            var position = 0

            override fun onProgressChanged(sb: SeekBar?, pos: Int, fromUser: Boolean) {
                position = pos
            }

            override fun onStartTrackingTouch(sb: SeekBar?) {
                seekbarTouched = true
            }

            // Seeking happens only on release, with progress read as a percent. A duration of
            // 200000 and a position of 25 seek to 50000.
            override fun onStopTrackingTouch(sb: SeekBar?) {
                seekbarTouched = false
                val newpos = player.getDuration() * (position / 100f)
                player.seekTo(newpos.toLong())
                Log.d("SEEK", "set $newpos")
            }
        })

        // After a one-second delay and then every 500 ms, the bar is set to position over duration
        // as a percent, so 30000 of 120000 gives 25.
        val timer = Timer()
        timer.schedule(object: TimerTask(){
            override fun run() {
                val progress = ((player.getSeekPosition().toFloat() / player.getDuration()) * 100).toInt()
                if (!seekbarTouched) view_trackSeekbar.progress = progress
            }
        }, 1000, 500)
        seekUpdateTimer = timer
    }

    /**
     * The last popup shown by showSideMenu is kept here so the reward listeners can update its
     * gift label.
     */
    private var menu: PopupWindow? = null

    private fun openAboutApp() {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    private fun openForum() {
        val url = "https://forum.example/topic/15442-visualization/"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun openRateUs() {
        val uri = Uri.parse("market://details?id=${packageName}")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
        }
        // If no app handles the market URI, this falls back to the store's web page in a browser.
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=${packageName}")
                )
            )
        }
    }

    private fun openSaving() {
        startActivity(Intent(this, SaveFileActivity::class.java))
    }

    private fun openSongs() {
        startActivity(Intent(this, SoundTracksActivity::class.java))
    }

    /**
     * The menu comes back first, so no editor screen is left open over the newly loaded file.
     */
    private fun openVisualization() {
        showMainMenu()
        startActivity(Intent(this, FilesActivity::class.java))
    }

    private fun createNewVisualization() {
        // The bundled template is loaded only when the user picks the positive option in the
        // warning dialog.
        showTwoOptionsDialog(getString(R.string.create_new_1), getString(R.string.unsaved_changes_warning_text)) {
            if (it == Result.POSITIVE) {
                showMainMenu()
                propEditor.loadFromInputStream(assets.open("milk_presets/NEW.milk"))
            }
        }
    }

    private fun showRewardedAd() {
        // This does nothing until the reward timer says a reward is ready.
        if (!rewardTimer.isRewardReady()) {
            return
        }
        showRewardedAds(object : RewardAdCallback {
            override fun onRewardedVideoFinished(amount: Double, type: String?) {
                rewardTimer.rewardReceived()
                button_gift.visibility = View.GONE
                // The reward is one random locked preset. It is unlocked, and also written to
                // storage and rescanned when storage permission is granted.
                val preset = presetManager.listLocked().random()
                presetManager.awardPreset(preset.id)
                Toast.makeText(this@MainActivity, "${preset.categoryId} - ${preset.name}\nunlocked", Toast.LENGTH_SHORT).show()
                if (hasStoragePermission()) {
                    val fileName = createFileName(preset)
                    fileStorage.saveToFile(preset.visualizationProperties, "$fileName.milk")
                    startRescanVisPresets(this@MainActivity)
                }
                // After the reward, the preview of the preset's category opens at the index of the
                // awarded preset within that category.
                presetManager.listCategories().first { it.id == preset.categoryId }.let { category ->
                    addFragment(VisualizationPreviewFragment.newInstance(category, presetManager.listAll(preset.categoryId).indexOfFirst { it.id == preset.id }))
                }
            }
        })
    }

    private fun showPromo() {
        if (shouldShowPromo()) {
            showSelectedScreen(R.id.menu_promo)
        }
    }

    /**
     * The promo is shown only when none of the three all-presets purchases is owned.
     */
    private fun shouldShowPromo(): Boolean {
        return !appPurchases.isPurchased(AppPurchases.Purchases.ALL_PRESETS_WITHOUT_ADS)
                && !appPurchases.isPurchased(AppPurchases.Purchases.ALL_PRESETS_SALE)
                && !appPurchases.isPurchased(AppPurchases.Purchases.ALL_PRESETS)
    }

    //remove cancelled purchases from file storage
    private fun checkCanceledPurchases() {
        // This runs off the UI thread. For each locked preset that has an origin, it deletes the
        // first stored file with the same origin. If the editor holds that preset, the template is
        // reloaded on the UI thread instead.
        AsyncTask.execute {
            try {
                presetManager.listLocked().forEach { preset ->
                    val origin = getOrigin(preset.visualizationProperties)
                    if (origin != null) {
                        val filesList = fileStorage.listAllFiles()
                        var filename: String? = null
                        for (fn in filesList) {
                            val file = fileStorage.getFile(fn) ?: continue
                            if (getOrigin(file) == origin) {
                                filename = fn
                                break
                            }
                        }
                        if (filename != null) {
                            fileStorage.deleteFile(filename)
                        }
                        if (propEditor.getOrigin() == origin) {
                            runOnUiThread {
                                propEditor.loadFromInputStream(assets.open("milk_presets/NEW.milk"))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
            // After a one-second wait, the stored ad flag is synced with the REMOVE_ADS purchase,
            // but only if the purchase client reports ready. This step runs even when the scan
            // above threw.
            Thread.sleep(1000)
            if (appPurchases.isReady()) {
                appPreferences.setAdsRemoved(appPurchases.isPurchased(AppPurchases.Purchases.REMOVE_ADS))
            }
        }
    }

    private val bReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                RUN_CODE_EDITOR -> {
                    showSelectedScreen(R.id.b_code)
                }
                ENABLE_PRO_MODE -> {
                    presetManager.refresh()
                }
            }
        }
    }

    /**
     * This does nothing when the menu is already on top. Otherwise it removes every stacked
     * fragment except the menu, resets the stack to just the menu, and marks currentFragment as
     * null.
     */
    internal fun showMainMenu() {
        if (currentFragment == null) return
        if (currentFragment == mainMenuFragment) return
        supportFragmentManager.beginTransaction().run {
            fragmentStack.forEach {
                if (it != mainMenuFragment) remove(it)
            }
            fragmentStack.clear()
            fragmentStack.push(mainMenuFragment)
            show(mainMenuFragment)
            runOnCommit { updateToolbar(mainMenuFragment) }
            commit()
        }
        currentFragment = null
    }

    /**
     * Each menu button id maps to a new screen, and an unknown id throws. The market screen opens
     * a preview for a chosen category, and loading a preset from that preview returns to the menu.
     */
    private fun showSelectedScreen(@IdRes id: Int) {
        val fragment: Fragment = when (id) {
            R.id.b_code -> CodeEditorFragment.newInstance()
            R.id.b_color -> ColorFragment.newInstance()
            R.id.b_move -> PositionFragment.newInstance()
            R.id.b_params -> ParametersFragment.newInstance()
            R.id.b_type -> BarTypeFragment.newInstance()
            R.id.b_market -> CategoryPagerFragment.newInstance().apply {
                onCategorySelected = {
                    val previewFragment = VisualizationPreviewFragment.newInstance(it)
                    previewFragment.onPresetLoaded = {
                        showMainMenu()
                    }
                    currentFragment = previewFragment
                    addFragment(previewFragment)
                }
            }
            R.id.menu_promo -> PromoFragment.newInstance()
            else -> throw RuntimeException("Wrong id")
        }
        currentFragment = fragment
        addFragment(fragment)
    }

    /**
     * This hides the current top, adds the new fragment over it and pushes it. The toolbar is
     * switched only once the transaction commits.
     */
    internal fun addFragment(fragment: Fragment) {
        currentFragment = fragment
        supportFragmentManager.beginTransaction()
            .also {
                it.hide(fragmentStack.last())
            }
            .add(R.id.foreground_container, fragment)
            .also {
                fragmentStack.push(fragment)
            }
            .runOnCommit { updateToolbar(fragment) }
            .commitAllowingStateLoss()
    }

    /**
     * The reversed stack puts the top at index 0 and the one below at 1. The top is removed and
     * the one below is shown.
     */
    private fun moveBack() {
        val list = fragmentStack.reversed()
        val prevFragment: Fragment? = list.getOrNull(0)
        val shownFragment: Fragment? = list.getOrNull(1)
        supportFragmentManager.beginTransaction()
            .also {
                if (prevFragment != null) {
                    it.remove(prevFragment)
                    fragmentStack.remove(prevFragment)
                }
            }
            .also {
                if (shownFragment != null) {
                    it.show(shownFragment)
                }
            }
            .runOnCommit {
                currentFragment = shownFragment
                val fragment = fragmentStack.last()
                // When the menu is the remaining top, currentFragment ends as null, so the next
                // back press goes to the default activity behaviour.
                if (fragment == mainMenuFragment) {
                    showMainMenu()
                    currentFragment = null
                }
                updateToolbar(fragment)
                reattachFragment(this, fragment)
            }
            .commit()
    }

    /**
     * Fragments without their own toolbar leave the current toolbar and back button as they are.
     */
    private fun updateToolbar(fragment: Fragment) {
        if (fragment is FragmentWithToolbar) {
            view_container.removeAllViews()
            view_container.addView(fragment.getToolbarView())
            if (fragment is MainMenuFragment) {
                button_back.visibility = View.GONE
            } else {
                button_back.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A new popup is built on each call. Every direct child of layout_buttons closes it and then
     * runs the action for its id.
     */
    private fun showSideMenu() {
        val menu = PopupWindow()
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.menu, null, false)
        val buttons = view.findViewById<LinearLayout>(R.id.layout_buttons)
        buttons.forEach {
            it.setOnClickListener {
                menu.dismiss()
                when (it.id) {
                    R.id.menu_save -> openSaving()
                    R.id.menu_new -> createNewVisualization()
                    R.id.menu_open_song -> openSongs()
                    R.id.menu_open -> openVisualization()
                    R.id.menu_about -> openAboutApp()
                    R.id.menu_forum -> openForum()
                    R.id.menu_rate_us -> openRateUs()
                    R.id.menu_promo -> showPromo()
                    R.id.menu_remove_ads -> removeAds()
                    R.id.menu_reward -> showRewardedAd()
                }
            }
        }
        // Being focusable and touchable outside lets a tap elsewhere dismiss the popup.
        menu.isFocusable = true
        menu.isOutsideTouchable = true
        menu.width = ViewGroup.LayoutParams.WRAP_CONTENT
        menu.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // These entries are shown only when they apply: remove-ads while ads are on, promo while
        // shouldShowPromo holds, and the reward while some preset is still locked.
        view.findViewById<View>(R.id.menu_remove_ads).let { it.visibility = if (appPreferences.isAdsRemoved()) View.GONE else View.VISIBLE }
        view.findViewById<View>(R.id.menu_promo).let {
            it.visibility = if (shouldShowPromo()) View.VISIBLE else View.GONE
        }

        view.findViewById<View>(R.id.menu_reward).let {
            it.visibility = if (presetManager.isAllPresetsUnlocked()) View.GONE else View.VISIBLE
        }

        view.findViewById<TextView>(R.id.textview_gift).let {
            it.text = getString(if (rewardTimer.isRewardReady()) R.string.get_reward else R.string.next_gift)
        }

        menu.contentView = view

        menu.showAsDropDown(button_menu)
        menu.update()
        this.menu = menu
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
