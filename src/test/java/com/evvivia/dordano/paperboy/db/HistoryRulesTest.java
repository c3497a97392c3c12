/*
 * Checks the history's database adapter, the sectioned list adapter and the date formatting, all
 * against a Robolectric application context. The database test inserts a list search with two
 * sections and a chosen search, then links them. It checks what is fetched, listed and deleted,
 * counting table rows directly. The adapter test checks header and item positions, and the date
 * test uses a fixed "now".
 */
package com.evvivia.dordano.paperboy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.search.SearchResultItem;
import com.evvivia.dordano.paperboy.search.SearchResultSection;
import com.evvivia.dordano.paperboy.util.DateUtils;
import com.evvivia.dordano.paperboy.widget.SectionedAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** The rules the history rests on: its database, the sectioned list and the dates. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

	final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each item's details derive from its title, so "first" gets "first detail" and "first
	 * detail2". This lets a fetched item be matched to what was inserted.
	 */
	static SearchResultSection section(String header, String... titles) {
		SearchResultSection section = new SearchResultSection();
		section.setHeader(header);
		for (String title : titles) {
			SearchResultItem item = new SearchResultItem();
			item.setTitle(title);
			item.setDetail(title + " detail");
			item.setDetail2(title + " detail2");
			section.addItem(item);
		}
		return section;
	}

	/**
	 * Counts rows on the adapter's own database handle, not through its fetch methods.
	 */
	long rows(SimpleDatabaseAdapter db, String table) {
		return DatabaseUtils.queryNumEntries(db.getDatabase(), table);
	}

	@Test
	public void keepsItemDetailsUpdatesAndDeletesSectionsAndItemsWithTheirSearch() {
		SimpleDatabaseAdapter db = new SimpleDatabaseAdapter(context).open();
		// Three items in two sections, so three item rows are expected after the update below.
		Search list = new Search("Multiple matches", null, new Date(), false);
		list.addSection(section("BookMediumTypeSectionName", "first", "second"));
		list.addSection(section("WebMediumTypeSectionName", "third"));
		long listId = db.insertSearch(list);
		Search fetched = db.fetchSearch(listId);
		SearchResultItem second = fetched.getSections().get(0).getItems().get(1);
		assertEquals("second detail", second.getDetail());
		assertEquals("second detail2", second.getDetail2());

		// The chosen search is recorded as the list's selected result and saved by updating the
		// list.
		long chosenId = db.insertSearch(new Search("Chosen", null, new Date(), false));
		fetched.setSelectedSearchResultId(chosenId);
		assertTrue(db.updateSearchResult(listId, fetched));
		// This adapter is never opened by the test, yet the decorator is expected to answer the
		// fetch.
		DatabaseAdapterDecorator notOpen = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(context));
		Cursor shown = notOpen.fetchAllSearchResults();
		assertEquals(1, shown.getCount()); // the chosen one, not its list
		notOpen.close();
		// The update must keep the list's items, not duplicate or drop them.
		assertEquals(3, rows(db, SimpleDatabaseAdapter.SearchResultItems.TABLE_NAME));
		assertEquals(listId, db.fetchSearchResultParent(chosenId).getId());

		// Deleting the list must remove its two sections and three items and unlink the chosen
		// search, so its parent lookup gives null.
		assertTrue(db.deleteSearchResult(listId));
		assertEquals(0, rows(db, SimpleDatabaseAdapter.SearchResultItems.TABLE_NAME));
		assertEquals(0, rows(db, SimpleDatabaseAdapter.SearchResultSections.TABLE_NAME));
		assertNull(db.fetchSearchResultParent(chosenId));
		// The same Search is inserted again so that deleteAllSearchResults has searches and items
		// to clear.
		db.insertSearch(list);
		assertTrue(db.deleteAllSearchResults());
		assertEquals(0, rows(db, SimpleDatabaseAdapter.SearchResults.TABLE_NAME));
		assertEquals(0, rows(db, SimpleDatabaseAdapter.SearchResultItems.TABLE_NAME));
		db.close();
	}

	@Test
	public void sectionedAdapterHeadersAreNotClickableAndHaveTheirOwnViewType() {
		// The header's view does not matter here; only positions and types are checked.
		SectionedAdapter adapter = new SectionedAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				return new TextView(context);
			}
		};
		// Positions run: Books header 0, b1 1, b2 2, Web header 3, w1 4. That makes five rows, so
		// 5 is one past the end.
		adapter.addSection("Books", new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "b1", "b2" }));
		adapter.addSection("Web", new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "w1" }));

		assertFalse(adapter.isEnabled(0) || adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(1) && adapter.isEnabled(4));
		// Three types: 0 for headers, as position 3 shows, and one per section, with Web's items
		// at 2.
		assertEquals(3, adapter.getViewTypeCount());
		assertEquals(0, adapter.getItemViewType(3));
		assertEquals(2, adapter.getItemViewType(4));
		assertNull(adapter.getItem(5));
	}

	@Test
	public void datesForHttpAndForTheHistory() {
		// The HTTP form: weekday, day, month name, year and time, in GMT.
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", DateUtils.formatDate(new Date(784111777000L)));

		// "Now" is half an hour past midnight. A time 90 minutes earlier falls on the previous
		// calendar day, so it reads "Yesterday", not "Today". Older dates show in full with their
		// year.
		Calendar now = new GregorianCalendar(2025, Calendar.JANUARY, 1, 0, 30);
		assertEquals("Today", DateUtils.formatDate(new GregorianCalendar(2025, Calendar.JANUARY, 1, 0, 1), now, context));
		assertEquals("Yesterday", DateUtils.formatDate(new GregorianCalendar(2024, Calendar.DECEMBER, 31, 23, 0), now, context));
		assertEquals("Dec 30, 2024", DateUtils.formatDate(new GregorianCalendar(2024, Calendar.DECEMBER, 30, 23, 0), now, context));
		assertEquals("Jan 1, 2024", DateUtils.formatDate(new GregorianCalendar(2024, Calendar.JANUARY, 1, 0, 1), now, context));
	}
}
