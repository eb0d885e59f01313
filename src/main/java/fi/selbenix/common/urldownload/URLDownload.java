package fi.selbenix.common.urldownload;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.Cancelable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request, run by a URLDownloadQueue. The response body is kept in memory, or written to
 * the destination file when there is one. The listener is told on the main thread.
 */
public class URLDownload implements Cancelable {

    public enum RequestMethod {
        GET, POST, DELETE
    }

    /** Told when the download starts, receives its response, progresses and completes. */
    public abstract static class Listener {
        public void onStart(URLDownload download) {
        }

        public void onReceivedResponse(URLDownload download) {
        }

        public void onProgress(URLDownload download, long receivedLength, long expectedLength) {
        }

        /**
         * Success means the request got a response; the status code tells what the response was.
         */
        public abstract void onCompletion(URLDownload download, boolean success, Exception e);
    }

    /** Decides, once the response headers are in, whether the body is read. */
    public interface ResponseInterceptor {
        boolean shouldDownloadBody(int statusCode, RequestMethod method, Map<String, String> headers);
    }

    /** By default only a 2xx response has its body read. */
    public static final ResponseInterceptor DEFAULT_RESPONSE_INTERCEPTOR =
            (statusCode, method, headers) -> statusCode / 100 == 2;

    private static final long DEFAULT_CONNECT_TIMEOUT_MS = 30_000;
    private static final long DEFAULT_READ_TIMEOUT_MS = 30_000;
    private static final long DEFAULT_CALL_TIMEOUT_MS = 60_000;

    private final URL mURL;
    private final File mDestinationFile;

    private RequestMethod mRequestMethod = RequestMethod.GET;
    private Map<String, String> mRequestHeaders;
    private byte[] mBytesToUpload;
    private String mContentType;
    private Listener mListener;
    private ResponseInterceptor mResponseInterceptor = DEFAULT_RESPONSE_INTERCEPTOR;

    private long mConnectTimeout = DEFAULT_CONNECT_TIMEOUT_MS;
    private long mReadTimeout = DEFAULT_READ_TIMEOUT_MS;
    private long mCallTimeout = DEFAULT_CALL_TIMEOUT_MS;
    /** Negative: the retry handler's default. Zero: no retries. */
    private int mMaxRetryCount = -1;

    private URLDownloadQueue mQueue;
    private CancelableCronetRequest mNetworkRequest;

    private volatile boolean mCanceled;
    private volatile boolean mDidTimeout;
    private boolean mCheckForFullFileInNextRetry;

    private int mHttpStatusCode;
    private Map<String, String> mResponseHeaders = Collections.emptyMap();
    private String mEtag;
    private byte[] mDownloadedBytes = new byte[0];

    private long mRangeBeginValue;
    private long mExpectedContentLength;
    private long mReceivedResponseLength;
    private long mReceivedTotalLength;
    private long mStartTimeMs;

    public URLDownload(URL url) {
        this(url, null);
    }

    public URLDownload(URL url, File destinationFile) {
        mURL = url;
        mDestinationFile = destinationFile;
    }

    /** Null when the string is not a valid URL. */
    public static URL getUrlFromString(String urlString) {
        if (urlString == null) {
            return null;
        }
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            Log.warn("Invalid URL: " + urlString);
            return null;
        }
    }

    public URL getURL() {
        return mURL;
    }

    public File getDestinationFile() {
        return mDestinationFile;
    }

    // Request

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
    }

    public String requestMethodString() {
        return mRequestMethod.name();
    }

    /** A null value removes the header from the request. */
    public synchronized void setRequestHeader(String name, String value) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new LinkedHashMap<>();
        }
        if (value == null) {
            mRequestHeaders.remove(name);
        } else {
            mRequestHeaders.put(name, value);
        }
    }

    /** Null while no header has been set. */
    public synchronized Map<String, String> getRequestHeaders() {
        return mRequestHeaders == null ? null : new LinkedHashMap<>(mRequestHeaders);
    }

    public void setBearerToken(String token) {
        setRequestHeader("Authorization", "Bearer " + token);
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    /** The content type of the uploaded bytes. */
    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setListener(final URLDownloadListener listener) {
        setListener(listener == null ? null : new Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception e) {
                if (success) {
                    listener.downloadSucceeded(download);
                } else {
                    listener.downloadFailed(download, e);
                }
            }
        });
    }

    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    /** Null restores the default, which reads the body of 2xx responses only. */
    public void setResponseInterceptor(ResponseInterceptor responseInterceptor) {
        mResponseInterceptor = responseInterceptor != null ? responseInterceptor : DEFAULT_RESPONSE_INTERCEPTOR;
    }

    /** Milliseconds. */
    public long getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    /** Milliseconds without data before the request is given up. */
    public long getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        mReadTimeout = readTimeout;
    }

    /** Milliseconds. */
    public long getCallTimeout() {
        return mCallTimeout;
    }

    public void setCallTimeout(long callTimeout) {
        mCallTimeout = callTimeout;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
    }

    // Running state

    public URLDownloadQueue getQueue() {
        return mQueue;
    }

    public void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    public CancelableCronetRequest getNetworkRequest() {
        return mNetworkRequest;
    }

    public void setNetworkRequest(CancelableCronetRequest networkRequest) {
        mNetworkRequest = networkRequest;
    }

    /**
     * Clears the response and progress of an earlier run, before the download is queued. A
     * canceled download stays canceled.
     */
    public synchronized void reset() {
        mHttpStatusCode = 0;
        mResponseHeaders = Collections.emptyMap();
        mEtag = null;
        mDownloadedBytes = new byte[0];
        mDidTimeout = false;
        mCheckForFullFileInNextRetry = false;
        mRangeBeginValue = 0;
        mExpectedContentLength = 0;
        mReceivedResponseLength = 0;
        mReceivedTotalLength = 0;
        mNetworkRequest = null;
        mStartTimeMs = 0;
    }

    /** The listener is not told about a canceled download. */
    @Override
    public void cancel() {
        mCanceled = true;
        CancelableCronetRequest request = mNetworkRequest;
        if (request != null) {
            request.cancel();
        }
        URLDownloadQueue queue = mQueue;
        if (queue != null) {
            queue.cancelDownload(this);
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public boolean didTimeout() {
        return mDidTimeout;
    }

    public boolean getDidTimeout() {
        return mDidTimeout;
    }

    public void setDidTimeout(boolean didTimeout) {
        mDidTimeout = didTimeout;
    }

    /** Set after a 416: the next attempt asks for the last byte to see whether the file is whole. */
    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public boolean getCheckForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public void setCheckForFullFileInNextRetry(boolean checkForFullFileInNextRetry) {
        mCheckForFullFileInNextRetry = checkForFullFileInNextRetry;
    }

    /**
     * A file download resumes from the partial file once an earlier attempt of this run wrote to
     * it, or when it checks for a complete file. A new run starts the file from the beginning.
     */
    public boolean canTryResume() {
        return mDestinationFile != null && (mReceivedTotalLength > 0 || mCheckForFullFileInNextRetry);
    }

    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public void setRangeBeginValue(long rangeBeginValue) {
        mRangeBeginValue = rangeBeginValue;
    }

    // Response

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        mHttpStatusCode = httpStatusCode;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders != null ? responseHeaders : Collections.<String, String>emptyMap();
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    /** The body of an in-memory download; empty when none was read. */
    public byte[] getDownloadedBytes() {
        return mDownloadedBytes;
    }

    public void setDownloadedBytes(byte[] downloadedBytes) {
        mDownloadedBytes = downloadedBytes != null ? downloadedBytes : new byte[0];
    }

    /** The in-memory body as UTF-8; null for a download to a file. */
    public String getResponseAsUTF8String() {
        if (mDestinationFile != null) {
            return null;
        }
        return new String(mDownloadedBytes, StandardCharsets.UTF_8);
    }

    /** The Content-Length of the current response. */
    public long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    public void setExpectedContentLength(long expectedContentLength) {
        mExpectedContentLength = expectedContentLength;
    }

    /** The whole length, counting the part of the file a 206 response resumes after. */
    public long getExpectedTotalContentLength() {
        return resumedOffset() + mExpectedContentLength;
    }

    /** Bytes of the current response read so far. */
    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    /** Bytes of the whole content received so far, counting the resumed part of the file. */
    public long getReceivedTotalLength() {
        return mReceivedTotalLength;
    }

    /** Before a resumed attempt: the counts of the new response start from zero. */
    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0;
        mExpectedContentLength = 0;
    }

    private long resumedOffset() {
        return mHttpStatusCode == 206 ? mRangeBeginValue : 0;
    }

    public void onProgressUpdate(long receivedLength, long expectedLength) {
        mReceivedResponseLength = receivedLength;
        mExpectedContentLength = expectedLength;
        mReceivedTotalLength = resumedOffset() + receivedLength;
        final long total = mReceivedTotalLength;
        final long expectedTotal = getExpectedTotalContentLength();
        postToListener(listener -> listener.onProgress(this, total, expectedTotal));
    }

    // Listener

    public void notifyListenerOnStart() {
        mStartTimeMs = System.currentTimeMillis();
        postToListener(listener -> listener.onStart(this));
    }

    public void notifyListenerOnReceivedResponse() {
        postToListener(listener -> listener.onReceivedResponse(this));
    }

    public void notifyListenerOnDownloadComplete(final boolean success, final Exception e) {
        postToListener(listener -> listener.onCompletion(this, success, e));
    }

    /** Reports the finished request's status, size and duration to the log. */
    public void notifyMetricsListener() {
        long duration = mStartTimeMs > 0 ? System.currentTimeMillis() - mStartTimeMs : -1;
        Log.debug("Download metrics: " + mURL + " status " + mHttpStatusCode + ", "
                + mReceivedTotalLength + " bytes, " + duration + " ms");
    }

    private interface ListenerCall {
        void run(Listener listener);
    }

    private void postToListener(final ListenerCall call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Listener listener = mListener;
            if (listener != null) {
                call.run(listener);
            }
        });
    }

    @Override
    public String toString() {
        return "URLDownload{" + mRequestMethod + " " + mURL
                + (mDestinationFile != null ? " -> " + mDestinationFile : "") + "}";
    }
}
