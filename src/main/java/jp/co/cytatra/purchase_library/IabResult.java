package jp.co.cytatra.purchase_library;

import com.android.billingclient.api.BillingClient;

/**
 * The result of an in-app billing operation: the billing library's response code, or a negative
 * code of IabHelper's own, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only BillingResponseCode.OK counts as success. User cancels and the helper's negative codes
     * are failures.
     */
    public boolean isSuccess() {
        return mResponse == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
