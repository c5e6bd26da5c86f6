/*
 * Wraps the Play Billing client for in-app products. initWith must run first: it stores the
 * activity, checks Play services, and connects. Once setup succeeds, it loads SKU details and
 * owned INAPP purchases and acknowledges any that are purchased but unacknowledged. startPurchase
 * launches a flow from the cached details and stores a callback, which the update listener calls
 * and then clears. Successful purchases are appended to the cache, and isPurchased reads that
 * cache.
 */
package com.lanvobex.milk_debug.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class AppPurchasesImpl : AppPurchases, Purchasables, PurchaseCallbacks {

    private var activity: Activity? = null

    private var isAvailable = false

    override var productIds: List<String> = emptyList()
        set(value) {
            // The ids of every built-in Purchases entry are always appended, so a value that
            // already contains one ends up with a duplicate. Before the client is ready the
            // re-query returns early, and the query in onBillingSetupFinished uses the list
            // instead.
            field = value + AppPurchases.Purchases.values().map { it.string }
            querySkuDetails()
        }

    private var purchases: List<Purchase> = emptyList()
    private var details: List<SkuDetails> = emptyList()

    private var handleRes: (AppPurchases.Result) -> Unit = { }

    private val purchaseEventFlow = MutableSharedFlow<String>()

    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult: BillingResult, list: MutableList<Purchase>? ->
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                if (list != null) {
                    // Appends without removing duplicates; isPurchased only uses any, so repeats
                    // are harmless.
                    purchases += list
                    for (purchase in list) {
                        handlePurchase(purchase)
                    }
                    handleRes(AppPurchases.Result.OK)
                    // runCatching absorbs the exception thrown when the list or its skus is empty.
                    runCatching { purchaseEventFlow.tryEmit(list.first().skus.first()) }
                }
            }

            BillingResponseCode.USER_CANCELED -> handleRes(AppPurchases.Result.CANCELED)
        }
        // reset handle response callback
        handleRes = { }
    }

    /**
     * The first access throws if initWith has not set the activity. After that, the client stays
     * bound to that activity even after close clears the field.
     */
    private val billingClient by lazy {
        val activity = activity ?: throw Exception("initWith() not called")

        BillingClient.newBuilder(activity)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
    }

    override fun initWith(activity: Activity) {
        this.activity = activity

        val play = GoogleApiAvailability.getInstance()
        isAvailable = play.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS

        if (!isAvailable) return

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                when (billingResult.responseCode) {
                    BillingResponseCode.OK -> {
                        // initialize purchases
                        querySkuDetails()
                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { _, _ -> }
                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { _, _ -> }

                        // Replaces the cache with owned INAPP purchases only; subscriptions are
                        // never loaded into it.
                        purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList ?: emptyList()

                        for (purchase in purchases) {
                            handlePurchase(purchase)
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {

            }
        })
    }

    override fun close() {
        this.activity = null
    }

    private fun handlePurchase(purchase: Purchase) {
        // Skipping here also keeps the lazy client from being created when Play services are
        // missing.
        if (!isAvailable) return

        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) { }
                }
            }

        }
    }

    private fun querySkuDetails() {
        if (!isAvailable) return
        // Before startConnection completes the client is not ready, so calls from the productIds
        // setter do nothing at that point.
        if (!billingClient.isReady) return

        val skuList = productIds.toMutableList()
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            details = skuDetailsList ?: emptyList()
        }
    }

    override fun isReady() = billingClient.isReady

    override fun startPurchase(productId: String, onComplete: (result: AppPurchases.Result) -> Unit) {
        val activity = activity ?: throw Exception("initWith() not called")

        if (!isAvailable) return

        // If the product is unknown, or the details have not loaded yet, the callback fires
        // immediately with CANCELED.
        val skuDetails = details.find { it.sku == productId } ?: return onComplete(AppPurchases.Result.CANCELED)
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        billingClient.launchBillingFlow(activity, flowParams)
        handleRes = onComplete
    }

    override fun isPurchased(purchase: AppPurchases.Purchases): Boolean {
        return isPurchased(purchase.string)
    }

    override fun isPurchased(productId: String): Boolean {
        if (!isAvailable) return false

        val purchases = purchases
        val related = getRelated(productId)
        // For example, isPurchased(ALL_PRESETS.string) returns true when ALL_PRESETS_SALE is
        // owned, even if ALL_PRESETS itself is not.
        if (related.any { r -> purchases.any { r in it.skus && it.purchaseState == Purchase.PurchaseState.PURCHASED } }) return true

        return purchases.any { productId in it.skus && it.purchaseState == Purchase.PurchaseState.PURCHASED }
    }

    override fun purchaseCompletedEvent(): Flow<String> = purchaseEventFlow
}
