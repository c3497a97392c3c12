/*
 * Keeps a search history in a local SQLite database with three linked tables: searches, their
 * sections, and each section's items, tied together by id columns that the code fills in rather
 * than by foreign keys. open() builds the helper and takes a writable handle, and every other
 * method uses that handle, so open() must come first and close() last. Inserts walk the object
 * tree downward, writing each parent row before its children so that the generated id can be
 * stamped on the children. Reads walk back up from a search row, querying the ids of its sections
 * and then each section with its items. Deletes remove items, then sections, then searches inside
 * one transaction.
 */
package com.evvivia.dordano.paperboy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.search.SearchResultItem;
import com.evvivia.dordano.paperboy.search.SearchResultSection;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.calbera.shortcut.unbound.PaperboyApplication;

import java.util.Date;

/**
 * This class is a simple database adapter that is used by the search history of
 * the Paperboy application.
 * 
 */
public class SimpleDatabaseAdapter implements DatabaseAdapter {

    /**
     * Used only in the onCreate log message; the helper itself opens the file named by
     * databaseName.
     */
    private static final String DATABASE_NAME = PaperboyApplication.DB_NAME;

    /**
     * Public and mutable. A DatabaseHelper reads it when it is constructed in open(), so assigning
     * a new name before open() selects another database file. Assigning it later does not affect a
     * handle that is already open, but it does change the name shown in the open/close debug logs.
     */
    public static String databaseName = DATABASE_NAME;

    /**
     * Column names for the search_results table; _ID comes from BaseColumns and is the
     * autoincrement primary key created in CREATE_SEARCH_RESULTS.
     */
    public static final class SearchResults implements BaseColumns {

        /**
         * The table name offered by this provider.
         */
        public static final String TABLE_NAME = "search_results";

        /**
         * Stored as TEXT; written and read unchanged by getValuesForSearchResult and
         * getSearchResultFromCurrentPosition.
         */
        public static final String UUID = "uuid";
        /**
         * The title column.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        /**
         * The detail text of the result item.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DETAIL = "detail";

        /**
         * The url to the result item.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String URL = "url";

        /**
         * The image from which this query has been executed.
         * <P>
         * Type: BLOB saved as byte array.
         * </P>
         */
        public static final String IMAGE = "image";

        /**
         * The timestamp for this query so you know when it has been searched
         * for the last time.
         * <P>
         * Type: INTEGER for time in milliseconds
         * </P>
         */
        public static final String SEARCH_TIME = "search_time";

        /**
         * Whether the search recognized an object.
         * <P>
         * Type: BOOLEAN as INTEGER
         * </P>
         */
        public static final String RECOGNIZED = "recognized";

        /**
         * The id of the search result that has been selected from this search
         * result, 0 if there is none.
         * <P>
         * Type: INTEGER representing the selected search result
         * </P>
         */
        public static final String SELECTED_SEARCH_RESULT_ID = "selected_search_result_id";

        /**
         * The parent entry of a search result if it exists.
         * <P>
         * Type: INTEGER representing the parent search result
         * </P>
         */
        public static final String PARENT = "parent";

        /**
         * The latitude where this search result has been uploaded.
         * <P>
         * Type: REAL DOUBLE representing the latitude coordinate
         * </P>
         */
        public static final String LATITUDE = "latitude";

        /**
         * The longitude where this search result has been uploaded.
         * <P>
         * Type: REAL DOUBLE representing the longitude coordinate
         * </P>
         */
        public static final String LONGITUDE = "longitude";

        /**
         * Whether this search result is still pending.
         * <P>
         * Type: INTEGER 1 if this search result is pending, 0 otherwise
         * </P>
         */
        public static final String PENDING = "executed";

        /**
         * Full projection, including the image blob. getSearchResultFromCurrentPosition looks up
         * each of these columns with getColumnIndexOrThrow, so any cursor passed to it must be
         * built with this array.
         */
        public static final String[] ALL_COLUMNS = new String[] { _ID, UUID, TITLE, DETAIL, URL, IMAGE, SEARCH_TIME,
                RECOGNIZED, SELECTED_SEARCH_RESULT_ID, LONGITUDE, LATITUDE, PENDING };

        /**
         * Correlated subquery used as a projection column: for each row it yields the _id of
         * another row whose selected_search_result_id equals this row's _id, aliased as parent.
         * Example: if row 7 has selected_search_result_id 12, then reading row 12 gives parent =
         * 7. If no row points at it, parent is NULL.
         */
        public static final String PARENT_SUBSELECT = "(select parents." + _ID + " from "
                + TABLE_NAME + " as parents" + " where parents." + SELECTED_SEARCH_RESULT_ID + " = " + TABLE_NAME
                + "." + _ID + ") as parent ";
        /**
         * Same columns as ALL_COLUMNS without the image blob, plus the computed parent column.
         * Cursors built from it lack IMAGE, so getSearchResultFromCurrentPosition would throw on
         * them.
         */
        public static final String[] TEXT_COLUMNS = new String[] { _ID, UUID, TITLE, DETAIL, URL, SEARCH_TIME,
                RECOGNIZED, SELECTED_SEARCH_RESULT_ID, LONGITUDE, LATITUDE, PENDING, PARENT_SUBSELECT };

    }

    /**
     * Column names for the search_result_sections table; each row points to its search through
     * SEARCH_RESULT_ID.
     */
    public static final class SearchResultSections implements BaseColumns {

        /**
         * The table name offered by this provider.
         */
        public static final String TABLE_NAME = "search_result_sections";

        /**
         * The id of the search result this section belongs to. This field is
         * mandatory.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SEARCH_RESULT_ID = "search_result_id";

        /**
         * The header for this section. This field is mandatory.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String HEADER = "header";

        /**
         * Projection read back by getSearchResultSectionFromCurrentPosition, which needs all three
         * columns.
         */
        public static final String[] ALL_COLUMNS = new String[] { _ID, HEADER, SEARCH_RESULT_ID };

    }

    /**
     * Column names for the search_result_items table; each row points to its section through
     * SEARCH_RESULT_SECTION_ID.
     */
    public static final class SearchResultItems implements BaseColumns {

        /**
         * The table name offered by this provider.
         */
        public static final String TABLE_NAME = "search_result_items";

        /**
         * The id of the section this item belongs to. This field is mandatory.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SEARCH_RESULT_SECTION_ID = "search_result_section_id";

        /**
         * The title column.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        /**
         * The detail text of the result item.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DETAIL = "detail";

        /**
         * The detail2 text of the result item.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DETAIL2 = "detail2";

        /**
         * Whether this item is hidden.
         * <P>
         * Type: BOOLEAN as INTEGER
         * </P>
         */
        public static final String HIDDEN = "hidden";

        /**
         * The id of this item's image.
         */
        public static final String IMAGE_ID = "image_id";

        /**
         * The url to get this result item's image.
         * <P>
         * Type: TEXT Url in a string
         * </P>
         */
        public static final String IMAGE_URL = "image_url";

        /**
         * The url to view the detailed result in details view.
         * <P>
         * Type: TEXT Url in a string
         * </P>
         */
        public static final String RESULT_URL = "result_url";

        /**
         * Builds a WHERE clause that reaches items through their sections, because items store
         * only a section id. For id 5 it yields "search_result_section_id IN (SELECT
         * search_result_sections._id FROM search_result_sections WHERE
         * search_result_sections.search_result_id = 5)". The subquery reads the sections table, so
         * it has to run while those sections still exist.
         */
        public static String itemsForSearchResultWhereClause(long searchResultId) {
            return SEARCH_RESULT_SECTION_ID + " IN (SELECT " + SearchResultSections.TABLE_NAME + "."
                    + SearchResultSections._ID + " FROM " + SearchResultSections.TABLE_NAME + " WHERE "
                    + SearchResultSections.TABLE_NAME + "." + SearchResultSections.SEARCH_RESULT_ID + " = "
                    + searchResultId + ")";
        }

        /**
         * Projection required by getSearchResultItemFromCurrentPosition, which looks up every one
         * of these columns.
         */
        public static final String[] ALL_COLUMNS = new String[] { _ID, SEARCH_RESULT_SECTION_ID, TITLE,
                DETAIL, DETAIL2, HIDDEN, IMAGE_ID, IMAGE_URL, RESULT_URL };

    }

    /**
     * SQLiteOpenHelper compares this with the version stored in the file. It calls onCreate for a
     * new file and onUpgrade when the stored version is lower, so raising this number needs a
     * matching branch in onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Creates the three tables when the file is new and adds the version-2 columns to a version-1
     * file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Reads databaseName at construction time; the null argument selects the default cursor
         * factory.
         */
        DatabaseHelper(Context context) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        /**
         * The fresh schema already holds latitude, longitude and the pending column, so new
         * installs never run the ALTER statements below.
         */
        private static final String CREATE_SEARCH_RESULTS = "create table "
                + SearchResults.TABLE_NAME
                + " (" + SearchResults._ID + " integer primary key autoincrement, "
                + SearchResults.UUID + " text, "
                + SearchResults.TITLE + " text, "
                + SearchResults.DETAIL + " text, "
                + SearchResults.URL + " text, "
                + SearchResults.IMAGE + " blob, "
                + SearchResults.SEARCH_TIME + " integer, "
                + SearchResults.RECOGNIZED + " integer, "
                + SearchResults.SELECTED_SEARCH_RESULT_ID + " integer, "
                + SearchResults.LATITUDE + " double, "
                + SearchResults.LONGITUDE + " double, "
                + SearchResults.PENDING + " integer "
                + ");";

        /**
         * Both data columns are NOT NULL, so a section with a null header is rejected.
         * SQLiteDatabase.insert reports that by returning -1 instead of throwing.
         */
        private static final String CREATE_SEARCH_RESULT_SECTIONS =
                "create table " + SearchResultSections.TABLE_NAME
                        + " (" + SearchResultSections._ID + " integer primary key autoincrement, "
                        + SearchResultSections.SEARCH_RESULT_ID + " integer not null, "
                        + SearchResultSections.HEADER + " text not null "
                        + ");";

        /**
         * Only the section link is NOT NULL; the other item fields may be NULL, and image_id is
         * kept as TEXT.
         */
        private static final String CREATE_SEARCH_RESULT_ITEMS =
                "create table " + SearchResultItems.TABLE_NAME
                        + " (" + SearchResultItems._ID + " integer primary key autoincrement, "
                        + SearchResultItems.SEARCH_RESULT_SECTION_ID + " integer not null, "
                        + SearchResultItems.TITLE + " text, "
                        + SearchResultItems.DETAIL + " text, "
                        + SearchResultItems.DETAIL2 + " text, "
                        + SearchResultItems.HIDDEN + " integer, "
                        + SearchResultItems.IMAGE_ID + " text, "
                        + SearchResultItems.IMAGE_URL + " text, "
                        + SearchResultItems.RESULT_URL + " text "
                        + ");";

        /**
         * Used only for the 1-to-2 migration. Existing rows get NULL in the new column, which the
         * cursor getters read back as 0.
         */
        private static final String ADD_LATITUDE_COLUMN = "ALTER TABLE "
                + SearchResults.TABLE_NAME + "  ADD COLUMN " + SearchResults.LATITUDE + " double";

        private static final String ADD_LONGITUDE_COLUMN = "ALTER TABLE "
                + SearchResults.TABLE_NAME + "  ADD COLUMN " + SearchResults.LONGITUDE + " double";

        private static final String ADD_PENDING_COLUMN = "ALTER TABLE "
                + SearchResults.TABLE_NAME + "  ADD COLUMN " + SearchResults.PENDING + " integer";

        /**
         * Runs only when the database file does not exist yet. The three tables are independent,
         * so their creation order does not matter.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtils.logInfo("Creating new " + DATABASE_NAME + " database.");

            db.execSQL(CREATE_SEARCH_RESULTS);
            db.execSQL(CREATE_SEARCH_RESULT_SECTIONS);
            db.execSQL(CREATE_SEARCH_RESULT_ITEMS);
        }

        /**
         * Only the step from 1 to 2 is handled. Any other pair is logged as a warning and leaves
         * the schema as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.logInfo("Upgrading from " + oldVersion + " to " + newVersion);

            // Adds the three columns one at a time, since SQLite's ALTER TABLE adds a single
            // column per statement.
            if (oldVersion == 1 && newVersion == 2) {
                LogUtils.logInfo("Adding latitude column");
                db.execSQL(ADD_LATITUDE_COLUMN);
                LogUtils.logInfo("Adding longitude column");
                db.execSQL(ADD_LONGITUDE_COLUMN);
                LogUtils.logInfo("Adding pending column");
                db.execSQL(ADD_PENDING_COLUMN);
            } else {
                LogUtils.logWarn("Cannot migrate from version " + oldVersion + ". There is no version " + newVersion);
            }
        }

    }

    /**
     * Assigned in open(); close() calls it directly, so close() before open() throws
     * NullPointerException.
     */
    private DatabaseHelper databaseHelper;
    private final Context context;

    /**
     * Writable handle shared by every query and insert below; null until open() runs.
     */
    private SQLiteDatabase database;

    /**
     * Simple constructor to instantiate the database adapter.
     */
    public SimpleDatabaseAdapter(Context context) {
        // Stores the context only; no database work happens until open().
        this.context = context;
    }

    /**
     * Builds a new helper on each call. getWritableDatabase creates or upgrades the file the first
     * time it runs, and it can throw if the file cannot be opened. Returns this so that
     * construction and opening can be chained.
     */
    @Override
    public SimpleDatabaseAdapter open() throws SQLException {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Opening connection to database " + databaseName + " from context "
                    + context.getPackageName());
        }
        databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper closes the handle it opened. The database field is left set, and isOpen()
     * then reports false through database.isOpen().
     */
    @Override
    public void close() {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Closing database connection to database " + databaseName + " from context "
                    + context.getPackageName());
        }
        databaseHelper.close();
    }

    /**
     * Saves a whole search tree and stamps the generated ids into the objects it is given: first
     * the search row, then each section, then each section's items. If the search insert fails it
     * returns -1, and that value becomes the id passed to the sections. Returns the search's id as
     * stored on the object.
     */
    @Override
    public long insertSearch(Search searchResult) {
        if (LogUtils.isDebugLog()) {
            if (searchResult.hasSections()) {
                LogUtils.logDebug("Adding search response with " + searchResult.getSections().size() + " sections.");
            } else {
                LogUtils.logDebug("Adding search response with title: " + searchResult.getTitle());
            }
        }
        ContentValues initialValues = getValuesForSearchResult(searchResult);
        try {
            database.beginTransaction();
            long searchResultId = database.insert(SearchResults.TABLE_NAME, null, initialValues);
            searchResult.setId(searchResultId);
            // Each insertSearchResultSection call opens a nested transaction that joins this one,
            // so sections and items commit or roll back together with the search row.
            for (SearchResultSection section : searchResult.getSections()) {
                section.setSearchResultId(searchResult.getId());
                insertSearchResultSection(section);
            }
            // Reached only when no step threw. If an exception skips it, endTransaction rolls back
            // every row written here, but the objects keep the ids that were already set on them.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return searchResult.getId();
    }

    /**
     * Deletes one search with all of its sections and items in a single transaction. Returns true
     * only if the search row itself was removed, so an unknown id gives false.
     */
    @Override
    public boolean deleteSearchResult(long rowId) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Deleting search response with id: " + rowId);
        }
        database.beginTransaction();
        try {
            // Items go first because their WHERE clause finds them through the sections table,
            // which the next statement empties for this search.
            database.delete(SearchResultItems.TABLE_NAME, SearchResultItems.itemsForSearchResultWhereClause(rowId), null);
            database.delete(SearchResultSections.TABLE_NAME, SearchResultSections.SEARCH_RESULT_ID + "=" + rowId, null);
            boolean deleteResults = database.delete(SearchResults.TABLE_NAME, SearchResults._ID + "=" + rowId, null) > 0;
            database.setTransactionSuccessful();
            return deleteResults;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public boolean deleteAllSearchResults() {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Deleting all search results");
        }
        database.beginTransaction();
        try {
            // A where clause of "1" matches every row and makes delete return the number of rows
            // removed.
            database.delete(SearchResultItems.TABLE_NAME, "1", null);
            database.delete(SearchResultSections.TABLE_NAME, "1", null);
            // The result reflects the searches table only: true if at least one search was
            // removed, false if the table was already empty.
            boolean deleteResults = database.delete(SearchResults.TABLE_NAME, "1", null) > 0;
            database.setTransactionSuccessful();
            return deleteResults;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns a cursor over the searches whose selected_search_result_id is 0, newest first, with
     * the image blob included. The caller owns the cursor and must close it.
     */
    @Override
    public Cursor fetchAllSearchResults() {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Retrieving all search results from database");
        }
        // A row whose selected id is NULL does not match "= 0", so it is left out along with rows
        // that hold a nonzero id.
        String selection = SearchResults.SELECTED_SEARCH_RESULT_ID + " = 0";

        return database.query(SearchResults.TABLE_NAME, SearchResults.ALL_COLUMNS, selection,
                null, null, null, SearchResults.SEARCH_TIME + " desc");
    }

    /**
     * Same filter and ordering as fetchAllSearchResults, but the projection drops the image blob
     * and adds the computed parent column.
     */
    @Override
    public Cursor fetchAllSearchResultsLight() {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Retrieving all search results from database");
        }
        String selection = SearchResults.SELECTED_SEARCH_RESULT_ID + " = 0";

        return database.query(SearchResults.TABLE_NAME, SearchResults.TEXT_COLUMNS, selection,
                null, null, null, SearchResults.SEARCH_TIME + " desc");
    }

    /**
     * Counts the same rows that fetchAllSearchResults returns, using the same selected-id filter.
     */
    @Override
    public int getSearchResultsCount() {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Retrieving all search results count from database");
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select count(*) from " + SearchResults.TABLE_NAME + " where " + SearchResults.SELECTED_SEARCH_RESULT_ID + " = 0", null);
            // count(*) always returns exactly one row, so moving to the first row and reading
            // column 0 gives the count, which is 0 for an empty table.
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            return count;
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds a search with all of its sections and items, or returns null if no row has that id.
     * Each section and item is loaded with its own query: a search with 2 sections of 3 items each
     * costs 1 + 1 + 2 × (1 + 1 + 3) = 12 queries.
     */
    @Override
    public Search fetchSearch(long searchResultId) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Getting search response with id: " + searchResultId);
        }
        // _ID is the primary key, so at most one row matches and the distinct flag changes
        // nothing.
        Cursor cursor = database.query(true, SearchResults.TABLE_NAME, SearchResults.ALL_COLUMNS,
                SearchResults._ID + "=" + searchResultId, null, null, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Search searchResult = getSearchResultFromCurrentPosition(cursor);
                Cursor sectionCursor = fetchAllSearchResultSectionIds(searchResult);
                // A new cursor starts before the first row, so moveToNext visits every section id,
                // in the order SQLite returns them.
                while (sectionCursor.moveToNext()) {
                    long searchResultSectionId = sectionCursor.getLong(sectionCursor
                            .getColumnIndex(SearchResultSections._ID));
                    SearchResultSection searchResultSection = fetchSearchResultSection(searchResultSectionId);
                    searchResult.addSection(searchResultSection);
                }
                sectionCursor.close();
                return searchResult;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Finds the search whose selected_search_result_id equals the given id. Without an ORDER BY,
     * the first matching row is taken if several match. Returns only the search row, without
     * sections, or null if nothing matches.
     */
    @Override
    public Search fetchSearchResultParent(long childSearchResultId) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Getting search result that has selected result with id: " + childSearchResultId);
        }
        String where = SearchResults.SELECTED_SEARCH_RESULT_ID + "=" + childSearchResultId;
        Cursor cursor = database.query(true, SearchResults.TABLE_NAME, SearchResults.ALL_COLUMNS,
                where, null, null, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Search searchResult = getSearchResultFromCurrentPosition(cursor);
                return searchResult;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Inserts the sections that have never been saved, then overwrites every column of the search
     * row with the object's values. Sections are linked to searchResult.getId(), while the row
     * update uses rowId. Returns true if a row matched rowId.
     */
    @Override
    public boolean updateSearchResult(long rowId, Search searchResult) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Updating search response id: " + rowId + " with search response, title: "
                    + searchResult.getTitle());
        }

        // A section id of 0 marks a section that was never inserted. Sections that already have an
        // id are skipped, so edits to them or to their items are not written here.
        for (SearchResultSection section : searchResult.getSections()) {
            if (section.getId() == 0) {
                section.setSearchResultId(searchResult.getId());
                // No enclosing transaction is open here, so each new section commits on its own
                // before the search row is updated.
                insertSearchResultSection(section);
            }
        }

        ContentValues args = getValuesForSearchResult(searchResult);
        return database.update(SearchResults.TABLE_NAME, args, SearchResults._ID + "=" + rowId, null) > 0;
    }

    /**
     * Maps a Search onto the searches table columns for both insert and update. The id is left
     * out, so an insert lets SQLite assign it and an update never changes it.
     */
    ContentValues getValuesForSearchResult(Search searchResult) {
        ContentValues values = new ContentValues();
        values.put(SearchResults.UUID, searchResult.getUuid());
        values.put(SearchResults.TITLE, searchResult.getTitle());
        values.put(SearchResults.DETAIL, searchResult.getDetail());
        values.put(SearchResults.URL, searchResult.getUrl());
        values.put(SearchResults.IMAGE, searchResult.getImage());
        // A missing search time is stored as NULL. getLong reads NULL back as 0, which
        // getSearchResultFromCurrentPosition turns into null again; a Date whose getTime() is 1500
        // is stored as 1500.
        values.put(SearchResults.SEARCH_TIME, searchResult.getSearchTime() != null ?
                searchResult.getSearchTime().getTime() : null);
        // Booleans are stored as 1 or 0, matching the INTEGER columns.
        values.put(SearchResults.RECOGNIZED, searchResult.isRecognized() ? 1 : 0);
        values.put(SearchResults.SELECTED_SEARCH_RESULT_ID, searchResult.getSelectedSearchResultId());
        values.put(SearchResults.LATITUDE, searchResult.getLatitude());
        values.put(SearchResults.LONGITUDE, searchResult.getLongitude());
        values.put(SearchResults.PENDING, searchResult.isPending() ? 1 : 0);
        return values;
    }

    /**
     * The id is left out so the insert generates one; the search id must already be set on the
     * section, because the column is NOT NULL.
     */
    ContentValues getValuesForSearchResultSection(SearchResultSection section) {
        ContentValues values = new ContentValues();
        values.put(SearchResultSections.SEARCH_RESULT_ID, section.getSearchResultId());
        values.put(SearchResultSections.HEADER, section.getHeader());
        return values;
    }

    /**
     * Maps an item onto its row; the section id must be set beforehand, because that column is NOT
     * NULL.
     */
    ContentValues getValuesForSearchResultItem(SearchResultItem searchResultItem) {
        ContentValues values = new ContentValues();
        values.put(SearchResultItems.SEARCH_RESULT_SECTION_ID, searchResultItem.getSearchResultSectionId());
        values.put(SearchResultItems.TITLE, searchResultItem.getTitle());
        values.put(SearchResultItems.DETAIL, searchResultItem.getDetail());
        values.put(SearchResultItems.DETAIL2, searchResultItem.getDetail2());
        values.put(SearchResultItems.HIDDEN, searchResultItem.isHidden() ? 1 : 0);
        values.put(SearchResultItems.IMAGE_ID, searchResultItem.getImageId());
        values.put(SearchResultItems.IMAGE_URL, searchResultItem.getImageUrl());
        values.put(SearchResultItems.RESULT_URL, searchResultItem.getResultUrl());
        return values;
    }

    /**
     * Package-level access to the shared handle; it returns null before open().
     */
    SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * False before open(), when the field is still null, and after close(), when the handle
     * reports itself closed.
     */
    @Override
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Writes one section row, stamps its generated id on the section, then inserts each item under
     * that id. Its transaction nests inside insertSearch's when called from there, and stands
     * alone when called from updateSearchResult. Returns the section's id as stored on the object.
     */
    private long insertSearchResultSection(SearchResultSection searchResultSection) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Adding search result section with header " + searchResultSection.getHeader()
                    + " with " + searchResultSection.getItems().size() + " items to search "
                    + searchResultSection.getSearchResultId());
        }
        ContentValues initialValues = getValuesForSearchResultSection(searchResultSection);
        try {
            database.beginTransaction();
            long searchResultSectionId = database.insert(SearchResultSections.TABLE_NAME, null, initialValues);
            searchResultSection.setId(searchResultSectionId);
            // Each item receives the section id before it is inserted, so that its NOT NULL link
            // column is filled.
            for (SearchResultItem item : searchResultSection.getItems()) {
                item.setSearchResultSectionId(searchResultSection.getId());
                insertSearchResultItem(item);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return searchResultSection.getId();
    }

    /**
     * Single insert with no transaction of its own; atomicity comes from the caller's section
     * transaction. The returned id is -1 if the insert failed.
     */
    private long insertSearchResultItem(SearchResultItem searchResultItem) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Adding search result item with title " + searchResultItem.getTitle()
                    + " for section with id " + searchResultItem.getSearchResultSectionId());
        }

        ContentValues initialValues = getValuesForSearchResultItem(searchResultItem);
        long searchResultItemId = database.insert(SearchResultItems.TABLE_NAME, null, initialValues);
        searchResultItem.setId(searchResultItemId);
        return searchResultItem.getId();
    }

    /**
     * Loads one section row and then every item that points to it, or returns null if the id has
     * no row. It follows the same query-per-child pattern as fetchSearch.
     */
    private SearchResultSection fetchSearchResultSection(long searchResultSectionId) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Getting search result section with id: " + searchResultSectionId);
        }
        Cursor cursor = database.query(true, SearchResultSections.TABLE_NAME, SearchResultSections.ALL_COLUMNS,
                SearchResultSections._ID + "=" + searchResultSectionId, null, null, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                SearchResultSection searchResultSection = getSearchResultSectionFromCurrentPosition(cursor);
                Cursor itemCursor = fetchAllSearchResultItemIds(searchResultSection);
                while (itemCursor.moveToNext()) {
                    long searchResultItemId = itemCursor.getLong(itemCursor.getColumnIndex(SearchResultItems._ID));
                    SearchResultItem searchResultItem = fetchSearchResultItem(searchResultItemId);
                    searchResultSection.addItem(searchResultItem);
                }
                // Closed once all item ids have been read and every item has been fetched.
                itemCursor.close();
                return searchResultSection;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Loads one item row by primary key, or returns null if no row has that id.
     */
    private SearchResultItem fetchSearchResultItem(long searchResultItemId) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Getting search result item with id: " + searchResultItemId);
        }
        Cursor cursor = database.query(true, SearchResultItems.TABLE_NAME, SearchResultItems.ALL_COLUMNS,
                SearchResultItems._ID + "=" + searchResultItemId,
                null, null, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                SearchResultItem searchResultItem = getSearchResultItemFromCurrentPosition(cursor);
                return searchResultItem;
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns a cursor that holds only the _id of each section belonging to the search, in no set
     * order. The caller reads it row by row and closes it.
     */
    private Cursor fetchAllSearchResultSectionIds(Search searchResult) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Retrieving all search result sections for " + searchResult.getId());
        }
        return database.query(SearchResultSections.TABLE_NAME, new String[] { SearchResultSections._ID }, SearchResultSections.SEARCH_RESULT_ID + " = " + searchResult.getId(), null, null, null, null);
    }

    /**
     * Returns a cursor that holds only the _id of each item in the section, in no set order;
     * fetchSearchResultSection closes it.
     */
    private Cursor fetchAllSearchResultItemIds(SearchResultSection searchResultSection) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Retrieving all search result items for section " + searchResultSection.getId());
        }
        return database.query(SearchResultItems.TABLE_NAME, new String[] { SearchResultItems._ID }, SearchResultItems.SEARCH_RESULT_SECTION_ID + " = " + searchResultSection.getId(), null, null, null, null);
    }

    /**
     * Reads the row the cursor currently points at. The cursor must hold every ALL_COLUMNS column,
     * or getColumnIndexOrThrow throws IllegalArgumentException. NULL numeric columns, such as
     * latitude in rows migrated from version 1, come back as 0.
     */
    private Search getSearchResultFromCurrentPosition(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResults._ID));
        String uuid = cursor.getString(cursor.getColumnIndexOrThrow(SearchResults.UUID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(SearchResults.TITLE));
        String detail = cursor.getString(cursor.getColumnIndexOrThrow(SearchResults.DETAIL));
        String url = cursor.getString(cursor.getColumnIndexOrThrow(SearchResults.URL));
        byte[] image = cursor.getBlob(cursor.getColumnIndexOrThrow(SearchResults.IMAGE));
        long searchTime = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResults.SEARCH_TIME));
        // Any nonzero value reads as true, so 1 and also values such as 2 become true.
        boolean recognized = cursor.getInt(cursor.getColumnIndexOrThrow(SearchResults.RECOGNIZED)) == 0 ? false : true;
        long selectedSearchResultId = cursor.getLong(
                cursor.getColumnIndexOrThrow(SearchResults.SELECTED_SEARCH_RESULT_ID));
        double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(SearchResults.LATITUDE));
        double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(SearchResults.LONGITUDE));
        boolean pending = cursor.getInt(cursor.getColumnIndexOrThrow(SearchResults.PENDING)) == 0 ? false : true;

        Search searchResult = new Search();
        searchResult.setId(id);
        searchResult.setUuid(uuid);
        searchResult.setTitle(title);
        searchResult.setDetail(detail);
        searchResult.setUrl(url);
        searchResult.setRecognized(recognized);
        searchResult.setImage(image);
        // A stored 0 is taken to mean no time, so both NULL and an actual epoch-zero timestamp
        // come back as null.
        searchResult.setSearchTime(searchTime != 0 ? new Date(searchTime) : null);
        searchResult.setSelectedSearchResultId(selectedSearchResultId);
        searchResult.setLatitude(latitude);
        searchResult.setLongitude(longitude);
        searchResult.setPending(pending);
        return searchResult;
    }

    /**
     * Builds a section from the current row only; its items are attached afterwards by
     * fetchSearchResultSection.
     */
    private SearchResultSection getSearchResultSectionFromCurrentPosition(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResultSections._ID));
        String header = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultSections.HEADER));
        long searchResultId = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResultSections.SEARCH_RESULT_ID));

        SearchResultSection searchResultSection = new SearchResultSection();
        searchResultSection.setId(id);
        searchResultSection.setHeader(header);
        searchResultSection.setSearchResultId(searchResultId);
        return searchResultSection;
    }

    /**
     * Builds an item from the current row; the cursor must hold every column in
     * SearchResultItems.ALL_COLUMNS.
     */
    private SearchResultItem getSearchResultItemFromCurrentPosition(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(SearchResultItems._ID));
        long searchResultSectionId = cursor
                .getLong(cursor.getColumnIndexOrThrow(SearchResultItems.SEARCH_RESULT_SECTION_ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.TITLE));
        String detail = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.DETAIL));
        String detail2 = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.DETAIL2));
        // Only the value 1 reads as hidden. Since getValuesForSearchResultItem writes only 1 or 0,
        // rows written by this class give the same result as a nonzero test.
        boolean hidden = cursor.getInt(cursor.getColumnIndexOrThrow(SearchResultItems.HIDDEN)) == 1;
        String imageId = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.IMAGE_ID));
        String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.IMAGE_URL));
        String resultUrl = cursor.getString(cursor.getColumnIndexOrThrow(SearchResultItems.RESULT_URL));

        SearchResultItem searchResultItem = new SearchResultItem();
        searchResultItem.setId(id);
        searchResultItem.setSearchResultSectionId(searchResultSectionId);
        searchResultItem.setTitle(title);
        searchResultItem.setDetail(detail);
        searchResultItem.setDetail2(detail2);
        searchResultItem.setHidden(hidden);
        searchResultItem.setImageId(imageId);
        searchResultItem.setImageUrl(imageUrl);
        searchResultItem.setResultUrl(resultUrl);
        return searchResultItem;
    }

}
