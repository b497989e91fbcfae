package jp.co.cytatra.purchase_library

/**
 * The products' details and the purchases that a query of the store gave.
 */
class Inventory {
    private val mSkuMap = HashMap<String, SkuDetails>()
    /**
     * Insertion order keeps the store's listing for getAllOwnedSkus.
     */
    private val mPurchaseMap = LinkedHashMap<String, Purchase>()

    fun getSkuDetails(sku: String): SkuDetails? = mSkuMap[sku]

    fun getPurchase(sku: String): Purchase? = mPurchaseMap[sku]

    /** The products owned of the given type, in the order the store listed them. */
    fun getAllOwnedSkus(itemType: String): List<String> =
        mPurchaseMap.values.filter { it.itemType == itemType }.map { it.sku }

    internal fun addSkuDetails(details: SkuDetails) {
        mSkuMap[details.sku] = details
    }

    internal fun addPurchase(purchase: Purchase) {
        // A second purchase of the same sku replaces the first.
        mPurchaseMap[purchase.sku] = purchase
    }
}
