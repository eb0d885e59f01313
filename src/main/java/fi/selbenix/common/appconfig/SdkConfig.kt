package fi.selbenix.common.appconfig

/**
 * Configuration an SDK (books, editions) reads from the app configuration.
 */
interface SdkConfig {
    val richieAppId: String?
}
