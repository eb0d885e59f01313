/*
 * Supplies the display strings for the billing screens. Some values are passed in at construction
 * and returned unchanged, and the rest are looked up through the held LocaleContext from string
 * resources, sometimes formatted with a product's title and price. The product-type int chosen at
 * construction decides which single-purchase wording is used. getTitle merges two optional name
 * parts into one heading. All fields are final, so an instance never changes after construction.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.timesunion.newsapp.R;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

/**
 * Localized label values for the billing UI.
 */
public class StringProvider {

    /**
     * Compared against mProductsType in getSinglePurchaseButtonTitle; any value other than this
     * and PRODUCT_TYPE_BOOK selects the generic "unknown" wording.
     */
    public static final int PRODUCT_TYPE_MAGAZINE = 1;

    public static final int PRODUCT_TYPE_BOOK = 2;

    @NonNull
    public final LocaleContext mLocaleContext;

    @Nullable
    public final String mIssueDescription;

    @Nullable
    public final String mPurchasesDescription;

    @Nullable
    public final String mProductName;

    @Nullable
    public final String mName;

    /**
     * Holds PRODUCT_TYPE_MAGAZINE, PRODUCT_TYPE_BOOK, or any other int, which falls through to the
     * unknown-product label.
     */
    public final int mProductsType;

    public StringProvider(@NonNull final LocaleContext localeContext,
                          @Nullable final String issueDescription,
                          @Nullable final String purchasesDescription,
                          @Nullable final String title,
                          @Nullable final String name,
                          final int productsType) {
        mLocaleContext = localeContext;
        mIssueDescription = issueDescription;
        mPurchasesDescription = purchasesDescription;
        // The title argument is stored as the product name and becomes the leading part of
        // getTitle's result.
        mProductName = title;
        mName = name;
        mProductsType = productsType;
    }

    @Nullable
    public String getIssueDrescription() {
        return mIssueDescription;
    }

    public String getPurchaseProcessingFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_processing);
    }

    @Nullable
    public String getPurchasesDescription() {
        return mPurchasesDescription;
    }

    public String getRestoreButtonTitle() {
        return mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    public String getRestoreFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_restore);
    }

    @NonNull
    public String getSignInButtonTitle() {
        return mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getSingleProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    /**
     * Bundle products skip the resources and show their own title, a space and the price, so title
     * "Bundle" with price "9.99" gives "Bundle 9.99". Other products get a resource formatted with
     * the price only, chosen by mProductsType.
     */
    public String getSinglePurchaseButtonTitle(@NonNull final InAppBillingProduct product) {
        if (product.isBundleProduct()) {
            return product.title + " " + product.price;
        } else {
            if (mProductsType == PRODUCT_TYPE_MAGAZINE) {
                return mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price);
            } else {
                if (mProductsType == PRODUCT_TYPE_BOOK) {
                    return mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price);
                } else {
                    return mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
                }
            }
        }
    }

    public String getStartPurchaseFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    public String getSubscriptionProductButtonTitle(@NonNull final InAppBillingProduct product) {
        // The resource is formatted with the title as the first argument and the price as the
        // second, so its placeholders must take them in that order.
        return mLocaleContext.getString(R.string.ui_iap_buy_subscription, product.title, product.price);
    }

    public String getSubscriptionProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }

    /**
     * Returns null when both parts are null and the present one when only one is. When both are
     * present, it returns the name alone if the name already starts with the product name,
     * otherwise both joined by a space. For example, "Daily" and "Daily 12" give "Daily 12", while
     * "Daily" and "Issue 12" give "Daily Issue 12".
     */
    @Nullable
    public String getTitle() {
        final String productName = mProductName;
        final String name = mName;

        if (productName == null && name == null) {
            return null;
        } else {
            if (productName == null) {
                return name;
            } else if (name == null) {
                return productName;
            } else {
                // The prefix check is case-sensitive, and an empty product name matches every
                // name, so the name is then returned alone.
                if (name.startsWith(productName)) {
                    return name;
                } else {
                    return productName + " " + name;
                }
            }
        }
    }
}
