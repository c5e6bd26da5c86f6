/*
 * Exposes a flow of the SKU from each completed purchase.
 */
package com.lanvobex.milk_debug.billing

import kotlinx.coroutines.flow.Flow

interface PurchaseCallbacks {
    fun purchaseCompletedEvent(): Flow<String>
}
