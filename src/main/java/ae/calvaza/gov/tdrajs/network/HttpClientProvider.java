/*
 * Builds OkHttp clients whose cookie jar keeps server cookies both in memory and in shared
 * preferences, and adds two cookies of its own to every request. Each getClient call creates a new
 * client, but all of them share this provider's cookieCache, cookiePersistor and clearOnLoad
 * state. On each request, the jar starts from the cached cookies, or from the stored ones if
 * nothing is cached yet. It then removes the first existing partner or locale cookie, puts a
 * partner cookie first and appends a locale cookie built from CvSession's language.
 */
package ae.calvaza.gov.tdrajs.network;

import android.content.Context;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import ae.calvaza.gov.tdrajs.model.CvSession;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpClientProvider {

	private SetCookieCache cookieCache;
	private SharedPrefsCookiePersistor cookiePersistor;
	private static HttpLoggingInterceptor loggingInterceptor;

	/**
	 * Host of HttpRequestTask.baseUrl, which is the domain of both added cookies.
	 */
	private String domain = java.net.URI.create(HttpRequestTask.baseUrl).getHost();
	private Cookie partnerCookie;
	private Cookie localeCookie;

	/**
	 * When true, stored cookies are wiped on every request, yet cookies already in cookieCache are
	 * still sent.
	 */
	private boolean clearOnLoad = false;

	public HttpClientProvider() {

		if (loggingInterceptor == null) {
			loggingInterceptor = new HttpLoggingInterceptor();
			loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		}
	}

	public static void clearCookies(Context context) {
		new SharedPrefsCookiePersistor(context).clear();
	}

	private OkHttpClient createClient(final Context context) {
		OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

		builder.cookieJar(new CookieJar() {
			@Override
			public List<Cookie> loadForRequest(HttpUrl url) {
				if (clearOnLoad) {
					new SharedPrefsCookiePersistor(context).clear();
				}
				List<Cookie> cookies = new ArrayList<Cookie>();

				if (cookieCache != null) {
					for (Cookie cookie : cookieCache) {
						cookies.add(cookie);
					}
				} else {
					if (cookiePersistor == null) {
						cookiePersistor = new SharedPrefsCookiePersistor(context);
					}
					cookies = cookiePersistor.loadAll();
				}


				partnerCookie = new Cookie.Builder()
								.domain(domain)
								.path("/")
								.name("site_partner_codename_override")
								.value("tra")
								.build();


				localeCookie = new Cookie.Builder()
								.domain(domain)
								.path("/")
								.name("user-prefs")
								.value("locale {} lang " + CvSession.getInstance().language)
								.build();


				// remove the first existing partner or locale cookie
				for (int i = 0; i < cookies.size(); i++) {
					if (cookies.get(i).name().equalsIgnoreCase("site_partner_codename_override")
									|| cookies.get(i).name().equalsIgnoreCase("user-prefs")) {
						cookies.remove(i);
						break;
					}
				}

				cookies.add(0, partnerCookie);
				cookies.add(localeCookie);

				return cookies;
			}

			@Override
			public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
				// The cache is replaced with this response's cookies alone, so earlier in-memory
				// cookies that are not in it stop being sent.
				cookieCache = new SetCookieCache();
				cookieCache.addAll(cookies);
				cookiePersistor = new SharedPrefsCookiePersistor(context);
				cookiePersistor.saveAll(cookies);
			}
		});

		// Each of connect, read and write, and the whole call, is limited to 60 seconds.
		builder.connectTimeout(60, TimeUnit.SECONDS);
		builder.readTimeout(60, TimeUnit.SECONDS);
		builder.writeTimeout(60, TimeUnit.SECONDS);
		builder.callTimeout(60, TimeUnit.SECONDS);

		return builder.build();
	}

	public OkHttpClient getClient(Context context) {

		return createClient(context);
	}

	public void setClearOnLoad(boolean clearOnLoad) {
		this.clearOnLoad = clearOnLoad;
	}
}
