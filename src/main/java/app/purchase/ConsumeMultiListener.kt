/*
 * Handles a batch consume by removing each consumed purchase's sku from payment.restoredSkus. This
 * keeps getRestoreCount and getRestoreProductId from reporting items that were consumed.
 */
package app.purchase

import jp.co.cytatra.purchase_library.IabHelper
import jp.co.cytatra.purchase_library.IabResult
import jp.co.cytatra.purchase_library.Purchase

// 複数の購入を消費した結果の処理
class ConsumeMultiListener(private val payment:PaymentManager,private val result:IabResult) : IabHelper.OnConsumeMultiFinishedListener {

    override fun onConsumeMultiFinished(purchases:List<Purchase>, results: List<IabResult>) {
        for(check in results){
            // 判定には在庫取得時の結果を使う
            if (!result.isSuccess) {
                continue
            }
            // The position of check in results is used as the index into purchases, so the two
            // lists are paired by position.
            val index = results.indexOf(check)
            if(index < 0 || index >= purchases.size){
                continue
            }
            val purchase:Purchase = purchases[index]
            val productId = purchase.sku
            // 消費した商品を復元リストから外す
            payment.restoredSkus.remove(productId)
        }
    }
}
