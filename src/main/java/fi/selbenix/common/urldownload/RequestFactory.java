/*
 * Builds one OkHttp Request from a URLDownload. It sets the URL, tags the request with the
 * download, adds the caller's headers converted to ASCII, and adds a Range header when a partial
 * destination file can be resumed. POST and DELETE get a body from the download's upload bytes.
 * Any other method is left as the builder's default GET.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.okhttp3.MediaType;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.RequestBody;

import java.io.File;
import java.util.Map;

public class RequestFactory {
    public static Request createRequest(URLDownload download) {
        // The download is the request's tag, so code holding only the Request can get back to the
        // download.
        Request.Builder requestBuilder = new Request.Builder()
                .url(download.getURL())
                .tag(download);

        Map<String, String> requestHeaders = download.getRequestHeaders();
        if (requestHeaders != null) {
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                // OkHttp rejects header names and values with characters outside printable ASCII,
                // so both are converted before being added.
                String key = HeaderUtils.lossyConvertToAscii(header.getKey());
                String value = HeaderUtils.lossyConvertToAscii(header.getValue());
                requestBuilder.addHeader(key, value);
            }
        }

        File destinationFile = download.getDestinationFile();
        // Resuming needs an existing file and the download's consent. The request then starts at
        // the current file length, so a 1000-byte file gives "bytes=1000-".
        if (destinationFile != null && destinationFile.exists()) {
            if (download.canTryResume()) {
                setRangeBegin(download, requestBuilder, destinationFile.length());
            }
        }

        if (download.getRequestMethod() == URLDownload.RequestMethod.POST) {
            requestBuilder.post(getRequestBody(download));
        }
        else if (download.getRequestMethod() == URLDownload.RequestMethod.DELETE) {
            requestBuilder.delete(getRequestBody(download));
        }

        return requestBuilder.build();
    }

    /**
     * A null upload becomes an empty body, and a null content type gives a body without a media
     * type.
     */
    public static RequestBody getRequestBody(URLDownload download) {
        byte[] bytes = download.getBytesToUpload();
        if (bytes == null) {
            bytes = new byte[0];
        }

        String contentType = download.getContentType();

        return RequestBody.create(contentType != null ? MediaType.parse(contentType) : null, bytes);
    }

    public static void setRangeBegin(URLDownload download, Request.Builder requestBuilder, long rangeBeginValue) {
        download.setRangeBeginValue(rangeBeginValue);
        // header() replaces any Range header the caller supplied through the request headers, and
        // the download records the same start offset.
        requestBuilder.header("Range", "bytes=" + rangeBeginValue + "-");
    }
}
