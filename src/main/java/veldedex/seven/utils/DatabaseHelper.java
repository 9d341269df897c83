/*
 * Owns the app's single SQLite database, "data.db", at schema version 8. A fresh install runs
 * onCreate, which builds every table from DatabaseContract; an existing older file runs onUpgrade
 * instead. onUpgrade first removes a saved preference key and drops and recreates the five Nec
 * tables, which empties them. It then applies only the stepwise migrations whose version is above
 * the installed one.
 */
package veldedex.seven.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Each constant is the schema version that brought in one change, and onUpgrade runs that step
     * only when oldVersion is below it. A new step needs its own constant and a higher version
     * passed to super.
     */
    private final int VERSION_UPDATE_STORE_DETAIL = 6;
    private final int VERSION_ADD_BEACON_TABLE = 7;
    private final int VERSION_UPDATE_GAME_TABLE = 8;
    private static DatabaseHelper databaseHelper;

    private DatabaseHelper(Context context) {
        // The application context keeps the one shared helper from holding an Activity. The
        // version given here must be raised or onUpgrade never runs.
        super(context.getApplicationContext(), "data.db", null, 8);
    }

    /**
     * Synchronized so two threads calling at once still create only one helper.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context);
        }
        return databaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when no database file exists, so these definitions must already describe
        // the newest schema; the columns and tables that onUpgrade adds are not added again here.
        db.execSQL(DatabaseContract.HomeTable.createTable());
        db.execSQL(DatabaseContract.PromoteTable.createTable());
        db.execSQL(DatabaseContract.LocationTable.createTable());
        db.execSQL(DatabaseContract.StoreTable.createTable());
        db.execSQL(DatabaseContract.GoodiesTable.createTable());
        db.execSQL(DatabaseContract.My7NoteTable.createTable());
        db.execSQL(DatabaseContract.PreorderTable.createTable());
        db.execSQL(DatabaseContract.EcashTable.createTable());
        db.execSQL(DatabaseContract.GameTable.createTable());
        db.execSQL(DatabaseContract.NecBeaconsTable.createTable());
        db.execSQL(DatabaseContract.NecAreasTable.createTable());
        db.execSQL(DatabaseContract.NecBeaconHistoryTable.createTable());
        db.execSQL(DatabaseContract.NecAreaHistoryTable.createTable());
        db.execSQL(DatabaseContract.NecStoreTable.createTable());
        db.execSQL(DatabaseContract.BeaconConfigTable.createTable());
        db.execSQL(DatabaseContract.BeaconListTable.createTable());
        db.execSQL(DatabaseContract.BeaconCouponTable.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SharedPreferences sharedPreferences = DataController.getPreference();
        if (sharedPreferences.contains("NEC_BEACON_UPDATE")) {
            sharedPreferences.edit()
                    .remove("NEC_BEACON_UPDATE")
                    .apply();
        }

        db.execSQL(DatabaseContract.NecBeaconsTable.dropTable());
        db.execSQL(DatabaseContract.NecAreasTable.dropTable());
        db.execSQL(DatabaseContract.NecBeaconHistoryTable.dropTable());
        db.execSQL(DatabaseContract.NecAreaHistoryTable.dropTable());
        db.execSQL(DatabaseContract.NecStoreTable.dropTable());

        db.execSQL(DatabaseContract.NecBeaconsTable.createTable());
        db.execSQL(DatabaseContract.NecAreasTable.createTable());
        db.execSQL(DatabaseContract.NecBeaconHistoryTable.createTable());
        db.execSQL(DatabaseContract.NecAreaHistoryTable.createTable());
        db.execSQL(DatabaseContract.NecStoreTable.createTable());

        // Example: upgrading from version 6 skips the store columns, creates the three beacon
        // tables because 6 < 7, and adds the game_items columns because 6 < 8; from 7 only the
        // last step runs.
        if (oldVersion < VERSION_UPDATE_STORE_DETAIL) {
            db.execSQL("ALTER TABLE store ADD _ibon BOOLEAN NOT NULL DEFAULT FALSE");
            db.execSQL("ALTER TABLE store ADD _starbucks BOOLEAN NOT NULL DEFAULT FALSE");
        }
        if (oldVersion < VERSION_ADD_BEACON_TABLE) {
            db.execSQL(DatabaseContract.BeaconConfigTable.createTable());
            db.execSQL(DatabaseContract.BeaconListTable.createTable());
            db.execSQL(DatabaseContract.BeaconCouponTable.createTable());
        }
        if (oldVersion < VERSION_UPDATE_GAME_TABLE) {
            db.execSQL("ALTER TABLE game_items ADD _event_type TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE game_items ADD _goodies_event_id TEXT DEFAULT ''");
        }
    }
}
