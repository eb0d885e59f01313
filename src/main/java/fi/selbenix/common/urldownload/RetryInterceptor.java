/*
 * Wraps an HTTP call chain so that failed attempts are retried with growing waits and, for
 * requests tagged with a URLDownload, resumed from the bytes already received. intercept runs the
 * loop, doRequest adds a Range start and reacts to a 416 reply, and getResponse turns each
 * exception from the chain into null so the loop can decide what to do. State passes through the
 * URLDownload tag: its received lengths, status code, cancel flag and full-file-check flag are
 * read and set between attempts.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class RetryInterceptor implements Interceptor {

    /**
     * Returns null on any failure, including a 416, so the caller retries; a 416 sets the flag
     * that makes the next attempt use the retry-check range instead of the resume range.
     */
    public static Response doRequest(Chain chain, Request request, long resumePosition) {

        if (request.tag() instanceof URLDownload) {
            URLDownload download = (URLDownload) request.tag();
            if (download.checkForFullFileInNextRetry()) {
                request = modifyRequestForRetryCheck(request, download);
            } else if (resumePosition > 0 && download.getDestinationFile() != null) {
                request = modifyRequestForResume(request, download, resumePosition);
            }
            Response response = getResponse(chain, request);
            CallbackProcessor.updateDownloadWithResponse(download, response);
            if (response != null && response.code() == 416) { // Range Not Satisfiable
                download.setCheckForFullFileInNextRetry(true);
                response.close();
                response = null;
            }
            return response;
        }

        return getResponse(chain, request);
    }

    /**
     * Every exception, not only I/O ones, is logged and mapped to null, so none reaches the
     * caller.
     */
    public static Response getResponse(Chain chain, Request request) {
        try {
            return chain.proceed(request);
        } catch (SocketTimeoutException e) {
            Log.error("SocketTimeoutException timeout " + request.url());
            return null;
        } catch (IOException e) {
            if ("Canceled".equals(e.getMessage())) {
                Log.error("Canceled " + request.url());
            } else {
                Log.error(e);
            }
            return null;
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    public static Request modifyRequestForResume(Request request, URLDownload download, long resumePosition) {

        Request.Builder builder = request.newBuilder();

        RequestFactory.setRangeBegin(download, builder, resumePosition);

        return builder.build();
    }

    public static Request modifyRequestForRetryCheck(Request request, URLDownload download) {

        Request.Builder builder = request.newBuilder();

        // The start is one below the download's current range begin value, not the resume
        // position.
        RequestFactory.setRangeBegin(download, builder, download.getRangeBeginValue() - 1);

        return builder.build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Long resumePosition = null;

        int retryTimeSec = 0;
        int retryCount = 0;
        int maxRetryCount = MAX_RETRY_COUNT;

        Response response;
        do {

            if (retryCount > 0) {
                Log.debug("Retry count: " + retryCount);
                // Waits grow by two seconds per retry: retries 1, 2 and 3 wait 1, 3 and 5 seconds.
                retryTimeSec = 2 * retryCount - 1;

                try {
                    Log.debug("Waiting " + (retryTimeSec) + " seconds.");
                    Thread.sleep(1000 * retryTimeSec);
                } catch (InterruptedException e) {
                    Log.error(e);
                }
            }

            // With the default of 3, counts 1 to 4 are used: one attempt plus three retries before
            // the loop condition fails.
            retryCount++;

            response = doRequest(chain, request, (resumePosition != null ? resumePosition : 0));

            if (response == null && request.tag() instanceof URLDownload) {
                URLDownload download = (URLDownload) request.tag();

                if (download.isCanceled()) {
                    throw new IOException("download canceled");
                }

                if (download.getDestinationFile() != null) {
                    if (resumePosition == null) {
                        // The first failure only records how far the download got; later failures
                        // move the position only after a 206 reply.
                        resumePosition = download.getReceivedTotalLength();
                    } else if (download.getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL) {
                        resumePosition = download.getReceivedTotalLength();
                        if (download.getReceivedResponseLength() > 0) {
                            // Bytes received in a partial reply restart the retry budget, and the
                            // next attempt skips the wait because the count is zero.
                            retryCount = 0;
                        }
                    }
                    download.resetResponseLengthForResume();
                }

                // A negative value on the download keeps the default.
                if (download.getMaxRetryCount() >= 0) {
                    maxRetryCount = download.getMaxRetryCount();
                }
            }
        } while (response == null && retryCount <= maxRetryCount);

        if (response == null) {
            // When every attempt has failed, the result is an IOException with no message.
            throw new IOException();
        } else {
            return response;
        }
    }

    public static final int MAX_RETRY_COUNT = 3;
}
