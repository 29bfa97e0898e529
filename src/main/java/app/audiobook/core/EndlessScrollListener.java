/*
 * Tracks how many items the adapter held at the last load and whether a load is outstanding, and
 * calls onLoadMore with a rising page number. A load counts as finished once the item count grows
 * past the saved count. A drop in the count is taken as a reset back to startingPage.
 */
package app.audiobook.core;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Requests the next page once the last visible item comes within
 * the threshold of the end of the list.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * How close to the end a new page is requested: with 20 items, reaching position 16 triggers a
     * load because 16 + 5 > 20.
     */
    private int visibleThreshold = 5;
    /**
     * Starts at 0 and is incremented before each call, so the first onLoadMore gets page 1.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so nothing is requested until the first items arrive and raise the count above
     * 0.
     */
    private boolean loading = true;
    private int startingPage = 0;
    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
    
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = findMaxValue(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // A smaller count means the list was replaced, so paging restarts. With an empty list,
        // loading stays true until items arrive again.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPage;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // The count has grown since the last request, so that page has arrived: going from 20 to
        // 40 clears loading and stores 40.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // loading is set right after the call so later scroll events do not request the same page
        // again before the count grows.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    public int findMaxValue(int[] lastPositions) {
        // An empty array returns 0. Otherwise the largest of the per-span last positions is used.
        int max = 0;
        for (int i = 0; i < lastPositions.length; i++) {
            if (i == 0) {
                max = lastPositions[i];
            } else if (lastPositions[i] > max) {
                max = lastPositions[i];
            }
        }
        return max;
    }
}
