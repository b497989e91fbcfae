// Stand-in for Play's billing service behind the stand-in BillingClient; it is no part of the
// billing library. One in-memory store for the process: a catalogue of in-app products, which the
// start and the tests fill, and the purchases owned. A purchase flow ends unpaid (user canceled)
// unless a test's own call to payNextFlow() says that the next flow pays: the start never pays.
// It does not sign purchases, so their signature is empty.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>(); // by purchase token
    private static boolean payNextFlow;
    private static int orders;

    private PlayStore() {
    }

    public static synchronized void addProduct(String productId, String title, String formattedPrice,
                                               long priceAmountMicros, String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, title,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode)));
    }

    /** For a test's own call only: the next purchase flow pays. */
    public static synchronized void payNextFlow() {
        payNextFlow = true;
    }

    /** For a test's own call only: the package owns the product, as if it had paid for it before. */
    public static synchronized Purchase own(String productId, String packageName) {
        orders++;
        String token = "token-" + orders + "-" + productId;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STAND-IN." + orders)
                    .put("packageName", packageName)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", token);
            owned.put(token, json);
            return purchase(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            purchases.add(purchase(json));
        }
        return purchases;
    }

    private static Purchase purchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the catalogue and the purchases owned, for a test's fresh start. */
    public static synchronized void clear() {
        catalogue.clear();
        owned.clear();
        payNextFlow = false;
    }

    static synchronized ProductDetails product(String productId, String productType) {
        return BillingClient.ProductType.INAPP.equals(productType) ? catalogue.get(productId) : null;
    }

    static synchronized List<Purchase> owned(String productType) {
        return BillingClient.ProductType.INAPP.equals(productType) ? ownedPurchases() : new ArrayList<>();
    }

    static synchronized boolean owns(String productId) {
        for (Purchase purchase : ownedPurchases()) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    /** The purchase that a flow pays for, or null when it ends unpaid. */
    static synchronized Purchase pay(String productId, String packageName) {
        if (!payNextFlow) {
            return null;
        }
        payNextFlow = false;
        return own(productId, packageName);
    }

    static synchronized BillingResult acknowledge(String purchaseToken) {
        JSONObject json = owned.get(purchaseToken);
        if (json == null) {
            return notOwned();
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized BillingResult consume(String purchaseToken) {
        return owned.remove(purchaseToken) == null ? notOwned()
                : new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }
}
