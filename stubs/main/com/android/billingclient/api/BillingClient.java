// Stand-in for the Play Billing library's client (the library is not served by Maven Central, and
// Play's billing service is not rebuilt). It answers each call at once, on the calling thread, from
// the stand-in store PlayStore; once the connection is ended it answers SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, and build() accepts a missing listener, where the library rejects a
     * null listener.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(answer());
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        // When the connection is ended, no product is looked up, so the list is empty and the
        // result is SERVICE_DISCONNECTED.
        for (QueryProductDetailsParams.Product product : ready ? params.productList : List.<QueryProductDetailsParams.Product>of()) {
            ProductDetails details = PlayStore.product(product.productId, product.productType);
            if (details != null) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(answer(), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(answer(), ready ? PlayStore.owned(params.productType) : new ArrayList<>());
    }

    /** Owned: ITEM_ALREADY_OWNED, and no flow. Else the flow ends at once, unpaid unless PlayStore says it pays. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!ready) {
            return answer();
        }
        if (PlayStore.owns(productId)) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        }
        Purchase paid = PlayStore.pay(productId, activity.getPackageName());
        // The library shows Play's purchase screen and reports to the listener later; here the
        // listener hears the result before launchBillingFlow returns.
        if (paid == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        } else {
            listener.onPurchasesUpdated(answer(), List.of(paid));
        }
        return answer();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(ready ? PlayStore.acknowledge(params.purchaseToken) : answer());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        responseListener.onConsumeResponse(ready ? PlayStore.consume(params.purchaseToken) : answer(), params.purchaseToken);
    }

    private BillingResult answer() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
    }
}
