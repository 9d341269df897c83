/*
 * Opens the SQLite file "data.db" through one shared SQLiteOpenHelper at schema version 8. A new
 * install gets every table from onCreate. An existing file at a lower version goes through
 * onUpgrade, which always clears one preference flag and rebuilds the NEC tables, then applies the
 * table and column migrations chosen by comparing oldVersion with the version fields.
 */
package app.core2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database.SevenContract;
import app.store.StoreRepository;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private String tag = DatabaseHelper.class.getSimpleName();
    /**
     * A migration block runs when oldVersion is below its threshold, so upgrading from 6 runs the
     * 7 and 8 blocks and skips the 6 block. A new version needs its own threshold here, and the
     * number passed to super must be raised to match.
     */
    private final int versionIbon = 6;

    private final int versionNewTables = 7;

    private final int versionEventColumns = 8;

    private DatabaseHelper(Context context) {
        // Uses the application context because the static instance outlives any caller.
        super(context.getApplicationContext(), "data.db", null, 8);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; context arguments on
     * later calls are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not exist, and onUpgrade is not called after it,
        // so these statements must already yield the version-8 schema.
        db.execSQL(SevenContract.HomeTable.createTable());
        db.execSQL(SevenContract.PromoteTable.createTable());
        db.execSQL(SevenContract.LocationTable.createTable());
        db.execSQL(SevenContract.StoreTable.createTable());
        db.execSQL(SevenContract.GoodiesTable.createTable());
        db.execSQL(SevenContract.NoteTable.createTable());
        db.execSQL(SevenContract.PreorderTable.createTable());
        db.execSQL(SevenContract.EcashTable.createTable());
        db.execSQL(SevenContract.GameItemTable.createTable());
        db.execSQL(SevenContract.NecBeaconTable.createTable());
        db.execSQL(SevenContract.NecAreaTable.createTable());
        db.execSQL(SevenContract.NecBeaconHistoryTable.createTable());
        db.execSQL(SevenContract.NecAreaHistoryTable.createTable());
        db.execSQL(SevenContract.NecStoreTable.createTable());
        db.execSQL(SevenContract.BeaconConfigTable.createTable());
        db.execSQL(SevenContract.BeaconListTable.createTable());
        db.execSQL(SevenContract.CouponTable.createTable());
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so a failing statement rolls back the
     * schema changes and the stored version stays unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 清除 NEC beacon 更新紀錄
        SharedPreferences sp = StoreRepository.getPrefs();
        if (sp.contains("NEC_BEACON_UPDATE")) {
            sp.edit().remove("NEC_BEACON_UPDATE").apply();
        }
        // 重建 NEC 相關資料表
        db.execSQL(SevenContract.NecBeaconTable.dropTable());
        db.execSQL(SevenContract.NecAreaTable.dropTable());
        db.execSQL(SevenContract.NecBeaconHistoryTable.dropTable());
        db.execSQL(SevenContract.NecAreaHistoryTable.dropTable());
        db.execSQL(SevenContract.NecStoreTable.dropTable());
        db.execSQL(SevenContract.NecBeaconTable.createTable());
        db.execSQL(SevenContract.NecAreaTable.createTable());
        db.execSQL(SevenContract.NecBeaconHistoryTable.createTable());
        db.execSQL(SevenContract.NecAreaHistoryTable.createTable());
        db.execSQL(SevenContract.NecStoreTable.createTable());

        // 增加IBON、starbucks
        if (oldVersion < versionIbon) {
            // SQLite requires a non-null default for a NOT NULL column added this way; existing
            // rows get FALSE.
            db.execSQL("ALTER TABLE store ADD _ibon BOOLEAN NOT NULL DEFAULT FALSE");
            db.execSQL("ALTER TABLE store ADD _starbucks BOOLEAN NOT NULL DEFAULT FALSE");

        }
        // 新增BeaconConfigTable、BeaconListTable、CouponTable
        if (oldVersion < versionNewTables) {
            db.execSQL(SevenContract.BeaconConfigTable.createTable());
            db.execSQL(SevenContract.BeaconListTable.createTable());
            db.execSQL(SevenContract.CouponTable.createTable());
        }
        // game_items 增加活動欄位
        if (oldVersion < versionEventColumns) {
            db.execSQL("ALTER TABLE game_items ADD _event_type TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE game_items ADD _goodies_event_id TEXT DEFAULT ''");
        }
    }
}
