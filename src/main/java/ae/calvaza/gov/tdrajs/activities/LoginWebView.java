/*
 * Runs login and logout with an identity provider inside a WebView. onCreate loads the mobile auth
 * page or the logout page, depending on the "mode" extra. The WebViewClient watches each
 * navigation. The logged-out page closes the activity. A redirect carrying an SSO code stores the
 * code and sends session request 321 through ApiTask, whose result returns to onRequestSucceeded
 * or onRequestFailed. A provider deep link is rewritten to come back to this app and is handed to
 * another app. On failure, stored login data is cleared and the logout page is loaded, which ends
 * at the logged-out page and closes the screen.
 */
package ae.calvaza.gov.tdrajs.activities;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.employer.EmpHome;
import ae.calvaza.gov.tdrajs.network.ApiTask;
import ae.calvaza.gov.tdrajs.screens.Home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class LoginWebView extends AppCompatActivity implements RequestListener {

    /**
     * This is the redirect target in both auth URLs, and it is also set as the "successurl" of
     * rewritten deep links.
     */
    private static String APP_SUCCESS_URL = "jobsapp://appsuccess";

    public static String AUTH_URL = "https://id.uaepass.ae/trustedx-authserver/oauth/main-as?response_type=code&scope=urn:uae:digitalid:profile:general&client_id=YOUR_CLIENT_ID&redirect_uri=" + APP_SUCCESS_URL;

    /**
     * This differs from AUTH_URL only by the acr_values parameter that asks for the on-device
     * mobile flow. It is the one onCreate loads.
     */
    public static String AUTH_URL_MOBILE = "https://id.uaepass.ae/trustedx-authserver/oauth/main-as?response_type=code&scope=urn:uae:digitalid:profile:general&client_id=YOUR_CLIENT_ID&acr_values=urn:digitalid:authentication:flow:mobileondevice&redirect_uri=" + APP_SUCCESS_URL;
    private String logoutUrl = "https://id.uaepass.ae/trustedx-authserver/digitalid-idp/logout";
    /**
     * Any navigation whose URL contains this string finishes the activity.
     */
    private String loggedOutUrl = "https://id.uaepass.ae/trustedx-authserver/digitalid-idp/loggedOut.xhtml";
    private WebView webView;

    /**
     * Rebuilds the query in the order the names come back, putting newValue in place of param's
     * value. Only the first value of each name is kept. The new value is encoded, so replacing
     * "successurl" in "?a=1&successurl=x" gives "?a=1&successurl=jobsapp%3A%2F%2Fappsuccess". If
     * param is absent, no new parameter is added.
     */
    private static Uri replaceQueryParameter(Uri uri, String param, String newValue) {
        Set<String> parameterNames = uri.getQueryParameterNames();
        Uri.Builder newUri = uri.buildUpon().clearQuery();
        for (String p : parameterNames) {
            if (!p.equals(param)) {
                newUri.appendQueryParameter(p, uri.getQueryParameter(p));
            } else {
                newUri.appendQueryParameter(p, newValue);
            }
        }
        return newUri.build();
    }

    @Override
    public void onRequestFailed(int errorCode, int requestCode) {
        Toast.makeText(this, "Failed to login!, Please try again later! Error code: " + errorCode, Toast.LENGTH_SHORT).show();
        // Clears the "tra" preferences, the session and its stored files, then logs out of the
        // provider. The load of the logged-out page then closes this screen.
        getSharedPreferences("tra", Context.MODE_PRIVATE).edit().clear().apply();
        CvSession.getInstance().resetAll();
        CvSession.getInstance().deleteStoredFiles(this);
        webView.loadUrl(logoutUrl);
    }

    @Override
    public Intent getIntent() {
        return super.getIntent();
    }

    @Override
    public void onRequestSucceeded(String response, int requestId) {
        System.out.println("Login onRequestSuccess " + response);
        Home.setLoggedIn(Boolean.TRUE);

        // userDetails must hold "userType". Employers ("emp") are sent to EmpHome. Any other type
        // only closes this screen and returns to the one below it.
        if (CvSession.getInstance().userDetails.get("userType").equals("emp")) {
            startActivity(new Intent(this, EmpHome.class));
        }

        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_web_view);
        webView = (WebView) findViewById(R.id.wv_login);
        // Cache, history and remembered SSL decisions are cleared, so each run starts without
        // earlier pages.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearSslPreferences();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Webview--->Debug", url);

                // This does not return, so the checks below still run for this URL.
                if (url.contains(loggedOutUrl)) {
                    finish();
                }
                // The code is saved under "code" in the "tra" preferences before the request is
                // sent. The arguments are the path, request id 321, this listener, the method and
                // a null body. The page load itself is not intercepted.
                if (url.contains("https://sso.jobsportal.example/sso.adp?code")) {
                    Uri ssoUrl = Uri.parse(url);
                    String ssoCode = ssoUrl.getQueryParameter("code");

                    SharedPreferences sharedPreferences = getSharedPreferences("tra", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("code", ssoCode);
                    edit.apply();

                    new ApiTask().execute("/auth/sso_session/?sso_token=" + ssoCode, 321, LoginWebView.this, "GET", null);
                }

                // The success and failure URLs are swapped for this app's scheme. Returning true
                // keeps the WebView from loading the link itself.
                if (url.contains("uaepass://digitalid-users")) {
                    // Set the success and failure urls of the deep link so that the app is opened again
                    Log.i("DEEP_LINK", url);
                    Uri deepLink = Uri.parse(url);
                    //Replacing successurl
                    deepLink = replaceQueryParameter(deepLink, "successurl", APP_SUCCESS_URL);
                    Log.i("SuccessUrl", deepLink.toString());
                    //Replacing failureUrl
                    deepLink = replaceQueryParameter(deepLink, "failureurl", "jobsapp://appfailure");
                    Log.i("failureUrl", deepLink.toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    deepLink = Uri.parse(Uri.decode(deepLink.toString()));
                    Log.i("DEEP_LINK", deepLink.toString());
                    intent.setData(deepLink);
                    // resolveActivity returns null when no installed app handles the link, so a
                    // toast is shown instead.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);

                    } else {
                        Toast.makeText(LoginWebView.this, "App not available", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        try {
            // This only logs the encoded AUTH_URL. UTF-8 is always supported, so the catch does
            // not run in practice.
            Log.d("URL", URLEncoder.encode(AUTH_URL, "UTF-8"));

            // "logout" in any letter case loads the logout page, and any other mode starts login.
            // Without the extra the screen closes at once.
            if (getIntent().hasExtra("mode")) {
                if (getIntent().getStringExtra("mode").equalsIgnoreCase("logout")) {
                    webView.loadUrl(logoutUrl);
                } else {
                    webView.loadUrl(AUTH_URL_MOBILE);
                }
            } else {
                finish();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is kept on the shared session. getIntent() still returns the starting
        // intent, because setIntent is not called.
        CvSession.getInstance().intent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
