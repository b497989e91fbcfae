/*
 * Handles the end of a purchase flow. A successful purchase is passed to acknowledgePurchaseAsync,
 * and AcknowledgeListener sets the final state. A failure maps the response code to a state and
 * code right away.
 */
package app.purchase

import jp.co.cytatra.purchase_library.IabHelper
import jp.co.cytatra.purchase_library.IabResult
import jp.co.cytatra.purchase_library.Purchase

// 購入が完了した際の判定
class PurchaseListener(private val payment:PaymentManager) : IabHelper.OnIabPurchaseFinishedListener {

    override fun onPurchaseFinished(result:IabResult, purchase:Purchase?) {
        if (result.isFailure()) {
            // Handle error
            // レスポンスコードを通知用の値に変換
            var state = 2
            var resp = 0
            val response = result.getResponse()
            // Examples: responses -1005 and 1 give (2, 2); 3 gives (2, 4); 4 gives (2, 3); 5 gives
            // (2, 1); 7 gives (1, -1); any other response gives (2, 0).
            if (response == -1005 || response == 1) {
                resp = 2
            } else if (response == 7) {
                state = 1
                resp = -1
            } else if (response == 3) {
                resp = 4
            } else if (response == 4) {
                resp = 3
            } else if (response == 5) {
                resp = 1
            }
            payment.setState(state, resp)
            return
        } else {

            // 購入を承認する
            payment.helper.acknowledgePurchaseAsync(purchase!!, AcknowledgeListener(payment))
        }

    }
}
