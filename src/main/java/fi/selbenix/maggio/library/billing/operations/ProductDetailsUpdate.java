package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams$Product;
import com.android.billingclient.api.QueryProductDetailsParams$Product$Builder;
import com.android.billingclient.api.zzbk;
import com.android.billingclient.api.zzu;
import com.android.billingclient.api.zzz;
import com.google.android.gms.internal.ads.zzbkh;
import com.google.android.gms.internal.ads.zzeji;
import com.google.android.gms.internal.play_billing.zzaf;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.common.collect.Sets;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Queries Google Play to get details about available products.
 */
public class ProductDetailsUpdate {

    /**
     * Interface to get the result of the product details query.
     */
    public interface UpdateProductsResult {
        /**
         * Queried products are updated.
         *
         * @param products List of queried products
         */
        void productsUpdated(List<InAppBillingProduct> products);

        /**
         * Product update failed.
         */
        void productUpdateFailed();
    }

    /**
     * Failure is always posted to the UI executor, never run inline, so the callback may touch
     * views.
     */
    private static void postFailure(UpdateProductsResult updateProductsResult) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(updateProductsResult::productUpdateFailed);
    }

    /**
     * Success is posted to the UI executor like failure; the list is passed to the callback as it
     * is.
     */
    private static void postSuccess(UpdateProductsResult updateProductsResult, List<InAppBillingProduct> sortedProducts) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(() -> updateProductsResult.productsUpdated(sortedProducts));
    }

    /**
     * The parser decides the outcome: null means failure, anything else is a success reordered to
     * match queryProducts.
     */
    private static void onProductDetailsResult(ArrayList queryProducts, UpdateProductsResult updateProductsResult, BillingResult result, List productsList) {
        final List<InAppBillingProduct> parsedProducts = ParseProductDetails.parseProductResult(result.zza_2, productsList);
        if (parsedProducts != null) {
            postSuccess(updateProductsResult, sortProducts(queryProducts, parsedProducts));
        } else {
            postFailure(updateProductsResult);
        }
    }

    /**
     * Orders products by the position of their id in the query list. Ids with no returned product
     * are dropped, and so are products not asked for. A repeated id adds its first match twice.
     * Example: query [a, b, c], products [c, a] gives [a, c].
     */
    private static List<InAppBillingProduct> sortProducts(List<String> queryProducts, List<InAppBillingProduct> products) {
        ArrayList<InAppBillingProduct> sorted = new ArrayList<>();
        for (String queryProductId : queryProducts) {
            for (InAppBillingProduct billingProduct : products) {
                if (queryProductId.equals(billingProduct.identifier)) {
                    sorted.add(billingProduct);
                    break;
                }
            }
        }
        return sorted;
    }

    /**
     * Updates product details from Google billing service.
     *
     * @param billingClient          Billing client to be used in requesting products
     * @param productCategory        Product type of the queried products
     * @param productIdList          List of products to be updated
     * @param updateProductsResult   Callback for product details query
     */
    public static void updateProductDetails(BillingClient billingClient, String productCategory, ArrayList<String> productIdList, UpdateProductsResult updateProductsResult) {
        // An empty id list calls back right away on the caller's thread. Every other path goes
        // through the UI executor.
        if (productIdList.isEmpty()) {
            updateProductsResult.productsUpdated(Collections.emptyList());
        } else {
            Log.debug("Updating products:");

            for (Object element : productIdList) {
                String productId = (String) element;
                Log.debug(productId);
            }

            ArrayList<QueryProductDetailsParams$Product> list = new ArrayList<>();

            // Each id becomes one product entry with the same category. A "first_party" category,
            // a null id or a null category throws IllegalArgumentException before any query is
            // sent.
            for (String s : productIdList) {
                QueryProductDetailsParams$Product$Builder builder = new QueryProductDetailsParams$Product$Builder();
                builder.zza = s;
                builder.zzb = productCategory;
                if ("first_party".equals(productCategory)) {
                    throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
                }
                if (builder.zza == null) {
                    throw new IllegalArgumentException("Product id must be provided.");
                }
                if (builder.zzb == null) {
                    throw new IllegalArgumentException("Product type must be provided.");
                }
                list.add(new QueryProductDetailsParams$Product(builder));
            }

            zzeji paramsBuilder = new zzeji(1);
            // One entry is added per id, and the id list is non-empty here, so this branch cannot
            // be reached from this method.
            if (list.isEmpty()) {
                throw new IllegalArgumentException("Product list cannot be empty.");
            } else {
                // "play_pass_subs" is left out of the set, so it may sit beside one other type;
                // all other types must match. Every entry here shares productCategory, so the
                // check passes.
                final HashSet productTypes = new HashSet();
                for (Object next : list) {
                    QueryProductDetailsParams$Product product = (QueryProductDetailsParams$Product) next;
                    if (!"play_pass_subs".equals(product.zzb)) {
                        productTypes.add(product.zzb);
                    }
                }
                if (productTypes.size() > 1) {
                    throw new IllegalArgumentException("All products should be of the same product type.");
                } else {
                    paramsBuilder.zza = zzaf.zzj(list);
                    zzbkh params = new zzbkh(paramsBuilder);
                    BillingClientImpl client = (BillingClientImpl) billingClient;
                    // The listener captures the id list and the callback, so a later response can
                    // be ordered and delivered.
                    ProductDetailsUpdate$$ExternalSyntheticLambda2 listener = new ProductDetailsUpdate$$ExternalSyntheticLambda2(productIdList, updateProductsResult);
                    // When the client is not ready, the error result goes through the normal
                    // result path with an empty product list. The parser's handling of that result
                    // picks the callback.
                    if (!client.isReady()) {
                        client.zzf.zza(Sets.zza(2, 7, zzbk.zzm));
                        onProductDetailsResult(productIdList, updateProductsResult, zzbk.zzm, new ArrayList());
                    } else if (!client.zzt) {
                        zzb.zzk("BillingClient", "Querying product details is not supported.");
                        client.zzf.zza(Sets.zza(20, 7, zzbk.zzv));
                        onProductDetailsResult(productIdList, updateProductsResult, zzbk.zzv, new ArrayList());
                    } else if (client.zzac(new zzu(client, params, listener), 30000L, new zzz(client, listener), client.zzY()) == null) {
                        BillingResult result = client.zzaa();
                        client.zzf.zza(Sets.zza(25, 7, result));
                        onProductDetailsResult(productIdList, updateProductsResult, result, new ArrayList());
                    }
                }
            }
        }
    }
}
