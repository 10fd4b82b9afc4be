package ae.calvaza.gov.tdrajs.network;

import android.content.Context;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import ae.calvaza.gov.tdrajs.model.CvSession;

import f.c0;
import f.m0.a_2;
import f.q;
import f.r;
import f.z;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Builds clients whose cookie jar merges stored cookies with a partner cookie and a locale cookie
 * on every request.
 */
public class HttpClientProvider {

	private SetCookieCache cookieCache;
	private SharedPrefsCookiePersistor cookiePersistor;
	/**
	 * This is static, so all providers share one interceptor. It is created by the first
	 * constructor call.
	 */
	private static a_2 loggingInterceptor;

	private String domain = "jobs.example";
	private q partnerCookie;
	private q localeCookie;

	private boolean clearOnLoad = false;

	public HttpClientProvider() {

		if (loggingInterceptor == null) {
			loggingInterceptor = new a_2();
			loggingInterceptor.e(a_2.a_3.BODY);
		}
	}

	public static void clearCookies(Context context) {
		new SharedPrefsCookiePersistor(context).b();
	}

	private c0 createClient(final Context context) {
		c0.b_2 builder = new c0().q();

		builder.d(new r() {
			@Override
			public List<q> a(z url) {
				// This wipes only the persisted cookies. A non-null in-memory cookieCache is still
				// sent.
				if (clearOnLoad) {
					new SharedPrefsCookiePersistor(context).b();
				}
				List<q> cookies = new ArrayList<q>();

				// cookieCache exists only after the first response. Until then, the persisted
				// cookies are loaded instead.
				if (cookieCache != null) {
					for (Iterator i = cookieCache.iterator(); i.hasNext(); ) {
						cookies.add((q) i.next());
					}
				} else {
					if (cookiePersistor == null) {
						cookiePersistor = new SharedPrefsCookiePersistor(context);
					}
					cookies = cookiePersistor.d();
				}


				partnerCookie = new q.a_2()
								.b(domain)
								.h("/")
								.g("site_partner_codename_override")
								.j("tra")
								.a();


				// Built on every request, so a change to CvSession language takes effect on the
				// next call.
				localeCookie = new q.a_2()
								.b(domain)
								.h("/")
								.g("user-prefs")
								.j("locale {} lang " + CvSession.getInstance().language)
								.a();


				// remove the first existing partner or locale cookie
				for (int i = 0; i < cookies.size(); i++) {
					if (cookies.get(i).h().equalsIgnoreCase("site_partner_codename_override")
									|| cookies.get(i).h().equalsIgnoreCase("user-prefs")) {
						// Because of the break, only the earlier one is dropped when both names
						// are stored. The other is sent alongside its new copy.
						cookies.remove(i);
						break;
					}
				}

				// The partner cookie goes first and the locale cookie last.
				cookies.add(0, partnerCookie);
				cookies.add(localeCookie);

				return cookies;
			}

			@Override
			public void b(z url, List<q> cookies) {
				// Each response replaces the whole cache with just its own cookies and persists
				// them.
				cookieCache = new SetCookieCache();
				cookieCache.addAll(cookies);
				cookiePersistor = new SharedPrefsCookiePersistor(context);
				cookiePersistor.a(cookies);
			}
		});

		builder.b(60, TimeUnit.SECONDS);
		builder.c(60, TimeUnit.SECONDS);
		builder.e(60, TimeUnit.SECONDS);
		builder.f(60, TimeUnit.SECONDS);

		return builder.a();
	}

	/**
	 * A new client is built on each call. Cookie state lives in this provider.
	 */
	public c0 getClient(Context context) {

		return createClient(context);
	}

	public void setClearOnLoad(boolean clearOnLoad) {
		this.clearOnLoad = clearOnLoad;
	}
}
