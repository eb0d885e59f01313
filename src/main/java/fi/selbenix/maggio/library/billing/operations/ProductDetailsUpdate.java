package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Collections;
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
        final List<InAppBillingProduct> parsedProducts = ParseProductDetails.parseProductResult(result.getResponseCode(), productsList);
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

            ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();

            // Each id becomes one product entry with the same category.
            for (String s : productIdList) {
                list.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(s)
                        .setProductType(productCategory)
                        .build());
            }

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
            // When the client is not ready or can't query product details, the library answers
            // with an error result and an empty list; the parser's handling of that result picks
            // the callback.
            billingClient.queryProductDetailsAsync(params, (result, productDetailsList) ->
                    onProductDetailsResult(productIdList, updateProductsResult, result, productDetailsList));
        }
    }
}
