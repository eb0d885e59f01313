package fi.selbenix.maggio.library.io.model

/**
 * The OAuth2 sign-in configuration.
 */
class OAuth2Config {
    /** Which of the OAuth2 tokens is handed to the e-paper downloads. */
    var editionsDownloadToken: String? = null

    /** The sign-in provider's token endpoint (password and refresh-token grants). */
    var tokenUrl: String? = null

    /** The app's client id at the sign-in provider. */
    var clientId: String? = null
}
