package com.dordano.livescanner.sdk;

import com.evvivia.dordano.paperboy.search.Search;

/**
 * What the scanner tells its {@link KEventListener} about a recognition: the search made
 * from the scanned frame.
 */
public class KEvent {
	private final Search search;

	public KEvent(Search search) {
		this.search = search;
	}

	/**
	 * @return the search the frame gave: recognized or not, a QR code or a result of the
	 *         recognition service
	 */
	public Search getSearch() {
		return search;
	}
}
