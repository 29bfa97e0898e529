/*
 * Sells the ad-free upgrade through the Play Billing library: it shows a dialog with prices for
 * three subscriptions and one one-time product, starts purchases, acknowledges them and keeps a
 * stored premium flag in step with what the user owns. show() builds the dialog and calls
 * refreshPrices, which goes through connectThen; connectThen queues queryProductDetails until the
 * shared static billing client is connected. The fetched details are merged into
 * productDetailsList, and updatePriceViews routes each product to one of three PriceView slots
 * through bindPriceView. Failed connections go to retryPending, which retries with a growing delay
 * and then shows an error panel with a retry button. Purchases come back through
 * onPurchasesUpdated, while restorePurchases and queryActivePurchases re-check existing purchases
 * with a separate client.
 */
package billing;

import U7.CollectionsKt;

import T7.Unit;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sanityaudio.premium.PriceView;
import com.sanityaudio.premium.R;

import logging.DebugLog;

import i8.Function0;
import j8.DefaultConstructorMarker;
import j8.IntRef;
import j8.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import l8.MathKt;
import s8.StringsKt;

/**
 * Serves as the PurchasesUpdatedListener of the billing client it builds, so purchase results
 * reach whichever instance last rebuilt the shared client.
 */
public final class PremiumDialog implements PurchasesUpdatedListener {

    public static final Companion Companion = new Companion(null);
    /**
     * Shared by every instance because it is static. ensureBillingClient replaces it when it is
     * null or closed; otherwise it is reused across dialogs.
     */
    private static BillingClient billingClient;
    private static String lifetimeProductId;
    private static String monthlyProductId;
    public static String weeklyProductId;
    private static String yearlyProductId;
    private final Activity activity;
    private final PurchaseCallback callback;
    /**
     * True while a startConnection call is in flight, so that only one connection attempt runs at
     * a time; both listener callbacks in connectThen clear it.
     */
    private boolean connecting;
    /**
     * Null until show() calls createDialog, and replaced on every show(). The view helpers check
     * it for null, so they do nothing before the first show().
     */
    private AlertDialog dialog;
    private FirebaseAnalytics analytics;
    private final Handler mainHandler;
    /**
     * Filled by both product queries through addProductDetails and read by updatePriceViews and
     * findFreeTrialProduct. It is wrapped as a synchronized list because billing callbacks can
     * arrive off the main thread.
     */
    private final List<ProductDetails> productDetailsList;
    /**
     * Counts the delayed retries since the last successful setup. An OK setup and retryLoadPrices
     * reset it to 0, and retryPending stops once it reaches 3.
     */
    private int retryCount;
    /**
     * Actions waiting for the billing client to become ready. connectThen appends to it, and
     * runPendingActions or retryPending drain it.
     */
    private final List<Function0<Unit>> pendingActions;
    /**
     * When non-zero, createDialog wraps the activity in a ContextThemeWrapper with this style; 0
     * means the activity's own theme.
     */
    private int themeResId;

    /**
     * Both methods are optional for the caller, since the field may be null. show() calls
     * onDialogOpening before it builds the dialog, and onPurchased runs on the UI thread after an
     * acknowledgment succeeds, with the bought product id under the key "product".
     */
    public interface PurchaseCallback {
        void onPurchased(Bundle bundle);

        void onDialogOpening();
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    static {
        // The three subscription ids are queried together as type "subs", and the lifetime id is
        // queried alone as "inapp" in queryProductDetails.
        weeklyProductId = "remove_ads_1w";
        monthlyProductId = "remove_ads_1m";
        yearlyProductId = "remove_ads_12m";
        lifetimeProductId = "remove_ads_lifetime";
    }

    /**
     * activity must be non-null, while purchaseCallback may be null because every use checks it.
     * The handler is bound to the main looper, so the delayed retries in retryPending run on the
     * UI thread.
     */
    public PremiumDialog(Activity activity, PurchaseCallback purchaseCallback) {
        Intrinsics.f(activity, "activity");
        this.activity = activity;
        this.callback = purchaseCallback;
        List synchronizedList = Collections.synchronizedList(new ArrayList());
        Intrinsics.e(synchronizedList, "synchronizedList(...)");
        this.productDetailsList = synchronizedList;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        Intrinsics.e(firebaseAnalytics, "getInstance(...)");
        this.analytics = firebaseAnalytics;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pendingActions = new ArrayList();
    }

    /**
     * These static bridges let the anonymous listener classes reach private members of this class.
     */
    public static final void access$retryPending(PremiumDialog premiumDialog) {
        premiumDialog.retryPending();
    }

    public static final void access$setConnecting$p(PremiumDialog premiumDialog, boolean z) {
        premiumDialog.connecting = z;
    }

    public static final void access$setRetryCount$p(PremiumDialog premiumDialog, int i) {
        premiumDialog.retryCount = i;
    }

    public static final void access$runPendingActions(PremiumDialog premiumDialog) {
        premiumDialog.runPendingActions();
    }

    /**
     * Holds the list's own lock for the whole batch, so the two product queries in
     * queryProductDetails, which can complete close together, do not interleave their changes to
     * the list.
     */
    private final void addProductDetails(List<? extends ProductDetails> list) {
        synchronized (this.productDetailsList) {
            for (ProductDetails productDetails : list) {
                // Replace any earlier entry for the same product id
                CollectionsKt.D(productDetailsList, prod -> Intrinsics.a(prod.getProductId(), productDetails.getProductId()));
                productDetailsList.add(productDetails);
            }
            Unit unit = Unit.a;
        }
    }

    /**
     * Builds a fresh AlertDialog on each call from the dialog_premium layout, inflated without a
     * parent so the dialog sizes it. It does not show the dialog, and any earlier dialog reference
     * is simply overwritten.
     */
    private final void createDialog() {
        AlertDialog.Builder dialogBuilder;
        if (this.themeResId != 0) {
            ContextThemeWrapper contextWrapper = new ContextThemeWrapper(this.activity, this.themeResId);
            dialogBuilder = new AlertDialog.Builder(contextWrapper);
        } else {
            dialogBuilder = new AlertDialog.Builder(this.activity);
        }
        AlertDialog builtDialog = dialogBuilder.setView(LayoutInflater.from(this.activity).inflate(R.layout.dialog_premium, (ViewGroup) null)).create();
        this.dialog = builtDialog;
    }

    /**
     * With cached details from an earlier fetch or from loadProducts, the prices are drawn at once
     * and the status panel hidden; otherwise the loading spinner shows. In both cases a fresh
     * query runs with UI updates on, so the panel settles once both queries return.
     */
    private final void refreshPrices() {
        if (!this.productDetailsList.isEmpty()) {
            updatePriceViews();
            hidePriceStatus();
        } else {
            showPriceLoading();
        }
        connectThen(() -> {
            queryProductDetails(true);
            return Unit.a;
        });
    }

    /**
     * Posted to the UI thread because it is called from billing callbacks; 8 is View.GONE.
     */
    private final void hidePriceStatus() {
        this.activity.runOnUiThread(() -> {
            AppCompatDialog appCompatDialog = this.dialog;
            if (appCompatDialog != null) {
                View priceStatusLayout = appCompatDialog.findViewById(R.id.priceStatusLayout);
                if (priceStatusLayout != null) {
                    priceStatusLayout.setVisibility(8);
                }
            }
        });
    }

    /**
     * 3 is BillingClient.ConnectionState.CLOSED. A closed client cannot reconnect, so a new one is
     * built with this instance as its listener. A merely disconnected client is kept and
     * reconnected later by startConnection.
     */
    private final void ensureBillingClient() {
        BillingClient it = billingClient;
        if (it == null || it.getConnectionState() == 3) {
            billingClient = buildBillingClient();
        }
    }

    /**
     * Prefetches product details without touching any views (false), so a later show() can draw
     * prices at once. It posts to the UI thread so that pendingActions and connecting are handled
     * on the main thread.
     */
    public final void loadProducts() {
        this.activity.runOnUiThread(() -> {
            connectThen(() -> {
                queryProductDetails(false);
                return Unit.a;
            });
        });
    }

    /**
     * Called by the billing client after launchBillingFlow. A null or empty list, as on cancel or
     * error, is only logged. Only purchases that are PURCHASED and not yet acknowledged are
     * acknowledged here, so pending purchases are skipped. If an acknowledgment fails, it is
     * logged and the premium flag stays unchanged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Intrinsics.f(billingResult, "billingResult");
        DebugLog.debug(billingResult);
        DebugLog.debug(list);
        if (list == null || list.isEmpty()) {
            return;
        }
        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                Intrinsics.e(builder, "setPurchaseToken(...)");
                BillingClient billingClient2 = billingClient;
                if (billingClient2 != null) {
                    // The purchase only counts once the acknowledgment returns OK, so the flag,
                    // the callback and the recreate all wait for this result.
                    billingClient2.acknowledgePurchase(builder.build(), result -> {
                        Intrinsics.f(result, "it");
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            DebugLog.debug(result);
                            return;
                        }
                        PremiumDialog.this.activity.runOnUiThread(() -> {
                            DebugLog.debug(list);
                            AdsPrefs.setPremium(PremiumDialog.this.activity, true);
                            Bundle bundle = new Bundle();
                            // The bundle carries the first product id of the first purchase in the
                            // delivered list.
                            bundle.putString("product", list.get(0).getProducts().get(0));
                            PremiumDialog.PurchaseCallback purchaseCallback = PremiumDialog.this.callback;
                            if (purchaseCallback != null) {
                                purchaseCallback.onPurchased(bundle);
                            }
                            // Recreating rebuilds the activity so its screens pick up the new
                            // premium flag.
                            PremiumDialog.this.activity.recreate();
                        });
                    });
                }
            }
        }
    }

    /**
     * Returns early when the premium flag is already set, so neither the callback nor the
     * analytics event fires. The dialog is shown before refreshPrices and the findViewById
     * lookups, because its content view only exists after show().
     */
    public final void show() {
        if (AdsPrefs.isPremium(this.activity)) {
            return;
        }
        PurchaseCallback purchaseCallback = this.callback;
        if (purchaseCallback != null) {
            purchaseCallback.onDialogOpening();
        }
        createDialog();
        Dialog dialog = this.dialog;
        Intrinsics.c(dialog);
        dialog.show();
        refreshPrices();
        AppCompatDialog appCompatDialog = this.dialog;
        TextView moreInfoTextView = appCompatDialog != null ? appCompatDialog.findViewById(R.id.moreInfoTextView) : null;
        TextView textView = moreInfoTextView;
        if (textView != null) {
            // Each tap sets the full more-info text; later taps set the same text again.
            textView.setOnClickListener(view -> {
                textView.setText(textView.getContext().getString(R.string.more_info_content));
            });
        }
        AppCompatDialog appCompatDialog2 = this.dialog;
        ImageView closeButton = appCompatDialog2 != null ? (ImageView) appCompatDialog2.findViewById(R.id.closeButton) : null;
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> {
                AppCompatDialog appCompatDialog3 = this.dialog;
                Intrinsics.c(appCompatDialog3);
                appCompatDialog3.dismiss();
            });
        }
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        firebaseAnalytics.logEvent("premium_dialog_show", null);
    }

    /**
     * Logs the tapped option to analytics and then builds single-product billing params. The offer
     * token comes from the first subscription offer. One-time products have no subscription
     * offers, so the token stays empty and setOfferToken is skipped. The launch result is only
     * logged; the outcome of the purchase arrives later in onPurchasesUpdated.
     */
    public final void launchPurchaseFlow(ProductDetails productDetails) {
        Intrinsics.f(productDetails, "productDetails");
        DebugLog.trace();
        Bundle bundle = new Bundle();
        bundle.putString("option", productDetails.getProductId());
        this.analytics.logEvent("premium_buy_clicked", bundle);
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
        String offerToken = "";
        if (subscriptionOfferDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> offers = subscriptionOfferDetails;
            ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
            // A null token is turned into an empty string so that the length check below can
            // decide whether to set it.
            offerToken = offer != null ? offer.getOfferToken() : null;
            if (offerToken == null) {
                offerToken = "";
            }
        }
        BillingFlowParams.ProductDetailsParams.Builder productDetailsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        Intrinsics.e(productDetailsBuilder, "newBuilder(...)");
        if (offerToken.length() > 0) {
            productDetailsBuilder.setOfferToken(offerToken);
        }
        List productDetailsParamsList = CollectionsKt.e(productDetailsBuilder.setProductDetails(productDetails).build());
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);
        Intrinsics.e(billingFlowParamsBuilder, "setProductDetailsParamsList(...)");
        BillingClient it = billingClient;
        // When no client exists nothing is launched, but the dialog is still dismissed below.
        BillingResult launchResult = it != null ? it.launchBillingFlow(this.activity, billingFlowParamsBuilder.build()) : null;
        DebugLog.debug(launchResult);
        // The dialog is dismissed whatever launchBillingFlow returned, so the billing sheet is
        // left on screen alone.
        AppCompatDialog appCompatDialog = this.dialog;
        if (appCompatDialog != null) {
            appCompatDialog.dismiss();
        }
    }

    /**
     * Uses its own short-lived client rather than the shared one; its purchase-update listener
     * does nothing. Once setup finishes, queryActivePurchases runs whatever the result code, and
     * recreate is passed through to it. The empty disconnect callback means a dropped connection
     * is not retried.
     */
    public final void restorePurchases(boolean recreate) {
        BillingClient client = BillingClient.newBuilder(this.activity).setListener((result, purchases) -> {
            Intrinsics.f(result, "<unused var>");
        }).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        Intrinsics.e(client, "build(...)");
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult p0) {
                Intrinsics.f(p0, "p0");
                PremiumDialog.queryActivePurchases(client, PremiumDialog.this, recreate);
            }
        });
    }

    /**
     * Connects the shared client, lists the active in-app purchases and consumes each one, which
     * lets a one-time product be bought again.
     */
    public final void consumeInAppPurchases() {
        ensureBillingClient();
        BillingClient billingClient2 = billingClient;
        if (billingClient2 != null) {
            billingClient2.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult p0) {
                    Intrinsics.f(p0, "p0");
                    BillingClient billingClient3 = PremiumDialog.getBillingClient();
                    if (billingClient3 != null) {
                        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
                        PremiumDialog premiumDialog = PremiumDialog.this;
                        billingClient3.queryPurchasesAsync(params, (result, purchases) -> {
                            Intrinsics.f(result, "res");
                            Intrinsics.f(purchases, "purchases");
                            for (Purchase purchase : purchases) {
                                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                Intrinsics.e(consumeParams, "build(...)");
                                BillingClient billingClient4 = PremiumDialog.getBillingClient();
                                if (billingClient4 != null) {
                                    // The consume callback ignores its result. For each consumed
                                    // purchase it re-syncs the premium flag with recreate set and
                                    // then recreates the activity.
                                    billingClient4.consumeAsync(consumeParams, (result2, string) -> {
                                        Intrinsics.f(result2, "res");
                                        Intrinsics.f(string, "string");
                                        PremiumDialog.getActivity(premiumDialog).runOnUiThread(() -> {
                                            premiumDialog.restorePurchases(true);
                                            PremiumDialog.getActivity(premiumDialog).recreate();
                                        });
                                    });
                                }
                            }
                        });
                    }
                    BillingClient billingClient5 = PremiumDialog.getBillingClient();
                    if (billingClient5 != null) {
                        billingClient5.endConnection();
                    }
                }
            });
        }
    }

    // Returns the first product that has a free pricing phase in one of its offers.
    public final ProductDetails findFreeTrialProduct() {
        // Walks the products in list order. Products whose subscription offers are null or empty,
        // such as the one-time product, are skipped. The method returns null when the list is
        // empty or no phase costs exactly 0 micros.
        Iterator iterator = this.productDetailsList.iterator();
        while (true) {
            Object next = null;
            if (!iterator.hasNext()) {
                return null;
            }
            next = iterator.next();
            ProductDetails prod = (ProductDetails) next;
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = prod.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                List<ProductDetails.SubscriptionOfferDetails> offers = subscriptionOfferDetails;
                Iterator offerIterator = offers.iterator();
                while (offerIterator.hasNext()) {
                    ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) offerIterator.next();
                    List<ProductDetails.PricingPhase> pricingPhaseList = offer.getPricingPhases().getPricingPhaseList();
                    Intrinsics.e(pricingPhaseList, "getPricingPhaseList(...)");
                    // An offer with an empty phase list is skipped and the search moves on to the
                    // next offer.
                    if (Objects.nonNull(pricingPhaseList) && pricingPhaseList.isEmpty()) {
                        continue;
                    }
                    Iterator phaseIterator = pricingPhaseList.iterator();
                    while (phaseIterator.hasNext()) {
                        ProductDetails.PricingPhase phase = (ProductDetails.PricingPhase) phaseIterator.next();
                        // Exactly 0 micros counts as a free phase, and the first such phase ends
                        // the whole search.
                        if (!(phase.getPriceAmountMicros() != 0)) {
                            return prod;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the list and clears it before invoking. An action that calls connectThen may add to
     * pendingActions again, and those new entries are neither iterated in this pass nor lost by
     * the clear.
     */
    private final void runPendingActions() {
        List actions = new ArrayList(this.pendingActions);
        this.pendingActions.clear();
        Iterator it = actions.iterator();
        while (it.hasNext()) {
            ((Function0) it.next()).invoke();
        }
    }

    // Runs the action once the billing client is connected, queuing it while a connection is in progress.
    private final void connectThen(Function0<Unit> function0) {
        // If ensureBillingClient leaves no client, the action is dropped without running.
        ensureBillingClient();
        BillingClient it = billingClient;
        if (it == null) {
            return;
        }
        // A ready client runs the action right away on the caller's thread, and nothing is queued.
        if (it.isReady()) {
            function0.invoke();
            return;
        }
        // The action is queued first, so even when another connection is already in flight it runs
        // once that connection succeeds.
        this.pendingActions.add(function0);
        if (this.connecting) {
            return;
        }
        // Only the first caller starts a connection; later callers return above and wait for the
        // same result.
        this.connecting = true;
        it.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection clears the flag so the retry can start a new connection for
                // whatever is still pending.
                PremiumDialog.this.connecting = false;
                PremiumDialog.access$retryPending(PremiumDialog.this);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Intrinsics.f(billingResult, "billingResult");
                PremiumDialog.this.connecting = false;
                // 0 is BillingResponseCode.OK. Success resets retryCount, so a later failure again
                // gets the full three retries before the queued actions run.
                if (billingResult.getResponseCode() == 0) {
                    PremiumDialog.this.retryCount = 0;
                    PremiumDialog.this.runPendingActions();
                } else {
                    PremiumDialog.access$retryPending(PremiumDialog.this);
                }
            }
        });
    }

    /**
     * Registers this instance for purchase updates. Pending purchases are enabled for one-time
     * products, which the library requires before it will build the client.
     */
    private final BillingClient buildBillingClient() {
        BillingClient build = BillingClient.newBuilder(this.activity).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        Intrinsics.e(build, "build(...)");
        return build;
    }

    /**
     * Starts two queries that run in parallel, one for the subscriptions and one for the lifetime
     * product, and z controls whether their callbacks touch the UI. completed starts at 2 and each
     * callback lowers it by one, so only the later of the two resolves the status panel. For
     * example, if subs returns 3 products and inapp returns none, the counter goes 2→1→0 and the
     * list is non-empty, so the panel is hidden. If both return none, the error is shown.
     */
    private final void queryProductDetails(boolean z) {
        // Number of product queries still outstanding
        IntRef completed = new IntRef();
        completed.a = 2;
        QueryProductDetailsParams subQueryParams = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(weeklyProductId).setProductType("subs").build(), QueryProductDetailsParams.Product.newBuilder().setProductId(monthlyProductId).setProductType("subs").build(), QueryProductDetailsParams.Product.newBuilder().setProductId(yearlyProductId).setProductType("subs").build())).build();
        Intrinsics.e(subQueryParams, "build(...)");
        BillingClient it = billingClient;
        if (it != null) {
            it.queryProductDetailsAsync(subQueryParams, (result, response) -> {
                Intrinsics.f(result, "res");
                Intrinsics.f(response, "response");
                DebugLog.info(result);
                DebugLog.info(response.getProductDetailsList().size());
                BillingClient it2 = billingClient;
                DebugLog.info(it2 != null ? Boolean.valueOf(it2.isReady()) : null);
                PremiumDialog premiumDialog = this;
                List<ProductDetails> productDetailsList = response.getProductDetailsList();
                Intrinsics.e(productDetailsList, "getProductDetailsList(...)");
                premiumDialog.addProductDetails(productDetailsList);
                // Lowered before the z check, so the count stays right even when UI updates are
                // off.
                int i = completed.a - 1;
                completed.a = i;
                // Prices are redrawn after each callback, so the first results appear before the
                // other query returns.
                if (z) {
                    this.updatePriceViews();
                    if (completed.a == 0) {
                        if (this.productDetailsList.isEmpty()) {
                            this.showPriceError();
                        } else {
                            this.hidePriceStatus();
                        }
                    }
                }
            });
        }
        // The lifetime product is sent in a second request of type "inapp".
        QueryProductDetailsParams inAppQueryParams = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(lifetimeProductId).setProductType("inapp").build())).build();
        Intrinsics.e(inAppQueryParams, "build(...)");
        BillingClient it2 = billingClient;
        if (it2 != null) {
            // The response code is not checked here; only the returned list is used.
            it2.queryProductDetailsAsync(inAppQueryParams, (notUsed, response) -> {
                Intrinsics.f(notUsed, "<unused var>");
                Intrinsics.f(response, "response");
                List<ProductDetails> productDetailsList = response.getProductDetailsList();
                Intrinsics.e(productDetailsList, "getProductDetailsList(...)");
                this.addProductDetails(productDetailsList);
                int i = completed.a - 1;
                completed.a = i;
                if (z) {
                    this.updatePriceViews();
                    if (completed.a == 0) {
                        if (this.productDetailsList.isEmpty()) {
                            this.showPriceError();
                        } else {
                            this.hidePriceStatus();
                        }
                    }
                }
            });
        }
    }

    /**
     * Triggered from the error panel. Resetting retryCount gives the user-started attempt a fresh
     * three retries, and the loading state replaces the error before the query starts.
     */
    private final void retryLoadPrices() {
        this.retryCount = 0;
        showPriceLoading();
        connectThen(() -> {
            queryProductDetails(true);
            return Unit.a;
        });
    }

    // Retries the pending actions with a growing delay, giving up after three attempts.
    private final void retryPending() {
        // retryCount goes up before the delay is computed, so the first retry waits 1000 ms, the
        // second 2000 ms and the third 3000 ms. When retryCount is already 3, the queued actions
        // are dropped, and the error shows only if the dialog is open and still has no prices.
        int i = this.retryCount;
        if (i >= 3) {
            this.pendingActions.clear();
            Dialog dialog = this.dialog;
            if (dialog != null && dialog.isShowing() && this.productDetailsList.isEmpty()) {
                showPriceError();
            }
            return;
        }
        this.retryCount = i + 1;
        // Snapshotting and clearing lets each action go back through connectThen. The first one
        // starts a new connection and re-queues itself, and the rest queue behind it because
        // connecting is then true.
        List snapshot = new ArrayList(this.pendingActions);
        this.pendingActions.clear();
        this.mainHandler.postDelayed(() -> {
            Iterator it = snapshot.iterator();
            while (it.hasNext()) {
                connectThen((Function0<Unit>) it.next());
            }
        }, this.retryCount * 1000L);
    }

    /**
     * i is the number of months the price covers: 1 for monthly, 12 for yearly and 0 for the
     * one-time product. For a subscription, the shown price is the first phase with a positive
     * price across all offers in order, and any zero-price phase marks a free trial on the view.
     * For a one-time product, the price and currency come from its one-time offer.
     */
    private final void bindPriceView(ProductDetails productDetails, int i, PriceView priceView) {
        ProductDetails.PricingPhase pricingPhase;
        long priceMicros;
        String currency;
        if (Intrinsics.a(productDetails.getProductType(), "subs")) {
            Iterable offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null) {
                List phases = new ArrayList();
                for (Object element : offers) {
                    ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) element;
                    List pricingPhaseList = offer.getPricingPhases().getPricingPhaseList();
                    Intrinsics.e(pricingPhaseList, "getPricingPhaseList(...)");
                    CollectionsKt.z(phases, pricingPhaseList);
                }
                // First paid phase
                pricingPhase = null;
                for (Object phase : phases) {
                    if (((ProductDetails.PricingPhase) phase).getPriceAmountMicros() > 0) {
                        pricingPhase = (ProductDetails.PricingPhase) phase;
                        break;
                    }
                }
            } else {
                pricingPhase = null;
            }
            ProductDetails.PricingPhase billingPhase = pricingPhase;
            Iterable offers2 = productDetails.getSubscriptionOfferDetails();
            if (offers2 != null) {
                List phases2 = new ArrayList();
                for (Object element2 : offers2) {
                    ProductDetails.SubscriptionOfferDetails offer2 = (ProductDetails.SubscriptionOfferDetails) element2;
                    List pricingPhaseList2 = offer2.getPricingPhases().getPricingPhaseList();
                    Intrinsics.e(pricingPhaseList2, "getPricingPhaseList(...)");
                    CollectionsKt.z(phases2, pricingPhaseList2);
                }
                // A free phase means the subscription has a trial
                ProductDetails.PricingPhase trialPhase = null;
                for (Object phase2 : phases2) {
                    if (((ProductDetails.PricingPhase) phase2).getPriceAmountMicros() == 0) {
                        trialPhase = (ProductDetails.PricingPhase) phase2;
                        break;
                    }
                }
                if (trialPhase != null) {
                    if (priceView != null) {
                        priceView.setFreeTrial(true);
                    }
                }
            }
            // With no paid phase, the view shows 0 and an empty currency.
            if (billingPhase != null) {
                priceMicros = billingPhase.getPriceAmountMicros();
                currency = billingPhase.getPriceCurrencyCode();
            } else {
                priceMicros = 0;
                currency = "";
            }
        } else {
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
            priceMicros = oneTimeOffer != null ? oneTimeOffer.getPriceAmountMicros() : 0L;
            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer2 = productDetails.getOneTimePurchaseOfferDetails();
            currency = String.valueOf(oneTimeOffer2 != null ? oneTimeOffer2.getPriceCurrencyCode() : null);
        }
        // Converts micros to currency units; for example 4,990,000 micros becomes 4.99, and
        // String.valueOf renders it as "4.99".
        double price = priceMicros / 1000000.0d;
        if (priceView != null) {
            priceView.setPrice(String.valueOf(price));
        }
        if (priceView != null) {
            priceView.setCurrency(currency);
        }
        // Yearly example: 59.99 / 12 × 100 gives 499.9166…, which is passed to MathKt.c and then
        // divided by 100 for the per-month text. With i = 0, the view shows the pay-only-once text
        // instead.
        if (i > 0) {
            // Monthly price rounded to two decimals
            double rawMonthlyPrice = (price / i) * 100.0d;
            double monthly = MathKt.c(rawMonthlyPrice) / 100.0d;
            if (priceView != null) {
                priceView.setMonthlyPrice(monthly + " / " + this.activity.getString(R.string.month));
            }
        } else if (priceView != null) {
            String string = this.activity.getString(R.string.pay_only_once);
            Intrinsics.e(string, "getString(...)");
            priceView.setMonthlyPrice(string);
        }
        if (priceView != null) {
            // Each bind replaces the view's click listener, so a slot buys whichever product was
            // bound to it last.
            priceView.setOnClickListener(v -> launchPurchaseFlow(productDetails));
        }
    }

    /**
     * Runs on the UI thread. For each product it gathers every pricing phase across all
     * subscription offers. A product with null offers or no phases goes to price3 with 0 months. A
     * subscription with a paid phase whose billing period passes StringsKt.y against "P1M" goes to
     * price1 with 1 month, and one matching "P1Y" goes to price2 with 12 months.
     */
    private final void updatePriceViews() {
        this.activity.runOnUiThread(() -> {
            // The size is read once before the loop, while get(i) reads the live list.
            int size = productDetailsList.size();
            for (int i = 0; i < size; i = i + 1) {
                ProductDetails productDetails = (ProductDetails) this.productDetailsList.get(i);
                Iterable offers = productDetails.getSubscriptionOfferDetails();
                List pricings = offers != null ? new ArrayList() : null;
                if (offers != null) {
                    for (Object o : offers) {
                        ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) o;
                        List pricingPhaseList = offer.getPricingPhases().getPricingPhaseList();
                        Intrinsics.e(pricingPhaseList, "getPricingPhaseList(...)");
                        CollectionsKt.z(pricings, pricingPhaseList);
                    }
                }

                // Products without pricing phases (the lifetime purchase) go to the third slot
                if (pricings == null || pricings.isEmpty()) {
                    AppCompatDialog lifetimeDialog = this.dialog;
                    PriceView lifetimeView = lifetimeDialog != null ? lifetimeDialog.findViewById(R.id.price3) : null;
                    bindPriceView(productDetails, 0, lifetimeView);
                }
                // A product with null offers is finished once it is bound to price3. A
                // subscription with an empty phase list goes on, but none of its searches can
                // match.
                if (pricings == null) {
                    continue;
                }

                ProductDetails.PricingPhase phase1 = null;
                Iterator it = pricings.iterator();
                while (it.hasNext()) {
                    Object element = it.next();
                    ProductDetails.PricingPhase candidate = (ProductDetails.PricingPhase) element;
                    boolean matches = StringsKt.y(candidate.getBillingPeriod(), "P1W", true);
                    if (matches && candidate.getPriceAmountMicros() > 0) {
                        phase1 = (ProductDetails.PricingPhase) element;
                        break;
                    }
                }

                ProductDetails.PricingPhase phase2 = null;
                it = pricings.iterator();
                while (it.hasNext()) {
                    Object element = it.next();
                    ProductDetails.PricingPhase candidate = (ProductDetails.PricingPhase) element;
                    boolean matches = StringsKt.y(candidate.getBillingPeriod(), "P1M", true);
                    if (matches && candidate.getPriceAmountMicros() > 0) {
                        phase2 = (ProductDetails.PricingPhase) element;
                        break;
                    }
                }

                ProductDetails.PricingPhase phase3 = null;
                it = pricings.iterator();
                while (it.hasNext()) {
                    Object element = it.next();
                    ProductDetails.PricingPhase candidate = (ProductDetails.PricingPhase) element;
                    boolean matches = StringsKt.y(candidate.getBillingPeriod(), "P1Y", true);
                    if (matches && candidate.getPriceAmountMicros() > 0) {
                        phase3 = (ProductDetails.PricingPhase) element;
                        break;
                    }
                }

                // A product with both a P1M and a P1Y phase is bound to both slots. When several
                // products match the same slot, the later one in the list overwrites the earlier.
                if (phase2 != null) {
                    AppCompatDialog monthlyDialog = this.dialog;
                    PriceView monthlyView = monthlyDialog != null ? monthlyDialog.findViewById(R.id.price1) : null;
                    bindPriceView(productDetails, 1, monthlyView);
                }
                if (phase3 != null) {
                    AppCompatDialog yearlyDialog = this.dialog;
                    PriceView yearlyView = yearlyDialog != null ? yearlyDialog.findViewById(R.id.price2) : null;
                    bindPriceView(productDetails, 12, yearlyView);
                }
            }
        });
    }

    /**
     * Posted to the UI thread; 0 is View.VISIBLE and 8 is View.GONE. It shows the status panel
     * with the error text, hides the spinner and shows the retry button. Both the button and the
     * whole panel call retryLoadPrices.
     */
    private final void showPriceError() {
        this.activity.runOnUiThread(() -> {
            AppCompatDialog it = this.dialog;
            if (it != null) {
                View priceStatusLayout = it.findViewById(R.id.priceStatusLayout);
                if (priceStatusLayout != null) {
                    priceStatusLayout.setVisibility(0);
                    AppCompatDialog it2 = this.dialog;
                    if (it2 != null) {
                        ProgressBar progressBar = (ProgressBar) it2.findViewById(R.id.priceProgressBar);
                        if (progressBar != null) {
                            progressBar.setVisibility(8);
                        }
                    }
                    AppCompatDialog it3 = this.dialog;
                    if (it3 != null) {
                        ImageView retryButton = (ImageView) it3.findViewById(R.id.priceRetryButton);
                        if (retryButton != null) {
                            retryButton.setVisibility(0);
                            retryButton.setOnClickListener(v -> {
                                retryLoadPrices();
                            });
                        }
                    }
                    priceStatusLayout.setOnClickListener(v -> {
                        retryLoadPrices();
                    });
                    AppCompatDialog statusDialog = this.dialog;
                    if (statusDialog != null) {
                        TextView statusText = (TextView) statusDialog.findViewById(R.id.priceStatusText);
                        if (statusText != null) {
                            statusText.setText(R.string.prices_error);
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the panel's click listener that showPriceError set, so taps during loading do not
     * start another retry. It also shows the spinner, hides the retry button and sets the loading
     * text.
     */
    private final void showPriceLoading() {
        this.activity.runOnUiThread(() -> {
            AppCompatDialog it = this.dialog;
            if (it != null) {
                View priceStatusLayout = it.findViewById(R.id.priceStatusLayout);
                if (priceStatusLayout != null) {
                    priceStatusLayout.setOnClickListener(null);
                    priceStatusLayout.setVisibility(0);
                    AppCompatDialog it2 = this.dialog;
                    if (it2 != null) {
                        ProgressBar progressBar = (ProgressBar) it2.findViewById(R.id.priceProgressBar);
                        if (progressBar != null) {
                            progressBar.setVisibility(0);
                        }
                    }
                    AppCompatDialog it3 = this.dialog;
                    if (it3 != null) {
                        ImageView retryButton = (ImageView) it3.findViewById(R.id.priceRetryButton);
                        if (retryButton != null) {
                            retryButton.setVisibility(8);
                        }
                    }
                    AppCompatDialog statusDialog = this.dialog;
                    if (statusDialog != null) {
                        TextView statusText = (TextView) statusDialog.findViewById(R.id.priceStatusText);
                        if (statusText != null) {
                            statusText.setText(R.string.loading_prices);
                        }
                    }
                }
            }
        });
    }

    /**
     * Static accessor that lets the consume callbacks reach the activity of a given dialog.
     */
    public static final Activity getActivity(PremiumDialog premiumDialog) {
        return premiumDialog.activity;
    }

    // Syncs the stored premium flag with the active subscriptions and in-app purchases,
    // recreating the activity when the flag changes and recreate is set.
    public static final void queryActivePurchases(BillingClient client, PremiumDialog premiumDialog, boolean recreate) {
        // Checks subscriptions first. Any active subscription sets the flag if it is unset, and
        // the in-app query is then skipped. With no subscriptions, in-app purchases are queried:
        // any purchase sets the flag, and none clears a flag that was set. The connection is ended
        // and the activity recreated, when requested, only when the flag actually changes. For
        // example, with 0 subscriptions, 0 in-app purchases and the flag set, the flag is cleared.
        PurchasesResponseListener listener = (result, purchases) -> {
            Intrinsics.f(result, "res");
            Intrinsics.f(purchases, "subs");
            DebugLog.debug(result);
            DebugLog.debug(purchases);
            boolean hasPurchase = purchases.size() > 0;
            // Read once here, before the in-app query, so the inner listener compares against the
            // flag as it was at that point.
            boolean hasAds = AdsPrefs.isPremium(premiumDialog.activity);
            if (hasPurchase) {
                if (!hasAds) {
                    client.endConnection();
                    AdsPrefs.setPremium(premiumDialog.activity, true);
                    if (recreate) {
                        premiumDialog.activity.runOnUiThread(() -> {
                            premiumDialog.activity.recreate();
                        });
                    }
                }
                return;
            }
            // Built only when no subscription is active, so owning the lifetime product is checked
            // last.
            PurchasesResponseListener inAppListener = (innerResult, innerPurchases) -> {
                Intrinsics.f(innerResult, "res");
                Intrinsics.f(innerPurchases, "purchases");
                DebugLog.debug(innerResult);
                DebugLog.debug(innerPurchases);
                if (innerPurchases.size() > 0) {
                    if (!hasAds) {
                        client.endConnection();
                        AdsPrefs.setPremium(premiumDialog.activity, true);
                        if (recreate) {
                            premiumDialog.activity.runOnUiThread(() -> {
                                premiumDialog.activity.recreate();
                            });
                        }
                    }
                } else if (hasAds) {
                    client.endConnection();
                    AdsPrefs.setPremium(premiumDialog.activity, false);
                    if (recreate) {
                        premiumDialog.activity.runOnUiThread(() -> {
                            premiumDialog.activity.recreate();
                        });
                    }
                }
            };
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), inAppListener);
        };
        // The subscription query starts the chain; the in-app query, if needed, is issued from
        // inside its listener.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), listener);
    }

    /**
     * Returns the shared static client, which is null until ensureBillingClient has run at least
     * once.
     */
    public static final BillingClient getBillingClient() {
        return billingClient;
    }
}
