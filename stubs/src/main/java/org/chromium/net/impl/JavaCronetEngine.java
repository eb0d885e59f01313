// Stand-in for Cronet's Java fallback engine (the cronet-fallback library is not served): requests
// run over java.net.HttpURLConnection. Only the members the app calls are implemented.
package org.chromium.net.impl;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

final class JavaCronetEngine extends ExperimentalCronetEngine {
    static final String VERSION = "113.0.0.0-stand-in";

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new RequestBuilder(url, callback, executor);
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Override
    public String getVersionString() {
        return "Cronet/" + VERSION;
    }

    @Override
    public void shutdown() {
    }

    // Not called by the app.

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url,
            BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void stopNetLog() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    static final class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final String mUrl;
        private final UrlRequest.Callback mCallback;
        private final Executor mExecutor;
        private String mMethod;
        private final List<Map.Entry<String, String>> mHeaders = new ArrayList<>();
        private UploadDataProvider mUploadDataProvider;
        private Executor mUploadExecutor;

        RequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            if (url == null || callback == null || executor == null) {
                throw new NullPointerException("URL, callback and executor are required");
            }
            mUrl = url;
            mCallback = callback;
            mExecutor = executor;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            mMethod = method;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
            mHeaders.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            mUploadDataProvider = provider;
            mUploadExecutor = executor;
            return this;
        }

        @Override
        public ExperimentalUrlRequest build() {
            return new JavaUrlRequest(mUrl, mCallback, mExecutor, mMethod, mHeaders, mUploadDataProvider, mUploadExecutor);
        }

        // Not called by the app.

        @Override
        public ExperimentalUrlRequest.Builder disableCache() {
            // Cronet's UrlRequest.Builder takes this as a setting for the request; here it,
            // setPriority and allowDirectExecutor each throw UnsupportedOperationException
            // instead.
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public ExperimentalUrlRequest.Builder setPriority(int priority) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public ExperimentalUrlRequest.Builder allowDirectExecutor() {
            throw new UnsupportedOperationException("not in the stand-in");
        }
    }
}
