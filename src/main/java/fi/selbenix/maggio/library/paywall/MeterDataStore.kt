package fi.selbenix.maggio.library.paywall

import java.util.Date

/**
 * Where the news paywall meter keeps the current period and the articles read in it.
 */
interface MeterDataStore {
    var periodStart: Date?
    var usedArticleIds: Set<String>
}
