/*
 * Exercises StartActivity's search history list against rows stored through TestSupport.history().
 * The helpers build Search objects of a given age and pending state, find a row's view by adapter
 * position, and simulate clicks and context-menu picks, returning what the activity started. The
 * first test stores four kinds of search and checks each row's title, detail, age label, thumbnail
 * and icons, where each click leads, and the settings and delete-all menu items. The second checks
 * open and delete from the context menu, and that deleting the last row returns to the welcome
 * screen.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.search.SearchResultItem;
import com.evvivia.dordano.paperboy.search.SearchResultSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/** Job 3: the search history list, its clicks, context menu and "delete all". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, computed in long.
	 */
	static final long DAY = 24L * 3600 * 1000;

	final DatabaseAdapterDecorator db = TestSupport.history();

	/**
	 * The date is now minus ageMillis, so the Today and Yesterday labels follow from the age.
	 * recognized is always the opposite of pending, and the image starts null.
	 */
	static Search search(String title, String url, long ageMillis, boolean pending) {
		Search s = new Search(title, null, new Date(System.currentTimeMillis() - ageMillis), pending);
		s.setUrl(url);
		s.setRecognized(!pending);
		return s;
	}

	/** A search with several matches, as the results list keeps it: here a section of one item. */
	static Search severalMatches(long ageMillis) {
		// The title is the app's multiple_matches string and the URL is null. A single section
		// holding one empty item is enough for the history to treat the search as a list.
		Search list = search(RuntimeEnvironment.getApplication().getString(R.string.multiple_matches), null, ageMillis,
				false);
		SearchResultSection section = new SearchResultSection();
		section.setHeader("BookMediumTypeSectionName");
		section.addItem(new SearchResultItem());
		list.addSection(section);
		return list;
	}

	static View row(ListView list, int position) {
		// getChildAt counts only views on screen, so the position is shifted by the first visible
		// one; position 3 with first visible 1 gives child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the row through the ListView so the activity's item click handler runs, then returns
	 * the intent it started, or null if it started none.
	 */
	static Intent click(StartActivity history, int position) {
		ListView list = history.getListView();
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		return shadowOf(history).getNextStartedActivity();
	}

	@Test
	public void rowsShowTheSearchesAndClicksOpenTheirResults() {
		// A 200x100 bitmap is compressed to JPEG to give the stored image, and the row shows it as
		// a thumbnail 84 pixels wide.
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		// A URL on the shortcut server opens in ResultActivity, while the other URL below opens as
		// a browser VIEW intent.
		Search page = search("Poster", PaperboyApplication.SHORTCUT_SERVER + "/results/1", 0, false);
		page.setDetail("Page 3");
		page.setImage(jpeg.toByteArray());
		db.insertSearch(page);
		db.insertSearch(search("Elsewhere", "http://elsewhere.example/page", 60000, false));
		long listId = db.insertSearch(severalMatches(DAY));
		// The ages are 0, one minute, one day and three days, and the rows come newest first, so
		// position 2 is the list and position 3 the pending search.
		long pendingId = db.insertSearch(search("Not sent yet", null, 3 * DAY, true));

		StartActivity history = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView rows = history.getListView();
		assertEquals(4, rows.getCount());
		View first = row(rows, 0);
		assertEquals("Poster", text(first, R.id.search_title));
		assertEquals("Page 3", text(first, R.id.search_detail));
		assertEquals("Today", text(first, R.id.search_time));
		Bitmap thumbnail = ((android.graphics.drawable.BitmapDrawable) ((ImageView) first
				.findViewById(R.id.search_image)).getDrawable()).getBitmap();
		assertEquals(84, thumbnail.getWidth());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.multiple_result_img).getVisibility());
		assertEquals(View.VISIBLE, row(rows, 2).findViewById(R.id.multiple_result_img).getVisibility());
		assertEquals("Yesterday", text(row(rows, 2), R.id.search_time));
		// A pending search shows its title in red.
		assertEquals(Color.RED, ((TextView) row(rows, 3).findViewById(R.id.search_title)).getCurrentTextColor());

		assertEquals(ResultActivity.class.getName(), click(history, 0).getComponent().getClassName());
		Intent browser = click(history, 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://elsewhere.example/page", browser.getDataString());
		Intent results = click(history, 2);
		assertEquals(ResultsListActivity.class.getName(), results.getComponent().getClassName());
		assertEquals(listId, results.getLongExtra("search_result_id", 0));
		Intent resume = click(history, 3);
		// Clicking a pending search resumes sending: an action intent carrying search_id rather
		// than a result id.
		assertEquals("com.evvivia.dordano.paperboy.action.SEND", resume.getAction());
		assertEquals(pendingId, resume.getLongExtra("search_id", 0));

		shadowOf(history).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent()
				.getClassName());
		shadowOf(history).clickMenuItem(R.id.deleteAll);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the work posted by the confirm click runs before the welcome
		// and count checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WelcomeActivity.ACTION_WELCOME, shadowOf(history).getNextStartedActivity().getAction());
		assertEquals(0, db.getSearchResultsCount());
	}

	/** Long-presses a row and picks the context menu item with the given id; returns the items shown. */
	static int contextMenu(StartActivity history, int position, int itemId) {
		ListView list = history.getListView();
		// Builds the row's context menu, which appears as an AlertDialog whose list adapter holds
		// the MenuItems.
		assertTrue(list.showContextMenuForChild(row(list, position)));
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = menu.getListView();
		int shown = items.getAdapter().getCount();
		// Each item matching itemId is clicked, passing its index as both position and id. If none
		// matches, nothing is clicked and the count is still returned.
		for (int i = 0; i < shown; i++) {
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				items.performItemClick(null, i, i);
			}
		}
		return shown;
	}

	@Test
	public void contextMenuOpensAndDeletesTheLastDeleteGoesToWelcome() {
		db.insertSearch(search("Poster", "http://elsewhere.example/page", 0, false));
		long keptId = db.insertSearch(search("Flyer", PaperboyApplication.SHORTCUT_SERVER + "/results/2", 60000, false));
		StartActivity history = Robolectric.buildActivity(StartActivity.class).setup().get();

		// Row 1 is Flyer, the older search, so the open intent carries keptId.
		assertEquals(2, contextMenu(history, 1, R.id.open_search_result));
		Intent opened = shadowOf(history).getNextStartedActivity();
		assertEquals(keptId, opened.getLongExtra("search_result_id", 0));

		// Deleting Poster leaves one row and starts no activity.
		contextMenu(history, 0, R.id.delete_search_result);
		assertEquals(1, history.getListView().getCount());
		assertNull(shadowOf(history).getNextStartedActivity());
		assertNotNull(db.fetchSearch(keptId));

		// Deleting the only remaining row empties the store, starts the welcome action and
		// finishes the history.
		contextMenu(history, 0, R.id.delete_search_result);
		assertEquals(WelcomeActivity.ACTION_WELCOME, shadowOf(history).getNextStartedActivity().getAction());
		assertTrue(history.isFinishing());
		assertEquals(0, db.getSearchResultsCount());
	}
}
