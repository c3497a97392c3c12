/*
 * Wraps a DatabaseAdapter so callers need not open it first. If the wrapped adapter is already
 * open, each call passes straight through and leaves it open. Otherwise most calls open it, run on
 * the adapter that open returns, and close it in finally, so it ends closed even when the call
 * throws. The two cursor fetches open it but never close it.
 */
package com.evvivia.dordano.paperboy.db;

import android.database.Cursor;

import com.evvivia.dordano.paperboy.search.Search;

public class DatabaseAdapterDecorator implements DatabaseAdapter {

	/**
	 * Package-private, so classes in this package can reach the wrapped adapter directly.
	 */
	DatabaseAdapter adapter;

	public DatabaseAdapterDecorator(DatabaseAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Returns what the wrapped adapter's open returns, not this decorator, so calls chained on the
	 * result skip the open-and-close handling.
	 */
	public DatabaseAdapter open() {
		return adapter.open();
	}

	public void close() {
		adapter.close();
	}

	/**
	 * The open state is checked on every call, so a caller that wraps several calls in its own
	 * open and close pays for one open; otherwise each call opens and closes on its own.
	 */
	public boolean deleteAllSearchResults() {
		if (adapter.isOpen()) {
			return adapter.deleteAllSearchResults();
		}
		try {
			return adapter.open().deleteAllSearchResults();
		} finally {
			adapter.close();
		}
	}

	public boolean deleteSearchResult(long selectedSearchResultId) {
		if (adapter.isOpen()) {
			return adapter.deleteSearchResult(selectedSearchResultId);
		}
		try {
			return adapter.open().deleteSearchResult(selectedSearchResultId);
		} finally {
			adapter.close();
		}
	}

	public Cursor fetchAllSearchResults() {
		if (adapter.isOpen()) {
			return adapter.fetchAllSearchResults();
		}
		// the cursor reads from the database: it stays open until the adapter is closed
		return adapter.open().fetchAllSearchResults();
	}

	public Cursor fetchAllSearchResultsLight() {
		if (adapter.isOpen()) {
			return adapter.fetchAllSearchResultsLight();
		}
		// the cursor reads from the database: it stays open until the adapter is closed
		return adapter.open().fetchAllSearchResultsLight();
	}

	public Search fetchSearch(long searchResultId) {
		if (adapter.isOpen()) {
			return adapter.fetchSearch(searchResultId);
		}
		try {
			return adapter.open().fetchSearch(searchResultId);
		} finally {
			adapter.close();
		}
	}

	public Search fetchSearchResultParent(long selectedSearchResultId) {
		if (adapter.isOpen()) {
			return adapter.fetchSearchResultParent(selectedSearchResultId);
		}
		try {
			return adapter.open().fetchSearchResultParent(
					selectedSearchResultId);
		} finally {
			adapter.close();
		}
	}

	public int getSearchResultsCount() {
		if (adapter.isOpen()) {
			return adapter.getSearchResultsCount();
		}
		try {
			return adapter.open().getSearchResultsCount();
		} finally {
			adapter.close();
		}
	}

	public long insertSearch(Search result) {
		if (adapter.isOpen()) {
			return adapter.insertSearch(result);
		}
		try {
			return adapter.open().insertSearch(result);
		} finally {
			adapter.close();
		}
	}

	public boolean updateSearchResult(long rowId, Search result) {
		if (adapter.isOpen()) {
			return adapter.updateSearchResult(rowId, result);
		}
		try {
			return adapter.open().updateSearchResult(rowId, result);
		} finally {
			adapter.close();
		}
	}

	public boolean isOpen() {
		return adapter.isOpen();
	}
}
