/*
 * Turns the outcome of an asynchronous OkHttp call into updates on its URLDownload. On failure or
 * on a response, it notifies the download's own listeners and then the owning Listener. A response
 * that arrives after the download was canceled is closed with no notifications at all.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Call;
import fi.selbenix.okhttp3.Callback;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;

public class CallbackProcessor implements Callback {

    // Callback for notifying the download when the OkHttp request has finished.
    public interface Listener {
        void onDownloadCompleted(URLDownload download);
    }

    public final URLDownload mDownload;
    public final Listener mListener;

    public CallbackProcessor(URLDownload download, Listener listener) {
        mDownload = download;
        mListener = listener;
    }

    /**
     * Copies the status code, the flattened headers and the ETag header (null when absent) into
     * the download. A null response leaves the download unchanged.
     */
    public static void updateDownloadWithResponse(URLDownload download, Response response) {
        if (response == null) {
            return;
        }

        download.setHttpStatusCode(response.code());
        download.setResponseHeaders(HeaderUtils.getFlattenedHeaderFields(response.headers().toMultimap()));
        download.setEtag(response.header("ETag"));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.debug("Download failed for URL: " + mDownload.getURL());
        mDownload.notifyListenerOnDownloadComplete(false, e);
        mDownload.notifyMetricsListener();
        mListener.onDownloadCompleted(mDownload);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Canceled downloads get no completion or metrics callbacks, and mListener is not told
        // either.
        if (mDownload.isCanceled()) {
            response.close();
            return;
        }

        updateDownloadWithResponse(mDownload, response);
        // Only the headers are used here, so the response is closed right after they are copied.
        response.close();

        Log.debug("Download completed successfully, URL: " + mDownload.getURL() + ", status: " + mDownload.getHttpStatusCode());

        mDownload.notifyMetricsListener();
        mDownload.notifyListenerOnDownloadComplete(true, null);
        mListener.onDownloadCompleted(mDownload);
    }
}
