package ae.calvaza.gov.tdrajs.network;

/**
 * The name most screens use for HttpRequestTask. It adds nothing: execute(url, code, activity,
 * method, params) and showProgress behave exactly as in HttpRequestTask.
 */
public class ApiTask extends HttpRequestTask {
}
