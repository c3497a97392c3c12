/*
 * Checks ResultsListActivity for searches with several matches. storedSearch sends an item photo
 * through ImageRecognizer and stores the answer, as a picture search would. The screen is then
 * opened by that id, and its adapter rows are inspected for section captions, item titles, item
 * images and the show-all toggle. Choosing a row sends the choice to the service with the login
 * cookie, stores the chosen item as its own search and opens it. A list whose single item points
 * off the server instead opens in the browser and is removed from the history.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.search.ImageRecognizer;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.search.SearchResultItem;
import com.evvivia.dordano.paperboy.session.Authenticator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import servicestub.ServiceStub;

/** Job 10: the results list of a search with several matches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsListTest {

	/**
	 * The service answers the recognition queries, serves item images and records choices by
	 * search uuid.
	 */
	@Rule
	public final TestSupport.Service service = TestSupport.service();
	/**
	 * Shared history adapter used to store searches and read back the parent and chosen ones.
	 */
	private final DatabaseAdapterDecorator history = TestSupport.history();

	/** Stores the service's answer to a photo of the item, as a picture search does. */
	private long storedSearch(String item) throws Exception {
		// The search starts as pending with a placeholder title; the id returned is read from this
		// object after the insert.
		Search search = new Search("Not sent yet", service.itemJpeg(item), new Date(), true);
		history.insertSearch(new ImageRecognizer().query(RuntimeEnvironment.getApplication(), search));
		return search.getId();
	}

	private static ResultsListActivity open(long searchId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsListActivity.class)
				.putExtra("search_result_id", searchId);
		return Robolectric.buildActivity(ResultsListActivity.class, intent).setup().get();
	}

	/**
	 * Returns null for a hidden view, so a test can assert that a caption is absent.
	 */
	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void showsTranslatedSectionsWithImagesAndSavesAndSendsTheChoice() throws Exception {
		// Logs in against the service and stores the cookie as name=value, the form the choice
		// request carries.
		String cookie = new Authenticator().query(ServiceStub.USER, ServiceStub.PASSWORD).getCookie().getValue();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(LogInActivity.LOGIN_COOKIE, ServiceStub.SESSION_COOKIE_NAME + "=" + cookie).commit();
		long parentId = storedSearch(ServiceStub.MOVIE);
		ResultsListActivity list = open(parentId);
		ListAdapter rows = list.getListAdapter();
		// Two sections, each a header row plus one item row, give four rows.
		assertEquals(4, rows.getCount()); // Movies: the poster; Ads: the ad
		assertEquals(list.getString(R.string.MovieMediumTypeSectionName), text(rows.getView(0, null, null), R.id.section_title));
		assertEquals(list.getString(R.string.AdMediumTypeSectionName), text(rows.getView(2, null, null), R.id.section_title));
		// Passing the list view as parent lets the row's image load; the test waits for the bitmap
		// and checks it is 240 pixels wide.
		View adRow = rows.getView(3, null, list.getListView());
		assertEquals(service.item(ServiceStub.AD).title, text(adRow, R.id.item_row_title));
		ImageView image = adRow.findViewById(R.id.item_row_image);
		TestSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// Tapping the item sends the choice in the background, keyed by the parent's uuid, which
		// is why the test polls the service's recorded choices.
		list.getListView().performItemClick(adRow, 3, 3);
		Search parent = history.fetchSearch(parentId);
		TestSupport.waitUntil(() -> service.choices().containsKey(parent.getUuid()));
		assertEquals(ServiceStub.AD, service.choices().get(parent.getUuid()));
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), opened.getComponent().getClassName());
		Search chosen = history.fetchSearch(opened.getLongExtra("search_result_id", -1));
		assertEquals(service.item(ServiceStub.AD).title, chosen.getTitle());
		// The chosen item becomes a new stored search, and the parent records its id as the
		// selected result.
		assertEquals(chosen.getId(), parent.getSelectedSearchResultId());
		assertTrue(list.isFinishing());
	}

	@Test
	public void togglesHiddenMatchesAndOpensASingleItemAtOnce() throws Exception {
		ResultsListActivity list = open(storedSearch(ServiceStub.BOOK));
		ListAdapter rows = list.getListAdapter();
		// With one section the header has no caption; only the top match shows, followed by a
		// "show all" row.
		assertEquals(3, rows.getCount()); // header (one section: no caption), top match, "show all"
		assertNull(text(rows.getView(0, null, null), R.id.section_title));
		assertEquals(list.getString(R.string.show_all_results), text(rows.getView(2, null, null), R.id.item_row_title));
		// Tapping "show all" adds the hidden match (the paperback) at position 2 and turns the
		// last row into "show top"; tapping that collapses back to three rows.
		list.getListView().performItemClick(null, 2, 2);
		assertEquals(4, rows.getCount());
		assertEquals(service.item(ServiceStub.BOOK_PAPERBACK).title, ((SearchResultItem) rows.getItem(2)).getTitle());
		assertEquals(list.getString(R.string.show_top_results), text(rows.getView(3, null, null), R.id.item_row_title));
		list.getListView().performItemClick(null, 3, 3);
		assertEquals(3, rows.getCount());

		// A search from HistoryTest.severalMatches(0) whose first item's result URL is changed to
		// point off the server.
		Search single = HistoryTest.severalMatches(0);
		single.getSections().get(0).getItems().get(0).setResultUrl("http://127.0.0.1:1/elsewhere");
		long singleId = history.insertSearch(single);
		// Such a list opens its item in a browser at once, deletes the stored search and finishes.
		ResultsListActivity opened = open(singleId);
		Intent browser = shadowOf(opened).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:1/elsewhere", browser.getDataString());
		assertNull(history.fetchSearch(singleId));
		assertTrue(opened.isFinishing());
	}
}
