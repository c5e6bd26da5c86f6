/*
 * Declares the purchase API the app codes against: known product ids, the OK or CANCELED outcome,
 * and calls to bind an activity, start a purchase with a completion callback, query ownership and
 * close.
 */
package com.lanvobex.milk_debug.billing

import android.app.Activity

interface AppPurchases {
    enum class Purchases(val string: String) {
        REMOVE_ADS("remove_ads"),
        ALL_PRESETS("all_presets"),
        ALL_PRESETS_SALE("all_presets_sale"),
        ALL_PRESETS_WITHOUT_ADS("all_presets_without_ads"),
        TEST("android.test.purchased"),
    }

    enum class Result {
        OK,
        CANCELED,
    }

    fun initWith(activity: Activity)
    fun isReady(): Boolean
    fun startPurchase(productId: String, onComplete: (result: Result) -> Unit)
    fun close()
    fun isPurchased(purchase: Purchases): Boolean
    fun isPurchased(productId: String): Boolean
}
