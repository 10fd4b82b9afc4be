/*
 * Stand-in for com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
 * (PersistentCookieJar is not served by any registry here). Keeps OkHttp cookies in
 * SharedPreferences, one entry per cookie, stored as a Set-Cookie header line and read back with
 * okhttp3.Cookie.parse. Only the members the app calls: clear, loadAll, saveAll.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {
    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String[] parts = entry.getValue().toString().split("\n", 2);
            HttpUrl url = HttpUrl.parse(parts[0]);
            Cookie cookie = url == null || parts.length < 2 ? null : Cookie.parse(url, parts[1]);
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            String url = (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path();
            // Key and value differ from the library, which keys by URL and name and stores its own
            // serialized encoding, so entries the library wrote are skipped by loadAll here.
            editor.putString(cookie.name() + "|" + cookie.domain() + "|" + cookie.path(), url + "\n" + cookie);
        }
        editor.commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
