/*
 * Wraps a BillingServiceConnector bound to an activity and reports each billing outcome through an
 * Events listener. Construction at once requests details for the single and bundle (INAPP)
 * identifiers and the subscription identifiers. purchase and updateSubscription start a flow, and
 * once it has started they remember the product in mActivePurchase. The connector sends purchase
 * updates to processPurchase, which keeps only those for the active purchase, classifies the
 * result, and on success fetches all purchases to report entitlements. restorePurchases reuses
 * that fetch. dispose clears the connector, activity and listener, and after that the operations
 * that check these fields do nothing.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate;
import fi.selbenix.maggio.library.billing.operations.PurchasePreCheckResult;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manage underlying billing connection, and provide simple interface
 * for billing operations.
 *
 * Call dispose when the activity finishes.
 *
 */
public class PurchaseManager {


    /***
     *  Simple interface to wrap Purchase manager result events,
     *  to get callbacks with results of various billing operations.
     *
     */
    public interface Events {
        void onSingleProductsReceived(@NonNull List<InAppBillingProduct> products);
        void onSingleProductsUpdating();
        void onSingleProductsFailed();

        void onSubscriptionProducts(@NonNull List<InAppBillingProduct> loanAnnual);
        void onSubscriptionProductsUpdating();
        void onSubscriptionProductsFailed();

        void onStartPurchase(@NonNull InAppBillingProduct product);
        void onStartPurchaseFailed();

        void onPurchaseStarted();
        void onPurchaseFailed();
        void onPurchaseCanceled();
        void onPurchaseCompleted(@NonNull InAppPurchaseDescriptions entitlements);

        void onRestoreStarted();
        void onRestoreFailed();
        void onRestoreCompleted(@NonNull InAppPurchaseDescriptions entitlements);
    }

    /**
     * Callback used by postEvent. It is executed only if events is non-null.
     */
    public interface EventsRunnable {
        void run(@NonNull Events events);
    }

    @Nullable
    private Activity mActivity;

    @Nullable
    private Events mEvents;

    @Nullable
    private BillingServiceConnector mBillingServiceConnector;

    @Nullable
    private final String mSingleProductIdentifier;

    @Nullable
    private final String mBundleProductIdentifier;

    @Nullable
    private final String[] mSubscriptionProductIdentifiers;

    /**
     * Set only when a purchase or subscription-update flow has started. It is cleared after
     * processPurchase handles a matching or canceled update, and while it is null processPurchase
     * ignores every update.
     */
    @Nullable
    private InAppBillingProduct mActivePurchase;

    public PurchaseManager(@NonNull Activity activity,
                           @Nullable String singleProductIdentifier,
                           @Nullable String bundleProductIdentifier,
                           @Nullable String[] subscriptionProductIdentifiers,
                           @NonNull Events events) {
        mActivity = activity;
        mSingleProductIdentifier = singleProductIdentifier;
        mBundleProductIdentifier = bundleProductIdentifier;
        mSubscriptionProductIdentifiers = subscriptionProductIdentifiers;
        mEvents = events;

        // Purchase updates from the connector come back through processPurchase. The connector
        // must exist before the two update calls below, which return early without it.
        mBillingServiceConnector = new BillingServiceConnector(mActivity, this::processPurchase);

        // Any "updating" events are posted through the listener before the constructor returns.
        updateSingleProducts();
        updateSubscriptionProducts();
    }

    @NonNull
    private ArrayList<String> getSingleIdentifiers() {
        // Adds the single identifier, then the bundle identifier. The list is empty when both are
        // null, and updateSingleProducts then sends no request.
        ArrayList<String> single = new ArrayList<>();
        if (mSingleProductIdentifier != null) {
            single.add(mSingleProductIdentifier);
        }
        if (mBundleProductIdentifier != null) {
            single.add(mBundleProductIdentifier);
        }
        return single;
    }

    /**
     * Same handling as the inline callback in purchase: a successful start records the product so
     * its later update can be matched, and a failed start reports onStartPurchaseFailed.
     */
    private void onSubscriptionStartResult(InAppBillingProduct product, Boolean started, Throwable err) throws Exception {
        if (started) {
            mActivePurchase = product;
            mEvents.onPurchaseStarted();
        } else {
            mEvents.onStartPurchaseFailed();
        }
    }

    /**
     * Run the callback if events is non-null.
     *
     * @param r Callback to run with the events.
     */
    private void postEvent(@NonNull EventsRunnable r) {
        if (mEvents != null) {
            r.run(mEvents);
        }
    }

    /**
     * Process updated purchases.
     *
     * The purchases are only processed if they are related to currently running
     * active purchase, or if the active purchase failed without any purchases.
     *
     * @param result    Billing result for this operation.
     * @param purchases List purchased. Used to verify that result matches current active
     *                  operation (if any).
     */
    private void processPurchase(BillingResult result, List<Purchase> purchases) {
        // The active purchase ended without purchases and with a non-OK result.
        final boolean isCanceled = mActivePurchase != null &&
                purchases == null && result.getResponseCode() != 0;

        // Ignore updates that are unrelated to the active purchase.
        if (!purchaseMatchesExpectedPurchase(purchases) && !isCanceled) {
            // Example: with active product "a", an update holding one purchase whose products are
            // ["a"] goes through. An update with two purchases is dropped unless it counts as
            // canceled.
            return;
        }

        processPurchaseResult(result);

        // Cleared after handling so that later updates are dropped until another flow starts.
        mActivePurchase = null;
    }

    private void processPurchaseResult(BillingResult result) {
        // OK and ITEM_ALREADY_OWNED are both treated as success. Each re-fetches every purchase,
        // so the reported entitlements cover all owned items and not only this one.
        switch (PurchasePreCheckResult.Companion.preCheckPurchaseResult(result)) {
            case OK:
            case ITEM_ALREADY_OWNED:
                fetchAllPurchases(new FetchAllPurchasesResult() {
                    @Override
                    public void fetchFailed() {
                        postEvent(Events::onPurchaseFailed);
                    }

                    @Override
                    public void fetchedSuccessfully(@NonNull InAppPurchaseDescriptions entitlements) {
                        postEvent(e -> e.onPurchaseCompleted(entitlements));
                    }
                });
                break;
            case CANCELED:
                postEvent(Events::onPurchaseCanceled);
                break;
            default:
                postEvent(Events::onPurchaseFailed);
                break;
        }
    }

    /**
     * Strict match: exactly one purchase carrying exactly one product id, equal to the active
     * product's identifier. Any other shape counts as unrelated.
     */
    private boolean purchaseMatchesExpectedPurchase(List<Purchase> purchases) {
        if (mActivePurchase == null) return false;
        if (purchases == null) return false;
        if (purchases.size() != 1) return false;

        Purchase purchase = purchases.get(0);
        List<String> products = purchase.getProducts();
        if (products.size() != 1) {
            return false;
        }
        return products.get(0).equals(mActivePurchase.identifier);
    }

    private void updateSingleProducts() {
        if (mBillingServiceConnector == null) return;

        ArrayList<String> singles = getSingleIdentifiers();
        // With no identifiers, no request is made and no updating event is sent.
        if (singles.size() > 0) {
            postEvent(Events::onSingleProductsUpdating);
            mBillingServiceConnector.updateProductDetails(BillingClient.ProductType.INAPP, getSingleIdentifiers(), new ProductDetailsUpdate.UpdateProductsResult() {
                @Override
                public void productUpdateFailed() {
                    Log.error("Couldn't get info for product.");
                    postEvent(Events::onSingleProductsFailed);
                }

                @Override
                public void productsUpdated(@NonNull List<InAppBillingProduct> products) {
                    // Flags the bundle by identifier match so getTypeForAnalytics labels it
                    // "bundle". Products are flagged before listeners receive them.
                    for (InAppBillingProduct product : products) {
                        if (product.identifier.equals(mBundleProductIdentifier)) {
                            product.setBundleProduct(true);
                        }

                    }
                    postEvent(e -> e.onSingleProductsReceived(products));
                }
            });
        }
    }

    private void updateSubscriptionProducts() {
        if (mBillingServiceConnector == null) return;

        // A null array skips the request; the array is copied into a fresh ArrayList for the
        // connector.
        if (mSubscriptionProductIdentifiers != null) {
            postEvent(Events::onSubscriptionProductsUpdating);
            mBillingServiceConnector.updateProductDetails(BillingClient.ProductType.SUBS, new ArrayList<>(Arrays.asList(mSubscriptionProductIdentifiers)), new ProductDetailsUpdate.UpdateProductsResult() {
                @Override
                public void productUpdateFailed() {
                    Log.error("Couldn't get info for subscription products.");
                    postEvent(Events::onSubscriptionProductsFailed);
                }

                @Override
                public void productsUpdated(@NonNull List<InAppBillingProduct> products) {
                    postEvent(e -> e.onSubscriptionProducts(products));
                }
            });
        }
    }

    /**
     * Clears everything the other methods check, so later calls and connector callbacks find no
     * listener to notify.
     */
    public void dispose() {
        mBillingServiceConnector.dispose();
        mBillingServiceConnector = null;
        mActivity = null;
        mEvents = null;
    }

    /**
     * If the connector has been cleared, the callback is never invoked.
     */
    public void fetchAllPurchases(@NonNull FetchAllPurchasesResult result)
    {
        if (mBillingServiceConnector == null) return;

        mBillingServiceConnector.fetchAllPurchases(result);
    }

    @SuppressLint("CheckResult")
    public void purchase(@NonNull final InAppBillingProduct product) {
        if (mBillingServiceConnector == null) return;
        if (mActivity == null) return;
        if (mEvents == null) return;

        // The listener hears onStartPurchase before the flow is launched, even if starting it then
        // fails.
        mEvents.onStartPurchase(product);

        mBillingServiceConnector
                .startPurchase(mActivity, product)
                .subscribe((started, err) -> {
                    if (started) {
                        mActivePurchase = product;
                        mEvents.onPurchaseStarted();
                    } else {
                        mEvents.onStartPurchaseFailed();
                    }
                });
    }

    public void restorePurchases() {
        // Reports through the same fetch used after a successful purchase, but with the restore
        // events.
        postEvent(Events::onRestoreStarted);

        fetchAllPurchases(new FetchAllPurchasesResult() {
            @Override
            public void fetchFailed() {
                postEvent(Events::onRestoreFailed);
            }

            @Override
            public void fetchedSuccessfully(@NonNull InAppPurchaseDescriptions entitlements) {
                postEvent(e -> e.onRestoreCompleted(entitlements));
            }
        });
    }

    @SuppressLint("CheckResult")
    public void updateSubscription(@NonNull final InAppBillingProduct product,
                                   @NonNull final String offerId) {
        if (mBillingServiceConnector == null) return;
        if (mActivity == null) return;
        if (mEvents == null) return;

        // Follows the same start path as purchase, but launches a subscription update for the
        // given offer and handles the result in onSubscriptionStartResult.
        mEvents.onStartPurchase(product);

        mBillingServiceConnector
                .startSubscriptionUpdate(mActivity, product, offerId)
                .subscribe((started, err) -> onSubscriptionStartResult(product, started, err));
    }
}
