/*
 * Serves seventeen SQLite tables through one content-provider authority. A UriMatcher built in
 * onCreate maps each table-named path to an integer code. Every operation matches the URI,
 * switches on the code to pick the table, runs the matching SQLiteDatabase call on a database from
 * the DatabaseHelper, and then notifies observers of that URI. Operations supported differ by
 * code: query, getType and delete cover almost every table, while insert, bulkInsert and update
 * each accept only a subset. Any code without a case throws UnsupportedOperationException.
 * Selection strings always pass through normalizeSelection before reaching SQLite.
 */
package veldedex.seven.utils;

import app.core2.DatabaseHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Database Content Provider
 */
public class SevenDataProvider  extends ContentProvider {

    /**
     * Obtained once in onCreate from DatabaseHelper.getInstance. Each operation asks it for a
     * readable or writable database on every call rather than keeping one open here.
     */
    private DatabaseHelper dbHelper;

    /**
     * Maps content URIs to codes 0–16. Any other URI yields UriMatcher.NO_MATCH (-1), which every
     * switch sends to its default branch and an exception.
     */
    private UriMatcher uriMatcher;

    /**
     * Builds the matcher and obtains the helper before any request is served. Returning true tells
     * the framework the provider loaded.
     */
    @Override
    public boolean onCreate() {
        uriMatcher = buildUriMatcher();
        dbHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * Accepts every code from 0 to 16. Projection, selection, arguments and sort order go straight
     * to SQLiteDatabase.query with no GROUP BY or HAVING. Because the default branch throws,
     * cursor is never null by the time setNotificationUri runs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {

        // A readable database is enough here since query never writes.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        switch (uriMatcher.match(uri)){

            case 0:
                cursor = db.query("home",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 1:
                cursor = db.query("promote",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 2:
                cursor = db.query("location",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 3:
                cursor = db.query("store",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 4:
                cursor = db.query("goodies",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 5:
                cursor = db.query("my7note",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 6:
                cursor = db.query("preorder",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 7:
                cursor = db.query("ecash",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case 8:
                cursor = db.query("game_items",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case 9:
                cursor = db.query("nec_areas",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case 10:
                cursor = db.query("nec_beacons",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case 11:
                cursor = db.query("nec_area_history",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case 12:
                cursor = db.query("nec_beacon_history",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case 13:
                cursor = db.query("nec_stores",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case 14:
                cursor = db.query("beacon_config",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 15:
                cursor = db.query("beacon_list",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 16:
                cursor = db.query("beacon_coupon",
                        projection,
                        normalizeSelection(selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            default:
                // Reached for NO_MATCH and for any code without a case, so an unknown path fails
                // with an exception instead of returning an empty cursor.
                throw new UnsupportedOperationException("Uri doesn't match " +
                        "any defined Uris on query");
        }

        // Registers the cursor on the request URI, so the notifyChange calls in insert,
        // bulkInsert, update and delete reach anyone observing this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Every code reports a vnd.android.cursor.dir type, meaning a set of rows, never a single-item
     * type. That fits the matcher, which only registers bare table paths with no id segment. The
     * subtype is the authority, a dot, then the table name.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)){

            case 0:
                return "vnd.android.cursor.dir/veldedex.seven.provider.home";
            case 1:
                return "vnd.android.cursor.dir/veldedex.seven.provider.promote";
            case 2:
                return "vnd.android.cursor.dir/veldedex.seven.provider.location";
            case 3:
                return "vnd.android.cursor.dir/veldedex.seven.provider.store";
            case 4:
                return "vnd.android.cursor.dir/veldedex.seven.provider.goodies";
            case 5:
                return "vnd.android.cursor.dir/veldedex.seven.provider.my7note";
            case 6:
                return "vnd.android.cursor.dir/veldedex.seven.provider.preorder";
            case 7:
                return "vnd.android.cursor.dir/veldedex.seven.provider.ecash";
            case 8:
                return "vnd.android.cursor.dir/veldedex.seven.provider.game_items";

            case 9:
                return "vnd.android.cursor.dir/veldedex.seven.provider.nec_areas";
            case 10:
                return "vnd.android.cursor.dir/veldedex.seven.provider.nec_beacons";
            case 11:
                return "vnd.android.cursor.dir/veldedex.seven.provider.nec_area_history";
            case 12:
                return "vnd.android.cursor.dir/veldedex.seven.provider.nec_beacon_history";
            case 13:
                return "vnd.android.cursor.dir/veldedex.seven.provider.nec_stores";

            case 14:
                return "vnd.android.cursor.dir/veldedex.seven.provider.beacon_config";
            case 15:
                return "vnd.android.cursor.dir/veldedex.seven.provider.beacon_list";
            case 16:
                return "vnd.android.cursor.dir/veldedex.seven.provider.beacon_coupon";

            default:
                throw new UnsupportedOperationException("Uri doesn't match " +
                        "any defined Uris on getType");
        }
    }

    /**
     * Single-row insert for codes 0, 4, 5, 7, 11, 12, 14, 15 and 16 only. The two history tables,
     * codes 11 and 12, use CONFLICT_REPLACE: a row clashing on a unique key replaces the old one
     * and still gets a row id. The rest use CONFLICT_IGNORE, where a clash keeps the existing row
     * and insertWithOnConflict returns -1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Requested before the switch, so a writable database is opened even when the URI turns
        // out to be unsupported and the call throws.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // -1 is what insertWithOnConflict returns on error or an ignored conflict, so it doubles
        // as "nothing inserted".
        long id = -1;

        switch (uriMatcher.match(uri)){

            case 0:
                id = db.insertWithOnConflict("home",
                        null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 4:
                id = db.insertWithOnConflict("goodies",
                        null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 5:
                id = db.insertWithOnConflict("my7note",
                        null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 7:
                id = db.insertWithOnConflict("ecash",
                        null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;

            case 11:
                id = db.insertWithOnConflict("nec_area_history",
                        null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case 12:
                id = db.insertWithOnConflict("nec_beacon_history",
                        null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case 14:
                id = db.insertWithOnConflict("beacon_config",
                        null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;

            case 15:
                id = db.insertWithOnConflict("beacon_list",
                        null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;

            case 16:
                id = db.insertWithOnConflict("beacon_coupon",
                        null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;

            default:
                throw new UnsupportedOperationException("Uri doesn't match " +
                        "any defined Uris on insert");
        }

        if (id != -1){
            getContext().getContentResolver().notifyChange(uri, null);
            return uri.buildUpon().appendPath(String.valueOf(id)).build();
        }

        return null;
    }

    /**
     * Inserts many rows for codes 0, 1, 2, 3, 6, 8, 9, 10, 13, 14, 15 and 16, each batch inside
     * one transaction. Only promote (code 1) uses CONFLICT_REPLACE; the others skip rows that
     * clash. The return value counts rows whose insert did not return -1, so duplicates skipped
     * under CONFLICT_IGNORE are left out of the count.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int insertedRows = 0;
        // An empty array skips both the database and the matcher, so even an unmatched URI returns
        // 0 instead of throwing. A null array throws NullPointerException here.
        if (values.length > 0){
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            switch (uriMatcher.match(uri)){

                case 0:
                    // Every case follows this begin/try/finally pattern. setTransactionSuccessful
                    // is reached only if no insert in the loop throws. If one does, endTransaction
                    // in finally rolls back the whole batch and the exception propagates.
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            // Example: 5 rows of which 2 clash with existing keys give
                            // insertedRows of 3, and only those 3 are stored.
                            if (db.insertWithOnConflict("home",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;
                case 1:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            // REPLACE removes the clashing row and inserts the new one, so every
                            // successful row counts here, including ones that overwrote existing
                            // data.
                            if (db.insertWithOnConflict("promote",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;
                case 2:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("location",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;
                case 3:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("store",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;
                case 6:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("preorder",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;
                case 8:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("game_items",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;
                case 9:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("nec_areas",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;
                case 10:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("nec_beacons",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;
                case 13:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("nec_stores",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;
                case 14:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("beacon_config",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;

                case 15:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("beacon_list",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;

                case 16:
                    db.beginTransaction();

                    try {
                        for (ContentValues value : values) {
                            if (db.insertWithOnConflict("beacon_coupon",
                                    null, value,
                                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                insertedRows++;
                            }
                        }
                        db.setTransactionSuccessful();
                    }finally {
                        db.endTransaction();
                    }
                    break;

                default:
                    throw new UnsupportedOperationException("Uri doesn't match " +
                            "any defined Uris on bulkInsert");
            }
        }
        // Observers are told once per batch, and only when at least one row went in.
        if (insertedRows > 0){
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return insertedRows;
    }

    /**
     * Only codes 1, 3, 7, 8, 15 and 16 accept updates. Every other code throws, including tables
     * such as home that accept inserts. values maps columns to their new values, and selectionArgs
     * fill the ? placeholders of the selection in order. A null selection updates every row of the
     * table.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each supported case overwrites this with the number of rows db.update changed.
        int rowsUpdated = 0;
        switch (uriMatcher.match(uri)){

            case 1:
                rowsUpdated = db.update("promote", values,
                        normalizeSelection(selection), selectionArgs);

                break;

            // The remaining tables also notify observers when rows change
            case 3:
                rowsUpdated = db.update("store", values,
                        normalizeSelection(selection), selectionArgs);
                break;

            case 7:
                rowsUpdated = db.update("ecash", values,
                        normalizeSelection(selection), selectionArgs);
                break;

            case 8:
                rowsUpdated = db.update("game_items", values,
                        normalizeSelection(selection), selectionArgs);
                break;

            case 15:
                rowsUpdated = db.update("beacon_list", values,
                        normalizeSelection(selection), selectionArgs);
                break;

            case 16:
                rowsUpdated = db.update("beacon_coupon", values,
                        normalizeSelection(selection), selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException("Uri doesn't match " +
                        "any defined Uris on update - Check SevenDataProvider.java!");
        }

        // A zero-row update sends no notification, so observing cursors are not told to reload for
        // nothing.
        if (rowsUpdated > 0){
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    /**
     * Accepts every code except 9 (nec_areas) and 10 (nec_beacons), which fall to the default
     * branch and throw. A null selection deletes every row of the chosen table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;

        switch (uriMatcher.match(uri)){

            // All tables notify observers on delete
            case 0:
                rowsDeleted = db.delete("home",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 1:
                rowsDeleted = db.delete("promote",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 2:
                rowsDeleted = db.delete("location",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 3:
                rowsDeleted = db.delete("store",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 4:
                rowsDeleted = db.delete("goodies",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 5:
                rowsDeleted = db.delete("my7note",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 6:
                rowsDeleted = db.delete("preorder",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 7:
                rowsDeleted = db.delete("ecash",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 8:
                rowsDeleted = db.delete("game_items",
                        normalizeSelection(selection),
                        selectionArgs);
                break;

            case 11:
                rowsDeleted = db.delete("nec_area_history",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 12:
                rowsDeleted = db.delete("nec_beacon_history",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 13:
                rowsDeleted = db.delete("nec_stores",
                        normalizeSelection(selection),
                        selectionArgs);
                break;

            case 14:
                rowsDeleted = db.delete("beacon_config",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 15:
                rowsDeleted = db.delete("beacon_list",
                        normalizeSelection(selection),
                        selectionArgs);
                break;
            case 16:
                rowsDeleted = db.delete("beacon_coupon",
                        normalizeSelection(selection),
                        selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException("Uri doesn't match " +
                        "any defined Uris on delete");
        }

        if (rowsDeleted > 0){
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /**
     * Registers each table name as a path under the provider authority with codes 0–16. The case
     * labels in every method here must stay in step with these numbers. Paths carry no wildcard,
     * so a URI with an appended id segment, like the one insert returns, matches nothing and any
     * operation on it throws.
     */
    private UriMatcher buildUriMatcher(){

        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The same authority string is built into the MIME types in getType, so changing it here
        // means changing those too.
        String authority = "veldedex.seven.provider";

        matcher.addURI(authority, "home", 0);
        matcher.addURI(authority, "promote", 1);
        matcher.addURI(authority, "location", 2);
        matcher.addURI(authority, "store", 3);
        matcher.addURI(authority, "goodies", 4);
        matcher.addURI(authority, "my7note", 5);
        matcher.addURI(authority, "preorder", 6);
        matcher.addURI(authority, "ecash", 7);
        matcher.addURI(authority, "game_items", 8);
        matcher.addURI(authority, "nec_areas", 9);
        matcher.addURI(authority, "nec_beacons", 10);
        matcher.addURI(authority, "nec_area_history", 11);
        matcher.addURI(authority, "nec_beacon_history", 12);
        matcher.addURI(authority, "nec_stores", 13);
        matcher.addURI(authority, "beacon_config", 14);
        matcher.addURI(authority, "beacon_list", 15);
        matcher.addURI(authority, "beacon_coupon", 16);

        return matcher;
    }

    /**
     * query, update and delete pass every selection string through here before it reaches SQLite,
     * so a change here affects all three at once. selectionArgs do not go through it.
     */
    private String normalizeSelection(String selection){
        // The selection is passed through unchanged
        return selection;
    }
}
