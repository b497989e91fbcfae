package jp.co.cytatra.purchase_library

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONException
import com.android.billingclient.api.Purchase as BillingPurchase

/**
 * In-app billing for the game's activity, over the billing library's client.
 * The synchronous calls wait for the client's answer and throw IabException on failure; the
 * ...Async forms run them on a worker thread and hand the result to their listener on the UI thread.
 * The public key is kept as given: purchases are not verified here.
 */
class IabHelper(activity: Activity, val publicKey: String) : PurchasesUpdatedListener {

    interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult)
    }

    interface OnIabPurchaseFinishedListener {
        fun onPurchaseFinished(result: IabResult, purchase: Purchase?)
    }

    interface OnAcknowledgePurchaseFinishedListener {
        fun onAcknowledgePurchaseFinished(purchase: Purchase, result: IabResult)
    }

    interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: IabResult, inv: Inventory)
    }

    interface OnConsumeFinishedListener {
        fun onConsumeFinished(purchase: Purchase, result: IabResult)
    }

    interface OnConsumeMultiFinishedListener {
        fun onConsumeMultiFinished(purchases: List<Purchase>, results: List<IabResult>)
    }

    /**
     * The client reports every purchase outcome to onPurchasesUpdated on this object, so the
     * purchase listener has to be kept in a field.
     */
    private val mClient = BillingClient.newBuilder(activity).setListener(this).build()
    /**
     * Posting through this handler runs every async result on the main looper.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private var mDebugLog = false
    private var mDebugTag = "IabHelper"
    /**
     * Until a purchase flow starts, handleActivityResult claims only a request code of -1.
     */
    private var mRequestCode = -1
    private var mPurchaseListener: OnIabPurchaseFinishedListener? = null

    fun enableDebugLogging(enable: Boolean, tag: String) {
        mDebugLog = enable
        mDebugTag = tag
    }

    private fun logDebug(message: String) {
        if (mDebugLog) Log.d(mDebugTag, message)
    }

    fun startSetup(listener: OnIabSetupFinishedListener) {
        mClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logDebug("Setup finished: " + billingResult.responseCode)
                // A failed connection reaches the listener as a result; nothing is thrown.
                listener.onIabSetupFinished(IabResult(billingResult.responseCode, billingResult.debugMessage))
            }
        })
    }

    fun dispose() {
        logDebug("Disposing.")
        // Cleared first, so an update that arrives after dispose is dropped by onPurchasesUpdated.
        mPurchaseListener = null
        mClient.endConnection()
    }

    /**
     * The billing library hands a purchase's outcome to onPurchasesUpdated, not to the activity, so
     * a result with the request code of the last purchase flow is only claimed as handled.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        logDebug("handleActivityResult($requestCode, $resultCode)")
        return requestCode == mRequestCode
    }

    /** Looks the product up, then launches its purchase flow; an unknown product fails as unavailable. */
    fun launchPurchaseFlow(act: Activity, sku: String, requestCode: Int,
                           listener: OnIabPurchaseFinishedListener, extraData: String) {
        logDebug("Launching purchase flow for $sku ($extraData).")
        mRequestCode = requestCode
        // Set before the lookup starts, so the update can find it. A second flow replaces it, and
        // the first listener then hears nothing more.
        mPurchaseListener = listener
        runAsync({
            // This runs on the worker thread, because queryProductDetails blocks until the client
            // answers.
            queryProductDetails(listOf(sku)).firstOrNull()
                ?: throw IabException(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product: $sku")
        }) { result, details ->
            if (details == null) {
                listener.onPurchaseFinished(result, null)
            } else {
                val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()
                // A flow that launches gives no answer here; its outcome comes later through
                // onPurchasesUpdated.
                val launched = mClient.launchBillingFlow(act,
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product)).build())
                if (launched.responseCode != BillingResponseCode.OK) {
                    listener.onPurchaseFinished(IabResult(launched.responseCode, launched.debugMessage), null)
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<BillingPurchase>?) {
        // With no flow launched, or after dispose, the update is ignored.
        val listener = mPurchaseListener ?: return
        val purchase = try {
            // Only the first purchase is reported. A null or empty list gives a null purchase with
            // the billing result.
            purchases?.firstOrNull()?.let { toPurchase(it) }
        } catch (e: IabException) {
            // Unreadable purchase data is reported with BILLINGHELPER_BAD_RESPONSE in place of the
            // billing result.
            listener.onPurchaseFinished(e.result, null)
            return
        }
        listener.onPurchaseFinished(IabResult(billingResult.responseCode, billingResult.debugMessage), purchase)
    }

    fun acknowledgePurchaseAsync(purchase: Purchase, listener: OnAcknowledgePurchaseFinishedListener) {
        runAsync({
            await<Unit> { done ->
                mClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build()
                ) { result -> done(result, Unit) }
            }
        }) { result, _ -> listener.onAcknowledgePurchaseFinished(purchase, result) }
    }

    /** Consumes each purchase in turn; each gets a result of its own, in the same order. */
    fun consumeAsync(purchases: List<Purchase>, listener: OnConsumeMultiFinishedListener) {
        runAsync({
            // A failing consume does not stop the rest; its result stands in its place.
            purchases.map {
                try {
                    consume(it)
                    IabResult(BillingResponseCode.OK, "Consumed " + it.sku)
                } catch (e: IabException) {
                    e.result
                }
            }
        }) { _, results -> listener.onConsumeMultiFinished(purchases, results!!) }
    }

    fun queryInventoryAsync(querySkuDetails: Boolean, moreSkus: List<String>?, listener: QueryInventoryFinishedListener) {
        runAsync({ queryInventory(querySkuDetails, moreSkus) }) { result, inv ->
            listener.onQueryInventoryFinished(result, inv ?: Inventory())
        }
    }

    fun queryInventoryAsync(querySkuDetails: Boolean, listener: QueryInventoryFinishedListener) =
        queryInventoryAsync(querySkuDetails, null, listener)

    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) = queryInventoryAsync(false, null, listener)

    /** The in-app purchases owned, and the details of moreSkus when querySkuDetails is set. */
    fun queryInventory(querySkuDetails: Boolean, moreSkus: List<String>?): Inventory {
        val inv = Inventory()
        val purchases = await { done ->
            mClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            ) { result, list -> done(result, list) }
        }
        // One unreadable purchase makes the whole query throw BILLINGHELPER_BAD_RESPONSE.
        purchases.forEach { inv.addPurchase(toPurchase(it)) }
        // No details are asked for when querySkuDetails is false or moreSkus is null.
        if (querySkuDetails && moreSkus != null) {
            queryProductDetails(moreSkus).forEach { inv.addSkuDetails(SkuDetails(it)) }
        }
        return inv
    }

    /** The products that the package owns, or null when the store can't be asked. */
    fun getRestoreData(packageName: String): Array<String>? = try {
        ownedPurchases(packageName).map { it.sku }.toTypedArray()
    } catch (e: IabException) {
        logDebug("getRestoreData failed: " + e.message)
        null
    }

    /** The store's formatted price of the product, or "" when it does not know it or can't be asked. */
    fun getSkuItemValue(productId: String, packageName: String): String = try {
        queryProductDetails(listOf(productId)).firstOrNull()?.let { SkuDetails(it).price } ?: ""
    } catch (e: IabException) {
        logDebug("getSkuItemValue($productId) for $packageName failed: " + e.message)
        ""
    }

    /** Consumes every product that the package owns. */
    fun consumeAll(packageName: String) {
        try {
            // This stops at the first failure; purchases consumed before it stay consumed.
            ownedPurchases(packageName).forEach { consume(it) }
        } catch (e: IabException) {
            logDebug("consumeAll failed: " + e.message)
        }
    }

    private fun ownedPurchases(packageName: String): List<Purchase> {
        val inv = queryInventory(false, null)
        // queryInventory asks only for INAPP purchases, so only the package filter narrows the
        // list here.
        return inv.getAllOwnedSkus(BillingClient.ProductType.INAPP).mapNotNull { inv.getPurchase(it) }
            .filter { it.packageName == packageName }
    }

    private fun consume(purchase: Purchase) {
        await { done ->
            mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.token).build()) { result, token ->
                done(result, token)
            }
        }
    }

    private fun queryProductDetails(skus: List<String>): List<ProductDetails> {
        // Every id is asked for as an INAPP product.
        val products = skus.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP).build()
        }
        return await { done ->
            mClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, list ->
                done(result, list)
            }
        }
    }

    private fun toPurchase(purchase: BillingPurchase): Purchase = try {
        // A JSONException from the purchase data becomes IabException with
        // BILLINGHELPER_BAD_RESPONSE.
        Purchase(BillingClient.ProductType.INAPP, purchase)
    } catch (e: JSONException) {
        throw IabException(BILLINGHELPER_BAD_RESPONSE, "Bad purchase data", e)
    }

    /** Waits on a ConditionVariable until the client's callback has answered; a failure is thrown. */
    private fun <T> await(call: ((BillingResult, T) -> Unit) -> Unit): T {
        val condition = ConditionVariable()
        var answer: Pair<BillingResult, T>? = null
        // The answer is stored only inside the signal listener, and the wait ends once it is
        // non-null.
        call { result, value ->
            condition.signal(object : ConditionVariable.SignalListener {
                override fun onSignal() {
                    answer = Pair(result, value)
                }
            })
        }
        condition.await(object : ConditionVariable.ResumeListener {
            override fun onResume() = answer != null
        })
        // This cannot be null, because the resume condition required it.
        val (result, value) = answer!!
        // The value is returned only on OK. Any other code is thrown together with the library's
        // debug message.
        if (result.responseCode != BillingResponseCode.OK) {
            throw IabException(result.responseCode, result.debugMessage)
        }
        return value
    }

    /** Runs work on a worker thread and hands its result, or its failure, to deliver on the UI thread. */
    private fun <T> runAsync(work: () -> T, deliver: (IabResult, T?) -> Unit) {
        // Each call gets a thread of its own, so two calls may finish in either order.
        Thread {
            var result = IabResult(BillingResponseCode.OK, "OK")
            var value: T? = null
            try {
                value = work()
            } catch (e: IabException) {
                result = e.result
            }
            mHandler.post { deliver(result, value) }
        }.start()
    }

    companion object {
        /** The billing library's answer could not be read. */
        const val BILLINGHELPER_BAD_RESPONSE = -1002
    }
}
