package ae.calvaza.gov.tdrajs.callback;

/**
 * Receives the outcome of a request run by HttpRequestTask: the response body on success, or the
 * HTTP status code on failure, each with the request code the caller gave.
 */
public interface RequestListener {
	public void onRequestFailed(int statusCode, int requestCode);
    public void onRequestSucceeded(String response, int requestCode);

}
