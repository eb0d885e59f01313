/*
 * Carries two captured values for one of two callbacks: as a log message it casts both to File and
 * lets Migrations build the text, and as a Sentry scope callback it casts them to a gesture
 * listener and a transaction.
 */
package fi.selbenix.maggio.library.billing.operations;

import fi.selbenix.booklibraryui.audiobooks.Migrations;
import fi.selbenix.common.Log;

import io.sentry.IScope;
import io.sentry.ITransaction;
import io.sentry.ScopeCallback;
import io.sentry.android.core.internal.gestures.SentryGestureListener;
import io.sentry.android.core.internal.gestures.SentryGestureListener$$ExternalSyntheticLambda2;

import java.io.File;

public final /* synthetic */ class ProductDetailsUpdate$$ExternalSyntheticLambda2 implements Log.LogMessage, ScopeCallback {
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object second;

    public /* synthetic */ ProductDetailsUpdate$$ExternalSyntheticLambda2(Object obj, Object obj2) {
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final String message() {
        // The casts throw ClassCastException unless both captured values are File objects.
        return Migrations.$r8$lambda$3_8w3JGnFKPlReHNSTIPsVJYfig((File) this.first, (File) this.second);
    }

    @Override
    public final void run(IScope iScope) {
        SentryGestureListener sentryGestureListener = (SentryGestureListener) this.first;
        // The inner callback gets this scope as well as the listener and the transaction.
        iScope.withTransaction(new SentryGestureListener$$ExternalSyntheticLambda2(sentryGestureListener, iScope, (ITransaction) this.second));
    }
}
