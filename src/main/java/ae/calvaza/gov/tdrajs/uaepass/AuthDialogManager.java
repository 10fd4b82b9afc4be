/*
 * Runs a sign-in through the browser for one waiting caller at a time, held in the process-wide
 * instance. showDialog stores the callback and the expected state, then opens the authorize URL
 * built from the request. forwardRedirect reads the redirect's query and hands the callback a code
 * or an error. deliver clears the pending sign-in before calling back, so only the first redirect
 * after a showDialog reaches the callback.
 */
package ae.calvaza.gov.tdrajs.uaepass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import uaepass.sdk.core.auth.model.request.AuthRequest;

/**
 * Runs one UAE PASS sign-in at a time. showDialog opens the authorize page in the browser and
 * keeps the callback; the identity provider then redirects to the request's redirect uri, which
 * the activity hands to forwardRedirect. The callback is called once per showDialog.
 */
public class AuthDialogManager {

    /**
     * response is the one-time code on success; error is set instead when sign-in failed.
     */
    public interface Callback {
        void onResult(String response, String error);
    }

    /**
     * Created lazily on first use and kept for the life of the process.
     */
    private static AuthDialogManager instance;

    /**
     * A non-null callback means a sign-in is waiting; deliver sets it back to null.
     */
    private Callback callback;
    /**
     * The state sent with the request; forwardRedirect compares the redirect's state with it.
     */
    private String state;

    public static AuthDialogManager getInstance() {
        if (instance == null) {
            instance = new AuthDialogManager();
        }
        return instance;
    }

    /**
     * A new call replaces a sign-in that is still waiting; its callback is then never called.
     */
    public void showDialog(Activity activity, AuthRequest request, Callback callback) {
        this.callback = callback;
        this.state = request.state;

        StringBuilder url = new StringBuilder(request.authorizeUrl);
        // Uses "&" when the authorize URL already has a query, e.g. ".../authorize?ui=x" becomes
        // ".../authorize?ui=x&response_type=...".
        url.append(request.authorizeUrl.contains("?") ? "&" : "?");
        // Each value is form-encoded by encode, so a scope "a b" is sent as "a+b", and a null
        // value becomes an empty parameter.
        url.append("response_type=").append(encode(request.responseType));
        url.append("&client_id=").append(encode(request.clientId));
        url.append("&redirect_uri=").append(encode(request.redirectUri));
        url.append("&scope=").append(encode(request.scope));
        url.append("&state=").append(encode(request.state));
        if (request.acrValues != null) {
            url.append("&acr_values=").append(encode(request.acrValues));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to open the URL, the error is delivered at once and the waiting sign-in
            // is cleared.
            deliver(null, "no_browser: " + e.getMessage());
        }
    }

    /**
     * Handles redirect_uri?code=..&state=.. or redirect_uri?error=..&error_description=..&state=..
     * A redirect with no sign-in waiting is ignored. A state that differs from the request's is
     * reported as an error.
     */
    public void forwardRedirect(String url) {
        if (callback == null || url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        String error = uri.getQueryParameter("error");
        String description = uri.getQueryParameter("error_description");
        String returnedState = uri.getQueryParameter("state");

        // The state check comes first, so an error redirect with the wrong state is reported as
        // invalid_state; when the request had no state, nothing is compared.
        if (state != null && !state.equals(returnedState)) {
            deliver(null, "invalid_state");
        } else if (error != null) {
            deliver(null, description != null ? error + ": " + description : error);
        } else if (code != null && !code.isEmpty()) {
            deliver(code, null);
        } else {
            deliver(null, "invalid_response");
        }
    }

    private void deliver(String response, String error) {
        Callback pending = callback;
        // The callback and state are cleared before onResult runs, so a callback that starts a new
        // showDialog keeps its new sign-in.
        callback = null;
        state = null;
        pending.onResult(response, error);
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
