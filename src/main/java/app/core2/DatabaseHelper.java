package app.core2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database.DatabaseContract;
import app.store.StoreRepository;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private String tag = DatabaseHelper.class.getSimpleName();
    private final int versionIbon = 6;

    private final int versionNewTables = 7;

    private final int versionEventColumns = 8;

    private DatabaseHelper(Context context) {
        super(context.getApplicationContext(), "data.db", null, 8);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DatabaseContract.HomeTable.createTable());
        db.execSQL(DatabaseContract.PromoteTable.createTable());
        db.execSQL(DatabaseContract.LocationTable.createTable());
        db.execSQL(DatabaseContract.StoreTable.createTable());
        db.execSQL(DatabaseContract.GoodiesTable.createTable());
        db.execSQL(DatabaseContract.NoteTable.createTable());
        db.execSQL(DatabaseContract.PreorderTable.createTable());
        db.execSQL(DatabaseContract.EcashTable.createTable());
        db.execSQL(DatabaseContract.GameItemTable.createTable());
        db.execSQL(DatabaseContract.NecBeaconTable.createTable());
        db.execSQL(DatabaseContract.NecAreaTable.createTable());
        db.execSQL(DatabaseContract.NecBeaconHistoryTable.createTable());
        db.execSQL(DatabaseContract.NecAreaHistoryTable.createTable());
        db.execSQL(DatabaseContract.NecStoreTable.createTable());
        db.execSQL(DatabaseContract.BeaconConfigTable.createTable());
        db.execSQL(DatabaseContract.BeaconListTable.createTable());
        db.execSQL(DatabaseContract.CouponTable.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 清除 NEC beacon 更新紀錄
        SharedPreferences sp = StoreRepository.getPrefs();
        if (sp.contains("NEC_BEACON_UPDATE")) {
            sp.edit().remove("NEC_BEACON_UPDATE").apply();
        }
        // 重建 NEC 相關資料表
        db.execSQL(DatabaseContract.NecBeaconTable.dropTable());
        db.execSQL(DatabaseContract.NecAreaTable.dropTable());
        db.execSQL(DatabaseContract.NecBeaconHistoryTable.dropTable());
        db.execSQL(DatabaseContract.NecAreaHistoryTable.dropTable());
        db.execSQL(DatabaseContract.NecStoreTable.dropTable());
        db.execSQL(DatabaseContract.NecBeaconTable.createTable());
        db.execSQL(DatabaseContract.NecAreaTable.createTable());
        db.execSQL(DatabaseContract.NecBeaconHistoryTable.createTable());
        db.execSQL(DatabaseContract.NecAreaHistoryTable.createTable());
        db.execSQL(DatabaseContract.NecStoreTable.createTable());

        // 增加IBON、starbucks
        if (oldVersion < versionIbon) {
            db.execSQL("ALTER TABLE store ADD _ibon BOOLEAN NOT NULL DEFAULT FALSE");
            db.execSQL("ALTER TABLE store ADD _starbucks BOOLEAN NOT NULL DEFAULT FALSE");

        }
        // 新增BeaconConfigTable、BeaconListTable、CouponTable
        if (oldVersion < versionNewTables) {
            db.execSQL(DatabaseContract.BeaconConfigTable.createTable());
            db.execSQL(DatabaseContract.BeaconListTable.createTable());
            db.execSQL(DatabaseContract.CouponTable.createTable());
        }
        // game_items 增加活動欄位
        if (oldVersion < versionEventColumns) {
            db.execSQL("ALTER TABLE game_items ADD _event_type TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE game_items ADD _goodies_event_id TEXT DEFAULT ''");
        }
    }
}
