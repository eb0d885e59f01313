/*
 * Forwards start, with its completion, and cancel unchanged to the delegate; the provider keeps no
 * state of its own and adds no checks.
 */
package fi.selbenix.common.richiefetch.download;

/**
 * A {@link ManifestProvider} whose work is done by a delegate.
 */
public class ManifestDelegateProvider implements ManifestProvider {
    public interface Delegate {
        void cancel();

        void start(ManifestProvider.Completion completion);
    }

    private final Delegate mDelegate;

    public ManifestDelegateProvider(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void cancel() {
        mDelegate.cancel();
    }

    @Override
    public void start(Completion completion) {
        mDelegate.start(completion);
    }
}
