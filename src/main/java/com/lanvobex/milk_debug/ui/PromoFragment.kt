/*
 * Shows an upsell offer chosen from the user's purchase state and lets them buy it with an upward
 * fling or dismiss it. On view creation, the two lazy flags pick which offer image is visible, or
 * the fragment closes when neither applies. Touches on the root view go through a gesture detector
 * to the listener callbacks below, and only onFling acts. Each way out goes through close, which
 * hands dismissal to the activity's back handling.
 */
package com.lanvobex.milk_debug.ui

import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.billing.AppPurchases
import com.lanvobex.milk_debug.data.AppPreferences
import org.koin.android.ext.android.inject

class PromoFragment : Fragment(), GestureDetector.OnGestureListener {
    private val appPurchases: AppPurchases by inject()
    private val appPreferences: AppPreferences by inject()
    /**
     * Computed on first read and then fixed for the fragment's life, so a purchase made later does
     * not change which offer is shown. True when REMOVE_ADS is owned but ALL_PRESETS is not.
     */
    private val promoAllPresets by lazy {
        !appPurchases.isPurchased(AppPurchases.Purchases.ALL_PRESETS)
                && appPurchases.isPurchased(AppPurchases.Purchases.REMOVE_ADS)
    }
    /**
     * True only when neither ALL_PRESETS nor REMOVE_ADS is owned; at most one of the two flags can
     * be true.
     */
    private val promoAllPresetsNoAds by lazy {
        !appPurchases.isPurchased(AppPurchases.Purchases.ALL_PRESETS)
                && !appPurchases.isPurchased(AppPurchases.Purchases.REMOVE_ADS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_promo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!appPurchases.isReady()) {
            close()
        }
        // For example, owning REMOVE_ADS alone shows the all-presets image, owning nothing shows
        // the no-ads bundle image, and owning ALL_PRESETS closes the screen.
        if (promoAllPresets) {
            requireView().findViewById<AppCompatImageView>(R.id.image_all_presets).isVisible = true
            requireView().findViewById<AppCompatImageView>(R.id.image_all_presets_no_ads).isVisible = false
        } else if (promoAllPresetsNoAds) {
            requireView().findViewById<AppCompatImageView>(R.id.image_all_presets).isVisible = false
            requireView().findViewById<AppCompatImageView>(R.id.image_all_presets_no_ads).isVisible = true
        } else {
            close()
        }
        // Feeds every touch on the root view to this fragment's gesture callbacks.
        val gestureDetector = GestureDetectorCompat(requireContext(), this)
        view.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
        requireView().findViewById<FrameLayout>(R.id.b_close).setOnClickListener {
            // Only the close button records the promo as shown; a successful purchase closes
            // without setting it.
            appPreferences.setPromoShown(true)
            close()
        }
    }

    // An upward fling starts the purchase of the offer being shown.
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        // Screen y grows downward, so a negative vertical velocity is an upward fling.
        if (velocityY < 0) {
            if (promoAllPresets) {
                appPurchases.startPurchase(AppPurchases.Purchases.ALL_PRESETS_SALE.string) { result ->
                    if (result == AppPurchases.Result.OK) {
                        close()
                    }
                }
            } else if (promoAllPresetsNoAds) {
                appPurchases.startPurchase(AppPurchases.Purchases.ALL_PRESETS_WITHOUT_ADS.string) { result ->
                    if (result == AppPurchases.Result.OK) {
                        close()
                        // Hides the activity's ad container at once, since this bundle removes
                        // ads.
                        activity?.findViewById<FrameLayout>(R.id.view_ad_container)?.isVisible = false
                    }
                }
            }
        }
        return true
    }

    /**
     * Returning true claims the gesture at touch-down, so later move and up events still reach the
     * detector and onFling can fire.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent?) {
    }

    /**
     * Does nothing when the fragment is not attached to an activity.
     */
    fun close() {
        activity?.onBackPressed()
    }

    companion object {
        fun newInstance(): PromoFragment = PromoFragment()
    }
}
