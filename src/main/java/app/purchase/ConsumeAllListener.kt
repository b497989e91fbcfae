/*
 * Consumes every owned "inapp" purchase from the inventory query started by consumeAll. It gathers
 * the Purchase objects and hands them to consumeAsync, with ConsumeMultiListener handling the
 * result. Neither a failed query nor an empty inventory calls setState, so the polled state stays
 * as it was.
 */
package app.purchase

import jp.co.cytatra.purchase_library.IabHelper
import jp.co.cytatra.purchase_library.IabResult
import jp.co.cytatra.purchase_library.Inventory
import jp.co.cytatra.purchase_library.Purchase

// 購入の消費をすべて行う
class ConsumeAllListener(private val payment:PaymentManager) : IabHelper.QueryInventoryFinishedListener {
    override fun onQueryInventoryFinished(result:IabResult, inv:Inventory) {
        if (result.isFailure()) {
            // Handle failure
            return
        } else {
            // Now receipt is loaded.
            var allSkus = inv.getAllOwnedSkus("inapp")
            if (allSkus.isEmpty()){
                return
            }

            // 所持している購入をまとめて消費する
            var purchases:MutableList<Purchase> = mutableListOf()
            // Owned SKUs that have no Purchase in inv are skipped, so purchases can be shorter
            // than allSkus.
            for (sku in allSkus) {
                val purchase = inv.getPurchase(sku)
                if (purchase != null) {
                    purchases.add(purchase)
                }
            }
            payment.helper.consumeAsync(purchases, ConsumeMultiListener(payment,result))
        }
    }


}
