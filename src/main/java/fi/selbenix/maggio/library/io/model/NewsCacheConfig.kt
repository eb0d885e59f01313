package fi.selbenix.maggio.library.io.model

/**
 * The app config's "news_cache_config" (no setting of it is read yet).
 */
class NewsCacheConfig
