package com.lanvobex.milk_debug.ads

import androidx.fragment.app.Fragment
import com.lanvobex.milk_debug.R

/**
 * The banner at the bottom of a screen: its layout holds the ad SDK's banner view as view_ads.
 */
class AdsFragment : Fragment(R.layout.fragment_ads) {

    override fun onResume() {
        super.onResume()
        // Runs on every resume rather than once at creation, so coming back to the screen repeats
        // the banner setup.
        requireActivity().setUpBannerView()
    }

    companion object {
        @JvmStatic
        fun newInstance() = AdsFragment()
    }
}
