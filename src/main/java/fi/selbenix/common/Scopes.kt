package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Application-wide coroutine scopes. A failing child does not cancel the others.
 */
object Scopes {
    val main: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
