package com.evvivia.dordano.paperboy.widget;

/**
 * Interface for adapters
 *
 */
public interface PausableThumbnailAdapter {
    /**
     * Set if the thumbnails associated with this adapter should be refreshed or not.
     *
     * @param areThumbnailsPaused whether thumbnails should be refreshed or not
     */
    public void setThumbnailsPaused(boolean areThumbnailsPaused);

    /**
     * Notify that the dataset has changed in the underlying adapter.
     */
    public void notifyDataSetChanged();
}
