/*
 * Runnable carrying a selector int and two objects. run ignores the selector, since its switch has
 * only a default branch, and passes the first object as an OfflineLicenseStore and the second as a
 * Track to a static OfflineLicenseStore method.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.booklibraryui.audiobooks.OfflineLicenseStore;
import fi.selbenix.booklibraryui.audiobooks.Track;

// Runnable that dispatches to a lambda body selected by the class id.
public final class ManifestDownload$$ExternalSyntheticLambda0 implements Runnable {
    public final int classId;
    public final Object f$0;
    public final Object f$1;

    public ManifestDownload$$ExternalSyntheticLambda0(Object obj, int i, Object obj2) {
        this.classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            default:
                OfflineLicenseStore.$r8$lambda$FhPfw9HPTV_Izo7WksQj5ftFHPM((OfflineLicenseStore) this.f$0, (Track) this.f$1);
                return;
        }
    }
}
