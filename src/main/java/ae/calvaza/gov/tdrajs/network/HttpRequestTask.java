/*
 * Runs a single API request on a background thread and turns its response into session state and a
 * listener callback. The caller passes the url, a request type, the activity (which must also
 * implement RequestListener), the method and form parameters. doInBackground sets cookies on one
 * static client shared by every task, sends the request and keeps the status and body.
 * onPostExecute dismisses the progress dialog and maps the status to success or failure: a 400
 * shows an error dialog, and a 401 either logs in again or opens LoginWebView. On success it
 * parses the JSON by request type into CvSession and other singletons before calling the listener;
 * a request that got a 401 is saved and replayed once after a type-0 login succeeds.
 */
package ae.calvaza.gov.tdrajs.network;

import ae.calvaza.gov.tdrajs.activities.LoginWebView;
import ae.calvaza.gov.tdrajs.callback.PreferencesWrapper;
import ae.calvaza.gov.tdrajs.callback.RequestListener;
import ae.calvaza.gov.tdrajs.model.CountryList;
import ae.calvaza.gov.tdrajs.model.Country;
import ae.calvaza.gov.tdrajs.model.CvItemsManager;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.CvSummary;
import ae.calvaza.gov.tdrajs.model.JobPosting;
import ae.calvaza.gov.tdrajs.screens.Home;
import ae.calvaza.gov.tdrajs.screens.Login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries one request; its fields are filled in doInBackground and read back in
 * onPostExecute, and by a later replay when the instance was saved as the pending request.
 */
public class HttpRequestTask extends AsyncTask<Object, Void, Boolean> {


    /**
     * Holds the path as it was passed, before baseUrl is prepended, so a replay of this task can
     * build the full url again.
     */
    private String url;
    /**
     * Selects URL handling, extra cookies, special status messages and the JSON parsing branch;
     * type 0 is the login whose success replays a pending request.
     */
    private int requestType;
    AppCompatActivity activity;
    /**
     * Stays 0 when no response was received, which onPostExecute reports as "Unable to get
     * response from server".
     */
    private int statusCode;
    private String method;
    private AlertDialog progressDialog;
    private HashMap<String, String> requestParams;
    /**
     * Holds the body only for 200 and 400 responses; for other statuses it is set to the empty
     * string.
     */
    private String responseBody = "";
    RequestListener listener = null;
    /**
     * When true, the partner override cookie is added for every request type and the
     * X-Forwarded-Proto header is left out.
     */
    public boolean behindProxy = false;
    /**
     * When false, no progress dialog is shown, and neither the connection failure toast nor the
     * no-response toast appears.
     */
    public boolean showProgress = true;
    /**
     * Read from the "portal.base.url" system property, with a built-in fallback; buildUrl joins it
     * with relative paths by plain concatenation.
     */
    public static String baseUrl = System.getProperty("portal.base.url", "https://jobs.portal.example/m/");

/**
 * A single client for the whole process, so its cookie store, and with it the login session, is
 * shared by all tasks and by CvUploadTask.
 */
private static final DefaultHttpClient httpClient = createHttpClient();

    /**
     * Creates a singleton HttpClient instance.
     *
     * @return a HttpClient instance
     */
    private static DefaultHttpClient createHttpClient() {
        // Loading the keystore with a null stream gives an empty keystore, which is handed to
        // TlsSocketFactory.
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            SSLSocketFactory sf = new TlsSocketFactory(keyStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe connection manager lets tasks running at the same time share this
            // one client.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any failure while building the configured client falls back to a plain client
            // without the custom HTTPS socket factory.
            return new DefaultHttpClient();
        }
    }

    /**
     * Needs the activity field to be set; it returns true only when an active network exists and
     * reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Expects params in this order: url, request type (int), activity that also implements
     * RequestListener, method string, and a HashMap of form fields or null.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        boolean responseValid = true;
        url = (String) params[0];
        requestType = (int) params[1];
        activity = (AppCompatActivity) params[2];
        // The same argument is cast a second time, so an activity that does not implement
        // RequestListener causes a ClassCastException here.
        listener = (RequestListener) params[2];
        method = (String) params[3];
        requestParams = (HashMap<String, String>) params[4];
        final DefaultHttpClient httpClient = getHttpClient();

        // The dialog must be built on the UI thread; it is skipped when the activity is finishing,
        // which leaves progressDialog null for onPostExecute.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {

                if (!activity.isFinishing() && showProgress) {
                SpotsDialog.Builder dialogBuilder = new SpotsDialog.Builder();
                dialogBuilder.setContext(activity);
                progressDialog = dialogBuilder.build();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    });
        // Returns before any request is sent, leaving statusCode at 0.
        if(!isNetworkAvailable())
            return false;

        // the field keeps the relative url so the request can be repeated after a login
        String requestUrl = url;
        // For type 148 the url is used exactly as given; any other type gets baseUrl prepended, so
        // "jobs" becomes baseUrl + "jobs".
        if(requestType!= 148)
    requestUrl = buildUrl(url);
        System.out.println("doInBackground called url " + requestUrl);
        String userPrefLocale = "";
        List<Cookie> allCookies;
        try {

            //setting cookie values
            System.out.println("Initial set of cookies:");
            // Takes the locale from an existing "user-prefs-locale" cookie; when there are several
            // the last one wins, and when there are none it stays empty.
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            for (int i = 0; i < cookies.size(); i++) {
                if (cookies.get(i).getName().equalsIgnoreCase("user-prefs-locale"))
                    userPrefLocale = cookies.get(i).getValue();
            }
            // With locale "x" and language "y" the cookie value is "locale x lang {} y".
            BasicClientCookie basicClientCookie = new BasicClientCookie("user-prefs",
                    "locale " + userPrefLocale + " lang {} " + CvSession.getInstance().language);
            basicClientCookie.setVersion(0);
            // Scoping the cookie to baseUrl's host means it is sent only to that server.
            basicClientCookie.setDomain(java.net.URI.create(baseUrl).getHost());
            basicClientCookie.setPath("/");
            // The cookie store replaces a cookie with the same name, domain and path, so repeating
            // this on every request does not pile up copies.
            httpClient.getCookieStore().addCookie(basicClientCookie);
            // Request types 0 and 2 always get the partner override cookie; the behindProxy branch
            // below adds the same cookie for any type.
            if (requestType == 0 || requestType == 2) {
                BasicClientCookie partnerCookie = new BasicClientCookie("site_partner_codename_override", "partner");
                partnerCookie.setVersion(0);
                partnerCookie.setDomain(java.net.URI.create(baseUrl).getHost());
                partnerCookie.setPath("/");
                httpClient.getCookieStore().addCookie(partnerCookie);
            }
            if(behindProxy) {
                BasicClientCookie proxyPartnerCookie = new BasicClientCookie("site_partner_codename_override", "partner");
                proxyPartnerCookie.setVersion(0);
                proxyPartnerCookie.setDomain(java.net.URI.create(baseUrl).getHost());
                proxyPartnerCookie.setPath("/");
                httpClient.getCookieStore().addCookie(proxyPartnerCookie);
            }

            allCookies = httpClient.getCookieStore().getCookies();
            if (!allCookies.isEmpty()) {
                for (int i = 0; i < allCookies.size(); i++) {
                }
            }
            HttpResponse httpResponse;
            // Any method string other than "GET" is sent as a POST.
            if (method.equals("GET")) {
                HttpGet httpGet = new HttpGet(requestUrl);
                if(!behindProxy)
                    httpGet.addHeader("X-Forwarded-Proto", "https");
                httpResponse = httpClient.execute(httpGet);
            } else {
                HttpPost httpPost = new HttpPost(requestUrl);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                if (requestParams != null) {
                    // Each map entry becomes one form field, url-encoded as UTF-8; fields follow
                    // HashMap iteration order.
                    for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                        nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                }
                if(!behindProxy)
                    httpPost.addHeader("X-Forwarded-Proto", "https");
                httpResponse = httpClient.execute(httpPost);
            }

            statusCode = httpResponse.getStatusLine().getStatusCode();

            System.out.println("----------------------------------------");
            System.out.println(httpResponse.getStatusLine());
            System.out.println(httpResponse.getStatusLine().getStatusCode());
            Header[] headers = httpResponse.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                // header values may carry session cookies, so only the names are logged
                System.out.println(headers[i].getName());
            }
            StringBuilder builder = new StringBuilder();
            // Only 200 and 400 bodies are read; the 400 body carries the error message that
            // onPostExecute shows.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
                    httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        httpResponse.getEntity().getContent()));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } else {
                // Other statuses mark the response invalid, which matters only for statuses that
                // reach the default branch of onPostExecute.
                responseValid = false;
                // an unread body keeps its pooled connection, and the pool then blocks later requests
                if (httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
            }
            responseBody = builder.toString();

        } catch (UnknownHostException ex) {
            responseValid = true;
            System.out.println("BayServiceManager UnknownHostException ");
            ex.printStackTrace();
        } catch (IOException e) {
            // statusCode keeps the value set before the failure, or 0 if no response arrived.
            responseValid = false;
            System.out.println("BayServiceManager responseCode " + statusCode);
            e.printStackTrace();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            responseValid = false;
        }

        return responseValid;
    }


    /**
     * Converts JSON-escaped text into HTML-ready text. The steps run in order: escaped quotes and
     * doubled backslashes are collapsed first, then escaped slashes, then escaped and real line
     * breaks become "<br>", so the two characters backslash and "n" in "a\nb" turn into "a<br>b".
     */
    public String unescapeResponse(String responseBody) {
        String output = responseBody;
        output = output.replace("\\\"", "\"");
        output = output.replace("\\\\", "\\");
        output = output.replace("\\/", "/");
        output = output.replace("\\r\\n", "<br>");
        output = output.replace("\r\n", "<br>");
        output = output.replace("\\n", "<br>");
        output = output.replace("\n", "<br>");
        output = output.replace("\\t", "\t");
        output = output.replace("\t", "\t");
        return output;
    }

    /**
     * Patches a response body so that JSONObject can parse it. Adjacent objects "} {" get a comma,
     * raw line breaks and tabs are removed, and trailing commas before "}" or "]" are dropped, so
     * {"x":1,} becomes {"x":1}. The character U+0093 is removed, and escaped slashes are
     * unescaped.
     */
    public String cleanJson(String responseBody) {
        String output = responseBody;
        output = output.replace("} {", "} , {");
        output = output.replace("\n", "");
        output = output.replace("\r", "");
        output = output.replace("\t", "");
        output = output.replace("},]", "}]");
        output = output.replace(",}", "}");
        output = output.replace(", }", "}");
        output = output.replace("],]", "]]");
        output = output.replace("\u0093", "");
        output = output.replace("\\/", "/");
        return output;
    }

    /**
     * Returns the static client, so callers such as CvUploadTask share its cookies and connection
     * pool.
     */
    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Runs on the UI thread once doInBackground returns; the listener is always called once, with
     * either success or failure.
     */
    @Override
    protected void onPostExecute(Boolean isValidResponse) {
        // call back to calling activity
        if(this.showProgress){
        // The try covers a dialog that was never built because the activity was finishing.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // the dialog may not have been created or may already be gone
        }
    }

        // Connectivity is checked again here; when it is missing the listener gets a failure with
        // the current statusCode, usually 0.
        if(this.showProgress && !isNetworkAvailable()) {
            Toast.makeText(this.activity.getBaseContext(), "Connection Failure!!", Toast.LENGTH_LONG).show();
            listener.onRequestFailed(statusCode, requestType);
            return;
        }

        Boolean result;
        switch(statusCode){
            case 200:
            case 201:
                result = true;

                break;
            // A 204 counts as success, but its empty body fails to parse as JSON, so no session
            // state changes and the listener still gets success with an empty string.
            case 204:
                result = true;
                if(requestType == 17){
                    String commandStatus = "Unable to apply for this job.  Please try again later!";
                    Toast.makeText(this.activity.getBaseContext(), commandStatus, Toast.LENGTH_LONG).show();
                }

                break;
            case 404:
                result = false;

                break;
            case 400:
                result = false;
                // The message shown is the body's "errorMessage" value when the body is JSON, and
                // the raw body otherwise; it is rendered as HTML. Login activities get no dialog,
                // and the listener still receives a failure.
                String commandStatus = responseBody;

                if (!(this.activity instanceof Login)) {
                    try {
                        JSONObject response = new JSONObject(responseBody);
                        commandStatus = response.getString("errorMessage");
                    } catch (JSONException e) {
                        // not JSON, the raw body is shown instead
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    builder.setMessage(Html.fromHtml(commandStatus));
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog errorDialog = builder.create();
                    errorDialog.show();
                }

                break;
            case 401:
                result = false;
                // A 401 on the login request itself (type 0) only shows a toast. For any other
                // type this task is saved for replay, then the code logs in again with the stored
                // credentials when step is below 1 and both are present; otherwise it opens
                // LoginWebView.
                int step = CvSession.getInstance().step;
                if (requestType != 0) {//proceed to login

                    // save current request
                    CvSession.getInstance().pendingRequest = this;
                    if(step < 1)  {


                        // Credentials are read through PreferencesWrapper from the "SESSION_STATE"
                        // preferences.
                        SharedPreferences pref = new PreferencesWrapper(this.activity, this.activity.getSharedPreferences("SESSION_STATE", Context.MODE_PRIVATE));
                        String username = pref.getString("username", "");
                        String pwd = pref.getString("password", "");
                    if (username != null && username != "" && pwd != null && pwd != "") {
                        ApiRequests.login(listener, username, pwd, false);
                    } else {
                        Intent intent = new Intent(this.activity, LoginWebView.class);
                        this.activity.startActivity(intent);
                    }
                }
                    else {
                        Intent intent = new Intent(this.activity, LoginWebView.class);
                        this.activity.startActivity(intent);
                }
                }
                else {

                    Toast.makeText(this.activity.getBaseContext(), "Unable to login.  Please check your user name and password and try again.", Toast.LENGTH_LONG).show();

                }
                break;
            case 0:
                result = false;
                if(this.showProgress)
                    Toast.makeText(this.activity.getBaseContext(), "Unable to get response from server.  Please try again.", Toast.LENGTH_LONG).show();
                break;
            // Statuses not listed here use the validity flag from doInBackground; for example, a
            // 500 set it to false, so it is reported as a failure.
            default:
                result = isValidResponse;
                break;
        }
        if (result) {

            // The cleaned body is both what gets parsed and what the listener receives.
            responseBody = cleanJson(responseBody);
                JSONObject response;

                try {
                    response = new JSONObject(responseBody);
                    switch (requestType) {

                        // Reads the "regions" array; the list and the saved file are replaced only
                        // when at least one entry was parsed, and a missing array throws
                        // JSONException, which is caught below.
                        case 3: //countries list
                            ArrayList<Country> countries = new ArrayList<>();
                            JSONArray arr;
                            if (response.getJSONArray("regions") != null) {
                                arr = response.getJSONArray("regions");
                                for (int i = 0; i < arr.length(); i++) {
                                    Country country = new Country(arr.getJSONObject(i));
                                    countries.add(country);
                                }
                            }

                            if (countries.size() > 0) {
                                CvSession.getInstance().countries = countries;
                                CvSession.getInstance().saveToFile(this.activity, requestType);
                            }


                            break;
                        // Only the first non-null entry of the first inner array is stored, keyed
                        // by its job id, with its description unescaped for display.
                        case 4: //job details
                            if (response.getJSONArray("jobs") != null) {
                                arr = response.getJSONArray("jobs").getJSONArray(0);
                                for (int i = 0; i < arr.length(); i++) {
                                    if (!arr.isNull(i)) {
                                        JobPosting job = new JobPosting(arr.getJSONObject(i));
                                        job.jobDescription = unescapeResponse(job.jobDescription);
                                        CvSession.getInstance().jobsById.put(job.jobID, job);
                                        break;
                                    }
                                }
                            }
                            break;
                        // Marks the user as logged in, stores the whole body under "code" in the
                        // "tra" preferences and resets the task state. A userInfo object missing
                        // any of the three keys makes getString throw, so later fields are
                        // skipped, but the listener is still called.
                        case 321: //login with an SSO token
                        case 100: //login
                            Home.setLoggedIn(true);
                            this.activity.getSharedPreferences("tra", Context.MODE_PRIVATE).edit().putString("code", responseBody).apply();
                            CvSession.getInstance().currentTask = null;
                            CvSession.getInstance().step = 0;
                            JSONObject loginInfo = response.getJSONObject("loginInfo");
                            if(loginInfo.has("previousLoginTime"))
                            Login.token = loginInfo.getString("previousLoginTime");

                            if (!response.isNull("publicProfileStatus")) {
                                // publicProfile is true only when the value is exactly 1.
                                CvSession.getInstance().publicProfile = response.getInt("publicProfileStatus") == 1;
                            } else {
                                CvSession.getInstance().publicProfile = false;
                            }
                            if (!response.isNull("userInfo")) {
                                JSONObject userInfo = response.getJSONObject("userInfo");
                                HashMap<String, String> userDetails = new HashMap<String, String>();
                                if (userInfo.getString("publicProfileStatus") != null)
                                    userDetails.put("publicProfileStatus", userInfo.getString("publicProfileStatus"));
                                if (userInfo.getString("userType") != null)
                                    userDetails.put("userType", userInfo.getString("userType"));
                                if (userInfo.getString("approvalStatus") != null)
                                    userDetails.put("approvalStatus", userInfo.getString("approvalStatus"));
                                CvSession.getInstance().userDetails = userDetails;
                                Boolean isEmployer = false;
                                if (userInfo.getString("userType") != null) {
                                    // The user counts as an employer only when userType is exactly
                                    // "emp".
                                    isEmployer = userInfo.getString("userType").equals("emp");
                                    Home.setEmployer(isEmployer);
                                }
                            }
                            break;
                        case 43:

                            // This type hands the whole cleaned body to CvItemsManager instead of
                            // reading the parsed object.
                            CvItemsManager.getInstance().parse(responseBody);
                            break;

                        case 27:
                            CvSession.getInstance().countryList = new CountryList(response);
                            break;
                        case 26:
                            if(!response.isNull("publicProfileStatus")){
                                // Any value other than "0" makes the profile public.
                                CvSession.getInstance().publicProfile = !response.getString("publicProfileStatus").equals("0");
                            }else{
                                CvSession.getInstance().publicProfile = false;
                            }
                            break;
                        case 5: //get cv
                            // The list is replaced rather than merged, and entries whose cvID is 0
                            // are left out.
                            arr = response.getJSONArray("CVs");
                            CvSession.getInstance().cvs = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                CvSummary userInfo = new CvSummary(arr.getJSONObject(i));
                                if(userInfo.cvID != 0)
                                    CvSession.getInstance().cvs.add(userInfo);
                            }
                            break;
                        // Does the same session setup as the plain login, but first replays the
                        // request saved on a 401.
                        case 0: //login, then repeat the request saved on a 401
                        {
                            Home.setLoggedIn(true);
                            this.activity.getSharedPreferences("tra", Context.MODE_PRIVATE).edit().putString("code", responseBody).apply();
                            HttpRequestTask pendingRequest = CvSession.getInstance().pendingRequest;
                            if (pendingRequest != null) {
                                // The replay passes the saved relative url, so the new task
                                // prepends baseUrl again just as the first attempt did.
                                ApiRequests.sendRequest(pendingRequest.url, pendingRequest.requestType,
                                        pendingRequest.activity, pendingRequest.method, pendingRequest.requestParams);
                                CvSession.getInstance().pendingRequest = null; // replayed once, not on every later login
                            }
                            CvSession.getInstance().currentTask = null;
                            CvSession.getInstance().step = 0;
                            JSONObject loginDetails = response.getJSONObject("loginInfo");
                            if (loginDetails.has("previousLoginTime"))
                                Login.token = loginDetails.getString("previousLoginTime");

                            if (!response.isNull("publicProfileStatus")) {
                                CvSession.getInstance().publicProfile = response.getInt("publicProfileStatus") == 1;
                            } else {
                                CvSession.getInstance().publicProfile = false;
                            }
                            if (!response.isNull("userInfo")) {
                                JSONObject userInfo = response.getJSONObject("userInfo");
                                HashMap<String, String> userDetails = new HashMap<String, String>();
                                if (userInfo.getString("publicProfileStatus") != null)
                                    userDetails.put("publicProfileStatus", userInfo.getString("publicProfileStatus"));
                                if (userInfo.getString("userType") != null)
                                    userDetails.put("userType", userInfo.getString("userType"));
                                if (userInfo.getString("approvalStatus") != null)
                                    userDetails.put("approvalStatus", userInfo.getString("approvalStatus"));
                                CvSession.getInstance().userDetails = userDetails;
                                Boolean isEmployer = false;
                                if (userInfo.getString("userType") != null) {
                                    isEmployer = userInfo.getString("userType").equals("emp");
                                    Home.setEmployer(isEmployer);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

                } catch (JSONException e) {
                    // A parse error keeps any session updates already made in that branch, and the
                    // listener below is still called with the body.
                    e.printStackTrace();
                }

                // Exceptions from the listener are caught, so a failing callback cannot crash the
                // UI thread.
                try {
                    listener.onRequestSucceeded(responseBody, requestType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        } else

    {
        try {
            listener.onRequestFailed(statusCode, requestType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

    /**
     * Joins the two strings with no separator added or removed, so api must be written to fit the
     * way baseUrl ends.
     */
    public String buildUrl(String api){
        return baseUrl + api;
    }
}
