package com.android.billingclient.api;

/** The tests' own way to give the user purchases in the billing stand-in, which the app's code has none of. */
public final class TestPurchases {
    private TestPurchases() {
    }

    /** The user has bought this product; returns the purchase. */
    public static Purchase add(String product, String purchaseToken) {
        Purchase purchase = new Purchase(product, purchaseToken);
        BillingClient.testPurchases.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.testPurchases.clear();
    }
}
