/*
 * Checks that a search with several matches, once an item has been chosen from it, can be sent
 * back to its results list from two places: the history's context menu and the result page's
 * options menu. choose stores the chosen item as its own search and links it from the list search.
 * assertBackToList then expects ResultsListActivity opened for the list, the chosen search deleted
 * and the link reset to 0.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.search.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Job 11: from a chosen item back to its results list, from the history and from the result page. */
@RunWith(RobolectricTestRunner.class)
public class ChangeResultTest {

	final DatabaseAdapterDecorator db = TestSupport.history();

	/** Saves the item chosen from the list search, as the results list does; returns its id. */
	long choose(Search list) {
		// An age of 0 and pending false make a recognized search dated now, with a URL on the
		// shortcut server.
		Search chosen = HistoryTest.search("Chosen", PaperboyApplication.SHORTCUT_SERVER + "/results/7", 0, false);
		long chosenId = db.insertSearch(chosen);
		list.setSelectedSearchResultId(chosenId);
		// The list is rewritten under its own id so the stored copy carries the selected id.
		// Without this the stored list would not link to the chosen item.
		db.updateSearchResult(list.getId(), list);
		return chosenId;
	}

	void assertBackToList(Activity from, long chosenId, long listId) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(ResultsListActivity.class.getName(), next.getComponent().getClassName());
		// The list id travels as the long extra search_result_id. The default of 0 means a missing
		// extra fails the equality.
		assertEquals(listId, next.getLongExtra("search_result_id", 0));
		assertNull(db.fetchSearch(chosenId));
		// 0 is the stored value of a list with no chosen item once the change has run.
		assertEquals(0, db.fetchSearch(listId).getSelectedSearchResultId());
	}

	@Test
	public void changeResultFromHistoryAndFromResultPage() {
		Search list = HistoryTest.severalMatches(60000);
		long listId = db.insertSearch(list);
		long chosenId = choose(list);

		StartActivity history = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Two searches are stored, but the history lists a single row, titled with the chosen item
		// and marked with the multiple-results icon.
		assertEquals(1, history.getListView().getCount());
		View row = HistoryTest.row(history.getListView(), 0);
		assertEquals("Chosen", HistoryTest.text(row, R.id.search_title));
		assertEquals(View.VISIBLE, row.findViewById(R.id.multiple_result_img).getVisibility());
		// 3 is the number of context menu items shown for this row.
		assertEquals(3, HistoryTest.contextMenu(history, 0, R.id.change_search_result));
		assertBackToList(history, chosenId, listId);

		// The first change deleted the chosen item, so a new one is chosen from a freshly fetched
		// list to set up the second path.
		chosenId = choose(db.fetchSearch(listId));
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
		ResultActivity page = Robolectric.buildActivity(ResultActivity.class,
				open.putExtra(ResultActivity.SEARCH_RESULT_ID, chosenId)).setup().get();
		RoboMenu menu = new RoboMenu(page);
		// The menu is built by hand on a RoboMenu so the visibility of the change-result item can
		// be checked. clickMenuItem then runs the activity's own handler.
		page.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.result_menu_change_result).isVisible());
		shadowOf(page).clickMenuItem(R.id.result_menu_change_result);
		assertBackToList(page, chosenId, listId);
		assertTrue(page.isFinishing());
	}
}
