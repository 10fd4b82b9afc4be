/*
 * Stand-in for the UAE PASS SDK's uaepass.sdk.core.auth.model.request.AuthRequest (a sign-in
 * service's vendor SDK, not served by any registry). A plain holder of what UaePassConfig sets.
 */
package uaepass.sdk.core.auth.model.request;

public class AuthRequest {
    public String authorizeUrl;
    public String clientId;
    public String redirectUri;
    public String scope;
    public String responseType = "code";
    public String acrValues;
    public String state;
}
