/*
 * Drives the app's sign-in and sign-out screens under Robolectric against the portal at
 * HttpRequestTask.baseUrl, and checks what the screens start and what the server and local storage
 * hold afterwards. The static helpers chain into one sign-in: tapSignIn captures the authorize URL
 * that Login opens, authorize fetches it as the user would and returns the redirect, deliver hands
 * that redirect back to the same Login, and signIn waits for Login to finish. Steps share
 * process-wide state: the "tra" and "SESSION_STATE" preferences, the HTTP client's cookie store,
 * Home's static logged-in flag and the CvSession singleton. Within a test, each step builds on
 * what the step before it left.
 */
package ae.calvaza.gov.tdrajs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import ae.calvaza.gov.tdrajs.activities.LoginWebView;
import ae.calvaza.gov.tdrajs.employer.EmpHome;
import ae.calvaza.gov.tdrajs.employer.EmpLogin;
import ae.calvaza.gov.tdrajs.employer.ForgotPassword;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.network.HttpClientProvider;
import ae.calvaza.gov.tdrajs.network.HttpRequestTask;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.screens.JobApplication;
import ae.calvaza.gov.tdrajs.screens.Login;
import ae.calvaza.gov.tdrajs.screens.MyCVs;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Signing in (UAE PASS, stored credentials, employer), the web-view flows, forgotten password, signing out. */
public class SignInTest extends PortalTest {

    /** Plays the user at the identity provider: the redirect it answers with (tracareer://...?code=.. or ?error=..). */
    static String authorize(String url, String user) throws Exception {
        // A null user sends no credentials, so the provider answers with its error redirect. Every
        // named user gets the same password that storeCredentials writes. The authorize URL
        // already carries a query (its state is read later), which is why the parameters start
        // with &.
        String credentials = user == null ? "" : "&user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password=Passw0rd!";
        HttpURLConnection c = (HttpURLConnection) new URL(url + credentials).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Taps Login's sign-in button and returns the authorize URL that AuthDialogManager opened. */
    static String tapSignIn(ActivityController<Login> login) {
        login.get().findViewById(R.id.btn_signIn).performClick();
        // nextStarted hands out started intents one at a time, so this is the ACTION_VIEW intent
        // the tap caused.
        Intent view = nextStarted(login.get());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** Delivers the identity provider's redirect to Login the way the system does (onNewIntent). */
    static void deliver(ActivityController<Login> login, String redirect) {
        // onNewIntent goes to the Login already running, the one that began the authorization, not
        // to a new instance.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
    }

    /** Signs `user` in through Login and UAE PASS; returns the Login controller once it has opened Home. */
    static ActivityController<Login> signIn(String user) throws Exception {
        ActivityController<Login> login = Robolectric.buildActivity(Login.class, intent(Login.class)).setup();
        deliver(login, authorize(tapSignIn(login), user));
        // The code exchange is asynchronous, so the test waits until Login is finishing, the sign
        // that it has started Home; callers then read that start with nextStarted.
        waitFor("Login to open Home", () -> login.get().isFinishing());
        return login;
    }

    /**
     * An empty sessionid value counts as no session, so a cookie blanked by the server reads as
     * logged out.
     */
    static boolean hasSessionCookie() {
        return new HttpRequestTask().getHttpClient().getCookieStore().getCookies().stream()
                .anyMatch(c -> c.getName().equals("sessionid") && !c.getValue().isEmpty());
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void storeCredentials(String user) {
        // commit writes synchronously, so the screen launched next already sees these credentials.
        app().getSharedPreferences("SESSION_STATE", 0).edit().putString("username", user).putString("password", "Passw0rd!").commit();
    }

    @Test
    public void uaePassSignInLogsHomeIn() throws Exception {
        ActivityController<Login> login = signIn("seeker@example.com");
        assertEquals(Home.class.getName(), nextStarted(login.get()).getComponent().getClassName());
        // The stored code must hold the login result; only the text loginInfo is checked.
        assertTrue(app().getSharedPreferences("tra", 0).getString("code", "").contains("loginInfo"));
        Activity home = launch(Home.class, intent(Home.class));
        assertEquals(View.GONE, home.findViewById(R.id.empArea).getVisibility());
        home.findViewById(R.id.my_cvArea).performClick();
        assertEquals(MyCVs.class.getName(), nextStarted(home).getComponent().getClassName());

        // The employer signs in over the seeker's session without a logout, and a new Home must
        // then follow the new account.
        signIn("employer@example.com");
        home = launch(Home.class, intent(Home.class));
        home.findViewById(R.id.empArea).performClick();
        assertEquals(EmpHome.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void cancelledOrRefusedSignInIsReported() throws Exception {
        ActivityController<Login> login = Robolectric.buildActivity(Login.class, intent(Login.class)).setup();
        deliver(login, authorize(tapSignIn(login), null));
        assertEquals(app().getString(R.string.access_denied_user_cancelled_request), ShadowToast.getTextOfLatestToast());

        String url = tapSignIn(login);
        // The real state of a fresh authorize URL is kept and only the code is forged, so the
        // failure must come from the server refusing the code.
        deliver(login, "tracareer://uaepass/callback?code=forged&state=" + Uri.parse(url).getQueryParameter("state"));
        // Only the text before the %s placeholder is compared, because the server's message fills
        // the rest: for "Error: %s" the prefix is "Error: ".
        String prefix = app().getString(R.string.server_error).split("%s")[0];
        waitFor("the refusal", () -> latestDialogMessage() != null && latestDialogMessage().startsWith(prefix));
        assertFalse(login.get().isFinishing());
        assertFalse(Home.getLoggedIn());
    }

    @Test
    public void loginWebViewLogsOutAndItsFailureClearsTheSession() throws Exception {
        LoginWebView view = launch(LoginWebView.class, intent(LoginWebView.class).putExtra("mode", "logout"));
        WebView web = view.findViewById(R.id.wv_login);
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().endsWith("/digitalid-idp/logout"));
        String loggedOut = "https://id.uaepass.ae/trustedx-authserver/digitalid-idp/loggedOut.xhtml";
        // Robolectric's WebView loads no pages, so the test plays the navigation by calling the
        // WebViewClient itself; reaching the provider's logged-out page must finish the activity.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, loggedOut);
        assertTrue(view.isFinishing());

        // A non-empty code is stored first, so that its clearing to "" after the refused code can
        // be seen.
        app().getSharedPreferences("tra", 0).edit().putString("code", "{}").commit();
        view = launch(LoginWebView.class, intent(LoginWebView.class).putExtra("mode", "login"));
        WebView web2 = view.findViewById(R.id.wv_login);
        Shadows.shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, "https://sso.jobsportal.example/sso.adp?code=forged");
        waitFor("the logout page after the refused code", () -> Shadows.shadowOf(web2).getLastLoadedUrl().endsWith("/logout"));
        assertEquals("", app().getSharedPreferences("tra", 0).getString("code", ""));
        assertFalse(view.isFinishing());
    }

    @Test
    public void storedCredentialsLogHomeInAgain() {
        storeCredentials("seeker@example.com");
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, intent(Home.class)).setup();
        waitFor("the login with stored credentials", Home::getLoggedIn);
        // The login ends after Home is created, so Home is paused and resumed before a tile is
        // tapped.
        home.pause().resume();
        home.get().findViewById(R.id.my_cvArea).performClick();
        assertEquals(MyCVs.class.getName(), nextStarted(home.get()).getComponent().getClassName());

        // The flag is static and still true from the seeker's login, which would end the next wait
        // at once.
        Home.setLoggedIn(false);
        storeCredentials("employer@example.com");
        home = Robolectric.buildActivity(Home.class, intent(Home.class)).setup();
        waitFor("the employer's login", Home::getLoggedIn);
        assertEquals(View.VISIBLE, home.pause().resume().get().findViewById(R.id.empArea).getVisibility());
    }

    @Test
    public void requestWithoutSessionLogsInAgainAndIsReplayed() {
        Activity screen = launch(JobApplication.class, intent(JobApplication.class));
        // Starts that don't match are consumed while polling, until the 401 has opened
        // LoginWebView.
        waitFor("the 401 to open LoginWebView", () -> {
            Intent next = nextStarted(screen);
            return next != null && next.getComponent().getClassName().equals(LoginWebView.class.getName());
        });

        // With credentials stored, the same 401 leads to a password login and a replay of the
        // request instead of a login screen.
        storeCredentials("seeker@example.com");
        Activity again = launch(JobApplication.class, intent(JobApplication.class));
        waitFor("the replayed request", () -> CvSession.getInstance().appliedJobs.size() > 0);
        assertTrue(Home.getLoggedIn());
        assertNull(nextStarted(again));
    }

    @Test
    public void employerLogsInWithPassword() {
        EmpLogin screen = launch(EmpLogin.class, intent(EmpLogin.class));
        submitEmployerLogin(screen, "employer@example.com", "wrong");
        waitFor("the refusal", () -> "Invalid username or password".equals(latestDialogMessage()));
        assertNull(nextStarted(screen));

        ((EditText) screen.findViewById(R.id.emp_password)).setText("Passw0rd!");
        screen.findViewById(R.id.btnLogin).performClick();
        waitFor("EmpHome", () -> {
            Intent next = nextStarted(screen);
            return next != null && next.getComponent().getClassName().equals(EmpHome.class.getName());
        });
        assertEquals(View.VISIBLE, launch(Home.class, intent(Home.class)).findViewById(R.id.empArea).getVisibility());
    }

    @Test
    public void forgotPasswordSendsTheResetLink() {
        ForgotPassword screen = launch(ForgotPassword.class, intent(ForgotPassword.class));
        ((EditText) screen.findViewById(R.id.other_email)).setText("employer@example.com");
        screen.findViewById(R.id.btnSubmit).performClick();
        waitFor("the answer", () -> latestDialogMessage() != null && latestDialogMessage().contains("employer@example.com"));
        // get(0) reads the first reset held in the server state, so this must be the only reset
        // request.
        JsonElement reset = server.state.list("passwordResets").get(0);
        assertEquals(10, reset.getAsJsonObject().get("userId").getAsInt());
    }

    @Test
    public void logoutFromHomeAndEmpHomeAsksForLoginAgain() throws Exception {
        signIn("seeker@example.com");
        storeCredentials("seeker@example.com");
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, intent(Home.class)).setup();
        // An empty private file named 7 is created only so that the check below can see logout
        // delete it.
        app().openFileOutput("7", 0).close();
        home.get().findViewById(R.id.loginArea).performClick();
        Intent next = nextStarted(home.get());
        assertEquals("logout", next.getStringExtra("mode"));
        // The stored password is blanked, not removed: the default null is not what comes back.
        assertEquals("", app().getSharedPreferences("SESSION_STATE", 0).getString("password", null));
        // The server session ends in the background, so the cookie store is polled until the
        // session cookie is gone.
        waitFor("the server to end the session", () -> !hasSessionCookie());
        assertFalse(app().getFileStreamPath("7").exists());
        home.pause().resume();
        home.get().findViewById(R.id.my_cvArea).performClick();
        assertEquals(Login.class.getName(), nextStarted(home.get()).getComponent().getClassName());

        signIn("employer@example.com");
        Activity emp = launch(EmpHome.class, intent(EmpHome.class));
        emp.findViewById(R.id.loginArea).performClick();
        assertEquals(LoginWebView.class.getName(), nextStarted(emp).getComponent().getClassName());
        waitFor("the server to end the session", () -> !hasSessionCookie());
        home.pause().resume();
        home.get().findViewById(R.id.my_cvArea).performClick();
        assertEquals(Login.class.getName(), nextStarted(home.get()).getComponent().getClassName());

        while (nextStarted(emp) != null) ; // the starts before this tap
        emp.findViewById(R.id.loginArea).performClick(); // logged out: the login screen opens once
        assertEquals(LoginWebView.class.getName(), nextStarted(emp).getComponent().getClassName());
        assertNull(nextStarted(emp));
    }

    @Test
    public void okHttpClientSendsPartnerAndLocaleCookiesAndKeepsTheServers() throws Exception {
        List<String> sent = new ArrayList<>();
        // A network interceptor runs after OkHttp has added the Cookie header from the cookie jar,
        // so it records the cookies actually sent.
        OkHttpClient client = new HttpClientProvider().getClient(app()).newBuilder().addNetworkInterceptor(chain -> {
            sent.add(chain.request().header("Cookie"));
            return chain.proceed(chain.request());
        }).build();
        CvSession.getInstance().language = "ar";
        String countries = client.newCall(new Request.Builder().url(HttpRequestTask.baseUrl + "/list/countries/").build())
                .execute().body().string();
        assertTrue(countries, countries.contains("\u0627\u0644\u0625\u0645\u0627\u0631\u0627\u062a"));
        // The partner cookie must come first and, as the "; " shows, be followed by at least one
        // more cookie.
        assertTrue(sent.get(0), sent.get(0).startsWith("site_partner_codename_override=tra; "));

        FormBody credentials = new FormBody.Builder().add("username", "seeker@example.com").add("password", "Passw0rd!").build();
        // The login reply is closed unread; the session cookie the client keeps from it is what
        // makes the CV list answer 200.
        client.newCall(new Request.Builder().url(HttpRequestTask.baseUrl + "/auth/session2/").post(credentials).build()).execute().close();
        try (Response cvs = client.newCall(new Request.Builder().url(HttpRequestTask.baseUrl + "/cv/list/").build()).execute()) {
            assertEquals(200, cvs.code());
        }
    }
}
