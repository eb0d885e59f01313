package fi.selbenix.maggio.library.paywall

/**
 * An HTML page of the asset pack that the purchase flow shows, by its path in the pack.
 */
sealed class AssetPackHtmlFile(val relativePath: String) {
    object PaywallScreen : AssetPackHtmlFile("paywall.html")
    object SignInScreen : AssetPackHtmlFile("signin.html")
    object Register : AssetPackHtmlFile("register.html")
    class File(name: String) : AssetPackHtmlFile(name)
}
