/*
 * Wraps an AppConfig in one of two subtypes, Updated or NotUpdated, so callers always get a config
 * and can branch on which kind it is.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig

interface AppConfigResult {
    val appConfig: AppConfig

    class Updated(
        override val appConfig: AppConfig
    ) : AppConfigResult

    class NotUpdated(
        override val appConfig: AppConfig
    ) : AppConfigResult
}
