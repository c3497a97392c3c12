package com.evvivia.dordano.paperboy.widget;

import android.widget.AbsListView;

/**
 * Pauses the loading of thumbnails while a list flings, and resumes and refreshes them
 * when it stops.
 */
public class PauseThumbnailsOnScrollListener implements AbsListView.OnScrollListener {

    private PausableThumbnailAdapter adapter;

    /** Sets the adapter whose thumbnails are paused. */
    public void setAdapter(PausableThumbnailAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (adapter == null) {
            return;
        }
        if (scrollState == SCROLL_STATE_FLING) {
            adapter.setThumbnailsPaused(true);
        } else if (scrollState == SCROLL_STATE_IDLE) {
            adapter.setThumbnailsPaused(false);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the scroll state matters.
    }
}
