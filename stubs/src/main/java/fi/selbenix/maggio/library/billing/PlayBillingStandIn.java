/*
 * Answers the BillingClient calls with fixed results: asynchronous queries post an OK answer with
 * an empty list (or a not-supported or item-not-owned code) through one main-looper Handler, and
 * synchronous calls return their BillingResult at once. The only state is connectionState, which
 * startConnection and endConnection set.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;

/**
 * Stand-in for Play Billing (the Play Store's billing service, which this build has not): a store
 * where the user is unpaid. It connects, lists no products, opens no purchase (a purchase does not
 * go through) and finds no purchases (a restore finds nothing). Its answers come on the main thread,
 * as Play Billing's do. Nothing here makes a user paid; a test may hand BillingServiceConnector a
 * store of its own.
 */
public class PlayBillingStandIn extends BillingClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @SuppressWarnings("unused")
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    public PlayBillingStandIn(@NonNull PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int responseCode, String message) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(message).build();
    }

    private static BillingResult unavailable() {
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "Play Billing stand-in: the user is unpaid");
    }

    private static BillingResult notSupported() {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Play Billing stand-in");
    }

    private static BillingResult ok() {
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void startConnection(@NonNull BillingClientStateListener listener) {
        // Play Billing binds to the Play Store service, and setup can fail or the service can
        // disconnect later. Here the state becomes CONNECTED at once, setup always reports OK, and
        // onBillingServiceDisconnected is never called.
        connectionState = ConnectionState.CONNECTED;
        mainHandler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    @Override
    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @NonNull
    @Override
    public BillingResult isFeatureSupported(@NonNull String feature) {
        // Play Billing answers this for each feature in turn; here every feature is reported as
        // unsupported.
        return notSupported();
    }

    @NonNull
    @Override
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        // Unlike Play Billing, no purchase screen opens, and purchasesUpdatedListener is never
        // called, so no purchase result ever reaches the app.
        return unavailable();
    }

    @Override
    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onProductDetailsResponse(ok(), Collections.emptyList()));
    }

    @Override
    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
        mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), Collections.emptyList()));
    }

    @Override
    public void queryPurchasesAsync(@NonNull String skuType, @NonNull PurchasesResponseListener listener) {
        mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), Collections.emptyList()));
    }

    @Override
    public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params, @NonNull PurchaseHistoryResponseListener listener) {
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(ok(), Collections.emptyList()));
    }

    @Override
    public void queryPurchaseHistoryAsync(@NonNull String skuType, @NonNull PurchaseHistoryResponseListener listener) {
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(ok(), Collections.emptyList()));
    }

    @Override
    public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull com.android.billingclient.api.SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(ok(), Collections.emptyList()));
    }

    @Override
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Play Billing stand-in")));
    }

    @Override
    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener) {
        mainHandler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Play Billing stand-in"), params.getPurchaseToken()));
    }

    @Override
    public void getBillingConfigAsync(@NonNull GetBillingConfigParams params, @NonNull BillingConfigResponseListener listener) {
        mainHandler.post(() -> listener.onBillingConfigResponse(notSupported(), null));
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(@NonNull AlternativeBillingOnlyReportingDetailsListener listener) {
        mainHandler.post(() -> listener.onAlternativeBillingOnlyTokenResponse(notSupported(), null));
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(@NonNull ExternalOfferReportingDetailsListener listener) {
        mainHandler.post(() -> listener.onExternalOfferReportingDetailsResponse(notSupported(), null));
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(@NonNull AlternativeBillingOnlyAvailabilityListener listener) {
        mainHandler.post(() -> listener.onAlternativeBillingOnlyAvailabilityResponse(notSupported()));
    }

    @Override
    public void isExternalOfferAvailableAsync(@NonNull ExternalOfferAvailabilityListener listener) {
        mainHandler.post(() -> listener.onExternalOfferAvailabilityResponse(notSupported()));
    }

    @NonNull
    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(@NonNull Activity activity, @NonNull AlternativeBillingOnlyInformationDialogListener listener) {
        return notSupported();
    }

    @NonNull
    @Override
    public BillingResult showExternalOfferInformationDialog(@NonNull Activity activity, @NonNull ExternalOfferInformationDialogListener listener) {
        return notSupported();
    }

    @NonNull
    @Override
    public BillingResult showInAppMessages(@NonNull Activity activity, @NonNull InAppMessageParams params, @NonNull InAppMessageResponseListener listener) {
        return notSupported();
    }
}
