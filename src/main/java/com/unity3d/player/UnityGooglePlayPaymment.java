/*
 * Wraps an in-app billing helper so the game can poll purchase results instead of receiving
 * callbacks. buy starts the purchase flow and sets the request state to waiting, and the purchase,
 * consume and inventory listeners later write the request and response states that the getters
 * return. restore fills a list of restored product ids, which getRestoreCount and
 * getRestoreProductId read by index. The constructor starts helper setup and queries the inventory
 * if setup succeeds. The owning activity has to forward activity results to handleActivityResult
 * for a purchase flow to finish.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import jp.co.cytatra.purchase_library.IabHelper;
import jp.co.cytatra.purchase_library.IabResult;
import jp.co.cytatra.purchase_library.Inventory;
import jp.co.cytatra.purchase_library.Purchase;

public class UnityGooglePlayPaymment {
    private Activity mParentActivity;
    
    // The helper object
    IabHelper mHelper;


    
    // billing
    private String[] mRestoredIDs;
    int mTank;
    // request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    /**
     * Request states: WAIT while a purchase is in flight; the listeners or restore then move it to
     * COMPLEATE, RESTORE or ERROR.
     */
    final int REQUEST_WAIT=-1;
    final int REQUEST_COMPLEATE=0;
    final int REQUEST_RESTORE=1;
    final int REQUEST_ERROR=2;

    private int mRequestState=REQUEST_COMPLEATE;
    
    /**
     * Response codes read by the game; ERROR_NONE is -1 so it stays distinct from ERROR_UNKNOWN at
     * 0.
     */
    final int ERROR_NONE=-1;
    final int ERROR_UNKNOWN=0;
    final int ERROR_CLIENT_INVALID=1;
    final int ERROR_CANCELLED=2;
    final int ERROR_INVALID_ITEM=3;
    final int ERROR_NOT_ARROWED=4;
    final int ERROR_RECEIPT_INVALID=5;
    
    private int mResponseState=ERROR_NONE;
    
    
    static final String TAG = "Paymment";
    
    /**
     * Sent as the developer payload with each purchase and compared when it returns by
     * verifyDeveloperPayload.
     */
    final String PAYLOAD_SIGNETURE="MysteryRoom";
    
    boolean DEBUG_MODE=true;
    
    boolean mIsPremium = false;
    
    boolean mSubscribedToInfiniteGas = false;

    static final int TANK_MAX=4;


        
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed inventory query marks the request as an error; a successful one changes no
            // state.
            if (result.isFailure()) {
                // handle error here
                mRequestState=REQUEST_ERROR;
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onPurchaseFinished(IabResult result, Purchase purchase) 
        {
            if (result.isFailure()) {
                // handle error here
                mRequestState=REQUEST_ERROR;
                // Maps the billing response code to one of the error constants; any code not
                // listed becomes ERROR_UNKNOWN.
                switch (result.getResponse()) {
                case -1005:
                case 1:
		            mResponseState=ERROR_CANCELLED;
                	break;
                case 3:
		            mResponseState=ERROR_NOT_ARROWED;
                	break;
                case 4:
		            mResponseState=ERROR_INVALID_ITEM;
                	break;
                case 5:
		            mResponseState=ERROR_CLIENT_INVALID;
                	break;
                case 7:
                	// item already owned: treated as a restore
		            mRequestState=REQUEST_RESTORE;
		            mResponseState=ERROR_NONE;
                	break;
                default:
		            mResponseState=ERROR_UNKNOWN;
                	break;
                }
                return;
            }
            else if (!verifyDeveloperPayload(purchase)) {
                // handle error here
                Log.d("purchase.getDeveloperPayload()", purchase.getDeveloperPayload()); 
                
                mRequestState=REQUEST_ERROR;
                mResponseState=ERROR_RECEIPT_INVALID;
                return;
            }
            
            // Only a successful result with a matching payload reaches this point.
            mRequestState=REQUEST_COMPLEATE;
            mResponseState=ERROR_NONE;
        }
    };
    //verify validity of developer payload
    boolean verifyDeveloperPayload(Purchase p) {
    	String payload=p.getDeveloperPayload();

        // Requires an exact, case-sensitive match.
        return payload.equals(PAYLOAD_SIGNETURE);
    }
    
     IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                ExtendUnityPlayerActivity.myLog("Consumption successful. Provisioning.");
                
                // On success the response state is left as it was.
                mRequestState=REQUEST_COMPLEATE;
            }
            else {
                // handle error
                mRequestState=REQUEST_ERROR;
                mResponseState=ERROR_UNKNOWN;
            }


        }
    };
    
    public UnityGooglePlayPaymment(Activity activity,String publickey){
        mParentActivity=activity;
        
 
        mHelper = new IabHelper(mParentActivity, publickey);

        // Setup runs asynchronously; on success the inventory is queried at once, and that
        // listener records only failures.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Failed to setup IabHelper.");
                }else{
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }
    
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
    	return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void destroy(){
    	// The null check lets destroy run more than once, and the helper is dropped afterwards.
    	if(mHelper!=null){
    		mHelper.dispose();
    		}
    	mHelper=null;
    }
	
	public boolean buy(String productId){
		boolean is_request=false;
		
	    // Only one purchase at a time: while a request is waiting, buy returns false and starts
	    // nothing.
	    if(mRequestState!=REQUEST_WAIT){
	    	ExtendUnityPlayerActivity.myLog("request to buy Item. productId :"+ productId);	
	        mRequestState=REQUEST_WAIT;
	        // RC_REQUEST is the request code that comes back with the activity result, which
	        // handleActivityResult passes to the helper.
	        mHelper.launchPurchaseFlow(
	        		mParentActivity, 
	        		productId, 
	        		RC_REQUEST,
			        mPurchaseFinishedListener, 
			        PAYLOAD_SIGNETURE);
			is_request=true;
	    }
		return is_request;
	}

    public int getRequest(){
        return mRequestState;
    }

    public int getPurchaseState(){
        return mResponseState;
    }
    
    public int getResponseCode(){
        return mResponseState;
    }
    
    public boolean restore(){
	  	ExtendUnityPlayerActivity.myLog("restore");
	  	
	  	boolean success=true;
    	// A null result marks an error but leaves the response as ERROR_NONE; any non-null array,
    	// even an empty one, counts as a restore.
    	mRestoredIDs=mHelper.getRestoreData(mParentActivity.getPackageName());
    	if(mRestoredIDs==null){
		  	ExtendUnityPlayerActivity.myLog("restore failed");
    		mRequestState=REQUEST_ERROR;
    		mResponseState=ERROR_NONE;
    		success=false;
    	}else{
		  	ExtendUnityPlayerActivity.myLog("restore success");
    		mRequestState=REQUEST_RESTORE;
    		mResponseState=ERROR_NONE;
    	}
    	
    	return success;
	}

    public int getRestoreResponseCode(){
        return mResponseState;
    }

    public boolean product(String[] productIds,int count){
        //TODO add product function for google play
        
        boolean result=false;
        
        // No product query is made here; outside a pending purchase it only reports completion.
        if(mRequestState!=REQUEST_WAIT ){
            mRequestState=REQUEST_COMPLEATE;
            mResponseState=ERROR_NONE;
            result=true;
        }
        return result;
    }

    public String getSignedData(){
        //TODO add signing function for google play
        return "";
    }

    public String getValue(String productId){
        return mHelper.getSkuItemValue(productId,mParentActivity.getPackageName());
    }

    public int getRestoreCount(){
    	// Stays 0 until a restore returns data.
    	return (mRestoredIDs==null)? 0:mRestoredIDs.length;
    }

    public String getRestoreProductId(int num){
    	// A lookup before any restore, or past the end of the list, returns an empty string
    	// instead of throwing.
    	return (mRestoredIDs!=null&&mRestoredIDs.length>num)? mRestoredIDs[num]:"";
    }
    
    public void consumeAll(){
    	mHelper.consumeAll(mParentActivity.getPackageName());
    }
    
    
}
