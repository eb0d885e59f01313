/*
 * Captures two objects and forwards both, together with the invoke argument, to a helper chosen by
 * id. Id 0 passes an AppConfig, a NewsFeedProviderFactory and a URL to a StandaloneApp helper.
 * Every other id passes a BookMetadataProvider, a Guid and an Optional to a BookMetadataProvider
 * helper.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.booklibraryui.metadata.BookMetadataProvider;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;

import java.net.URL;

import kotlin.jvm.functions.Function1;

public final class StandaloneApp$$ExternalSyntheticLambda5 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    /**
     * The constructor takes the first captured object, then the id, then the second captured
     * object.
     */
    public StandaloneApp$$ExternalSyntheticLambda5(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                return StandaloneApp.$r8$lambda$wON_9Yz3Sq9RkctHAZafKK_7wN0((AppConfig) this.f$0, (NewsFeedProviderFactory) this.f$1, (URL) obj);
            default:
                return BookMetadataProvider.$r8$lambda$cmT0K5ZA6j9nGE7DZolHdD6v2lc((BookMetadataProvider) this.f$0, (Guid) this.f$1, (Optional) obj);
        }
    }
}
