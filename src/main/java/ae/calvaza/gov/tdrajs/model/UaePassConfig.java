/*
 * Builds the UAE PASS authorization request from fixed client settings and the API's host, so the
 * sign-in page is served by the same server as the API.
 */
package ae.calvaza.gov.tdrajs.model;

import ae.calvaza.gov.tdrajs.network.HttpRequestTask;

import android.content.Context;

import java.net.URI;
import java.util.UUID;

import uaepass.sdk.core.auth.model.request.AuthRequest;

/**
 * UAE PASS sign-in settings. The identity provider is reached on the same host as the API
 * (HttpRequestTask.baseUrl), at /idp/authorize.
 */
public class UaePassConfig {

    public static final String CLIENT_ID = "tdrajs-mobile";
    // Login only forwards redirects with the tracareer scheme.
    public static final String REDIRECT_URI = "tracareer://uaepass/callback";
    public static final String SCOPE = "urn:uae:digitalid:profile:general";
    public static final String ACR_VALUES = "urn:digitalid:authentication:flow:mobileondevice";

    /**
     * Each call gets a new random state, which AuthDialogManager checks on the redirect.
     */
    public static AuthRequest buildAuthConfig(Context context) {
        URI base = URI.create(HttpRequestTask.baseUrl);

        AuthRequest request = new AuthRequest();
        // Only the scheme, host and port of baseUrl are kept. For example, a base with port 8443
        // and path /api gives that host and port followed by /idp/authorize, with /api dropped.
        request.authorizeUrl = base.getScheme() + "://" + base.getRawAuthority() + "/idp/authorize";
        request.clientId = CLIENT_ID;
        request.redirectUri = REDIRECT_URI;
        request.scope = SCOPE;
        // Asks for an authorization code, which comes back on REDIRECT_URI.
        request.responseType = "code";
        request.acrValues = ACR_VALUES;
        // A random UUID string, so no two requests share a state.
        request.state = UUID.randomUUID().toString();
        return request;
    }
}
