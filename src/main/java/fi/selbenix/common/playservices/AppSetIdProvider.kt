/*
 * Looks up the Play services app set ID and emits it as AppSetInfo on UiScheduler.scheduler; a
 * failed lookup or stream error yields AppSetInfo.empty() instead of an error.
 */
package fi.selbenix.common.playservices

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.TaskExecutors
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single

object AppSetIdProvider {
    fun appSetIdentifier(context: Context): Single<AppSetInfo> =
        @SuppressLint("VisibleForTests")
        Single.create { emitter ->
            AppSet.getClient(context)
                .appSetIdInfo
                .apply {
                    addOnSuccessListener(TaskExecutors.MAIN_THREAD) {
                        emitter.onSuccess(
                            AppSetInfo(it.id, it.scope),
                        )
                    }
                    // Failure is reported as success with empty info, so subscribers never see the
                    // task's exception.
                    addOnFailureListener(TaskExecutors.MAIN_THREAD) {
                        emitter.onSuccess(AppSetInfo.empty())
                    }
                }
        }
            .onErrorReturn { AppSetInfo.empty() }
            .observeOn(UiScheduler.scheduler)
}
