/*
 * Watches the row count across onScroll calls to decide when to ask for another page.
 */
package ru.drarovio.statuses.utils;

import android.widget.AbsListView;

/**
 * Calls onLoadMore once each time the list is scrolled to its end; again only after the list has
 * grown (the next page came) or was emptied (a new list began).
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	private int page = 1;
	private int previousTotal = 0;
	private boolean loading = true;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount < previousTotal) {
			page = 1;
			previousTotal = 0;
			loading = true;
		}
		// A rise in the count means the requested page arrived. For example, with previousTotal 0,
		// a count of 20 sets previousTotal to 20 and re-arms the listener.
		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		// With 20 rows, the last row (index 19) coming into view calls onLoadMore(2, 20). page
		// starts at 1, so the first request is for page 2.
		if (!loading && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			onLoadMore(++page, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public abstract void onLoadMore(int page, int totalItemsCount);
}
