package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider

/** The app's news feed provider factory, as the app's providers hold it (null until the app is set up). */
object NewsFeedProviderFactoryHolder {
    val factory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory
}
