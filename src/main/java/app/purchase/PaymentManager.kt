/*
 * Owns the IabHelper and the state that the activity's getters poll. Listeners report through
 * setState, which writes request and responseCode together under lock. Results build up in
 * restoredSkus and prices. Setup starts as soon as the manager is constructed.
 */
package app.purchase

import com.cytatra.mr_plugin.ExtendUnityPlayerActivity
import jp.co.cytatra.purchase_library.IabHelper

// 課金処理クラス
class PaymentManager(parentActivity:ExtendUnityPlayerActivity,publickey:String) {
    /**
     * The purchase starts only when no other request is pending. request is set to -1 before
     * launching, so later calls return false until PurchaseListener or AcknowledgeListener calls
     * setState.
     */
    fun launchPurchase(productId:String): Boolean {
        var r = false
        if (request != -1) {
            request = -1
            helper.launchPurchaseFlow(
                activity,
                productId,
                10001,
                PurchaseListener(this),
                "MysteryRoom"
            )
            r = true
        }
        return r
    }


    val restoredSkus = ArrayList<String>() // 現在購入している商品ID
    fun setState(request:Int, responseCode:Int) {
        synchronized(lock) {
            this.request = request
            this.responseCode = responseCode
        }
    }

    val activity: ExtendUnityPlayerActivity
    val helper: IabHelper

    var request = 0 // 現在の処理状態（-1は処理中）
    val lock = Object()                // ステートのロック用
    var responseCode = -1            // 処理結果を記録する変数


    init {
        activity = parentActivity
        helper = IabHelper(activity, publickey)
        helper.enableDebugLogging(false, "Payment")
        helper.startSetup(SetupListener(this))
    }

    val prices:HashMap<String,String> = HashMap()

}
