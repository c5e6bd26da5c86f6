/*
 * Gives every Appodeal rewarded-video callback an empty default body, so an implementer of
 * RewardAdCallback overrides only the events it needs, such as onRewardedVideoFinished.
 */
package com.lanvobex.milk_debug.ads

import com.appodeal.ads.RewardedVideoCallbacks

interface RewardAdCallback : RewardedVideoCallbacks {
    override fun onRewardedVideoLoaded(isPrecache: Boolean) {}
    override fun onRewardedVideoFailedToLoad() {}
    override fun onRewardedVideoShown() {}
    override fun onRewardedVideoShowFailed() {}
    override fun onRewardedVideoFinished(amount: Double, name: String?) {}
    override fun onRewardedVideoClosed(finished: Boolean) {}
    override fun onRewardedVideoExpired() {
    }
    override fun onRewardedVideoClicked() {}

}
