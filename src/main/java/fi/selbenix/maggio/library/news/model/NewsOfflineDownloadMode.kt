package fi.selbenix.maggio.library.news.model

/** Which connections the offline cacher may download on. */
enum class NewsOfflineDownloadMode {
    NONE,
    WIFI,
    ALL,
}
