/*
 * Handles the price query started by product. On success it caches each requested product's price
 * text in payment.prices and sets state 0. On failure it maps the response to a code and sets
 * state 2.
 */
package app.purchase

import jp.co.cytatra.purchase_library.IabHelper
import jp.co.cytatra.purchase_library.IabResult
import jp.co.cytatra.purchase_library.Inventory

// 商品価格の取得結果
class PriceQueryListener(private val payment:PaymentManager,private val productIds:Array<String>) : IabHelper.QueryInventoryFinishedListener {

    override fun onQueryInventoryFinished(result:IabResult , inv:Inventory) {

        if (result.isFailure()) {
            val resp:Int
            val response = result.getResponse()
            // Mapping: -1003 gives code 4, -1002 gives code 1, and any other failure gives code 0.
            // For example, response -1002 results in setState(2, 1).
            @Suppress("LiftReturnOrAssignment")
            if (response == -1003) {
                resp = 4
            } else if (response == -1002) {
                resp = 1
            } else {
                resp = 0
            }
            payment.setState(2, resp)
        } else {
            for (itemCode in productIds.asList()) {
                var details = inv.getSkuDetails(itemCode)
                if (details != null) {
                    payment.prices.put(itemCode, details.price!! )
                }
            }
            payment.setState(0, -1)
        }
    }

}
