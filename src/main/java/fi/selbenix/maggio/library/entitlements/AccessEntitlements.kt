/*
 * Holds access rights as access to everything, no access, or access to a listed set of products.
 * The private constructor limits creation to the three factories.
 */
package fi.selbenix.maggio.library.entitlements

class AccessEntitlements private constructor(val accessToEverything: Boolean, val accessToProducts: List<String>?) {
    companion object {
        fun allAccessEntitlements(): AccessEntitlements {
            return AccessEntitlements(true, null)
        }

        fun noAccessEntitlements(): AccessEntitlements {
            return AccessEntitlements(false, null)
        }

        fun accessToProducts(products: List<String>): AccessEntitlements {
            return AccessEntitlements(false, products)
        }
    }
}
