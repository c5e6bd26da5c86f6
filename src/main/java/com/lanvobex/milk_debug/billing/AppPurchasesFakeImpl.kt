/*
 * Simulates purchases in memory with dialogs: startPurchase asks for confirmation, records the id,
 * reports OK and emits the id on the shared flow returned by purchaseCompletedEvent. initWith must
 * run before startPurchase, since both dialogs use the stored activity.
 */
package com.lanvobex.milk_debug.billing

import android.app.Activity
import android.app.AlertDialog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class AppPurchasesFakeImpl : AppPurchases, Purchasables, PurchaseCallbacks {
    private val purchaseEventFlow = MutableSharedFlow<String>()
    private var activity: Activity? = null
    private val purchased = mutableListOf<String>()
    override var productIds: List<String> = mutableListOf<String>().apply {
        addAll(AppPurchases.Purchases.values().map {
            it.string
        })
    }
        set(value) {
            // Assigned ids are always extended with the built-in Purchases ids, so those stay
            // purchasable; an id present in both lists appears twice.
            field = value + AppPurchases.Purchases.values().map {
                it.string
            }
        }

    override fun initWith(activity: Activity) {
        this.activity = activity
    }

    override fun isReady(): Boolean {
        return activity != null
    }

    override fun startPurchase(productId: String, onComplete: (result: AppPurchases.Result) -> Unit) {
        // Unknown ids show an error dialog and never call onComplete.
        if (productId !in productIds) {
            showError("Product ID $productId not found")
            return
        }
        AlertDialog.Builder(activity!!)
            .setMessage("Purchase $productId?")
            .setPositiveButton("Purchase") { dialog, _ ->
                purchased.add(productId)
                onComplete(AppPurchases.Result.OK)
                // Whether tryEmit succeeds is ignored, and runCatching swallows any exception from
                // it.
                runCatching {
                    purchaseEventFlow.tryEmit(productId)
                }
            }
            .setOnDismissListener {
                onComplete(AppPurchases.Result.CANCELED)
            }
            .show()
    }

    private fun showError(message: String) {
        AlertDialog.Builder(activity!!)
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ ->
            }
            .show()
    }

    override fun close() {
    }

    override fun isPurchased(purchase: AppPurchases.Purchases): Boolean {
        return isPurchased(purchase.string)
    }

    override fun isPurchased(productId: String): Boolean {
        // An id counts as owned when it, or any id getRelated returns for it, was bought;
        // purchases live only in this instance's list.
        return getRelated(productId).any {
            it in purchased
        } || productId in purchased
    }

    override fun purchaseCompletedEvent(): Flow<String> {
        return purchaseEventFlow
    }
}
