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

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** The rules the history rests on: its database, the decorator, the sectioned list and the dates. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

	final Context context = RuntimeEnvironment.getApplication();

	static SearchResultSection section(String header, String... titles) {
		SearchResultSection section = new SearchResultSection();
		section.setHeader(header);
		for (String title : titles) {
			SearchResultItem item = new SearchResultItem();
			item.setTitle(title);
			item.setDetail(title + " detail");
			item.setDetail2(title + " detail2");
			item.setHidden(title.startsWith("hidden"));
			item.setImageId(title + ".jpg");
			item.setImageUrl("http://service.example/images/" + title);
			item.setResultUrl("http://service.example/results/" + title);
			section.addItem(item);
		}
		return section;
	}

	long rows(SimpleDatabaseAdapter db, String table) {
		return DatabaseUtils.queryNumEntries(db.getDatabase(), table);
	}

	@Test
	public void storesFetchesFindsParentsAndDeletes() {
		SimpleDatabaseAdapter db = new SimpleDatabaseAdapter(context).open();
		Search list = new Search("Multiple matches", new byte[] { 1, 2, 3 }, new Date(1000000L), false);
		list.setUuid("u-1");
		list.setRecognized(true);
		list.setLatitude(47.5);
		list.setLongitude(8.25);
		list.addSection(section("BookMediumTypeSectionName", "first", "hidden second"));
		list.addSection(section("WebMediumTypeSectionName", "third"));
		long listId = db.insertSearch(list);
		long pendingId = db.insertSearch(new Search("Not sent yet", null, new Date(2000000L), true));

		Search fetched = db.fetchSearch(listId);
		assertEquals("u-1", fetched.getUuid());
		assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, fetched.getImage()));
		assertEquals(1000000L, fetched.getSearchTime().getTime());
		assertTrue(fetched.isRecognized() && !fetched.isPending());
		assertEquals(8.25, fetched.getLongitude(), 0);
		assertEquals(2, fetched.getSections().size());
		SearchResultSection books = fetched.getSections().get(0);
		assertEquals("BookMediumTypeSectionName", books.getHeader());
		SearchResultItem second = books.getItems().get(1);
		assertEquals("hidden second detail2", second.getDetail2());
		assertTrue(second.isHidden() && !books.getItems().get(0).isHidden());
		assertEquals("http://service.example/results/hidden second", second.getResultUrl());
		assertEquals("third", fetched.getSections().get(1).getItems().get(0).getTitle());
		assertTrue(db.fetchSearch(pendingId).isPending());
		assertNull(db.fetchSearch(999));

		long chosenId = db.insertSearch(new Search("Chosen", null, new Date(3000000L), false));
		fetched.setSelectedSearchResultId(chosenId);
		assertTrue(db.updateSearchResult(listId, fetched));
		assertEquals(3, rows(db, SimpleDatabaseAdapter.SearchResultItems.TABLE_NAME));
		assertEquals(listId, db.fetchSearchResultParent(chosenId).getId());
		assertNull(db.fetchSearchResultParent(pendingId));
		Cursor shown = db.fetchAllSearchResultsLight();
		assertEquals(2, shown.getCount());
		shown.moveToFirst();
		assertEquals(chosenId, shown.getLong(shown.getColumnIndex("parent")));
		shown.close();
		assertEquals(2, db.getSearchResultsCount());

		assertTrue(db.deleteSearchResult(listId));
		assertEquals(0, rows(db, SimpleDatabaseAdapter.SearchResultItems.TABLE_NAME));
		assertEquals(0, rows(db, SimpleDatabaseAdapter.SearchResultSections.TABLE_NAME));
		assertNull(db.fetchSearchResultParent(chosenId));
		db.insertSearch(list);
		assertTrue(db.deleteAllSearchResults());
		assertEquals(0, rows(db, SimpleDatabaseAdapter.SearchResults.TABLE_NAME));
		assertEquals(0, rows(db, SimpleDatabaseAdapter.SearchResultItems.TABLE_NAME));
		db.close();
	}

	@Test
	public void decoratorOpensForOneCallOnlyWhenClosed() {
		SimpleDatabaseAdapter adapter = new SimpleDatabaseAdapter(context);
		DatabaseAdapterDecorator db = new DatabaseAdapterDecorator(adapter);
		long id = db.insertSearch(new Search("Poster", null, new Date(), false));
		assertFalse(adapter.isOpen());
		assertEquals("Poster", db.fetchSearch(id).getTitle());
		assertFalse(adapter.isOpen());

		db.open();
		Cursor shown = db.fetchAllSearchResultsLight();
		db.insertSearch(new Search("Flyer", null, new Date(), false));
		assertTrue(adapter.isOpen());
		shown.requery();
		assertEquals(2, shown.getCount());
		db.close();
		assertFalse(db.isOpen());
		assertEquals(2, db.getSearchResultsCount());
	}

	@Test
	public void sectionedAdapterPutsAHeaderBeforeEachSection() {
		SectionedAdapter adapter = new SectionedAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				TextView header = new TextView(context);
				header.setText(caption + index);
				return header;
			}
		};
		adapter.addSection("Books", new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "b1", "b2" }));
		adapter.addSection("Web", new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "w1" }));

		assertEquals(5, adapter.getCount());
		assertEquals("Books", ((SectionedAdapter.Section) adapter.getItem(0)).caption);
		assertEquals("b2", adapter.getItem(2));
		assertEquals("Web", ((SectionedAdapter.Section) adapter.getItem(3)).caption);
		assertEquals("w1", adapter.getItem(4));
		assertNull(adapter.getItem(5));
		assertFalse(adapter.isEnabled(0) || adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(1) && adapter.isEnabled(4));
		assertEquals(3, adapter.getViewTypeCount());
		assertEquals(0, adapter.getItemViewType(3));
		assertEquals(2, adapter.getItemViewType(4));
		assertEquals("Web1", ((TextView) adapter.getView(3, null, null)).getText().toString());
		assertEquals("w1", ((TextView) adapter.getView(4, null, null)).getText().toString());
	}

	@Test
	public void datesForHttpAndForTheHistory() {
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", DateUtils.formatDate(new Date(784111777000L)));

		Calendar now = new GregorianCalendar(2025, Calendar.JANUARY, 1, 0, 30);
		assertEquals("Today", DateUtils.formatDate(new GregorianCalendar(2025, Calendar.JANUARY, 1, 0, 1), now, context));
		assertEquals("Yesterday", DateUtils.formatDate(new GregorianCalendar(2024, Calendar.DECEMBER, 31, 23, 0), now, context));
		assertEquals("Dec 30, 2024", DateUtils.formatDate(new GregorianCalendar(2024, Calendar.DECEMBER, 30, 23, 0), now, context));
		assertEquals("Jan 1, 2024", DateUtils.formatDate(new GregorianCalendar(2024, Calendar.JANUARY, 1, 0, 1), now, context));
	}
}
