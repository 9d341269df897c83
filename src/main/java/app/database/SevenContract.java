/*
 * Holds the local SQLite schema as text: each nested class returns the CREATE TABLE statement for
 * one table, and some also return a DROP statement, a column-name array or a content URI. No SQL
 * runs here; callers execute these strings and read rows back by the matching column names. The
 * only shared value is baseUri, which each getContentUri method extends by one path segment.
 * Because every create uses IF NOT EXISTS, running it against a database that already has the
 * table leaves the old schema in place, so a changed column list only takes effect after that
 * table is dropped first.
 */
package app.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class SevenContract {

    public static final Uri baseUri = Uri.parse("content://veldedex.seven.provider");

    // beacon coupon table
    public static class CouponTable{
        /**
         * beacon_coupon has nine required text columns and no primary key, so identical rows can
         * be inserted more than once, and an insert that leaves out any of the nine fails the NOT
         * NULL constraint.
         */
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS beacon_coupon ("
                    + "_sn_no" + " TEXT NOT NULL,"
                    + "_coupon_id" + " TEXT NOT NULL,"
                    + "_notifi_message" + " TEXT NOT NULL,"
                    + "coupon_name" + " TEXT NOT NULL,"
                    + "_coupon_action_date_s" + " TEXT NOT NULL,"
                    + "_coupon_action_date_e" + " TEXT NOT NULL,"
                    + "_coupon_description" + " TEXT NOT NULL,"
                    + "_coupon_alert_condition" + " TEXT NOT NULL,"
                    + "_coupon_more_url" + " TEXT NOT NULL"
                    + ")";
            return createTable;
        }
        /**
         * Same nine names in the same order as the CREATE statement, so a query using this array
         * as its projection returns cursor indexes 0 to 8 in that order; for example, index 4 is
         * _coupon_action_date_s.
         */
        public static final String[] couponColumns = {
                "_sn_no",
                "_coupon_id",
                "_notifi_message",
                "coupon_name",
                "_coupon_action_date_s",
                "_coupon_action_date_e",
                "_coupon_description",
                "_coupon_alert_condition",
                "_coupon_more_url"
        };
    }

    // beacon list table
    public static class BeaconListTable {
        /**
         * beacon_list has no key either, and all eight columns, including major, minor and UUID,
         * are TEXT, so sorting or comparing them is done as strings: "10" sorts before "9".
         */
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS beacon_list ("
                    + "_sn" + " TEXT NOT NULL,"
                    + "_group_id" + " TEXT NOT NULL,"
                    + "_store_id" + " TEXT NOT NULL,"
                    + "_beacon_major" + " TEXT NOT NULL,"
                    + "_beacon_minor" + " TEXT NOT NULL,"
                    + "_beacon_uuid" + " TEXT NOT NULL,"
                    + "_beacon_status" + " TEXT NOT NULL,"
                    + "_beacon_last_update_time" + " TEXT NOT NULL"
                    + ")";
            return createTable;
        }

        /**
         * Mirrors the eight beacon_list columns in CREATE order, for use as a query projection.
         */
        public static final String[] beaconListColumns = {
                "_sn",
                "_group_id",
                "_store_id",
                "_beacon_major",
                "_beacon_minor",
                "_beacon_uuid",
                "_beacon_status",
                "_beacon_last_update_time"
        };
    }

    // beacon config table
    public static class BeaconConfigTable {
        /**
         * Times and the push spend value are kept as TEXT, so any arithmetic or time comparison on
         * them needs a conversion after reading.
         */
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS beacon_config ("
                    + "_group_id" + " TEXT NOT NULL,"
                    + "_push_time_spend" + " TEXT NOT NULL,"
                    + "_suspend_push_start_time" + " TEXT NOT NULL,"
                    + "_suspend_push_end_time" + " TEXT NOT NULL,"
                    + "_coupon_picture_url" + " TEXT NOT NULL"
                    + ")";
            return createTable;
        }

        /**
         * The five beacon_config names in CREATE order.
         */
        public static final String[] beaconConfigColumns = {
                "_group_id",
                "_push_time_spend",
                "_suspend_push_start_time",
                "_suspend_push_end_time",
                "_coupon_picture_url"
        };
    }

    /**
     * Implementing BaseColumns brings in the inherited constants _ID ("_id") and _COUNT, which the
     * statements below use as the key column name.
     */
    public static class NecStoreTable implements BaseColumns {
        public static String createTable() {
            // _ID is a TEXT primary key here, so it is not the SQLite rowid alias; inserting a
            // second row with the same _id fails with a constraint error unless the insert uses a
            // conflict strategy such as replace. FLOAT columns take REAL affinity and BOOLEAN
            // columns take numeric affinity, so flags given as ints are stored as 0 or 1.
            String createTable = "CREATE TABLE IF NOT EXISTS nec_stores ("
                    + _ID + " TEXT PRIMARY KEY UNIQUE NOT NULL,"
                    + "_code" + " TEXT NOT NULL,"
                    + "_name" + " TEXT NOT NULL,"
                    + "_title" + " TEXT NOT NULL,"
                    + "_days_off" + " TEXT NOT NULL,"
                    + "_check_in_location" + " TEXT NOT NULL,"
                    + "_access" + " TEXT NOT NULL,"
                    + "_latitude" + " FLOAT NOT NULL,"
                    + "_longitude" + " FLOAT NOT NULL,"
                    + "_postal_code" + " TEXT NOT NULL,"
                    + "_county" + " TEXT NOT NULL,"
                    + "_area" + " TEXT NOT NULL,"
                    + "_address" + " TEXT NOT NULL,"
                    + "_building" + " TEXT NOT NULL,"
                    + "_telephone" + " TEXT NOT NULL,"
                    + "_fax" + " TEXT NOT NULL,"
                    + "_email" + " TEXT NOT NULL,"
                    + "_business_hours" + " TEXT NOT NULL,"
                    + "_image_url_raw" + " TEXT NOT NULL,"
                    + "_image_url_large" + " TEXT NOT NULL,"
                    + "_image_url_medium" + " TEXT NOT NULL,"
                    + "_image_url_small" + " TEXT NOT NULL,"
                    + "_image_url_thumbnail" + " TEXT NOT NULL,"
                    + "_has_coupon" + " BOOLEAN NOT NULL,"
                    + "_distance" + " FLOAT NOT NULL,"
                    + "_favorite" + " BOOLEAN NOT NULL"
                    + ")";
            return createTable;
        }

        /**
         * Calling this and then createTable rebuilds nec_stores empty with the current column
         * list; only this table is dropped.
         */
        public static String dropTable() {
            String dropTable = "DROP TABLE IF EXISTS nec_stores";
            return dropTable;
        }
    }

    // beacon出現歷史 table
    public static class NecBeaconHistoryTable implements BaseColumns {
        /**
         * nec_beacon_history has no key, so each insert adds a row even when _id, _major and
         * _minor repeat; _time is INTEGER, so ordering by it is numeric.
         */
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS nec_beacon_history ("
                    + _ID + " TEXT NOT NULL,"
                    + "_major" + " TEXT NOT NULL,"
                    + "_minor" + " TEXT NOT NULL,"
                    + "_time" + " INTEGER NOT NULL"
                    + ")";
            return createTable;
        }

        /**
         * Removes only the beacon history, leaving the other nec_ tables intact.
         */
        public static String dropTable() {
            String dropTable = "DROP TABLE IF EXISTS nec_beacon_history";
            return dropTable;
        }
    }

    // 市區出現歷史 table
    public static class NecAreaHistoryTable implements BaseColumns {
        /**
         * _code is the primary key, so each code has at most one row, and recording a code again
         * needs an update or replace rather than a plain insert. BaseColumns is implemented but
         * _ID is not used, so besides these two columns rows have only the implicit rowid.
         */
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS nec_area_history ("
                    + "_code" + " TEXT PRIMARY KEY UNIQUE NOT NULL,"
                    + "_time" + " INTEGER NOT NULL"
                    + ")";
            return createTable;
        }

        /**
         * Drops nec_area_history; createTable must run afterwards before the table can be used
         * again.
         */
        public static String dropTable() {
            String dropTable = "DROP TABLE IF EXISTS nec_area_history";
            return dropTable;
        }
    }

    // stores的 beacon table
    public static class NecBeaconTable implements BaseColumns {
        /**
         * nec_beacons has no key, so the same _major/_minor pair can be stored for several
         * _store_id values or duplicated outright; _push is a 0/1 flag by numeric affinity.
         */
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS nec_beacons ("
                    + _ID + " TEXT NOT NULL,"
                    + "_major" + " TEXT NOT NULL,"
                    + "_minor" + " TEXT NOT NULL,"
                    + "_proximity" + " TEXT NOT NULL,"
                    + "_store_id" + " TEXT NOT NULL,"
                    + "_push" + " BOOLEAN NOT NULL"
                    + ")";
            return createTable;
        }

        /**
         * Drops only nec_beacons.
         */
        public static String dropTable() {
            String dropTable = "DROP TABLE IF EXISTS nec_beacons";
            return dropTable;
        }
    }

    // 市,區 table
    public static class NecAreaTable implements BaseColumns {
        /**
         * Rows are keyed by _code with four REAL bounds and a distance; the schema does not check
         * that each _min value is below its matching _max, so whatever writes these rows has to
         * keep that order.
         */
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS nec_areas ("
                    + "_code" + " TEXT PRIMARY KEY UNIQUE NOT NULL,"
                    + "_min_lat" + " FLOAT NOT NULL,"
                    + "_max_lat" + " FLOAT NOT NULL,"
                    + "_min_lng" + " FLOAT NOT NULL,"
                    + "_max_lng" + " FLOAT NOT NULL,"
                    + "_distance" + " FLOAT NOT NULL"
                    + ")";
            return createTable;
        }

        /**
         * Drops only nec_areas.
         */
        public static String dropTable() {
            String dropTable = "DROP TABLE IF EXISTS nec_areas";
            return dropTable;
        }
    }

    // 遊戲化 table
    public static class GameItemTable implements BaseColumns {
        /**
         * INTEGER PRIMARY KEY AUTOINCREMENT makes _id the rowid alias and stops SQLite from
         * reusing the id of a deleted row, so new ids only grow. _event_type and _goodies_event_id
         * are the only nullable columns; every other column except the generated _id must be
         * supplied on insert.
         */
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS game_items ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,"
                    + "_game_type" + " TEXT NOT NULL,"
                    + "_priority" + " INTEGER NOT NULL,"
                    + "_sn" + " TEXT NOT NULL,"
                    + "_name" + " TEXT NOT NULL,"
                    + "_calories" + " INTEGER NOT NULL,"
                    + "_price" + " INTEGER NOT NULL,"
                    + "_image_url" + " TEXT NOT NULL,"
                    + "_category" + " INTEGER NOT NULL,"
                    + "_event_type" + " TEXT,"
                    + "_goodies_event_id" + " TEXT"
                    + ")";
            return createTable;
        }

        /**
         * Leaves out _id and lists _goodies_event_id before _event_type, the reverse of the CREATE
         * order, so in a cursor from this projection index 8 is _goodies_event_id and index 9 is
         * _event_type.
         */
        public static final String[] gameItemColumns = {
                "_game_type",
                "_priority",
                "_sn",
                "_name",
                "_calories",
                "_price",
                "_image_url",
                "_category",
                "_goodies_event_id",
                "_event_type"
        };
    }

    /**
     * _code is UNIQUE, so several rows may share a _card_number but not a _code; inserting a code
     * that already exists fails the constraint, while _id grows automatically.
     */
    public static class EcashTable implements BaseColumns {
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS ecash ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,"
                    + "_type" + " TEXT NOT NULL,"
                    + "_card_number" + " TEXT NOT NULL,"
                    + "_code" + " TEXT UNIQUE NOT NULL,"
                    + "_balance" + " INTEGER NOT NULL"
                    + ")";
            return createTable;
        }

        public static Uri getContentUri() {
            return baseUri.buildUpon().appendPath("ecash").build();
        }
    }

    /**
     * my7note keeps an auto-increasing id, a required title and an INTEGER _time that sorts
     * numerically.
     */
    public static class NoteTable implements BaseColumns {
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS my7note ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,"
                    + "_title" + " TEXT NOT NULL,"
                    + "_time" + " INTEGER NOT NULL"
                    + ")";
            return createTable;
        }
    }

    /**
     * Preorder rows hold expiry, delivery type and price as INTEGER and _is_wine as a 0/1 flag.
     */
    public static class PreorderTable implements BaseColumns {
        public static String createTable() {
            // _barcode is UNIQUE, so a second preorder with the same barcode is rejected on
            // insert, while the preorder, ibon and item numbers may repeat.
            String createTable = "CREATE TABLE IF NOT EXISTS preorder ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,"
                    + "_category" + " TEXT NOT NULL,"
                    + "_preorder_number" + " TEXT NOT NULL,"
                    + "_ibon_number" + " TEXT NOT NULL,"
                    + "_item_number" + " TEXT NOT NULL,"
                    + "_name" + " TEXT NOT NULL,"
                    + "_expire_date" + " INTEGER NOT NULL,"
                    + "_delivery_type" + " INTEGER NOT NULL,"
                    + "_price" + " INTEGER NOT NULL,"
                    + "_barcode " + " TEXT UNIQUE NOT NULL,"
                    + "_is_wine" + " BOOLEAN NOT NULL,"
                    + "_image_url" + " TEXT NOT NULL"
                    + ")";
            return createTable;
        }
    }

    /**
     * Goodies rows track _stock and _drawed as INTEGER counts and carry both a validity date and
     * an expiry date as INTEGER.
     */
    public static class GoodiesTable implements BaseColumns {
        public static String createTable() {
            // _barcode is UNIQUE, so each barcode can be stored once; _barcode_format is an
            // INTEGER code kept beside it.
            String createTable = "CREATE TABLE IF NOT EXISTS goodies ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,"
                    + "_name" + " TEXT NOT NULL,"
                    + "_stock" + " INTEGER NOT NULL,"
                    + "_drawed" + " INTEGER NOT NULL,"
                    + "_valid_date" + " INTEGER NOT NULL,"
                    + "_expire_date" + " INTEGER NOT NULL,"
                    + "_image_url" + " TEXT NOT NULL,"
                    + "_barcode" + " TEXT UNIQUE NOT NULL,"
                    + "_barcode_format" + " INTEGER NOT NULL"
                    + ")";
            return createTable;
        }

        public static Uri getContentUri() {
            return baseUri.buildUpon().appendPath("goodies").build();
        }
    }

    /**
     * store uses a TEXT _id primary key, so, as with nec_stores, a repeated id fails unless the
     * insert replaces the row.
     */
    public static class StoreTable implements BaseColumns {
        public static String createTable() {
            // _coffee_delivery_time is the only nullable column; every other service column is a
            // required BOOLEAN stored as 0 or 1. The last three have DEFAULT FALSE, so an insert
            // that omits them still satisfies NOT NULL.
            String createTable = "CREATE TABLE IF NOT EXISTS store ("
                    + _ID + " TEXT PRIMARY KEY UNIQUE NOT NULL,"
                    + "_name" + " TEXT NOT NULL,"
                    + "_county" + " TEXT NOT NULL,"
                    + "_area" + " TEXT NOT NULL,"
                    + "_address" + " TEXT NOT NULL,"
                    + "_dial_code" + " TEXT NOT NULL,"
                    + "_telephone" + " TEXT NOT NULL,"
                    + "_latitude" + " REAL NOT NULL,"
                    + "_longitude" + " REAL NOT NULL,"
                    + "_parking" + " BOOLEAN NOT NULL,"
                    + "_restroom" + " BOOLEAN NOT NULL,"
                    + "_atm" + " BOOLEAN NOT NULL,"
                    + "_wifi" + " BOOLEAN NOT NULL,"
                    + "_city_cafe" + " BOOLEAN NOT NULL,"
                    + "_ice_cream" + " BOOLEAN NOT NULL,"
                    + "_dining_place" + " BOOLEAN NOT NULL,"
                    + "_coffee_delivery" + " BOOLEAN NOT NULL,"
                    + "_open_store" + " BOOLEAN NOT NULL,"
                    + "_hotdog_bar" + " BOOLEAN NOT NULL,"
                    + "_fruit" + " BOOLEAN NOT NULL,"
                    + "_health_station" + " BOOLEAN NOT NULL,"
                    + "_organic" + " BOOLEAN NOT NULL,"
                    + "_corn" + " BOOLEAN NOT NULL,"
                    + "_union_pay" + " BOOLEAN NOT NULL,"
                    + "_ibon" + " BOOLEAN NOT NULL,"
                    + "_tea" + " BOOLEAN NOT NULL,"
                    + "_sweetpotato" + " BOOLEAN NOT NULL,"
                    + "_favorite" + " BOOLEAN NOT NULL,"
                    + "_coffee_delivery_time" + " TEXT,"           //NULLABLE
                    + "_starbucks" + " BOOLEAN NOT NULL,"
                    + "_zo_name" + " TEXT NOT NULL,"
                    + "_do_name" + " TEXT NOT NULL,"
                    + "_zip" + " TEXT NOT NULL,"
                    + "_fax" + " TEXT NOT NULL,"
                    + "_city" + " TEXT NOT NULL,"
                    + "_town" + " TEXT NOT NULL,"
                    + "_organicshops" + " BOOLEAN NOT NULL,"
                    + "_openpoint_children_reading_room" + " BOOLEAN NOT NULL,"
                    + "_steamed_oden" + " BOOLEAN NOT NULL,"
                    + "_ec" + " BOOLEAN NOT NULL,"
                    + "_kseren" + " BOOLEAN NOT NULL,"
                    + "_21togo" + " BOOLEAN NOT NULL,"
                    + "_bakery" + " BOOLEAN NOT NULL,"
                    + "_makeup" + " BOOLEAN NOT NULL,"
                    + "_mister_donuts" + " BOOLEAN NOT NULL,"
                    + "_specialty_coffee" + " BOOLEAN NOT NULL,"
                    + "_jp_711" + " BOOLEAN NOT NULL,"
                    + "_internation_counter" + " BOOLEAN NOT NULL,"
                    + "_food_delivery" + " BOOLEAN NOT NULL,"
                    + "_vegetable" + " BOOLEAN NOT NULL,"
                    + "_panini" + " BOOLEAN NOT NULL,"
                    + "_permierselection" + " BOOLEAN NOT NULL,"
                    + "_eccold" + " BOOLEAN NOT NULL,"
                    + "_cafe_reserve" + " BOOLEAN NOT NULL,"
                    + "_books" + " BOOLEAN NOT NULL,"
                    + "_candy_house" + " BOOLEAN NOT NULL,"
                    + "_nitro_cafe" + " BOOLEAN NOT NULL,"
                    + "_draft_beer" + " BOOLEAN NOT NULL,"
                    + "_pet" + " BOOLEAN NOT NULL,"
                    + "_cold_stone" + " BOOLEAN NOT NULL,"
                    + "_dessert_counter" + " BOOLEAN NOT NULL,"
                    // The older screens' services (cafe map, favourite store, StoreDetailIndexModel)
                    + "_slupree" + " BOOLEAN NOT NULL DEFAULT FALSE,"
                    + "_mister_donut" + " BOOLEAN NOT NULL DEFAULT FALSE,"
                    + "_muji" + " BOOLEAN NOT NULL DEFAULT FALSE"
                    + ")";
            return createTable;
        }

        public static Uri getContentUri() {
            return baseUri.buildUpon().appendPath("store").build();
        }
    }

    /**
     * location uses INTEGER PRIMARY KEY without AUTOINCREMENT, so _id is the rowid alias: a caller
     * may supply it, and if omitted SQLite picks one above the current largest, which can reuse
     * the id of a deleted highest row.
     */
    public static class LocationTable implements BaseColumns {
        public static String createTable() {
            // The county and area priority columns are INTEGER, so ordering by them is numeric,
            // while _county and _area hold the names as text.
            String createTable = "CREATE TABLE IF NOT EXISTS location ("
                    + _ID + " INTEGER PRIMARY KEY UNIQUE NOT NULL,"
                    + "_county" + " TEXT NOT NULL,"
                    + "_county_priority" + " INTEGER NOT NULL,"
                    + "_area" + " TEXT NOT NULL,"
                    + "_area_priority" + " INTEGER NOT NULL,"
                    + "_latitude" + " FLOAT NOT NULL,"
                    + "_longitude" + " FLOAT NOT NULL"
                    + ")";
            return createTable;
        }

        public static Uri getContentUri() {
            return baseUri.buildUpon().appendPath("location").build();
        }
    }

    /**
     * Extends HomeTable and so inherits _ID and getContentUri; its own static createTable hides
     * HomeTable.createTable, so PromoteTable.createTable() returns the promote statement while
     * PromoteTable.getContentUri() returns the home URI.
     */
    public static class PromoteTable extends HomeTable {
        public static String createTable() {
            // _id has no AUTOINCREMENT, so it follows rowid rules as in location; start and end
            // dates are INTEGER for numeric range checks, and _likes is an INTEGER count.
            String createTable = "CREATE TABLE IF NOT EXISTS promote ("
                    + _ID + " INTEGER PRIMARY KEY UNIQUE NOT NULL,"
                    + "_type" + " TEXT NOT NULL,"
                    + "_title" + " TEXT NOT NULL,"
                    + "_image_url" + " TEXT NOT NULL,"
                    + "_link_url" + " TEXT NOT NULL,"
                    + "_priority" + " INTEGER NOT NULL,"
                    + "_period" + " TEXT NOT NULL,"
                    + "_start_date" + " INTEGER NOT NULL,"
                    + "_end_date" + " INTEGER NOT NULL,"
                    + "_pma" + " TEXT NOT NULL,"
                    + "_content" + " TEXT NOT NULL,"
                    + "_likes" + " INTEGER NOT NULL"
                    + ")";
            return createTable;
        }
    }

    /**
     * home rows have an auto-increasing _id; _start_date and _end_date are both INTEGER, so a
     * date-range filter compares them numerically, whatever order the columns are declared in.
     */
    public static class HomeTable implements BaseColumns {
        public static String createTable() {
            String createTable = "CREATE TABLE IF NOT EXISTS home ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,"
                    + "_title" + " TEXT NOT NULL,"
                    + "_image_url" + " TEXT NOT NULL,"
                    + "_link_url" + " TEXT NOT NULL,"
                    + "_end_date" + " INTEGER NOT NULL,"
                    + "_start_date" +  " INTEGER NOT NULL,"
                    + "_priority" +  " INTEGER NOT NULL"
                    + ")";
            return createTable;
        }

        public static Uri getContentUri() {
            return baseUri.buildUpon().appendPath("home").build();
        }
    }
}
