// Stand-in for media3's CronetDataSource (androidx.media3:media3-datasource-cronet is not served):
// the same Factory / OpenException API, reading over media3's DefaultHttpDataSource
// (HttpURLConnection). The Cronet engine and executor given to the factory are only kept.
package androidx.media3.datasource.cronet;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import org.chromium.net.CronetEngine;

/**
 * Here this class only holds Factory and OpenException. Unlike media3's CronetDataSource, it is
 * never instantiated and is not an HttpDataSource itself, so every source the factory makes is a
 * DefaultHttpDataSource.
 */
public final class CronetDataSource {
    private CronetDataSource() {}

    /** Makes HTTP data sources; [engine] and [executor] stand for the Cronet ones. */
    public static final class Factory implements HttpDataSource.Factory {
        private final CronetEngine engine;
        private final Executor executor;
        private final DefaultHttpDataSource.Factory delegate = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);

        public Factory(CronetEngine engine, Executor executor) {
            this.engine = engine;
            this.executor = executor;
        }

        public CronetEngine getEngine() {
            return engine;
        }

        public Executor getExecutor() {
            return executor;
        }

        @Override
        public HttpDataSource createDataSource() {
            return delegate.createDataSource();
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            delegate.setDefaultRequestProperties(defaultRequestProperties);
            return this;
        }

        public Factory setUserAgent(@Nullable String userAgent) {
            delegate.setUserAgent(userAgent);
            return this;
        }

        public Factory setTransferListener(@Nullable TransferListener transferListener) {
            delegate.setTransferListener(transferListener);
            return this;
        }
    }

    /** A failure to open a connection, with Cronet's connection status. */
    public static final class OpenException extends HttpDataSource.HttpDataSourceException {
        public final int cronetConnectionStatus;

        public OpenException(IOException cause, DataSpec dataSpec, @PlaybackException.ErrorCode int errorCode, int cronetConnectionStatus) {
            super(cause, dataSpec, errorCode, TYPE_OPEN);
            this.cronetConnectionStatus = cronetConnectionStatus;
        }

        public OpenException(DataSpec dataSpec, @PlaybackException.ErrorCode int errorCode, int cronetConnectionStatus) {
            super(dataSpec, errorCode, TYPE_OPEN);
            this.cronetConnectionStatus = cronetConnectionStatus;
        }
    }
}
