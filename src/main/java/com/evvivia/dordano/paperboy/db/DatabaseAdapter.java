/*
 * Declares the saved-search store: opening and closing it, inserting, updating and deleting
 * searches, counting them, and fetching them as single objects or as cursors.
 */
package com.evvivia.dordano.paperboy.db;

import android.database.Cursor;

import com.evvivia.dordano.paperboy.search.Search;

public interface DatabaseAdapter {

	DatabaseAdapter open();

	void close();

	long insertSearch(Search search);

	boolean deleteSearchResult(long selectedSearchResultId);

	boolean deleteAllSearchResults();

	boolean updateSearchResult(long rowId, Search search);

	Cursor fetchAllSearchResults();

	Cursor fetchAllSearchResultsLight();

	Search fetchSearch(long searchResultId);

	Search fetchSearchResultParent(long selectedSearchResultId);

	int getSearchResultsCount();

	boolean isOpen();

}
