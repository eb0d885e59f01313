/*
 * Gives global access to the shared appconfig store. The two getters read the store afresh on each
 * access and yield null until it is provided. appconfigListener instead waits for the store
 * through its Single.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Single

object AppconfigHolder {
    private val appconfigStore: AppconfigStore<BooksConfig>?
        get() = Provider.appconfigStore.get()

    val appconfig: BooksConfig?
        get() = appconfigStore?.appconfig

    val appconfigJsonString: String?
        get() = appconfigStore?.appconfigJsonString

    val appconfigListener: Single<CurrentValueObservable<BooksConfig?>>
        get() = Provider.appconfigStore.single.map { it.appconfigListener }
}
