/*
 * Callback that PagingScrollListener calls with the next page number and whether the last page was
 * partial.
 */
package ae.calvaza.gov.tdrajs.listeners;

/**
 * Told by PagingScrollListener when the list nears its end. isPartialPage is true when the last
 * page loaded was not full, i.e. there is nothing more to load.
 */
public interface PageLoadListener {
    void onPagesAvailable(int pageNumber, boolean isPartialPage);
}
