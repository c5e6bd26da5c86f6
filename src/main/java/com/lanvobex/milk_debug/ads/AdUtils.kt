/*
 * Activity extensions over the Appodeal SDK: each one initializes the ad types it needs when the
 * SDK reports them uninitialized, then shows a banner in R.id.view_ads, an already loaded
 * interstitial, or a rewarded video wired to a RewardAdCallback.
 */
package com.lanvobex.milk_debug.ads

import android.app.Activity
import android.widget.Toast
import com.appodeal.ads.Appodeal
import com.lanvobex.milk_debug.R

fun Activity.setUpBannerView() {
    with(Appodeal) {
        setBannerViewId(R.id.view_ads)
        // Both types are passed as one bitmask, so the check and the initialization cover
        // interstitial and banner together.
        if (!isInitialized(Appodeal.INTERSTITIAL or Appodeal.BANNER)) {
            initialize(
                this@setUpBannerView,
                "YOUR_APPODEAL_APP_KEY",
                Appodeal.INTERSTITIAL or Appodeal.BANNER,
                true
            )
        }
        show(this@setUpBannerView, Appodeal.BANNER_VIEW)
    }
}

fun Activity.showFullScreenAd(): Boolean {
    Appodeal.apply {
        if (!isInitialized(Appodeal.INTERSTITIAL)) {
            initialize(
                this@showFullScreenAd,
                "YOUR_APPODEAL_APP_KEY",
                Appodeal.INTERSTITIAL,
                true
            )
        }
        // Right after initialization nothing may be loaded yet, in which case the caller gets
        // false and no ad appears.
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            show(this@showFullScreenAd, Appodeal.INTERSTITIAL)
            return true
        }
    }
    return false
}

fun Activity.initRewardedAds() {
    Appodeal.apply {
        if (!isInitialized(Appodeal.REWARDED_VIDEO)) {
            initialize(
                this@initRewardedAds,
                "YOUR_APPODEAL_APP_KEY",
                Appodeal.REWARDED_VIDEO,
                true
            )
        }
    }
}

fun Activity.showRewardedAds(callbacks: RewardAdCallback) {
    initRewardedAds()
    // When no video is loaded the user only sees a toast, and the callbacks are not registered, so
    // none of them fire.
    if (!Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
        Toast.makeText(this, "Please try again later", Toast.LENGTH_SHORT).show()
        return
    }
    Appodeal.setRewardedVideoCallbacks(callbacks)
    Appodeal.show(this, Appodeal.REWARDED_VIDEO)
}
