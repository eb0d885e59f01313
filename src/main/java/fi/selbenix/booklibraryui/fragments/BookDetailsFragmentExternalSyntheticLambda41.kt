/*
 * Routes a one-argument callback by lambdaId. When lambdaId is 0, it passes the target fragment
 * and a Guid to BookDetailsFragment.reportFullBookProgressForGuid. Any other value emits a List
 * into a SharedFlowImpl through emitToSharedFlow. The suppression allows the import of
 * SharedFlowImpl, which kotlinx.coroutines keeps internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Guid
import fi.selbenix.maggio.library.news.cache.emitToSharedFlow
import kotlinx.coroutines.flow.SharedFlowImpl

// lambdaId selects which of the merged lambdas this instance stands for
class BookDetailsFragmentExternalSyntheticLambda41(val lambdaId: Int, val target: Any) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (lambdaId) {
            0 -> BookDetailsFragment.reportFullBookProgressForGuid(target as BookDetailsFragment, p1 as Guid)
            else -> emitToSharedFlow(target as SharedFlowImpl<*>, p1 as List<*>)
        }
    }
}
