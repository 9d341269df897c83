/*
 * Gathers the app's local storage behind static calls. Insert methods turn model objects into
 * ContentValues rows and pass them to the ContentResolver. Query methods read rows back into
 * models or arrays, and update and delete methods change rows by key, flag or date. Most calls use
 * DatabaseContract table URIs, while a few read the SQLite database from DatabaseHelper directly,
 * and small flags live in the default SharedPreferences. Beacon and area history rows hold a
 * future expiry time, which shouldSaveBeacon and shouldSaveArea compare with the current clock to
 * hold back repeats.
 */
package veldedex.seven.controller;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import app.core2.DatabaseHelper;
import veldedex.seven.R;
import veldedex.seven.common.EcashRequest;
import veldedex.seven.common.model.JackpotResponse;
import veldedex.seven.common.model.StoreDetailIndexModel;
import veldedex.seven.common.model.pojo.EcashInfo;
import veldedex.seven.common.model.pojo.GameType;
import model.Banner;
import model.StoreInfo;
import veldedex.seven.common.model.pojo.Preorder;
import veldedex.seven.common.model.pojo.PromoteBanner;
import veldedex.seven.common.model.pojo.SlotItem;
import veldedex.seven.common.model.pojo.StoreDetail;
import veldedex.seven.common.nec.model.pojo.Area;
import veldedex.seven.common.nec.model.pojo.Beacon;
import veldedex.seven.common.nec.model.pojo.NecStoreDetail;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.fragment.My7ProfileFragment;
import veldedex.seven.model.Barcode;
import veldedex.seven.model.My7Note;
import veldedex.seven.utils.GlobalApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * Holds only static methods and no fields, so callers never need an instance and nothing is shared
 * between calls except the stored data itself.
 */
public class DataController {

    /**
     * Pads the list to six entries before converting it, so the home table always gets at least
     * six rows. For example, 4 banners get 2 dummies and 6 rows are inserted, while 8 banners are
     * inserted as they are. The padding is added to the caller's own list. Returns the row count
     * that bulkInsert reports.
     */
    public static int insertHomeBanners(ArrayList<Banner> banners) {
        if (banners.size() < 6)
            insertDummyHomeBanners(banners, 6 - banners.size());
        ContentValues[] vs = new ContentValues[banners.size()];
        for (int i = 0; i < vs.length; i++) {
            ContentValues v = new ContentValues();
            final Banner b = banners.get(i);
            v.put("_title", b.getTitle());
            v.put("_image_url", b.getImageUrl());
            v.put("_link_url", b.getLinkUrl());
            // getStartDate and getEndDate must be non-null, because their times are read directly.
            // Dates are stored as epoch milliseconds.
            v.put("_start_date", b.getStartDate().getTime());
            v.put("_end_date", b.getEndDate().getTime());
            v.put("_priority", b.getPriority());
            vs[i] = v;
        }
        Context appContext = GlobalApplication.getAppContext();
        ContentResolver resolver = appContext.getContentResolver();
        Uri banUri = DatabaseContract.HomeTable.buildUri();
        return resolver.bulkInsert(banUri, vs);
    }

    /**
     * Appends size placeholder banners with an empty title and link, a bare scheme as the image
     * URL, start and end both at now, and priority Integer.MAX_VALUE, which sorts them last in any
     * ascending priority order. Returns the same list it was given.
     */
    private static ArrayList<Banner> insertDummyHomeBanners(ArrayList<Banner> banners, int size) {
        Date now = new Date();
        for (int i = 0; i < size; i++)
            banners.add(new Banner("", "http://", "", now, now, Integer.MAX_VALUE));
        return banners;
    }


    /**
     * Seeds six placeholder rows only when the home table looks empty; a count of 0 and the -1
     * returned for a null cursor both pass the check. Returns the bulkInsert count, or -1 when
     * rows already exist, so callers can tell that seeding was skipped.
     */
    public static int insertDummyHomeBanners() {
        if (queryHomeBannersCount() <= 0) {
            Date now = new Date();
            ContentValues[] vs = new ContentValues[6];
            for (int i = 0; i < vs.length; i++) {
                ContentValues v = new ContentValues();
                v.put("_title", "");
                v.put("_image_url", "http://");
                v.put("_link_url", "");
                v.put("_start_date", now.getTime());
                v.put("_end_date", now.getTime());
                v.put("_priority", Integer.MAX_VALUE);
                vs[i] = v;
            }
            Context appContext = GlobalApplication.getAppContext();
            ContentResolver resolver = appContext.getContentResolver();
            Uri banUri = DatabaseContract.HomeTable.buildUri();
            return resolver.bulkInsert(banUri, vs);
        }
        return -1;
    }

    /**
     * Counts every row of the home table and returns -1 when the resolver gives no cursor. The
     * finally block closes the cursor on each path.
     */
    private static int queryHomeBannersCount() {
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri banUri = DatabaseContract.HomeTable.buildUri();
        Cursor cursor = null;
        try {
            cursor = resolver.query(banUri, null, null, null, null);
            if (cursor == null)
                return -1;
            else
                return cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Each promote row keeps the server key as _id, which updateLikes later matches. A LinkedList
     * collects the values before they become the array that bulkInsert needs; an empty input gives
     * an empty array.
     */
    public static int insertPromoteBanners(ArrayList<PromoteBanner> banners) {
        LinkedList<ContentValues> list = new LinkedList<>();
        for (PromoteBanner b : banners) {
            ContentValues v = new ContentValues();
            v.put("_id", b.getPKey());
            v.put("_type", b.getType());
            v.put("_title", b.getTitle());
            v.put("_image_url", b.getImageUrl());
            v.put("_link_url", b.getLinkUrl());
            v.put("_priority", b.getPriority());
            v.put("_period", b.getPeriod());
            v.put("_start_date", b.getStartDate().getTime());
            v.put("_end_date", b.getEndDate().getTime());
            v.put("_pma", b.getPma());
            v.put("_content", b.getContent());
            v.put("_likes", b.getLikes());
            list.add(v);
        }
        ContentValues[] vs = list.toArray(new ContentValues[list.size()]);
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri banUri = DatabaseContract.PromoteTable.buildUri();
        return resolver.bulkInsert(banUri, vs);
    }

    /**
     * Adds a row to the shared external images collection with the caller's values. Returns the
     * new item's Uri, or null when the resolver rejects the insert.
     */
    public static Uri insertShareImage(ContentValues values) {
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return resolver.insert(imageUri, values);
    }

    /**
     * Writes one location row per store info, with county and area and their priorities, which
     * queryCounties and queryAreas sort by.
     */
    public static int insertLocations(StoreInfo[] locations) {
        ContentValues[] vs = new ContentValues[locations.length];
        for (int i = 0; i < vs.length; i++) {
            ContentValues v = new ContentValues();
            v.put("_county", locations[i].getCounty());
            v.put("_county_priority", locations[i].getCountyPriority());
            v.put("_area", locations[i].getArea());
            v.put("_area_priority", locations[i].getAreaPriority());
            v.put("_latitude", locations[i].getLatitude());
            v.put("_longitude", locations[i].getLongitude());
            vs[i] = v;
        }
        final Context applicationContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = applicationContext.getContentResolver();
        final Uri insertUri = DatabaseContract.LocationTable.buildUri();
        return resolver.bulkInsert(insertUri, vs);
    }

    /**
     * Maps each store detail to one row and stores the facility flags as booleans;
     * queryFavoriteStoreById later treats a stored value of 1 as true. The varargs form accepts a
     * single store as well as an array.
     */
    public static int insertStores(StoreDetail... stores) {
        ContentValues[] cvs = new ContentValues[stores.length];
        for (int i = 0; i < cvs.length; i++) {
            ContentValues v = new ContentValues();
            StoreDetail s = stores[i];
            v.put("_id", s.getId());
            v.put("_name", s.getName());
            v.put("_county", s.getCounty());
            v.put("_area", s.getArea());
            v.put("_address", s.getAddress());
            v.put("_dial_code", s.getDialCode());
            v.put("_telephone", s.getTelephone());
            v.put("_latitude", s.getLatitude());
            v.put("_longitude", s.getLongitude());
            v.put("_parking", s.hasParking());
            v.put("_restroom", s.hasRestroom());
            v.put("_atm", s.hasAtm());
            v.put("_wifi", s.hasWifi());
            v.put("_city_cafe", s.hasCityCafe());
            v.put("_ice_cream", s.hasIceCream());
            v.put("_dining_place", s.hasDiningPlace());
            v.put("_slupree", s.hasSlurpee());
            v.put("_coffee_delivery", s.hasCoffeeDelivery());
            v.put("_open_store", s.hasOpenStore());
            v.put("_hotdog_bar", s.hasHotdogBar());
            v.put("_fruit", s.hasFruit());
            v.put("_health_station", s.hasHealthStation());
            v.put("_organic", s.hasOrganic());
            v.put("_corn", s.hasCorn());
            v.put("_makeup", s.hasMakeup());
            v.put("_mister_donut", s.hasMisterDonut());
            v.put("_muji", s.hasMuji());
            v.put("_union_pay", s.hasUnionPay());
            v.put("_ibon", s.hasIbon());
            v.put("_starbucks", s.hasStarBucks());
            // _favorite is the column that queryFavoriteStoresId and queryFavoriteStoresName
            // filter on and that updateStore and updateFavorite change.
            v.put("_favorite", s.isFavorite());
            v.put("_coffee_delivery_time", s.getCoffeeDeliveryTime());
            cvs[i] = v;
        }
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri insertUri = DatabaseContract.StoreTable.buildUri();
        return resolver.bulkInsert(insertUri, cvs);
    }

    /**
     * Writes one goodies row only when the jackpot's period can be used, and returns its Uri, or
     * null when the row is skipped.
     */
    public static Uri insertJackpot(JackpotResponse response) {
        final long now = System.currentTimeMillis();
        long startTime = 0;
        long endTime;
        // When either date is missing, both times stay 0, so the check below fails and nothing is
        // stored. Example: valid 1000 and expire 5000 with now at 3000 stores the row; now at
        // 6000, or expire at 900, skips it.
        if (response.getValidDate() != null && response.getExpireDate() != null) {
            startTime = response.getValidDate().getTime();
            endTime = response.getExpireDate().getTime();
        } else {
            endTime = startTime;
        }
        // Only store a jackpot that has not expired yet and has a valid period.
        if (endTime > now && endTime > startTime) {
            final ContentValues v = new ContentValues();
            v.put("_name", response.getName());
            v.put("_stock", response.getStock());
            v.put("_drawed", response.getGiven());
            v.put("_valid_date", startTime);
            v.put("_expire_date", endTime);
            v.put("_image_url", response.getImageUrl());
            v.put("_barcode", response.getBarcode());
            v.put("_barcode_format", response.getBarcodeFormat());
            final Context appContext = GlobalApplication.getAppContext();
            final ContentResolver resolver = appContext.getContentResolver();
            final Uri insertUri = DatabaseContract.GoodiesTable.buildUri();
            return resolver.insert(insertUri, v);
        }
        return null;
    }

    /**
     * Stores a note with its title and time; the table assigns the id, and queryMy7Notes reads
     * these rows back ordered by _time.
     */
    public static Uri insertMy7Note(My7Note note) {
        ContentValues values = new ContentValues();
        values.put("_title", note.getTitle());
        values.put("_time", note.getTime());
        return GlobalApplication.getAppContext().getContentResolver().insert(DatabaseContract.My7NoteTable.buildUri(), values);
    }

    /**
     * Converts each preorder to a row with its expiry in epoch milliseconds, which
     * deleteExpiredPreorders compares with today's local midnight.
     */
    public static int insertPreorder(ArrayList<Preorder> preorders) {
        ContentValues[] cvs = new ContentValues[preorders.size()];
        for (int i = 0; i < cvs.length; i++) {
            ContentValues v = new ContentValues();
            Preorder p = preorders.get(i);
            v.put("_category", p.getCategory());
            v.put("_preorder_number", p.getPreorderNumber());
            v.put("_ibon_number", p.getIbonNumber());
            v.put("_item_number", p.getItemNumber());
            v.put("_name", p.getName());
            v.put("_expire_date", p.getExpireDate().getTime());
            v.put("_delivery_type", p.getDeliveryType());
            v.put("_price", p.getPrice());
            v.put("_barcode", p.getBarcode());
            v.put("_is_wine", p.isWine());
            v.put("_image_url", p.getImageUrl());
            cvs[i] = v;
        }
        return GlobalApplication.getAppContext().getContentResolver().bulkInsert(DatabaseContract.PreorderTable.buildUri(), cvs);
    }

    /**
     * Flattens every slot item of every game type into one row that repeats its type's tag,
     * priority, gift id and event type. size must be at least the total number of slot items
     * across all types, or the write into cvs throws ArrayIndexOutOfBoundsException. For example,
     * two types with 3 and 4 items need a size of 7.
     */
    public static int insertGameItems(int size, ArrayList<GameType> types) {
        int i = 0;
        ContentValues[] cvs = new ContentValues[size];
        for (GameType type : types) {
            for (SlotItem item : type.getSlotItems()) {
                ContentValues v = new ContentValues();
                v.put("_game_type", type.getTag());
                // _priority here is the type's priority, which the tab queries sort by and
                // deleteJackpotGameItems deletes on.
                v.put("_priority", type.getPriority());
                v.put("_sn", item.getSerial());
                v.put("_name", item.getName());
                v.put("_calories", item.getCalories());
                v.put("_price", item.getPrice());
                v.put("_image_url", item.getImageUrl());
                v.put("_category", item.getCategory());
                v.put("_goodies_event_id", type.getGiftId());
                v.put("_event_type", type.getType());
                cvs[i++] = v;
            }
        }
        return GlobalApplication.getAppContext().getContentResolver().bulkInsert(DatabaseContract.GameTable.buildUri(), cvs);
    }

    /**
     * Saves the out-of-stock flag and the jackpot id through one editor, so both keys change
     * together. apply updates memory at once and writes to disk in the background.
     */
    public static void insertJackpotInfo(boolean outOfStock, String jackpotId) {
        getPreference().edit().putBoolean("JACKPOT_OUT_OF_STOCK", outOfStock).putString("JACKPOT_ID", jackpotId).apply();
    }

    /**
     * Returns the default SharedPreferences for the application, which hold the jackpot keys, the
     * update URL and the beacon interval used here.
     */
    public static SharedPreferences getPreference() {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApplication.getAppContext());
    }

    /**
     * The first two digits of the card number pick the stored type label from string resources:
     * 71, 72 and 74 each map to their own label, and any other prefix maps to the "other" label. A
     * null card number leaves both _type and _card_number out of the row. A card number shorter
     * than two characters makes substring throw.
     */
    public static Uri insertEcash(Barcode barcode) {
        String cardNumber = barcode.getCardNumber();
        ContentValues v = new ContentValues();
        if (cardNumber != null) {
            switch (cardNumber.substring(0, 2)) {
                case "71":
                    v.put("_type", GlobalApplication.getAppContext().getString(R.string.fragment_more_e_cash_card_type_product));
                    break;
                case "72":
                    v.put("_type", GlobalApplication.getAppContext().getString(R.string.fragment_more_e_cash_card_type_gift));
                    break;
                case "74":
                    v.put("_type", GlobalApplication.getAppContext().getString(R.string.fragment_more_e_cash_card_type_balance));
                    break;
                default:
                    v.put("_type", GlobalApplication.getAppContext().getString(R.string.fragment_more_e_cash_card_type_other));
                    break;
            }
            v.put("_card_number", cardNumber);
        }
        // Code and balance are stored whether or not a card number exists. updateEcash later finds
        // rows by _card_number to refresh _balance.
        v.put("_code", barcode.getCode());
        v.put("_balance", barcode.getBalance());
        return GlobalApplication.getAppContext().getContentResolver().insert(DatabaseContract.EcashTable.buildUri(), v);
    }

    /**
     * Stores each area's bounding box and distance; queryNecAreaCode later matches a point against
     * these bounds, inclusive on every side.
     */
    public static int insertNecAreas(Area[] areas) {
        ContentValues[] cvs = new ContentValues[areas.length];
        for (int i = 0; i < cvs.length; i++) {
            ContentValues v = new ContentValues();
            v.put("_code", areas[i].getCode());
            v.put("_min_lat", areas[i].getMinLat());
            v.put("_max_lat", areas[i].getMaxLat());
            v.put("_min_lng", areas[i].getMinLng());
            v.put("_max_lng", areas[i].getMaxLng());
            v.put("_distance", areas[i].getDistance());
            cvs[i] = v;
        }
        return GlobalApplication.getAppContext().getContentResolver().bulkInsert(DatabaseContract.NecAreasTable.buildUri(), cvs);
    }

    public static int insertNecBeacons(Beacon[] beacons) {
        ContentValues[] cvs = new ContentValues[beacons.length];
        for (int i = 0; i < cvs.length; i++) {
            ContentValues v = new ContentValues();
            // The UUID is lowercased before it is stored, so lookups by _id against this table
            // only match lowercase strings; getBeaconOfRegions also builds its regions from these
            // values.
            v.put("_id", beacons[i].getUuid().toLowerCase());
            v.put("_major", beacons[i].getMajor());
            v.put("_minor", beacons[i].getMinor());
            v.put("_proximity", beacons[i].getProximity());
            v.put("_store_id", beacons[i].getStoreId());
            v.put("_push", beacons[i].isPush());
            cvs[i] = v;
        }
        return GlobalApplication.getAppContext().getContentResolver().bulkInsert(DatabaseContract.NecBeaconsTable.buildUri(), cvs);
    }

    /**
     * Records when this beacon may trigger again: _time is now plus NEC_PUSH_INTERVAL from
     * preferences, which defaults to 3600000 ms, one hour. Example: now at 1000000 with the
     * default stores 4600000, and shouldSaveBeacon returns false until the clock passes that
     * value.
     */
    public static Uri insertBeaconTimestamp(org.altbeacon.beacon.Beacon beacon) {
        ContentValues v = new ContentValues();
        v.put("_id", String.valueOf(beacon.getId1()));
        v.put("_major", String.valueOf(beacon.getId2()));
        v.put("_minor", String.valueOf(beacon.getId3()));
        v.put("_time", System.currentTimeMillis() + getPreference().getLong("NEC_PUSH_INTERVAL", 3600000L));
        return GlobalApplication.getAppContext().getContentResolver().insert(DatabaseContract.NecBeaconHistoryTable.buildUri(), v);
    }

    /**
     * Records a hold-back deadline for the area 24 hours ahead, 24 * 3600000 = 86400000 ms.
     * shouldSaveArea returns false while the current time is below it.
     */
    public static Uri insertAreaTimestamp(String code) {
        ContentValues v = new ContentValues();
        v.put("_code", code);
        v.put("_time", System.currentTimeMillis() + 24 * 3600000L);
        return GlobalApplication.getAppContext().getContentResolver().insert(DatabaseContract.NecAreaHistoryTable.buildUri(), v);
    }

    /**
     * Maps each store to a row and takes latitude and longitude from its LatLng, so getLatLng must
     * be non-null for every element.
     */
    public static int insertNecStores(NecStoreDetail[] stores) {
        ContentValues[] cvs = new ContentValues[stores.length];
        for (int i = 0; i < cvs.length; i++) {
            ContentValues v = new ContentValues();
            v.put("_id", stores[i].getId());
            v.put("_code", stores[i].getCode());
            v.put("_name", stores[i].getName());
            v.put("_title", stores[i].getTitle());
            v.put("_days_off", stores[i].getDaysOff());
            v.put("_check_in_location", stores[i].getCheckInLocation());
            v.put("_access", stores[i].getAccess());
            v.put("_latitude", stores[i].getLatLng().latitude);
            v.put("_longitude", stores[i].getLatLng().longitude);
            v.put("_postal_code", stores[i].getPostalCode());
            v.put("_county", stores[i].getCounty());
            v.put("_area", stores[i].getArea());
            v.put("_address", stores[i].getAddress());
            v.put("_building", stores[i].getBuilding());
            v.put("_telephone", stores[i].getTelephone());
            v.put("_fax", stores[i].getFax());
            v.put("_email", stores[i].getEmail());
            v.put("_business_hours", stores[i].getBusinessHours());
            v.put("_image_url_raw", stores[i].getImageUrlRaw());
            v.put("_image_url_large", stores[i].getImageUrlLarge());
            v.put("_image_url_medium", stores[i].getImageUrlMedium());
            v.put("_image_url_small", stores[i].getImageUrlSmall());
            v.put("_image_url_thumbnail", stores[i].getImageUrlThumbnail());
            v.put("_has_coupon", stores[i].hasCoupon());
            v.put("_distance", stores[i].getDistance());
            v.put("_favorite", stores[i].isFavorite());
            cvs[i] = v;
        }
        return GlobalApplication.getAppContext().getContentResolver().bulkInsert(DatabaseContract.NecStoreTable.buildUri(), cvs);
    }

    /**
     * Returns the distinct counties ordered by _county_priority, reading the location table
     * straight from the database rather than through the resolver. Rows are copied while
     * moveToPosition succeeds, which fills exactly getCount entries; an empty table gives an empty
     * array.
     */
    public static String[] queryCounties() {
        String[] projection = new String[]{"_county"};
        Cursor c = DatabaseHelper.getInstance(GlobalApplication.getAppContext()).getReadableDatabase().query(true, "location",
                projection, null, null, null, null, "_county_priority ASC", null);
        final String[] tabs = new String[c.getCount()];
        for (int i = 0; c.moveToPosition(i); i++)
            tabs[i] = c.getString(0);
        c.close();
        return tabs;
    }

    /**
     * Follows the same pattern as queryCounties, limited to one county through a bound argument
     * and ordered by _area_priority.
     */
    public static String[] queryAreas(String county) {
        String selection = "_county =?";
        String[] selectionArgs = new String[]{county};
        String[] projection = new String[]{"_area"};
        Cursor c = DatabaseHelper.getInstance(GlobalApplication.getAppContext()).getReadableDatabase().query(true, "location", projection,
                selection, selectionArgs, null, null, "_area_priority ASC", null);
        final String[] tabs = new String[c.getCount()];
        for (int i = 0; c.moveToPosition(i); i++)
            tabs[i] = c.getString(0);
        c.close();
        return tabs;
    }

    /**
     * Returns the stored update URL, or null when none was ever saved.
     */
    public static String queryUpdateUrl() {
        return getPreference().getString("UPDATE_URL", null);
    }

    /**
     * Reads notes ordered by _time ascending and builds each from its id, title and time by column
     * position in PROJECTION. Returns null when the resolver gives no cursor and an empty array
     * when there are no rows. The loop stops early if the cursor ends before the array is full.
     */
    public static My7Note[] queryMy7Notes() {
        final String[] PROJECTION = {"_id", "_title", "_time"};
        Cursor c = GlobalApplication.getAppContext().getContentResolver().query(DatabaseContract.My7NoteTable.buildUri(),
                PROJECTION,
                null,
                null,
                "_time ASC");
        My7Note[] notes = null;
        if (c != null) {
            notes = new My7Note[c.getCount()];
            if (c.moveToFirst()) {
                for (int i = 0; i < notes.length; i++) {
                    notes[i] = new My7Note(c.getInt(0), c.getString(1), c.getLong(2));
                    if (!c.moveToNext())
                        break;
                }
            }
            c.close();
        }
        return notes;
    }

    /**
     * locationFilterSql is used as the whole selection with no arguments, so the caller supplies
     * the entire WHERE clause. Returns the first matching row's coordinates, or null when nothing
     * matches or the cursor is null.
     */
    public static LatLng queryCoordinate(String locationFilterSql) {
        final String[] PROJECTION = new String[]{
                "_latitude",
                "_longitude"
        };
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri locationUri = DatabaseContract.LocationTable.buildUri();
        Cursor cursor = null;
        try {
            cursor = resolver.query(locationUri, PROJECTION, locationFilterSql, null, null);
            if (cursor != null && cursor.moveToFirst())
                return new LatLng(cursor.getDouble(0), cursor.getDouble(1));
            else
                return null;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * The column indexes assume StoreDetailIndexModel.PROJECTION's order, so reordering that projection
     * silently changes every argument. Index 29 is not read, and 28 is passed after 30 and 31.
     * Only the first row whose _name equals the literal is used.
     */
    public static veldedex.seven.model.StoreDetail queryHeadquarter() {
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri storeUri = DatabaseContract.StoreTable.buildUri();
        Cursor cursor = null;
        try {
            cursor = resolver.query(storeUri, StoreDetailIndexModel.PROJECTION, "_name =?", new String[]{"總部"}, null);
            // Arguments follow the constructor's order, not the column order: column 0, then 7 and
            // 8 as doubles, then 1, 4, 5 and 6 as strings, then the flag columns. Each flag is set
            // by comparing the stored integer to 1, so any other value, including 0, becomes
            // false.
            if (cursor != null && cursor.moveToFirst()) {
                return new veldedex.seven.model.StoreDetail(cursor.getString(0),
                        cursor.getDouble(7), cursor.getDouble(8), cursor.getString(1), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getInt(9) == 1, cursor.getInt(10) == 1,
                        cursor.getInt(11) == 1, cursor.getInt(12) == 1, cursor.getInt(13) == 1, cursor.getInt(14) == 1, cursor.getInt(15) == 1,
                        cursor.getInt(16) == 1, cursor.getInt(17) == 1, cursor.getInt(18) == 1, cursor.getInt(19) == 1, cursor.getInt(20) == 1,
                        cursor.getInt(21) == 1, cursor.getInt(22) == 1, cursor.getInt(23) == 1, cursor.getInt(24) == 1, cursor.getInt(25) == 1,
                        cursor.getInt(26) == 1, cursor.getInt(27) == 1, cursor.getInt(30) == 1,
                        cursor.getInt(31) == 1, cursor.getInt(28) == 1);
            } else
                return null;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Loads one store by _id with the same projection and argument order as queryHeadquarter, so
     * both must change together if the projection or the constructor changes. The selection does
     * not check _favorite: any stored store with that id is returned, or null when none exists.
     */
    public static veldedex.seven.model.StoreDetail queryFavoriteStoreById(String storeId) {
        Cursor cursor = null;
        try {
            cursor = GlobalApplication.getAppContext().getContentResolver().query(
                    DatabaseContract.StoreTable.buildUri(),
                    StoreDetailIndexModel.PROJECTION,
                    "_id =?",
                    new String[]{storeId},
                    null
            );
            if (cursor != null && cursor.moveToFirst()) {
                return new veldedex.seven.model.StoreDetail(
                        cursor.getString(0), cursor.getDouble(7), cursor.getDouble(8), cursor.getString(1), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getInt(9) == 1, cursor.getInt(10) == 1, cursor.getInt(11) == 1, cursor.getInt(12) == 1, cursor.getInt(13) == 1, cursor.getInt(14) == 1, cursor.getInt(15) == 1,
                        cursor.getInt(16) == 1, cursor.getInt(17) == 1, cursor.getInt(18) == 1, cursor.getInt(19) == 1, cursor.getInt(20) == 1, cursor.getInt(21) == 1, cursor.getInt(22) == 1,
                        cursor.getInt(23) == 1, cursor.getInt(24) == 1, cursor.getInt(25) == 1, cursor.getInt(26) == 1, cursor.getInt(27) == 1, cursor.getInt(30) == 1, cursor.getInt(31) == 1,
                        cursor.getInt(28) == 1);
            } else
                return null;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Returns the ids of stores whose _favorite equals 1. It returns null rather than an empty
     * array when there are none or the cursor is null, and closes the cursor on both branches.
     */
    public static String[] queryFavoriteStoresId() {
        final String[] PROJECTION = {"_id"};
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri storeUri = DatabaseContract.StoreTable.buildUri();
        Cursor cursor = resolver.query(
                storeUri,
                PROJECTION,
                "_favorite =?",
                new String[]{"1"},
                null
        );
        String[] ids = null;
        if (cursor != null && cursor.getCount() > 0) {
            ids = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToPosition(i); i++)
                ids[i] = cursor.getString(0);
            cursor.close();
        } else if (cursor != null)
            cursor.close();
        return ids;
    }

    /**
     * Works the same way as queryFavoriteStoresId but returns _name values, again null when no
     * store is marked favorite.
     */
    public static String[] queryFavoriteStoresName() {
        final String[] PROJECTION = {"_name"};
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri storeUri = DatabaseContract.StoreTable.buildUri();
        Cursor cursor = resolver.query(
                storeUri,
                PROJECTION,
                "_favorite =?",
                new String[]{"1"},
                null
        );
        String[] ids = null;
        if (cursor != null && cursor.getCount() > 0) {
            ids = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToPosition(i); i++)
                ids[i] = cursor.getString(0);
            cursor.close();
        } else if (cursor != null)
            cursor.close();
        return ids;
    }

    /**
     * Picks one promote banner for the profile screen. If the top _likes value belongs to a single
     * row, it returns the best-priority banner of that row's pma; otherwise it returns the
     * best-priority banner in the whole table.
     */
    public static My7ProfileFragment.Banner queryPma() {
        final SQLiteDatabase db = DatabaseHelper.getInstance(GlobalApplication.getAppContext()).getReadableDatabase();
        Cursor cursor = null;
        try {
            // Query the most liked pma number.
            cursor = db.rawQuery(
                    "SELECT _pma FROM promote WHERE _likes = (SELECT max(_likes) FROM promote)",
                    null
            );
            // If exactly one pma is the most liked.
            if (cursor.getCount() == 1) {
                // getCount counts promote rows tied at the maximum, not distinct pma values, so
                // two rows of one pma that share the top count also go to the else branch. The
                // first cursor is closed before cursor is reassigned, and finally closes whichever
                // cursor is current.
                if (cursor.moveToFirst()) {
                    final String pma = cursor.getString(0);
                    cursor.close();
                    // Query the banner of the pma with the highest priority.
                    cursor = db.rawQuery(
                            "SELECT _id, _image_url, min(_priority) FROM (SELECT * FROM promote WHERE _pma=?)",
                            new String[]{pma}
                    );
                }
                // SQLite fills the bare _id and _image_url columns from the row that holds
                // min(_priority), so the lowest priority number wins. Example: rows with
                // priorities 3 and 1 return the row with 1.
                if (cursor.moveToFirst())
                    return new My7ProfileFragment.Banner(cursor.getLong(0), cursor.getString(1));
                else
                    return null;
            } else {
                // An empty table, where max is NULL and no row matches, or a tie at the top both
                // reach this branch. The first cursor is closed before the new query replaces it.
                cursor.close();
                // Query the banner with the highest priority.
                cursor = db.rawQuery(
                        "SELECT _id, _image_url, min(_priority) FROM promote",
                        null
                );
                // With no GROUP BY, the aggregate yields a single row even over an empty table, so
                // moveToFirst succeeds there too.
                if (cursor.moveToFirst())
                    return new My7ProfileFragment.Banner(cursor.getLong(0), cursor.getString(1));
                else
                    return null;
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Returns distinct _game_type values from game_items ordered by _priority ascending, reading
     * the database directly; an empty table gives an empty array.
     */
    public static String[] queryGameTabList() {
        final Cursor cursor = DatabaseHelper.getInstance(GlobalApplication.getAppContext()).getReadableDatabase().query(
                true,
                "game_items",
                new String[]{"_game_type"},
                null,
                null,
                null,
                null,
                "_priority ASC",
                null
        );
        final String[] tabs = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToPosition(i); i++)
            tabs[i] = cursor.getString(0);
        cursor.close();
        return tabs;
    }

    /**
     * Works like queryGameTabList but is distinct over the type, event type and goodies id
     * together, so one tag with two event types yields two entries. Each GameType is built from
     * those three columns in projection order.
     */
    public static GameType[] queryGameTabTypeList() {
        final Cursor cursor = DatabaseHelper.getInstance(GlobalApplication.getAppContext()).getReadableDatabase().query(
                true,
                "game_items",
                new String[]{"_game_type", "_event_type", "_goodies_event_id"},
                null,
                null,
                null,
                null,
                "_priority ASC",
                null
        );
        final GameType[] types = new GameType[cursor.getCount()];
        Log.e("testing", "cursor size: " + cursor.getCount());
        for (int i = 0; cursor.moveToPosition(i); i++) {
            types[i] = new GameType(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
        return types;
    }

    /**
     * Returns one request per stored ecash row with its card number and code. Returns null when
     * the table is empty or the cursor is null, so callers get null rather than an empty array.
     */
    public static EcashRequest[] queryEcash() {
        final String[] PROJECTION = new String[]{"_card_number", "_code"};
        final Context applicationContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = applicationContext.getContentResolver();
        final Uri ecashUri = DatabaseContract.EcashTable.buildUri();
        Cursor cursor = null;
        try {
            cursor = resolver.query(ecashUri, PROJECTION, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                EcashRequest[] requests = new EcashRequest[cursor.getCount()];
                for (int i = 0; cursor.moveToPosition(i); i++)
                    requests[i] = new EcashRequest(cursor.getString(0), cursor.getString(1));
                return requests;
            } else
                return null;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Finds the first area whose stored box contains the point, with bounds inclusive on all four
     * sides. Example: latitude 25.0 and longitude 121.5 match an area spanning latitude 24.9 to
     * 25.1 and longitude 121.4 to 121.6. Returns null when no area contains the point.
     */
    public static String queryNecAreaCode(double latitude, double longitude) {
        final String selection = "_min_lat <=?" +
                "AND _max_lat >=?" +
                "AND _min_lng <=?" +
                "AND _max_lng >=? ";
        final String[] selectionArgs = new String[]{String.valueOf(latitude), String.valueOf(latitude), String.valueOf(longitude), String.valueOf(longitude)};
        final String[] PROJECTION = new String[]{"_code"};
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri locationUri = DatabaseContract.NecAreasTable.buildUri();
        Cursor cursor = null;
        try {
            cursor = resolver.query(locationUri, PROJECTION, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToNext())
                return cursor.getString(0);
            else
                return null;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Sets _likes on the promote row whose _id matches, the key written by insertPromoteBanners,
     * and returns the number of rows changed. queryPma ranks banners by this column.
     */
    public static int updateLikes(long id, int likes) {
        ContentValues values = new ContentValues();
        values.put("_likes", likes);
        return GlobalApplication.getAppContext().getContentResolver().update(DatabaseContract.PromoteTable.buildUri(), values, "_id =?", new String[]{String.valueOf(id)});
    }

    /**
     * Always clears _favorite for the given store id, whatever its current value; updateFavorite
     * can set either value.
     */
    public static int updateStore(String id) {
        final ContentValues values = new ContentValues();
        values.put("_favorite", false);
        return GlobalApplication.getAppContext().getContentResolver().update(DatabaseContract.StoreTable.buildUri(),
                values,
                "_id =?",
                new String[]{id});
    }

    /**
     * Returns the number of rows changed, which is 0 when no store has that id.
     */
    public static int updateFavorite(String id, boolean favorite) {
        final ContentValues values = new ContentValues();
        values.put("_favorite", favorite);
        return GlobalApplication.getAppContext().getContentResolver().update(DatabaseContract.StoreTable.buildUri(),
                values,
                "_id =?",
                new String[]{id});
    }

    /**
     * Builds one update per ecash info that sets _balance on rows whose _card_number matches, and
     * applies them as one batch under the authority from string resources. Any exception from
     * applyBatch is printed and null is returned, so callers must handle a null result.
     */
    public static ContentProviderResult[] updateEcash(EcashInfo[] ecashInfo) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>(ecashInfo.length);
        for (EcashInfo info : ecashInfo) {
            operations.add(ContentProviderOperation.newUpdate(DatabaseContract.EcashTable.buildUri())
                    .withSelection("_card_number =?", new String[]{info.getCardNumber()})
                    .withValue("_balance", info.getBalance())
                    .build());
        }
        ContentProviderResult[] updateResults = null;
        try {
            updateResults = GlobalApplication.getAppContext().getContentResolver().applyBatch(GlobalApplication.getAppContext().getString(R.string.content_authority), operations);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateResults;
    }

    /**
     * Removes every home banner row; insertHomeBanners or insertDummyHomeBanners can refill the
     * table afterwards.
     */
    public static int deleteHomeBanners() {
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.HomeTable.buildUri(), null, null);
    }

    /**
     * The cutoff is local midnight at the start of today, so only banners whose _end_date falls
     * before today are removed. Example: at 15:30, a banner that ended yesterday at 23:59 is
     * deleted, while one that ends today at 09:00 stays.
     */
    public static int deleteExpiredPromoteBanners() {
        Calendar c = Calendar.getInstance();
        // Resetting hour, minute and second here, and millisecond on the next line, aligns the
        // cutoff exactly with midnight; without the millisecond reset the cutoff would carry the
        // current milliseconds.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.PromoteTable.buildUri(),
                "_end_date <?",
                new String[]{String.valueOf(c.getTimeInMillis())});
    }

    /**
     * Clears the whole promote table, unlike deleteExpiredPromoteBanners, which keeps current
     * rows.
     */
    public static int deletePromoteBanners() {
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.PromoteTable.buildUri(), null, null);
    }

    /**
     * Clears the whole location table, after which queryCounties and queryAreas return empty
     * arrays.
     */
    public static int deleteLocations() {
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.LocationTable.buildUri(), null, null);
    }

    /**
     * Removes all stores, including those marked favorite.
     */
    public static int deleteStores() {
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.StoreTable.buildUri(), null, null);
    }

    /**
     * Removes all goodies rows, whatever their expiry.
     */
    public static int deleteGoodies() {
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.GoodiesTable.buildUri(), null, null);
    }

    /**
     * Applies the same local-midnight cutoff as deleteExpiredPromoteBanners to _expire_date;
     * insertJackpot already refuses periods that ended before the insert time.
     */
    public static int deleteExpiredGoodies() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.GoodiesTable.buildUri(),
                "_expire_date <?",
                new String[]{String.valueOf(c.getTimeInMillis())});
    }

    /**
     * Deletes the note with this _id, the id that queryMy7Notes puts into each My7Note; returns 0
     * if none matched.
     */
    public static int deleteMy7NoteById(int id) {
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.My7NoteTable.buildUri(),
                "_id =?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every preorder row with exactly this name, so rows that share a name are removed
     * together.
     */
    public static int deletePreorderByName(String name) {
        return GlobalApplication.getAppContext().getContentResolver().delete(
                DatabaseContract.PreorderTable.buildUri(),
                "_name =?",
                new String[]{name}
        );
    }

    /**
     * Removes preorders whose _expire_date is before local midnight today and keeps those that
     * expire later today.
     */
    public static int deleteExpiredPreorders() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.PreorderTable.buildUri(),
                "_expire_date <?",
                new String[]{String.valueOf(c.getTimeInMillis())});
    }

    /**
     * Clears all game items, which removes every tab that queryGameTabList would list.
     */
    public static int deleteGameItems() {
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.GameTable.buildUri(),
                null,
                null
        );
    }

    /**
     * Deletes only the game rows whose _priority is 1, the type priority that insertGameItems
     * copies onto each item; rows of other types stay.
     */
    public static int deleteJackpotGameItems() {
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.GameTable.buildUri(),
                "_priority =?",
                new String[]{String.valueOf(1)});
    }

    /**
     * Deletes the ecash row with this _id and returns the number of rows removed.
     */
    public static int deleteEcashById(long id) {
        return GlobalApplication.getAppContext().getContentResolver().delete(DatabaseContract.EcashTable.buildUri(),
                "_id =?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Clears the whole store table behind NecStoreTable.
     */
    public static int deleteNecStores() {
        return GlobalApplication.getAppContext().getContentResolver().delete(
                DatabaseContract.NecStoreTable.buildUri(),
                null,
                null
        );
    }

    /**
     * Clearing beacon history removes every pending deadline, so afterwards shouldSaveBeacon
     * returns true for each beacon, provided the resolver returns a cursor.
     */
    public static int deleteBeaconHistory() {
        ContentResolver resolver = GlobalApplication.getAppContext().getContentResolver();
        Uri deleteUri = DatabaseContract.NecBeaconHistoryTable.buildUri();
        return resolver.delete(deleteUri, null, null);
    }

    /**
     * Returns true only when no history row for this uuid, major and minor has a _time still in
     * the future. A null cursor yields false, so a failed query does not allow a save. Example: a
     * stored time of 4600000 checked at 2000000 gives false, and at 5000000 gives true.
     */
    public static boolean shouldSaveBeacon(String uuid, String major, String minor) {
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri beaconHistoryUri = DatabaseContract.NecBeaconHistoryTable.buildUri();
        Cursor cursor = null;
        try {
            cursor = resolver.query(beaconHistoryUri,
                    new String[]{"_time"},
                    "_id =?" +
                            "AND _major =?" +
                            "AND _minor =?" +
                            "AND _time >?",
                    new String[]{uuid, major, minor, String.valueOf(System.currentTimeMillis())}, null);
            return cursor != null && cursor.getCount() == 0;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Looks up the store id for a detected beacon by its three identifiers in string form. Stored
     * _id values were lowercased in insertNecBeacons, so a match needs the first identifier's
     * string to be lowercase too. Returns null when no row matches.
     */
    public static String getBeaconStoreId(org.altbeacon.beacon.Beacon beacon) {
        final Context appContext = GlobalApplication.getAppContext();
        final ContentResolver resolver = appContext.getContentResolver();
        final Uri beaconUri = DatabaseContract.NecBeaconsTable.buildUri();
        Cursor cursor = null;
        try {
            cursor = resolver.query(beaconUri,
                    new String[]{"_store_id"},
                    "_id =?" +
                            "AND _major =?" +
                            "AND _minor =?",
                    new String[]{beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString()},
                    null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
            else
                return null;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Returns true when the area has no history row whose _time is still ahead of now. Returns
     * false while a deadline set by insertAreaTimestamp is pending, or when the cursor is null.
     */
    public static boolean shouldSaveArea(String areaCode) {
        Cursor cursor = null;
        try {
            cursor = GlobalApplication.getAppContext().getContentResolver().query(DatabaseContract.NecAreaHistoryTable.buildUri(),
                    new String[]{"_time"},
                    "_code =?" +
                            "AND _time >?",
                    new String[]{areaCode, String.valueOf(System.currentTimeMillis())}, null);
            return cursor != null && cursor.getCount() == 0;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Builds one Region per distinct beacon UUID, using the UUID string as the region's unique id
     * and leaving major and minor null so any value matches. Any exception, including a UUID that
     * Identifier.parse rejects, is printed, and null is returned instead of a partial list.
     */
    public static List<Region> getBeaconOfRegions() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(GlobalApplication.getAppContext()).getReadableDatabase();
            cursor = db.query(
                    true,
                    "nec_beacons",
                    new String[]{"_id"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            // The list is sized from getCount and then filled by moveToNext, which starts from
            // before the first row.
            List<Region> regions = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext())
                regions.add(new Region(cursor.getString(0), Identifier.parse(cursor.getString(0)), null, null));
            return regions;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }
}
