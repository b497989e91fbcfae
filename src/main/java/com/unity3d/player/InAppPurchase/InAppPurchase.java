/*
 * Wraps an Android in-app billing service for a caller that polls for status instead of receiving
 * callbacks. Create builds the handler, observer, billing service and purchase database, registers
 * the observer and sends billing-support checks. Buy and Restore send requests through
 * BillingService, and the nested observer later stores the latest response code, purchase state
 * and restore outcome in fields. The poll methods turn those stored enum values into small
 * integers. Create must run before any other method, since every other path uses the objects it
 * builds.
 */
package com.unity3d.player.InAppPurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

public class InAppPurchase {
	/**
	 * Dialog ids passed to Activity.showDialog when support checks or purchase requests fail.
	 */
	public static final int DIALOG_CANNOT_CONNECT_ID = 1;
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	public static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;

	private static final String TAG = "InAppPurchase";
	private static final String DB_INITIALIZED = "db_initialized";

	private Handler mHandler;
	private Activity mActivity;
	private InAppPurchaseObserver mInAppPurchaseObserver;
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	//是否支持结算
	private boolean mAvailable;
	//是否有购买请求进行中
	private boolean mRequest = false;
	/**
	 * Response to the most recent purchase request; stays null until the first reply, which
	 * GetResponseCode reports as -1.
	 */
	private Consts.ResponseCode mResponseCode;
	/**
	 * State from the latest purchase notification for any item, overwritten on each one; null
	 * until then, which GetPurchaseState reports as -1.
	 */
	private Consts.PurchaseState mPirchaseSt;
	
	//是否结束恢复请求
	private boolean mRestoreRequest = false;
	//恢复时的返回值
	private Consts.ResponseCode mRestoreResponseCode;

	private class InAppPurchaseObserver extends PurchaseObserver {
		public InAppPurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			mAvailable = supported;
			Log.i(TAG, "InAppPurchasesupported: " + supported);
			// A null type is treated as in-app, and only a supported in-app answer starts the
			// restore check; "subs" answers are ignored and any other type shows the subscriptions
			// dialog.
			if (type == null || type.equals("inapp")) {
				Log.i(TAG, "InAppPurchase:supported: ");
				if (supported) {
					restoreDatabase();
				} else {
					mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			} else if (type.equals("subs")) {
				// 订阅类型无需处理
			} else {
				mActivity.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.i(TAG, "InAppPurchaseonPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			mPirchaseSt = purchaseState;
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				Log.i(TAG, "InAppPurchasePurchased");
			} 
			else if(purchaseState == Consts.PurchaseState.CANCELED){
				Log.i(TAG, "InAppPurchaseCanceled");
			}
			else{
				Log.i(TAG, "InAppPurchaseRefunded");
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			mResponseCode = responseCode;
			Log.d(TAG, "InAppPurchaseonRequestPurchaseResponse" + request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
			} else {
				Log.i(TAG, "purchase failed");
			}
			// Cleared for every outcome, so Request() reports true again once any reply to the
			// purchase has arrived.
			mRequest = false;
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// Stored before the flag is set, so a caller that sees GetRestoreRequest() return true
			// can read the matching code.
			mRestoreResponseCode = responseCode;
			
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
			
			// Set on error as well as success; it only marks that a reply came, and
			// GetRestoreResponeseCode tells which.
			mRestoreRequest = true;
		}
	}

	private void restoreDatabase() {
		// Reads the flag from the activity's private preferences with a default of false, so the
		// restore is sent whenever the flag is false or has never been written.
		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			mBillingService.restoreTransactions();
		}
	}
	
	public boolean isAvaliable(){
		return mAvailable;
	}
	
	public boolean isProcessing(){
		return true;
	}

	public void Create(Activity activity) {
		mActivity = activity;
		 Log.d("OverrideActivity", "onCreate called!");
		mHandler = new Handler();
		mInAppPurchaseObserver = new InAppPurchaseObserver(mActivity, mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(mActivity);
		mPurchaseDatabase = new PurchaseDatabase(mActivity);
		
		// The observer is registered before the support checks below are sent.
		ResponseHandler.register(mInAppPurchaseObserver);
		// Check if billing is supported.
		if (!mBillingService.checkBillingSupported()) {
			mActivity.showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
		if (!mBillingService.checkBillingSupported("subs")) {
			mActivity.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
		}
	}

	public void Start() {
		ResponseHandler.register(mInAppPurchaseObserver);
	}

	public void Stop() {
		ResponseHandler.unregister(mInAppPurchaseObserver);
	}

	public void Destory() {
		mPurchaseDatabase.close();
		mBillingService.unbind();
	}
	
	/**
	 * Maps response enums to codes 0 to 6 in declaration order of the branches, e.g.
	 * RESULT_SERVICE_UNAVAILABLE gives 2; null or any other value gives -1.
	 */
	private int CovResponseCode(Consts.ResponseCode resCode) {
		int res = -1;	
		if (resCode == Consts.ResponseCode.RESULT_OK) {
			res = 0;
		} else if (resCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			res = 1;
		} else if (resCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
			res = 2;
		}else if (resCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE) {
			res = 3;
		}else if (resCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE) {
			res = 4;
		}else if (resCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR) {
			res = 5;
		}else if (resCode == Consts.ResponseCode.RESULT_ERROR) {
			res = 6;
		}
		return res;
	}

	public boolean Buy(String pid) {
		Log.i(TAG, "productId = " + pid);
		// Sends the request with no type and no developer payload.
		boolean re = mBillingService.requestPurchase(pid, null, null);
		if (!re) {
			mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
		// Marks a purchase as pending only when the request was sent, so a failed send never
		// blocks Request().
		mRequest = re;
		return re;
	}
	
	public boolean Buy(String pid, String type, String devPayload) {
		Log.i(TAG, "productId = " + pid);
		boolean re = mBillingService.requestPurchase(pid, type, devPayload);
		if (!re) {
			// A failed send with a type other than "inapp" or "subs", including null, shows no
			// dialog.
			if ("inapp".equals(type))
				mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			else if ("subs".equals(type))
				mActivity.showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
		}
		mRequest = re;
		return re;
	}

	public boolean Request() {
		boolean re = true;
		// Returns false while a sent purchase still awaits its reply, true otherwise.
		if (mRequest) {
			Log.i(TAG, "InAppPurchase:Request");
			re = false;
		}
		return re;
	}
	
	public int GetPurchaseState() {
		int re = -1;
		// PURCHASED gives 0, CANCELED 1, REFUNDED 2; anything else, including null, gives -1.
		if(mPirchaseSt == Consts.PurchaseState.PURCHASED){
			re = 0;
		}
		else if(mPirchaseSt == Consts.PurchaseState.CANCELED){
			re = 1;
		}
		else if(mPirchaseSt == Consts.PurchaseState.REFUNDED){
			re = 2;
		}
		
		return re;
	}

	public int GetResponseCode() {
		Log.i(TAG, "InAppPurchase:GetResponseCode");
		return CovResponseCode(mResponseCode);
	}

	public String getItemValue(String key) {

		String re = "";

		return re;
	}
	
	public boolean Restore() {
		boolean re = false;
		// The completion flag is reset only when the restore request was sent; if sending fails,
		// it keeps the value from any earlier restore.
		if (mBillingService.restoreTransactions()) {
			re = true;
			mRestoreRequest = false;
		}
		
		return re;
	}
	
	public boolean GetRestoreRequest() {
		return mRestoreRequest;
	}
	
	public int GetRestoreResponeseCode() {
		Log.i(TAG, "InAppPurchase:GetRestoreResponeseCode");
		// Uses the same mapping as purchases, so for example RESULT_ERROR is returned as 6.
		int code = CovResponseCode(mRestoreResponseCode);
		Log.i(TAG, "InAppPurchase" + code);
		return code;
	}
	
	public String SignedData() {
		// Reads a static field of BillingService, so every instance of this class returns the same
		// value.
		return BillingService.gSignedData;
	}
}
