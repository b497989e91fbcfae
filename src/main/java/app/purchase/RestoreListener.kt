/*
 * Handles the inventory query started by restore. A failure sets state 2 with code 0. A success
 * replaces restoredSkus with every owned "inapp" SKU, then sets state 1 with code -1.
 */
package app.purchase

import jp.co.cytatra.purchase_library.IabHelper
import jp.co.cytatra.purchase_library.IabResult
import jp.co.cytatra.purchase_library.Inventory

// 所持商品の復元結果
class RestoreListener(private val payment:PaymentManager) : IabHelper.QueryInventoryFinishedListener {
    override fun onQueryInventoryFinished(result:IabResult , inv:Inventory) {
        if (result.isFailure()) {
            // Handle failure

            payment.setState(2, 0)
        } else {
            // Now receipt is loaded.

            payment.restoredSkus.clear()
            for (sku in inv.getAllOwnedSkus("inapp")) {

                payment.restoredSkus.add(sku)
            }
            payment.setState(1, -1)
        }
    }

}
