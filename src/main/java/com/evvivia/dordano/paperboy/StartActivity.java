/*
 * Shows the saved search history as a list, one row per stored search, with a thumbnail, title,
 * detail and a relative date. onResume reopens the database, rebuilds the cursor and adapter in
 * fillData and restores the scroll position, and onPause saves that position and closes the
 * database again. Tapping a row, or its context menu, opens, re-picks or deletes a result.
 * Deleting the last row, or all rows, hands control to WelcomeActivity and finishes this activity.
 * The capture button launches either the scanner or the camera search, depending on the stored
 * "mode" preference.
 */
package com.evvivia.dordano.paperboy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.store.StoreSyncService;
import com.evvivia.dordano.paperboy.util.DateUtils;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.PictureUtils;
import com.evvivia.dordano.paperboy.util.Utils;
import com.evvivia.dordano.paperboy.widget.PausableThumbnailAdapter;
import com.evvivia.dordano.paperboy.widget.PauseThumbnailsOnScrollListener;
import com.bugsense.trace.BugSenseHandler;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

import java.util.Calendar;
import java.util.HashMap;

public class StartActivity extends ListActivity {

	/**
	 * Intent extra key for the first visible row. onCreate reads it, and openSearchResult writes
	 * it into the intent that opens a result.
	 */
	static final String SCROLL_POSITION_ID = "scrollPosition";
	Cursor resultsCursor;
	DatabaseAdapterDecorator database;
	/**
	 * Thumbnail cache keyed by the row's _id, filled lazily in bindView so that scrolling back to
	 * a row does not regenerate its bitmap.
	 */
	HashMap<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();
	/**
	 * Stored "mode" preference, read in onResume. Only "scanner" and "camera" make the capture
	 * button do anything.
	 */
	protected String nextActivity = "";
	protected SharedPreferences preferences;
	/**
	 * Row to show first. It starts from the intent extra (default 0), is overwritten in onPause
	 * and is applied in onResume after the adapter is set.
	 */
	int scrollPosition;
	private PauseThumbnailsOnScrollListener pauseThumbnailsOnScrollListener;

	/**
	 * Reference time for the relative dates, refreshed once per fillData so every row in one pass
	 * is formatted against the same instant.
	 */
	Calendar now;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		if (!PaperboyApplication.getApplication().debugMode()) {
			BugSenseHandler.setup(getBaseContext(), "YOUR_BUGSENSE_API_KEY");
		}

		// The adapter is only opened in onResume and closed in onPause, so database calls belong
		// between those two callbacks.
		database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(this));

		// startup the store sync (async operation)
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent storeSyncService = new Intent(StartActivity.this, StoreSyncService.class);
				startService(storeSyncService);
			}
		}).start();

		// Applied here as well as in onResume so the debug server URL is in place before the first
		// query and after returning from the debug screen.
		setCustomQueryServer();

		scrollPosition = getIntent().getIntExtra(SCROLL_POSITION_ID, 0);

		// Must run before onResume reaches fillData, because fillData passes the new adapter to
		// pauseThumbnailsOnScrollListener, which is created here.
		initializeUI();

	}

	/**
	 * Only in debug mode, and only when the debug preference holds a URL, the static query server
	 * URL is replaced. Otherwise the current value is kept.
	 */
	private void setCustomQueryServer() {
		if (PaperboyApplication.getApplication().debugMode()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String queryServerUrl = prefs.getString(DebugActivity.DEBUG_SERVER_URL, null);

			if (queryServerUrl != null) {
				PaperboyApplication.QUERY_SERVER_URL = queryServerUrl;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Load stored preferences
		preferences = getSharedPreferences(PaperboyApplication.PREFS_NAME, MODE_PRIVATE);
		nextActivity = preferences.getString("mode", "scanner");
		Log.d("PREFS", "" + nextActivity);

		setCustomQueryServer();

		// refresh screen
		Utils.updateTitle(this, PreferenceManager.getDefaultSharedPreferences(this));

		// need to reopen the DB
		database.open();

		fillData();
		// Needs the adapter from fillData. If fillData instead switched to the welcome screen,
		// this selects on the old or absent list.
		setSelection(scrollPosition);
		Utils.hideCameraLoading(this);
	}

	@Override
	protected void onPause() {
		// Captured before the database closes, so the next onResume can return to the same row.
		scrollPosition = getListView().getFirstVisiblePosition();
		database.close();

		super.onPause();
	}

	/**
	 * Replaces the previous cursor, if any, with a fresh "light" query. A non-empty result becomes
	 * a new adapter, and an empty history leaves for the welcome screen.
	 */
	void fillData() {
		now = Calendar.getInstance();

		// Get all of the search results from the database and create the item list
		// don't load the image BLOB to save memory
		if (resultsCursor != null) {
			// the cursor of the previous resume is replaced
			stopManagingCursor(resultsCursor);
			resultsCursor.close();
		}
		resultsCursor = database.fetchAllSearchResultsLight();

		if (resultsCursor.getCount() > 0) {

			startManagingCursor(resultsCursor);

			// Now create a cursor adapter and set it to display using our row
			SearchResultListAdapter listAdapter = new SearchResultListAdapter(this, R.layout.searchresult_row, resultsCursor);
			setListAdapter(listAdapter);
			// Lets the scroll listener pause and resume thumbnail loading on this adapter.
			pauseThumbnailsOnScrollListener.setAdapter(listAdapter);
		} else {
			// folder is empty, switch to welcome screen
			resultsCursor.close();
			// With zero rows there is nothing to list, so the cursor is closed here rather than
			// being managed, and the activity finishes.
			onNoSearchHistory();
		}
	}

	private void initializeUI() {
		findViewById(R.id.take_picture_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any other stored mode value makes the button do nothing.
				if ("scanner".equals(nextActivity)) {
					Intent scanIntent = new Intent(StartActivity.this, ScanActivity.class);
					scanIntent.setPackage(StartActivity.this.getPackageName());
					startActivity(scanIntent);
				}

				if ("camera".equals(nextActivity)) {
					Intent searchIntent = new Intent(SearchActivity.ACTION_SEARCH);
					searchIntent.setPackage(StartActivity.this.getPackageName());
					startActivity(searchIntent);
				}
			}
		});

		pauseThumbnailsOnScrollListener = new PauseThumbnailsOnScrollListener();
		getListView().setOnScrollListener(pauseThumbnailsOnScrollListener);
		registerForContextMenu(getListView());
	}

	/**
	 * Binds cursor rows to the row layout. The paused flag is set by the scroll listener through
	 * PausableThumbnailAdapter and decides whether thumbnails may be built during binding.
	 */
	class SearchResultListAdapter extends ResourceCursorAdapter implements PausableThumbnailAdapter {
		private boolean paused;

		public SearchResultListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String detail = cursor.getString(cursor.getColumnIndex("detail"));
			long date = cursor.getLong(cursor.getColumnIndexOrThrow("search_time"));
			boolean recognized = cursor.getInt(cursor.getColumnIndexOrThrow("recognized")) != 0;
			// A non-zero "executed" column marks the row as pending, which turns the title red
			// below.
			boolean pending = cursor.getInt(cursor.getColumnIndexOrThrow("executed")) != 0;
			long parent = cursor.getLong(cursor.getColumnIndexOrThrow("parent"));

			ImageView imageView = (ImageView) view.findViewById(R.id.search_image);
			Bitmap thumbnail = thumbnails.get(cursor.getInt(cursor.getColumnIndex("_id")));
			// When not paused, the full search record is loaded, and a missing thumbnail is
			// generated at size 84 from its image and cached.
			if (!paused) {
				Search search = database.fetchSearch(cursor.getInt(cursor.getColumnIndex("_id")));
				if (thumbnail == null) {
					thumbnail = PictureUtils.generateThumbnail(search.getImage(), 84);
					thumbnails.put(cursor.getInt(cursor.getColumnIndex("_id")), thumbnail);
				}
				imageView.setImageBitmap(thumbnail);
			} else {
				// While paused only the cache is used, so an uncached row shows a null bitmap
				// until it is bound again unpaused.
				imageView.setImageBitmap(thumbnail);
			}

			LinearLayout textLayout = (LinearLayout) view.findViewById(R.id.search_row_text);

			TextView titleView = (TextView) textLayout.findViewById(R.id.search_title);
			titleView.setText(String.valueOf(title));

			TextView textView = (TextView) textLayout.findViewById(R.id.search_detail);
			textView.setText(detail);

			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.img_indicators);

			// The multiple-results icon shows when the row has a parent and is recognized, or when
			// its title equals the multiple-matches string. Both branches set visibility because
			// row views are reused.
			if ((parent != 0 && recognized) || title.equals(context.getResources().getString(R.string.multiple_matches))) {
				linearLayout.findViewById(R.id.multiple_result_img).setVisibility(View.VISIBLE);
			} else {
				linearLayout.findViewById(R.id.multiple_result_img).setVisibility(View.INVISIBLE);
			}

			// Color precedence: pending is red, otherwise unrecognized is gray and recognized is
			// black.
			if (pending) {
				titleView.setTextColor(Color.RED);
			} else {
				if (!recognized) {
					titleView.setTextColor(Color.GRAY);
				} else {
					titleView.setTextColor(Color.BLACK);
				}

			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);

			textView = (TextView) textLayout.findViewById(R.id.search_time);
			String datetime = DateUtils.formatDate(cal, now, context);

			textView.setText(datetime);
		}

		@Override
		public void setThumbnailsPaused(boolean paused) {
			this.paused = paused;

		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("StartActivity list item clicked with id: " + id);
		}
		openSearchResult(id);
	}

	/**
	 * Pending searches reopen SearchActivity with their id so they can be sent. Finished ones open
	 * through Utils.createResultStartingIntent.
	 */
	private void openSearchResult(long id) {
		Search clickedResult = database.fetchSearch(id);
		if (clickedResult.isPending()) {
			Intent i = new Intent(SearchActivity.ACTION_SEND);

			i.setPackage(this.getApplication().getPackageName());
			i.putExtra(SearchActivity.STATE_SEARCH_ID, id);
			startActivity(i);
		} else {
			Intent intent = Utils.createResultStartingIntent(this, clickedResult);
			// Carries the list position under the key that onCreate reads.
			intent.putExtra(SCROLL_POSITION_ID, getListView().getFirstVisiblePosition());
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.start_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.deleteAll) {
			// The confirmation dialog is shown only when the list has rows, yet the item counts as
			// handled either way.
			if (getListAdapter() != null && getListAdapter().getCount() > 0) {
				showDialog(DIALOG_CONFIRM_DELETE_ALL);
			}

			handled = true;
		} else {

			if (item.getItemId() == R.id.settings) {
				startActivity(new Intent(this, SettingsActivity.class));
			}

			// Settings starts SettingsActivity and still defers to the superclass for the return
			// value.
			handled = super.onMenuItemSelected(featureId, item);
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			LogUtils.logError("Could not create listview activity menu", e);
			return;
		}

		TextView tView = (TextView) info.targetView.findViewById(R.id.search_title);
		menu.setHeaderTitle(tView.getText());

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_result, menu);

		// The change-result item is made visible only for results that have a parent query.
		Search parent = database.fetchSearchResultParent(info.id);
		if (null != parent) {
			// result has a parent query
			MenuItem item = menu.findItem(R.id.change_search_result);
			item.setVisible(true);
		}
	}

	/**
	 * Starts the welcome screen inside this package and finishes this activity, so going back does
	 * not return to an empty list.
	 */
	private void onNoSearchHistory() {
		Intent welcomeIntent = new Intent(WelcomeActivity.ACTION_WELCOME);
		welcomeIntent.setPackage(getPackageName());
		startActivity(welcomeIntent);
		finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("StartActivity activity menu item selected with id: " + item.getItemId());
		}

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			LogUtils.logError("Could not create listview activity menu", e);
			return false;
		}

		if (item.getItemId() == R.id.open_search_result) {
			openSearchResult(info.id);
		} else if (item.getItemId() == R.id.change_search_result) {
			Search result = database.fetchSearch(info.id);
			Search query = database.fetchSearchResultParent(result.getId());

			Utils.changeResult(this, database, result, query);

		} else if (item.getItemId() == R.id.delete_search_result) {
			database.deleteSearchResult(info.id);
			// The cursor is re-queried so the list reflects the deletion and its new count can be
			// checked.
			resultsCursor.requery();

			if (resultsCursor.getCount() == 0) {// if we have no results left
												// after deleting the result,
												// delete all the results in the
												// history
				if (LogUtils.isDebugLog())
					LogUtils.logDebug("Deleted last result in history");

				// Once the last row is gone, all search results are also deleted before switching
				// to the welcome screen.
				database.deleteAllSearchResults();
				onNoSearchHistory();
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;

	}

	static final int DIALOG_CONFIRM_DELETE_ALL = 100;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_CONFIRM_DELETE_ALL:
			// Built through Activity's managed-dialog mechanism, so showDialog reuses this
			// instance for the same id after the first call.
			AlertDialog confirmDialog = Utils.createErrorDialog(this, R.string.delete_all_confirm);
			confirmDialog.setTitle(R.string.delete_all_confirm_title);
			confirmDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					database.deleteAllSearchResults();
					onNoSearchHistory();

				}
			});

			// A null listener means Cancel just dismisses the dialog.
			confirmDialog.setButton2(getText(R.string.button_cancel), (DialogInterface.OnClickListener) null);

			dialog = confirmDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
}
