/*
 * Callback a screen implements to reload its content on request.
 */
package ae.calvaza.gov.tdrajs.listeners;

/**
 * Asked to reload what it shows.
 */
public interface RefreshListener {
    void onRefresh();
}
