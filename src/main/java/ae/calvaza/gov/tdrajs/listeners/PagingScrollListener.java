/*
 * Watches list scrolling and calls PageLoadListener when the end of the list comes near, keeping
 * the next page number and the list length it last asked at.
 */
package ae.calvaza.gov.tdrajs.listeners;

import android.widget.AbsListView;

/**
 * Asks for the next page once the last visible row is within THRESHOLD rows of the end of a
 * non-empty list. It asks once per list length, so the same page is not asked for again until
 * the list has grown. Pages are counted from 1, so the first request is for page 2.
 */
public class PagingScrollListener implements AbsListView.OnScrollListener {

    // Rows per page; a shorter list length means the last page was partial.
    public static final int PAGE_SIZE = 10;
    private static final int THRESHOLD = 3;

    private final PageLoadListener pageLoadListener;
    private int pageNumber = 2;
    /**
     * -1 never equals a real row count, so the first trigger is never skipped.
     */
    private int requestedAtCount = -1;

    public PagingScrollListener(PageLoadListener pageLoadListener) {
        this.pageLoadListener = pageLoadListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list and a length already asked at are skipped, so the callback fires again
        // only after new rows arrive.
        if (totalItemCount == 0 || totalItemCount == requestedAtCount) {
            return;
        }
        // Example: 10 rows with rows 0 to 6 visible gives 0 + 7 >= 7, so page 2 is asked for and
        // pageNumber becomes 3.
        if (firstVisibleItem + visibleItemCount >= totalItemCount - THRESHOLD) {
            requestedAtCount = totalItemCount;
            boolean isPartialPage = totalItemCount % PAGE_SIZE != 0;
            pageLoadListener.onPagesAvailable(pageNumber, isPartialPage);
            if (!isPartialPage) {
                pageNumber++;
            }
        }
    }
}
