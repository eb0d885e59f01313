/*
 * Constant string keys for products, position, editorial picks and product access group display
 * values.
 */
package fi.selbenix.maggio.library.ui;

public final class SpringboardFragmentKt {
    public static final String KEY_PRODUCTS = "products";
    public static final String KEY_POSITION = "position";
    public static final String KEY_EDITORIAL_PICKS = "editorial_picks";
    public static final String KEY_PRODUCT_ACCESS_GROUP_DISPLAY = "product_access_group_display";
}
