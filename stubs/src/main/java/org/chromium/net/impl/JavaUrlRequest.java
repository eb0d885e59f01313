// Stand-in for the request of Cronet's Java fallback engine (the cronet-fallback library is not
// served): one request over java.net.HttpURLConnection, with the UrlRequest life cycle (start,
// redirects the callback may follow, reads into the caller's buffer, cancel) and callbacks on the
// caller's executor. Blocking network work runs on a thread pool of its own.
package org.chromium.net.impl;

import org.chromium.net.CallbackException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

final class JavaUrlRequest extends ExperimentalUrlRequest {

    private static final ExecutorService NETWORK_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "JavaCronet");
        thread.setDaemon(true);
        return thread;
    });

    private final Callback mCallback;
    private final Executor mExecutor;
    private final List<Map.Entry<String, String>> mHeaders;
    private final UploadDataProvider mUploadDataProvider;
    private final Executor mUploadExecutor;
    private final List<String> mUrlChain = new ArrayList<>();

    private String mMethod;
    private String mCurrentUrl;
    private String mPendingRedirectUrl;
    private boolean mStarted;
    private boolean mDone;
    private volatile HttpURLConnection mConnection;
    private volatile InputStream mBody;
    private volatile ResponseInfo mResponseInfo;
    private long mReceivedByteCount;

    JavaUrlRequest(String url, Callback callback, Executor executor, String method,
            List<Map.Entry<String, String>> headers, UploadDataProvider uploadDataProvider, Executor uploadExecutor) {
        mCurrentUrl = url;
        mCallback = callback;
        mExecutor = executor;
        mMethod = method != null ? method : (uploadDataProvider != null ? "POST" : "GET");
        mHeaders = new ArrayList<>(headers);
        mUploadDataProvider = uploadDataProvider;
        mUploadExecutor = uploadExecutor;
    }

    @Override
    public synchronized void start() {
        if (mStarted) {
            throw new IllegalStateException("Request is already started.");
        }
        mStarted = true;
        mUrlChain.add(mCurrentUrl);
        NETWORK_EXECUTOR.execute(this::connect);
    }

    @Override
    public synchronized void followRedirect() {
        if (mPendingRedirectUrl == null) {
            throw new IllegalStateException("No redirect to follow.");
        }
        mCurrentUrl = mPendingRedirectUrl;
        mPendingRedirectUrl = null;
        mUrlChain.add(mCurrentUrl);
        NETWORK_EXECUTOR.execute(this::connect);
    }

    @Override
    public void read(final ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("ByteBuffer is already full.");
        }
        // Only a full buffer is rejected. Cronet also throws IllegalStateException when read is
        // called before onResponseStarted or while another read is pending, but no state is
        // checked here, so an early or overlapping read is queued and runs on the pool.
        NETWORK_EXECUTOR.execute(() -> readBody(buffer));
    }

    @Override
    public void cancel() {
        final HttpURLConnection connection;
        synchronized (this) {
            if (mDone) {
                return;
            }
            mDone = true;
            connection = mConnection;
        }
        if (connection != null) {
            NETWORK_EXECUTOR.execute(connection::disconnect);
        }
        final ResponseInfo info = mResponseInfo;
        mExecutor.execute(() -> mCallback.onCanceled(this, info));
    }

    @Override
    public synchronized boolean isDone() {
        return mDone;
    }

    @Override
    public void getStatus(StatusListener listener) {
        // This stub always throws, while Cronet reports the request's current load state to the
        // listener.
        throw new UnsupportedOperationException("not in the stand-in");
    }

    private void connect() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mCurrentUrl).openConnection();
            synchronized (this) {
                if (mDone) {
                    return;
                }
                mConnection = connection;
            }
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(mMethod);
            for (Map.Entry<String, String> header : mHeaders) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            if (mUploadDataProvider != null) {
                upload(connection);
            }

            int status = connection.getResponseCode();
            ResponseInfo info = new ResponseInfo(new ArrayList<>(mUrlChain), status,
                    connection.getResponseMessage(), headersOf(connection));
            mResponseInfo = info;

            String location = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                String newLocation = new URL(new URL(mCurrentUrl), location).toString();
                // As in Chromium: a 303, or a 301/302 answering a POST, is followed with a GET.
                if (status == 303 || ((status == 301 || status == 302) && "POST".equals(mMethod))) {
                    mMethod = "GET";
                }
                connection.disconnect();
                synchronized (this) {
                    mPendingRedirectUrl = newLocation;
                }
                post(() -> mCallback.onRedirectReceived(this, info, newLocation));
                return;
            }

            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                body = new GZIPInputStream(body);
            }
            mBody = body;
            post(() -> mCallback.onResponseStarted(this, info));
        } catch (IOException | RuntimeException e) {
            fail(new StandInNetworkException(e));
        }
    }

    /**
     * The provider is never rewound or closed here. Cronet rewinds it before sending the body
     * again after a redirect, and closes it once the request ends.
     */
    private void upload(HttpURLConnection connection) throws IOException {
        long length = mUploadDataProvider.getLength();
        connection.setDoOutput(true);
        if (length >= 0) {
            connection.setFixedLengthStreamingMode(length);
        } else {
            connection.setChunkedStreamingMode(0);
        }
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        final UploadDataSink sink = new UploadDataSink() {
            @Override
            public void onReadSucceeded(boolean finalChunk) {
                results.add(finalChunk);
            }

            @Override
            public void onReadError(Exception exception) {
                results.add(exception);
            }

            @Override
            public void onRewindSucceeded() {
                results.add(Boolean.FALSE);
            }

            @Override
            public void onRewindError(Exception exception) {
                results.add(exception);
            }
        };
        try (OutputStream out = connection.getOutputStream()) {
            long written = 0;
            while (length < 0 || written < length) {
                buffer.clear();
                final ByteBuffer target = buffer;
                mUploadExecutor.execute(() -> {
                    try {
                        mUploadDataProvider.read(sink, target);
                    } catch (Exception e) {
                        sink.onReadError(e);
                    }
                });
                Object result;
                try {
                    result = results.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
                if (result instanceof Exception) {
                    throw new IOException("Upload failed", (Exception) result);
                }
                buffer.flip();
                out.write(buffer.array(), 0, buffer.limit());
                written += buffer.limit();
                if (length < 0 && (Boolean) result) {
                    break;
                }
            }
        }
    }

    private void readBody(ByteBuffer buffer) {
        try {
            int count = -1;
            InputStream body = mBody;
            if (body != null) {
                byte[] bytes = new byte[buffer.remaining()];
                count = body.read(bytes);
                if (count > 0) {
                    buffer.put(bytes, 0, count);
                }
            }
            final ResponseInfo info = mResponseInfo;
            if (count < 0) {
                if (body != null) {
                    body.close();
                }
                if (finish()) {
                    mExecutor.execute(() -> mCallback.onSucceeded(this, info));
                }
                return;
            }
            synchronized (this) {
                mReceivedByteCount += count;
                info.mReceivedByteCount = mReceivedByteCount;
            }
            post(() -> mCallback.onReadCompleted(this, info, buffer));
        } catch (IOException | RuntimeException e) {
            fail(new StandInNetworkException(e));
        }
    }

    private synchronized boolean finish() {
        if (mDone) {
            return false;
        }
        mDone = true;
        return true;
    }

    private void fail(final org.chromium.net.CronetException error) {
        if (!finish()) {
            return;
        }
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
        final ResponseInfo info = mResponseInfo;
        mExecutor.execute(() -> mCallback.onFailed(this, info, error));
    }

    private interface CallbackCall {
        void run() throws Exception;
    }

    /** Runs a callback on the caller's executor; a callback that throws fails the request. */
    private void post(final CallbackCall call) {
        mExecutor.execute(() -> {
            if (isDone()) {
                return;
            }
            try {
                call.run();
            } catch (Exception e) {
                fail(new StandInCallbackException(e));
            }
        });
    }

    private static List<Map.Entry<String, String>> headersOf(HttpURLConnection connection) {
        List<Map.Entry<String, String>> headers = new ArrayList<>();
        for (int i = 0; ; i++) {
            String value = connection.getHeaderField(i);
            if (value == null) {
                break;
            }
            String name = connection.getHeaderFieldKey(i);
            if (name != null) {
                headers.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
            }
        }
        return headers;
    }

    static final class ResponseInfo extends UrlResponseInfo {
        private final List<String> mUrlChain;
        private final int mStatus;
        private final String mStatusText;
        private final List<Map.Entry<String, String>> mHeaders;
        volatile long mReceivedByteCount;

        ResponseInfo(List<String> urlChain, int status, String statusText, List<Map.Entry<String, String>> headers) {
            mUrlChain = Collections.unmodifiableList(urlChain);
            mStatus = status;
            mStatusText = statusText != null ? statusText : "";
            mHeaders = Collections.unmodifiableList(headers);
        }

        @Override
        public String getUrl() {
            return mUrlChain.get(mUrlChain.size() - 1);
        }

        @Override
        public List<String> getUrlChain() {
            return mUrlChain;
        }

        @Override
        public int getHttpStatusCode() {
            return mStatus;
        }

        @Override
        public String getHttpStatusText() {
            return mStatusText;
        }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            return mHeaders;
        }

        /** Names compare without case, as in Cronet. */
        @Override
        public Map<String, List<String>> getAllHeaders() {
            Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, String> header : mHeaders) {
                List<String> values = map.get(header.getKey());
                if (values == null) {
                    values = new ArrayList<>();
                    map.put(header.getKey(), values);
                }
                values.add(header.getValue());
            }
            return Collections.unmodifiableMap(map);
        }

        @Override
        public boolean wasCached() {
            return false;
        }

        @Override
        public String getNegotiatedProtocol() {
            return "http/1.1";
        }

        @Override
        public String getProxyServer() {
            return ":0";
        }

        @Override
        public long getReceivedByteCount() {
            return mReceivedByteCount;
        }

        @Override
        public String toString() {
            return "UrlResponseInfo{" + getUrl() + ", " + mStatus + " " + mStatusText + "}";
        }
    }

    static final class StandInNetworkException extends NetworkException {
        private final int mErrorCode;

        StandInNetworkException(Exception cause) {
            super("Exception in the HTTP request: " + cause, cause);
            if (cause instanceof UnknownHostException) {
                mErrorCode = ERROR_HOSTNAME_NOT_RESOLVED;
            } else if (cause instanceof ConnectException) {
                mErrorCode = ERROR_CONNECTION_REFUSED;
            } else if (cause instanceof NoRouteToHostException) {
                mErrorCode = ERROR_ADDRESS_UNREACHABLE;
            } else if (cause instanceof SocketTimeoutException) {
                mErrorCode = ERROR_TIMED_OUT;
            } else {
                mErrorCode = ERROR_OTHER;
            }
        }

        @Override
        public int getErrorCode() {
            return mErrorCode;
        }

        @Override
        public int getCronetInternalErrorCode() {
            return 0;
        }

        /**
         * Cronet also counts a timeout as immediately retryable, along with a closed or reset
         * connection. The constructor never sets ERROR_NETWORK_CHANGED, so this stub always gives
         * false, even for a SocketTimeoutException.
         */
        @Override
        public boolean immediatelyRetryable() {
            return mErrorCode == ERROR_NETWORK_CHANGED;
        }
    }

    static final class StandInCallbackException extends CallbackException {
        StandInCallbackException(Exception cause) {
            super("Exception received from UrlRequest.Callback", cause);
        }
    }
}
