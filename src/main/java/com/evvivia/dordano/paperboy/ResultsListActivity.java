/*
 * Shows the candidate matches of one stored search, grouped into sections, and records which one
 * the user picks. onCreate loads the search by id and fillData builds a single sectioned adapter
 * that holds one item adapter per section, with hidden items collapsed behind a toggle row. When
 * exactly one candidate is listed, the list is skipped and that candidate is chosen at once.
 * chooseItem saves the pick as a new recognized search and updates or deletes the original. It may
 * report the pick to the remote service on a background thread, then opens either the in-app
 * result screen or a browser and finishes.
 */
package com.evvivia.dordano.paperboy;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.search.SearchResultItem;
import com.evvivia.dordano.paperboy.search.SearchResultSection;
import com.evvivia.dordano.paperboy.search.choice.ResultChooser;
import com.evvivia.dordano.paperboy.util.FlushedInputStream;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.widget.SectionedAdapter;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResultsListActivity extends ListActivity {

    /**
     * Id given to the synthetic row that filterHiddenItems appends to a section; getView and
     * onListItemClick tell that row apart from real results by this id.
     */
    final static int TOGGLE_HIDDEN_ITEM_ID = -1;
    private SectionedAdapter adapter = new SectionedAdapter() {
        // Reuses convertView when one is given, so a header row is only inflated when there is
        // nothing to recycle.
        protected View getHeaderView(String caption, int index,
                View convertView, ViewGroup parent) {
            RelativeLayout header = (RelativeLayout) convertView;
            if (header == null) {
                header = (RelativeLayout) getLayoutInflater().inflate(
                        R.layout.searchresultsection_row, parent, false);
            }
            
            TextView headerText=((TextView) header
                    .findViewById(R.id.section_title));
            
            headerText.setText(parseHeaderTranslation(caption));
            
            // With fewer than two sections the caption is hidden, but the header row itself is
            // still returned and keeps its place in the list.
            if (result.getSections().size() < 2) {
                headerText.setVisibility(View.GONE);
            }
            
            return header;
        }
    };
    private DatabaseAdapterDecorator database;
    private Search result;
    private ResultChooser chooser;
    protected SharedPreferences preferences;
    protected String nextActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.results_list);

        database = new DatabaseAdapterDecorator(
                new SimpleDatabaseAdapter(this));
        // This default-preferences object is replaced in onResume by the application's named
        // preferences file.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        chooser = new ResultChooser();

        long id;
        // After recreation the id comes from onSaveInstanceState; on a fresh start it comes from
        // the intent extra, and -1 if the extra is absent.
        if (savedInstanceState != null) {
            id = savedInstanceState.getLong("search_result_id");
        } else {
            id = getIntent().getLongExtra("search_result_id", -1);
        }

        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Showing results list for result id: " + id);
        }
        result = database.fetchSearch(id);
        fillData();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the mode written by ScanActivity's change-mode button; "scanner" is the default
        // when nothing is stored, and showCamera later reads nextActivity.
        preferences = getSharedPreferences(PaperboyApplication.PREFS_NAME,
                MODE_PRIVATE);

        nextActivity = preferences.getString("mode", "scanner");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate fetch the same search again from the database when the activity is
        // recreated.
        outState.putLong("search_result_id", result.getId());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object clickedObject = getListAdapter().getItem(position);

        if (clickedObject instanceof SearchResultItem) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("ResultsListActivity list item clicked with id: " + id);
            }
            SearchResultItem item = (SearchResultItem) clickedObject;
            // Toggle row: rebuild only this section's adapter with hidden items shown or
            // collapsed. For example, a section of 5 items with 2 hidden shows 3 items plus "show
            // all"; a click shows all 5 plus "show top".
            if (item.getId() == TOGGLE_HIDDEN_ITEM_ID) {
                // Section index found by matching the row's section id; it stays 0 if no section
                // matches.
                int sectionPosition = 0;
                for (int i = 0; i < result.getSections().size(); i++) {
                    if (result.getSections().get(i).getId() == item
                            .getSearchResultSectionId()) {
                        sectionPosition = i;
                        break;
                    }
                }

                // The row reads "show all" exactly when hidden items are currently filtered out,
                // so that title means expand and any other title means collapse.
                boolean showHidden = item.getTitle().equals(
                        getString(R.string.show_all_results));

                adapter.getSection(sectionPosition).adapter = new SearchResultItemAdapter(
                        this, filterHiddenItems(result.getSections().get(
                                sectionPosition), showHidden));

                // Refreshes the sectioned adapter so it picks up the replaced section adapter.
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            } else {
                chooseItem(item, true);
            }
        }
    }

    /**
     * Each section gets its own item adapter, starting with hidden items collapsed, and the
     * sections are added in the order the search returns them.
     */
    private void fillData() {
        for (SearchResultSection section : result.getSections()) {
            LinkedList<SearchResultItem> items = filterHiddenItems(section,
                    false);

            ArrayAdapter<SearchResultItem> itemAdapter = new SearchResultItemAdapter(
                    this, items);
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Adding section " + section.getHeader());
                LogUtils.logDebug("With items " + items);
            }
            adapter.addSection(section.getHeader(), itemAdapter);
        }

        // A count of 2 is read as one section header plus one row, and the row at position 1 is
        // cast to an item. Any toggle row adds to the count, so such a section goes to the list
        // instead.
        if (adapter.getCount() == 2) {
            // only one choice, show details immediately
            SearchResultItem item = (SearchResultItem) adapter.getItem(1);
            chooseItem(item, false);
        } else {
            // multiple choices, show list
            setListAdapter(adapter);
        }
    }

    /**
     * Copies title, detail and URL from the item, and search time and image from the parent
     * search, into a new recognized search. chosenAmongMultipleItems decides the fate of the
     * parent: a pick from the list is linked to it, while a single automatic choice deletes it.
     */
    private void chooseItem(SearchResultItem item, boolean chosenAmongMultipleItems) {
        Search selectedResult = new Search();

        selectedResult.setTitle(item.getTitle());
        selectedResult.setDetail(item.getDetail());
        selectedResult.setUrl(item.getResultUrl());
        selectedResult.setRecognized(true);
        selectedResult.setSearchTime(result.getSearchTime());
        selectedResult.setImage(result.getImage());

        // insertSearch returning -1 is taken as failure; then the parent is left untouched and
        // only a warning is logged, while navigation below still runs.
        if (database.insertSearch(selectedResult) != -1) {
            if (chosenAmongMultipleItems) {
                result.setSelectedSearchResultId(selectedResult.getId());
                database.updateSearchResult(result.getId(), result);
            } else {
                database.deleteSearchResult(result.getId());
            }
        } else {
            LogUtils.logWarn("Failed to choose item with id: " + item.getId());
        }

        // Only picks the user made in the list are reported to the remote service.
        if (chosenAmongMultipleItems) {
            updateRemoteWithChosenResult(item.getImageId());
        }

        Intent intent;
        // URLs on the application's shortcut server open the in-app result screen by the new
        // search's id; any other URL goes to a browser view intent tagged with this package's
        // name.
        if (selectedResult.getUrl().contains(PaperboyApplication.SHORTCUT_SERVER)) {
            intent = new Intent(this, ResultActivity.class);
            intent.putExtra("search_result_id", selectedResult.getId());
        } else {
            Uri uri = Uri.parse(selectedResult.getUrl());
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        }

        startActivity(intent);
        // Finishing removes the list, so Back from the opened screen does not return here.
        finish();
    }

    /**
     * The local list shadows the result field. With showHidden false only non-hidden items are
     * kept; with true all items are copied. A toggle row is appended when everything is shown or
     * when at least one item was filtered out, so a section with no hidden items never gets one.
     */
    private LinkedList<SearchResultItem> filterHiddenItems(
            SearchResultSection section, boolean showHidden) {
        LinkedList<SearchResultItem> result;
        if (!showHidden) {
            result = new LinkedList<SearchResultItem>();
            for (SearchResultItem item : section.getItems()) {
                if (!item.isHidden()) {
                    result.add(item);
                }
            }
        } else {
            result = new LinkedList<SearchResultItem>(section.getItems());
        }

        if (showHidden || result.size() < section.getItems().size()) {
            SearchResultItem expandItem = new SearchResultItem();
            expandItem.setId(TOGGLE_HIDDEN_ITEM_ID);
            expandItem.setSearchResultSectionId(section.getId());
            expandItem
                    .setTitle(getString(showHidden ? R.string.show_top_results
                            : R.string.show_all_results));
            result.add(expandItem);
        }

        return result;
    }

    /**
     * Does nothing unless a login cookie is stored in the default preferences. The network call
     * runs on its own thread, and a failure is only logged.
     */
    private void updateRemoteWithChosenResult(final String imageId) {
        final String loginCookie = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "login_cookie", null);
        if (loginCookie != null) {
            new Thread(new Runnable() {
                public void run() {
                    boolean success = chooser.chooseSearchResultItem(
                            ResultsListActivity.this, result.getUuid(), imageId);

                    if (!success) {
                        LogUtils
                                .logWarn("Could not send chosen search result item to remote, image id: "
                                        + imageId + ", uuid: " + result.getUuid());
                    }
                }
            }).start();
        }
    }

    private class SearchResultItemAdapter extends ArrayAdapter<SearchResultItem> {

        /**
         * Synchronized because image threads write it while the UI thread reads it. It is keyed by
         * the item, and a failed fetch stores null, so containsKey stops a retry.
         */
        Map<SearchResultItem, Drawable> imageCache = Collections.synchronizedMap(new HashMap<SearchResultItem, Drawable>());

        public SearchResultItemAdapter(Context context,
                List<SearchResultItem> items) {
            super(context, R.layout.searchresultitem_row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchResultItem item = getItem(position);
            RelativeLayout convertedView;

            if (item.getId() == TOGGLE_HIDDEN_ITEM_ID) {
                // row that toggles showing the hidden items
                convertedView = (RelativeLayout) getLayoutInflater().inflate(
                        R.layout.toggleitems_row, null);

                boolean showAll = item.getTitle().equals(
                        getString(R.string.show_all_results));
                convertedView.findViewById(R.id.item_row_arrow)
                        .setBackgroundResource(
                                showAll ? R.drawable.arrow_down
                                        : R.drawable.arrow_up);
                TextView titleView = ((TextView) convertedView
                        .findViewById(R.id.item_row_title));
                titleView.setText(item.getTitle());
            } else {
                convertedView = (RelativeLayout) getLayoutInflater().inflate(
                        R.layout.searchresultitem_row, null);

                TextView titleView = ((TextView) convertedView
                        .findViewById(R.id.item_row_title));
                titleView.setText(item.getTitle());

                TextView detailView = ((TextView) convertedView
                        .findViewById(R.id.item_row_detail));
                detailView.setText(item.getDetail());
                
                TextView detailView2 = ((TextView) convertedView
                        .findViewById(R.id.item_row_detail2));
                detailView2.setText(item.getDetail2());

                // Only items with an image URL start a background load; otherwise the layout's
                // image view is left as inflated.
                if (item.getImageUrl() != null) {
                    ImageView image = ((ImageView) convertedView
                            .findViewById(R.id.item_row_image));
                    setItemImageInBackground(item, image);
                }
            }

            return convertedView;
        }

        /**
         * Fetches on a new thread unless the item is already cached, then sets the cached drawable
         * (possibly null) on the UI thread.
         */
        private void setItemImageInBackground(final SearchResultItem item,
                final ImageView image) {
            new Thread(new Runnable() {

                public void run() {
                    if (!imageCache.containsKey(item)) {
                        Drawable dr = fetchDrawableFromUrl(item.getImageUrl());
                        imageCache.put(item, dr);
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Drawable dr = imageCache.get(item);
                            image.setImageDrawable(dr);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Returns null on any exception, including a malformed URL, after logging; the caller stores
     * and shows that null.
     */
    private Drawable fetchDrawableFromUrl(String url) {
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            /* FlushedInputStream works around incomplete decoding of network streams */
            Bitmap bmp = BitmapFactory.decodeStream(new FlushedInputStream(is));
            is.close();

            return new BitmapDrawable(bmp);
        } catch (MalformedURLException e) {
            LogUtils.logError("Could not fetch drawable from url: " + url, e);
        } catch (Exception e) {
            LogUtils.logError("Could not fetch drawable from url: " + url, e);
        }
        return null;
    }

    /**
     * Replaces the chooser built in onCreate that updateRemoteWithChosenResult uses.
     */
    void setResultChooser(ResultChooser chooser) {
        this.chooser = chooser;
    }
    
    /**
     * Any mode other than "scanner" or "camera" starts nothing, but the list is still finished.
     */
    public void showCamera(View btn){  
        // launch the scanner or the camera activity, depending on the saved mode
        if("scanner".equals(nextActivity)){
            Intent intent = new Intent(this, ScanActivity.class);
            intent.setPackage(this.getPackageName());
            startActivity(intent); 
        }
        if("camera".equals(nextActivity)){
            Intent intent = new Intent(SearchActivity.ACTION_SEARCH);
            intent.setPackage(this.getPackageName());
            startActivity(intent);           
        }
        finish();
    }
    
    /**
     * Builds a string resource name by appending "MediumTypeSectionName" to the caption, so
     * caption X is looked up as XMediumTypeSectionName. A null, empty or literal "null" caption
     * yields an empty title.
     */
    public String parseHeaderTranslation(String headerText) {
        String output= "";
        
        if(headerText != null && !"".equals(headerText) && !headerText.equals("null")){
            String translationToFetch= (headerText+ "MediumTypeSectionName");
            int resId = getResources().getIdentifier(translationToFetch, "string", getPackageName());
            output= getResources().getString(resId);
        }
        
        return output;
    }
}
