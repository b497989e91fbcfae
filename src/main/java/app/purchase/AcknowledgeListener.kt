/*
 * Handles the result of acknowledging a purchase. A failure sets state 2 with code 0, a non-empty
 * sku sets state 0 with code -1, and an empty sku sets state 2 with code 5.
 */
package app.purchase

import jp.co.cytatra.purchase_library.IabHelper
import jp.co.cytatra.purchase_library.IabResult
import jp.co.cytatra.purchase_library.Purchase

// 購入の承認が完了した際の判定
class AcknowledgeListener(private val payment:PaymentManager) : IabHelper.OnAcknowledgePurchaseFinishedListener {
    override fun onAcknowledgePurchaseFinished(purchase:Purchase, result:IabResult) {
        if (result.isFailure()) {
            payment.setState(2, 0)
        } else if(purchase.sku.length > 0){
            payment.setState(0, -1)
        }
        else{
            purchase.developerPayload

            payment.setState(2, 5)
        }
    }

}
