/*
 * Stand-in for the ad SDK (com.appodeal.ads), which no registry serves: only the members the app
 * calls. No ad network is reached and no ad is ever loaded, so isLoaded answers false, unless a
 * test's own call to load() loads one. Showing a loaded rewarded video reports it finished.
 */
package com.appodeal.ads

import android.app.Activity

object Appodeal {
    const val INTERSTITIAL = 3
    const val BANNER = 4
    const val BANNER_VIEW = 64
    const val REWARDED_VIDEO = 128

    private var initialized = 0
    private var loaded = 0
    private var bannerViewId = 0
    private var rewardedCallbacks: RewardedVideoCallbacks? = null

    @JvmStatic fun initialize(activity: Activity, appKey: String, adTypes: Int, consent: Boolean) {
        initialized = initialized or adTypes
    }

    @JvmStatic fun isInitialized(adTypes: Int) = initialized and adTypes == adTypes

    @JvmStatic fun isLoaded(adTypes: Int) = loaded and adTypes == adTypes

    /** Only a test calls this: it makes an ad of these types available. */
    @JvmStatic fun load(adTypes: Int) {
        loaded = loaded or adTypes
    }

    @JvmStatic fun setBannerViewId(id: Int) {
        bannerViewId = id
    }

    @JvmStatic fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks?) {
        rewardedCallbacks = callbacks
    }

    /** Shows an ad of the given type when one is loaded; a banner view is only looked up. */
    @JvmStatic fun show(activity: Activity, adTypes: Int): Boolean {
        if (adTypes == BANNER_VIEW) return activity.findViewById<BannerView>(bannerViewId) != null && isLoaded(BANNER)
        if (!isLoaded(adTypes)) return false
        loaded = loaded and adTypes.inv()
        // These callbacks fire at once inside show with a fixed reward, unlike the SDK, where they
        // follow the ad.
        if (adTypes == REWARDED_VIDEO) {
            rewardedCallbacks?.run {
                onRewardedVideoShown()
                onRewardedVideoFinished(1.0, "reward")
                onRewardedVideoClosed(true)
            }
        }
        return true
    }
}
