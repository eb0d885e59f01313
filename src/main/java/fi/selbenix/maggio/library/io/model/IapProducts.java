/*
 * Describes the in-app purchase products as read from JSON: a purchases description, an optional
 * single product and bundle product, groups of subscription product ids and the subscription
 * products with their tags, renewal flag and length in months.
 */
package fi.selbenix.maggio.library.io.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

@Keep
public class IapProducts {

    @Keep
    public static class SubscriptionGroup {
        @SerializedName("product_ids")
        @NonNull
        public String[] productIds;
    }

    @Keep
    public static class SubscriptionProduct {
        @Nullable public String kind;
        public String identifier;
        @SerializedName("product_tags")
        @NonNull public String[] productTags;
        public boolean autorenewing;
        public int months;

        @NonNull
        @Override
        public String toString() {
            // Arrays.toString prints the tag values; adding the array to the string directly would
            // print only its type and identity hash.
            return "SubscriptionProducts{"
                    + "kind='" + kind + '\''
                    + ", identifier='" + identifier + '\''
                    + ", autorenewing=" + autorenewing
                    + ", months=" + months
                    + ", productTags=" + Arrays.toString(productTags)
                    + '}';
        }
    }

    @SerializedName("purchases_description")
    @NonNull
    public String purchasesDescription;

    @SerializedName("single_product_id")
    @Nullable
    public String singleProductIdentifier;

    @SerializedName("subscription_groups")
    @Nullable
    public SubscriptionGroup[] subscriptionGroups;

    @SerializedName("bundle_product")
    @Nullable
    public String bundleProduct;

    @SerializedName("subscription_products")
    @NonNull
    public SubscriptionProduct[] subscriptionProducts;

    @Override
    @NonNull
    public String toString() {
        // Prints only the single and bundle product ids; the description, the groups and the
        // subscription products are left out.
        return "IapProducts {"
                + "singleProductIdentifier=" + singleProductIdentifier
                + ", bundleProduct='" + bundleProduct + '\''
                + '}';
    }
}
