/*
 * Runnable that tells a DRM session listener a session was released. run treats the first object
 * as the event dispatcher, which gives the window index and media period id. It treats the second
 * as the listener that receives onDrmSessionReleased. The selector int has no effect, since the
 * switch holds only a default branch.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener$EventDispatcher;

// Runnable that dispatches to a lambda body selected by the class id.
public final class ManifestDownload$$ExternalSyntheticLambda4 implements Runnable {
    public final int classId;
    public final Object f$0;
    public final Object f$1;

    public ManifestDownload$$ExternalSyntheticLambda4(Object obj, int i, Object obj2) {
        this.classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            default:
                DrmSessionEventListener$EventDispatcher dispatcher = (DrmSessionEventListener$EventDispatcher) this.f$0;
                int windowIndex = dispatcher.windowIndex;
                ((DrmSessionEventListener) this.f$1).onDrmSessionReleased(windowIndex, dispatcher.mediaPeriodId);
                return;
        }
    }
}
