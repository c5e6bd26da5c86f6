/*
 * Maps a product id to other ids whose ownership also unlocks it.
 */
package com.lanvobex.milk_debug.billing

/**
 * ALL_PRESETS yields ALL_PRESETS_WITHOUT_ADS and ALL_PRESETS_SALE, and REMOVE_ADS yields
 * ALL_PRESETS_WITHOUT_ADS. Any other or unknown id gets an empty list.
 */
fun AppPurchases.getRelated(purchaseId: String): List<String> = buildList {
    val purchase = AppPurchases.Purchases.values().find { it.string == purchaseId }
    when (purchase) {
        AppPurchases.Purchases.ALL_PRESETS -> {
            add(AppPurchases.Purchases.ALL_PRESETS_WITHOUT_ADS.string)
            add(AppPurchases.Purchases.ALL_PRESETS_SALE.string)
        }
        AppPurchases.Purchases.REMOVE_ADS -> {
            add(AppPurchases.Purchases.ALL_PRESETS_WITHOUT_ADS.string)
        }
        else -> { }
    }
}
