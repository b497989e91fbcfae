/*
 * Receives the setup result started by PaymentManager's init. Success and failure both leave the
 * payment state unchanged.
 */
package app.purchase

import jp.co.cytatra.purchase_library.IabHelper
import jp.co.cytatra.purchase_library.IabResult

// ハンドラーのセットアップが完了した際の判定
class SetupListener(private val payment:PaymentManager) : IabHelper.OnIabSetupFinishedListener {
    override fun onIabSetupFinished(result:IabResult)
    {
        if (!result.isSuccess()) {
            // 失敗しても何もしない
        }
    }
}
