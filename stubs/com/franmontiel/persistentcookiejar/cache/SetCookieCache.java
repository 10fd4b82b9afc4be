/*
 * Stand-in for com.franmontiel.persistentcookiejar.cache.SetCookieCache (PersistentCookieJar is not
 * served by any registry here). A set of OkHttp cookies in which a cookie replaces an earlier one with
 * the same name, domain and path. Only the members the app calls.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            // The key leaves out secure and host-only, which the library's cookie identity also
            // compares.
            String key = cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
            cookies.remove(key);
            cookies.put(key, cookie);
        }
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
