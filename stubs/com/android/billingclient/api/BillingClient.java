// Stand-in for Play Billing's BillingClient (Play Billing is not served here). It answers unpaid: it
// connects, lists the products asked for from its catalog below with their prices, a purchase flow
// ends without a purchase (USER_CANCELED), and the user owns no purchase. As Play Billing does, it
// answers later, on the main thread. Only test code may add a purchase (testPurchases is
// package-private); a purchase flow for its product then reports it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.ProductDetails.PricingPhase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BillingClient {
    /** The user's purchases: none. Filled only by tests, never by the app's code. */
    static final List<Purchase> testPurchases = new ArrayList<>();

    private static final List<ProductDetails> CATALOG = Arrays.asList(
            ProductDetails.subscription("remove_ads_1w", new PricingPhase("P1W", 990_000, "USD")),
            ProductDetails.subscription("remove_ads_1m", new PricingPhase("P1M", 2_990_000, "USD")),
            ProductDetails.subscription("remove_ads_12m", new PricingPhase("P1W", 0, "USD"),
                    new PricingPhase("P1Y", 19_990_000, "USD")),
            ProductDetails.oneTime("remove_ads_lifetime", 29_990_000, "USD"));
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final PurchasesUpdatedListener listener;
    private int connectionState;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, whereas Play Billing binds to the store's service through
        // it.
        return new Builder();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        return connectionState == CONNECTED;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // The state becomes CONNECTED at once, before the setup callback runs, whereas Play
        // Billing stays CONNECTING until its service is bound.
        connectionState = CONNECTED;
        answer(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connectionState = CLOSED;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (isOfType(product.productId, product.productType)) {
                found.add(findProduct(product.productId));
            }
        }
        // Every answer here reports OK whatever the connection state, whereas Play Billing answers
        // SERVICE_DISCONNECTED when the client is not ready.
        answer(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
                new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : testPurchases) {
            if (isOfType(purchase.getProducts().get(0), params.productType)) {
                found.add(purchase);
            }
        }
        answer(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** Shows no store screen; the flow ends once this returns, reporting the test's purchase of the product, if any. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : testPurchases) {
            if (purchase.getProducts().contains(productId) && !purchase.isAcknowledged()) {
                bought.add(purchase);
            }
        }
        answer(() -> {
            if (bought.isEmpty()) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = findPurchase(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        answer(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = findPurchase(params.purchaseToken);
        testPurchases.remove(purchase);
        answer(() -> responseListener.onConsumeResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    /** Hands the answer to the main thread, after the call that asked for it has returned. */
    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static ProductDetails findProduct(String productId) {
        for (ProductDetails details : CATALOG) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    private static boolean isOfType(String productId, String productType) {
        ProductDetails details = findProduct(productId);
        return details != null && details.getProductType().equals(productType);
    }

    private static Purchase findPurchase(String purchaseToken) {
        for (Purchase purchase : testPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            // This build accepts a missing listener and never needs enablePendingPurchases,
            // whereas Play Billing's builder throws without either.
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> productDetailsList;

        QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
            this.productDetailsList = productDetailsList;
        }

        public List<ProductDetails> getProductDetailsList() {
            return productDetailsList;
        }
    }
}
