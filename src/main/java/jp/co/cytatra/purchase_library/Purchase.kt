package jp.co.cytatra.purchase_library

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import org.json.JSONException

/**
 * Represents an in-app billing Purchase.
 */
class Purchase @Throws(JSONException::class) constructor(
    // The type of purchase, ItemType.INAPP or ItemType.SUBS
    val itemType: String,
    // A new instance is created from the given purchase's JSON and signature
    purchase: com.android.billingclient.api.Purchase
) {
    /**
     * Rebuilt from the original JSON and signature rather than kept by reference; the billing
     * constructor parses the JSON and can throw JSONException.
     */
    private val mPurchase = com.android.billingclient.api.Purchase(
        purchase.originalJson,
        purchase.signature
    )

    /** Number of purchased items  */
    val quantity: Int
        get() = mPurchase.quantity

    /** The Order id of the transaction  */
    val orderId: String
        get() = mPurchase.orderId ?: ""

    /** The package name of the application used for the purchase  */
    val packageName: String
        get() = mPurchase.packageName

    /** The first SKU (product ID) of the purchased item (for convenience,
     * completely equivalent to the first item in the list returned by getSkus()).  */

    val sku: String
        get() = if (mPurchase.products.isNotEmpty()) mPurchase.products.first() else ""

    /** SKUs(Product ID)s of this purchase  */
    val skus: List<String>
        get() = mPurchase.products

    /** Time the product was purchased, in milliseconds since the epoch (Jan 1, 1970)  */
    val purchaseTime: Long
        get() = mPurchase.purchaseTime

    /** The purchase state of the order. Possible values are {PurchaseState.UNSPECIFIED_STATE}, {PurchaseState.PURCHASED} and {PurchaseState.PENDING}  */
    @PurchaseState
    val purchaseState: Int
        get() = mPurchase.purchaseState

    /*
   * It is strongly recommended that you implement server-side verification of all purchases. If all
   * authorizations happen in your app,  it is possible for a compromised device to return
   * authorization where no charge was made. The Android app on the device would have no means to
   * distinguish between a legitimate purchase and a compromised device granting entitlement to
   * content without any payment. You can use the developerPayload member to help your server
   * recognize requests that were legitimately made from your application.
   */
    val developerPayload: String
        get() = mPurchase.developerPayload

    /** A unique identifier of the purchase  */
    val token: String
        get() = mPurchase.purchaseToken

    /** Raw JSON object for this purchase  */
    val originalJson: String
        get() = mPurchase.originalJson

    /** Signature data for this purchase  */
    val signature: String
        get() = mPurchase.signature

    /** Is this transaction acknowledged  */
    val isAcknowledged: Boolean
        get() = mPurchase.isAcknowledged

    /** Flag that indicates whether the purchase is automatically renewing  */
    val isAutoRenewing: Boolean
        get() = mPurchase.isAutoRenewing


    /**
     * Source retention only: the constants are checked by lint at compile time and nothing is
     * visible at run time.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        PurchaseState.UNSPECIFIED_STATE,
        PurchaseState.PURCHASED,
        PurchaseState.PENDING
    )
    annotation class PurchaseState {
        companion object {
            /** Possible values of the purchase state.  */
            const val UNSPECIFIED_STATE =
                com.android.billingclient.api.Purchase.PurchaseState.UNSPECIFIED_STATE
            /**
             * Each value is copied from the billing library's constant so both always compare
             * equal.
             */
            const val PURCHASED =
                com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
            const val PENDING =
                com.android.billingclient.api.Purchase.PurchaseState.PENDING
        }
    }

    override fun toString(): String {
        // Includes the full raw JSON, so anything logged from this string carries every purchase
        // field.
        return "PurchaseInfo(type:" + itemType + "):" + mPurchase.originalJson
    }
}
