package fi.selbenix.common.urldownload;

import fi.selbenix.okhttp3.Cookie;
import fi.selbenix.okhttp3.HttpUrl;

/** A cookie with the URL it was received from, as CookieInterceptor keeps it. */
public class CookieWithURL {
    public final Cookie cookie;
    public final HttpUrl url;

    public CookieWithURL(Cookie cookie, HttpUrl url) {
        this.cookie = cookie;
        this.url = url;
    }
}
