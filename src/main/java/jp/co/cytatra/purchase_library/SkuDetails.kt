package jp.co.cytatra.purchase_library

import com.android.billingclient.api.ProductDetails

/**
 * This is the immutable class that represents a In-app product's or subscription's details
 * that will be shown to the user such as price, title, and description.
 */
class SkuDetails(// The ProductDetails object that this object proxies.
    private val mSkuDetails: ProductDetails
) {

    /** Product identifier of the product (e.g. in-app product or a subscription)  */
    val sku: String
        get() = mSkuDetails.productId

    /** Type of the purchase (e.g. "in-app product" or "subscription")  */
    val type: String
        get() = mSkuDetails.productType

    /** Formatted price of the item, including its currency sign (e.g. 122.33 USD)  */
    val price: String?
        get() {
            // One-time purchase details take precedence; subscription offers are consulted only
            // when they are absent.
            mSkuDetails.oneTimePurchaseOfferDetails?.let {
                return it.formattedPrice
            }
            mSkuDetails.subscriptionOfferDetails?.let {
                // Uses only the first pricing phase of the first offer, which for a subscription
                // with an introductory phase may be that phase's price rather than the recurring
                // one.
                return it.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
                    ?.formattedPrice
            }
            return null
        }

    /** Title of the item as to be shown to the user e.g. (Gold Monthly) (Localized)  */
    val title: String
        get() = mSkuDetails.title

    /** Description of the item as to be shown to the user (Localized)  */
    val description: String
        get() = mSkuDetails.description

    /**
     * Price of the item, in micro-units, where 1,000,000 micro-units equal one
     * unit of the currency. For example, if price is "€7.99", priceAmountMicros is "7,990,000".
     */
    val priceAmountMicros: Long
        get() {
            mSkuDetails.oneTimePurchaseOfferDetails?.let {
                return it.priceAmountMicros
            }
            mSkuDetails.subscriptionOfferDetails?.let {
                // An empty offer list or phase list gives 0, so 0 means either unknown or free,
                // e.g. no phases -> 0L.
                return if (it.size > 0 && it[0].pricingPhases.pricingPhaseList.size > 0) {
                    it[0].pricingPhases.pricingPhaseList[0].priceAmountMicros
                } else {
                    0L
                }
            }
            // Returned when the product has neither one-time nor subscription details.
            return 0L
        }

    // Currency code for price in ISO 4217 format. For example, "JPY" for Japanese Yen.
    val priceCurrencyCode: String?
        get() {
            mSkuDetails.oneTimePurchaseOfferDetails?.let {
                return it.priceCurrencyCode
            }
            mSkuDetails.subscriptionOfferDetails?.let {
                // Taken from the same first phase as price, so price and currency code always
                // describe the same phase.
                return it.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
                    ?.priceCurrencyCode
            }
            return null
        }

    // A product with one-time purchase details is not a subscription; otherwise it is one
    // when its first subscription offer has at least one pricing phase.
    val isSubscription: Boolean
        get() {
            // One-time details decide the answer even if subscription offers are also present.
            if (mSkuDetails.oneTimePurchaseOfferDetails != null) {
                return false
            }
            mSkuDetails.subscriptionOfferDetails?.let {
                // A subscription with an offer list but no pricing phase is reported as not a
                // subscription.
                return it.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull() != null
            }
            return false
        }

    override fun toString(): String {
        return mSkuDetails.toString()
    }
}
