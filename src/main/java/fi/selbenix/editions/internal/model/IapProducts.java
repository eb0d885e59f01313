/*
 * Gson model of the in-app purchase products for an item: a single product id, a bundle,
 * subscription products and a description. Its methods join subscription identifiers into one
 * string, format fields as text, and test whether an identifier names a consumable product.
 */
package fi.selbenix.editions.internal.model;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts {

    @SerializedName("single_product_id")
    public String singleProductIdentifier;
    @SerializedName("bundle_product")
    public String bundleProduct;
    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;
    @SerializedName("purchases_description")
    public String purchasesDescription;

    @SuppressLint("DefaultLocale")
    public String getSubscriptionProductIdentifiersCsv() {

        // A missing array yields null, while an empty array yields an empty string; for
        // identifiers a and b the result is a,b with no spaces.
        if (subscriptionProducts == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < subscriptionProducts.length; i++) {
            if (i > 0) {
                builder.append(",");
            }

            builder.append(subscriptionProducts[i].identifier);
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        // Only the single and bundle identifiers are printed; subscriptions and the description
        // are left out.
        return "IapProducts" +
                " {singleProductIdentifier=" + singleProductIdentifier +
                ", bundleProduct=" + '\'' + bundleProduct + '\'' + '}';
    }

    public static class SubscriptionProduct {
        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;
        @SerializedName("product_tags")
        public String[] productTags;

        public static boolean isConsumableProduct(String productIdentifier) {
            // Decided only by the identifier's suffix; a null identifier throws
            // NullPointerException.
            return productIdentifier.endsWith(".d24h");
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("SubscriptionProducts{");
            sb.append("kind='").append(kind).append('\'');
            sb.append(", identifier='").append(identifier).append('\'');
            sb.append(", autorenewing=").append(autorenewing);
            sb.append(", months=").append(months);
            sb.append(", productTags=").append(Arrays.toString(productTags));
            sb.append('}');
            return sb.toString();
        }
    }
}
