/*
 * Turns a Play Billing ProductDetails into flat price and text fields that callers can read
 * directly. The constructor uses the one-time offer's price when there is one. Otherwise it uses
 * the first pricing phase of the first subscription offer and keeps that offer's token. The bundle
 * flag is the only mutable state and is set after construction through setBundleProduct. equals
 * and hashCode compare only the extracted fields, and the analytics helpers turn the price and
 * type into a decimal amount and a label.
 */
package fi.selbenix.maggio.library.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.math.BigDecimal;
import java.util.List;

/**
 * Wrapper for a product that was fetched from the Play Store.
 */
public class InAppBillingProduct {

    @NonNull
    public final String identifier;

    @NonNull
    public final String type;

    @NonNull
    public final String price;

    /**
     * Price in millionths of the currency unit, so 1990000 means 1.99.
     */
    public final long priceAmountMicros;

    @NonNull
    public final String priceCurrencyCode;

    @NonNull
    public final String title;

    @NonNull
    public final String description;

    /**
     * Null for one-time products; for subscriptions it holds the token of the first subscription
     * offer.
     */
    @Nullable
    public final String subscriptionOfferToken;

    /**
     * If this is set to true, this is the bundle product.
     */
    private boolean mIsBundleProduct;

    @NonNull
    public final ProductDetails productDetails;

    public InAppBillingProduct(@NonNull final ProductDetails productDetails) {
        this.identifier = productDetails.getProductId();
        this.type = productDetails.getProductType();

        // A one-time offer takes precedence, so the subscription branch runs only when this offer
        // is absent.
        ProductDetails.OneTimePurchaseOfferDetails oneTime = productDetails.getOneTimePurchaseOfferDetails();
        if (oneTime != null) {
            this.price = oneTime.getFormattedPrice();
            this.priceAmountMicros = oneTime.getPriceAmountMicros();
            this.priceCurrencyCode = oneTime.getPriceCurrencyCode();
            this.subscriptionOfferToken = null;
        } else {
            List<ProductDetails.SubscriptionOfferDetails> subs = productDetails.getSubscriptionOfferDetails();
            // Reaching this point means the product has neither a one-time offer nor subscription
            // offers, so construction fails.
            if (subs == null) {
                throw new IllegalStateException("no valid products");
            }
            // Expects at least one offer, and at least one pricing phase in it; get(0) on an empty
            // list throws.
            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = subs.get(0);
            ProductDetails.PricingPhase pricingPhase = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0);
            this.price = pricingPhase.getFormattedPrice();
            this.priceAmountMicros = pricingPhase.getPriceAmountMicros();
            this.priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
            this.subscriptionOfferToken = subscriptionOfferDetails.getOfferToken();
        }

        this.title = productDetails.getTitle();
        this.description = productDetails.getDescription();

        this.productDetails = productDetails;
    }

    /**
     * Two wrappers with the same extracted values are equal even when they hold different
     * ProductDetails instances. The bundle flag and offer token are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        InAppBillingProduct that = (InAppBillingProduct) o;

        return (this.priceAmountMicros == that.priceAmountMicros) &&
                this.identifier.equals(that.identifier) &&
                this.type.equals(that.type) &&
                this.price.equals(that.price) &&
                this.priceCurrencyCode.equals(that.priceCurrencyCode) &&
                this.title.equals(that.title) &&
                this.description.equals(that.description);

    }

    /**
     * Divides micros by one million to two decimal places with half-even rounding. For example,
     * 1985000 gives 1.985, which rounds to 1.98, and 1995000 gives 1.995, which rounds to 2.00.
     */
    public BigDecimal getPriceForAnalytics() {
        return new BigDecimal(priceAmountMicros).divide(new BigDecimal(1000000), 2, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * INAPP products are labelled "bundle" or "single" from the flag, so setBundleProduct must
     * already have been called for the label to be right.
     */
    public String getTypeForAnalytics() {
        switch (type) {
            case BillingClient.ProductType.SUBS:
                return "subscription";
            case BillingClient.ProductType.INAPP:
                return isBundleProduct() ? "bundle" : "single";
            default:
                throw new IllegalStateException("unknown product type");
        }
    }

    /**
     * Uses the same fields as equals; the long micros value is folded to an int by XOR-ing its
     * high and low 32 bits.
     */
    @Override
    public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + price.hashCode();
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + priceCurrencyCode.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }

    public boolean isBundleProduct() {
        return mIsBundleProduct;
    }

    /**
     * Looks at the product's subscription offers rather than the type field; a null or empty offer
     * list counts as not a subscription.
     */
    public boolean isSubscription() {
        List<ProductDetails.SubscriptionOfferDetails> subs = productDetails.getSubscriptionOfferDetails();
        if (subs == null) {
            return false;
        }

        return (subs.size() > 0);
    }

    public void setBundleProduct(boolean bundleProduct) {
        mIsBundleProduct = bundleProduct;
    }

    @Override
    public String toString() {
        return "InAppBillingProduct{" +
                "identifier='" + identifier + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", priceAmountMicros='" + priceAmountMicros + '\'' +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
