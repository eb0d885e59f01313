/*
 * Gives OkHttp requests a cookie jar that survives restarts. Construction loads the stored cookies
 * and deletes the expired ones from storage. For each request, intercept drops expired cookies,
 * then sends the matching ones in a Cookie header. It then parses the response's Set-Cookie
 * headers, replaces stored cookies with the same name, domain and path, and rewrites the
 * persistent ones to storage.
 */
package fi.selbenix.common.urldownload;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Cookie;
import fi.selbenix.okhttp3.HttpUrl;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps cookies in memory across requests. Persistent ones are stored in SharedPreferences, keyed
 * by the URL each cookie arrived from, with the cookie's name as the URL's fragment.
 */
public class CookieInterceptor implements Interceptor {

    public final List<CookieWithURL> mCookies;
    public final SharedPreferences sharedPreferences;

    public CookieInterceptor(final Context context) {
        sharedPreferences = context.getSharedPreferences("CookieInterceptorStorage", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        ArrayList<CookieWithURL> validCookies = new ArrayList<>();
        ArrayList<CookieWithURL> expiredCookies = new ArrayList<>();
        Map<String, ?> map = sharedPreferences.getAll();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            Log.debug("map value: " + entry.getKey());
            // Keys that do not parse as URLs are skipped and stay in storage.
            HttpUrl url = HttpUrl.parse((String)entry.getKey());
            if (url == null) {
                continue;
            }
            try {
                // Parsing against the stored URL restores domain and path defaults for attributes
                // the stored string leaves out. Unparsable entries are logged and skipped without
                // being deleted.
                Cookie cookie = Cookie.parse(url, (String)entry.getValue());
                if (cookie != null) {
                    if (cookie.expiresAt() > now) {
                        CookieWithURL cookieWithURL = new CookieWithURL(cookie, url);
                        validCookies.add(cookieWithURL);
                        Log.debug("Loaded cookie: " + cookie.name());
                    }
                    else {
                        CookieWithURL cookieWithURL = new CookieWithURL(cookie, url);
                        expiredCookies.add(cookieWithURL);
                    }
                }
            }
            catch (Exception e) {
                Log.error("Could not parse previously set cookie", e);
                continue;
            }
        }
        // Only expired entries are removed from storage. apply updates the in-memory preferences
        // at once and writes to disk in the background.
        if (expiredCookies.size() > 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Iterator<CookieWithURL> cookieWithURLIterator = expiredCookies.iterator();
            while (cookieWithURLIterator.hasNext()) {
                CookieWithURL cookieWithURL = cookieWithURLIterator.next();
                String key = cookieWithURL.url.url().toString();
                editor.remove(key);
            }
            editor.apply();
        }
        mCookies = validCookies;
    }

    /**
     * Follows the cookie identity rule of name plus domain plus path: any stored cookie with all
     * three equal is replaced. The new cookie is reached by storage only through the next
     * persistCookies call.
     */
    private void addCookie(Cookie cookie, HttpUrl url) {
        ArrayList<CookieWithURL> duplicates = new ArrayList<>();
        for (CookieWithURL storedCookie : mCookies) {
            boolean match = true;
            Cookie storedValue = storedCookie.cookie;
            if (!storedValue.name().equals(cookie.name())) {
                match = false;
            }
            else if (!storedValue.domain().equals(cookie.domain())) {
                match = false;
            }
            else if (!storedValue.path().equals(cookie.path())) {
                match = false;
            }

            if (match) {
               duplicates.add(storedCookie);
            }
        }
        // Removal happens in a second loop because removing from mCookies while iterating it above
        // would throw ConcurrentModificationException.
        for (CookieWithURL duplicate : duplicates) {
            Log.debug("Removing existing cookie " + duplicate.cookie.name());
            removeCookie(duplicate);
            // The old entry's key may differ from the new one's, for example when the same cookie
            // comes back from another path, so the old key is deleted explicitly.
            sharedPreferences.edit().remove(duplicate.url.url().toString()).apply();
        }

        mCookies.add(new CookieWithURL(cookie, url));
        Log.debug("Collected cookie: " + cookie.name());
    }

    /**
     * Only persistent cookies are written; session cookies live only in memory. Entries for
     * cookies already dropped from mCookies are not deleted here.
     */
    private void persistCookies() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Iterator<CookieWithURL> cookieWithURLIterator = mCookies.iterator();
        while (cookieWithURLIterator.hasNext()) {
            CookieWithURL cookieWithURL = cookieWithURLIterator.next();
            if (cookieWithURL.cookie.persistent()) {
                String key = cookieWithURL.url.url().toString();
                // Stored as Cookie.toString, which the constructor reads back with Cookie.parse.
                editor.putString(key, cookieWithURL.cookie.toString());
            }
        }
        editor.apply();
    }

    private void removeCookie(CookieWithURL cookie) {
        mCookies.remove(cookie);
    }

    /**
     * Returns the live list itself, so callers see, and can change, the interceptor's state.
     */
    public List<CookieWithURL> getCookies() {
        return mCookies;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();

        long nowMS = System.currentTimeMillis();
        ArrayList<Cookie> matchedCookies = new ArrayList<>();
        ArrayList<CookieWithURL> expiredCookies = new ArrayList<>();
        // Expiry is checked first, so an expired cookie is never sent, even when it matches.
        // Cookie.matches applies the domain, path and secure-only rules to the request URL.
        for (CookieWithURL storedCookie : mCookies) {
            if (storedCookie.cookie.expiresAt() < nowMS) {
                expiredCookies.add(storedCookie);
            }
            else if (storedCookie.cookie.matches(originalRequest.url())) {
                matchedCookies.add(storedCookie.cookie);
            }
        }
        if (expiredCookies.size() > 0) {
            for (CookieWithURL cookie : expiredCookies) {
                removeCookie(cookie);
            }
            // The next construction deletes the stored entries of these cookies, since it drops
            // every key whose cookie has expired.
            persistCookies();
        }

        Response response;
        if (matchedCookies.size() > 0) {
            Request.Builder builder = originalRequest.newBuilder();
            StringBuilder header = new StringBuilder();
            for (Cookie matchedCookie : matchedCookies) {
                // All cookies share one Cookie header line, each carrying only name=value.
                if (header.length() > 0) {
                    header.append("; ");
                }
                header.append(matchedCookie.name()).append("=").append(matchedCookie.value());
                Log.verbose("Will add: " + matchedCookie.name() + " to " + originalRequest.url().url().toString());
            }
            builder.addHeader("Cookie", header.toString());
            response = chain.proceed(builder.build());
        }
        else {
            response = chain.proceed(originalRequest);
        }

        List<String> cookies = response.headers("Set-Cookie");
        boolean modified = false;
        for (String cookieStr : cookies) {
            Cookie rawCookie;
            try {
                // Each header is parsed against the request URL. Cookie.parse returns null for an
                // invalid string or for a domain that does not match that URL, and such cookies
                // are ignored.
                rawCookie = Cookie.parse(originalRequest.url(), cookieStr);
            }
            catch (Exception e) {
                Log.error("Could not parse received cookie", e);
                continue;
            }
            if (rawCookie != null) {
                addCookie(rawCookie, originalRequest.url().newBuilder().fragment(rawCookie.name()).build());
                modified = true;
            }
        }
        if (modified) {
            // Rewrites every persistent cookie in memory, not just the ones received now.
            persistCookies();
        }

        return response;
    }
}
