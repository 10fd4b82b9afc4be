/*
 * Static helpers that each build one ApiTask with a fixed path, request code and HTTP method, then
 * start it. The reply comes back to the listener asynchronously under that code, so callers tell
 * replies apart by the code, not by the order of the calls.
 */
package ae.calvaza.gov.tdrajs.network;

import ae.calvaza.gov.tdrajs.callback.RequestListener;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Requests shared by several screens. Each one runs a new ApiTask, so the reply reaches the
 * listener's onRequestSucceeded with the request code given here, after HttpRequestTask has
 * pre-parsed it (0 login, 4 job details, 5 CVs, 27 countries, 43 CV items).
 * The listener must also be the AppCompatActivity that runs the task. The boolean argument is
 * the task's showProgress flag.
 */
public class ApiRequests {

    /**
     * Code 0 also repeats the request that HttpRequestTask saved on a 401.
     */
    public static void login(RequestListener listener, String username, String password, boolean showProgress) {
        // Credentials go in the POST parameters, not in the URL.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        ApiTask task = new ApiTask();
        task.showProgress = showProgress;
        task.execute("/auth/session2/", 0, listener, "POST", params);
    }

    /**
     * Repeats a request as given: url is relative unless requestType is 148.
     */
    public static void sendRequest(String url, int requestType, AppCompatActivity activity, String method, HashMap<String, String> params) {
        // No showProgress is set here, so the task keeps its default.
        new ApiTask().execute(url, requestType, activity, method, params);
    }

    public static void getCountries(RequestListener listener, boolean showProgress) {
        ApiTask task = new ApiTask();
        task.showProgress = showProgress;
        task.execute("/list/countries/", 27, listener, "GET", null);
    }

    /**
     * country may be a display name or an ISO code; the server accepts either.
     */
    public static void getCitiesByCountry(RequestListener listener, String country, boolean showProgress) {
        String encoded;
        try {
            // Example: "United Arab Emirates" becomes "United+Arab+Emirates". Every Java platform
            // must support UTF-8, so the fallback to the raw text does not run in practice.
            encoded = URLEncoder.encode(country, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = country;
        }
        ApiTask task = new ApiTask();
        task.showProgress = showProgress;
        // The city list arrives under code 28.
        task.execute("/list/cities/?country=" + encoded, 28, listener, "GET", null);
    }

    public static void getCvItems(RequestListener listener, boolean showProgress) {
        ApiTask task = new ApiTask();
        task.showProgress = showProgress;
        task.execute("/cv/items/", 43, listener, "GET", null);
    }

    public static void getMyCvs(RequestListener listener, boolean showProgress) {
        ApiTask task = new ApiTask();
        task.showProgress = showProgress;
        task.execute("/cv/list/", 5, listener, "GET", null);
    }

    public static void getJobDetails(RequestListener listener, int jobId, boolean showProgress) {
        ApiTask task = new ApiTask();
        task.showProgress = showProgress;
        // Example: jobId 42 gives the path /job/view/42/.
        task.execute("/job/view/" + jobId + "/", 4, listener, "GET", null);
    }

    /**
     * The translated job comes back in the job details shape, so it replaces the cached job
     * under code 4.
     */
    public static void translateJob(RequestListener listener, int jobId) {
        // The same path as getJobDetails plus translate=1; showProgress stays at the task's
        // default.
        new ApiTask().execute("/job/view/" + jobId + "/?translate=1", 4, listener, "GET", null);
    }
}
