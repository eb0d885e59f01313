package fi.selbenix.maggio.library.io.model

/**
 * The OAuth2 sign-in configuration.
 */
class OAuth2Config {
    /** Which of the OAuth2 tokens is handed to the e-paper downloads. */
    var editionsDownloadToken: String? = null
}
