/*
 * Defines the layout of one SQLite database and the content URIs that point into it. Each nested
 * class stands for one table and holds its column-name constants, a MIME type string, a buildUri
 * helper under the shared authority, and methods that return the table's CREATE and DROP
 * statements. The classes here only build strings and never run them, so code elsewhere must pass
 * createTable output to SQLite. Every create uses IF NOT EXISTS, which leaves an existing table's
 * columns as they were, so changing a column list only takes effect after dropTable has removed
 * the old table. PromoteTable is the only class that shares members by inheritance, taking them
 * from HomeTable.
 */
package veldedex.seven.config;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Has no instance state: every field, method and nested class is static, so callers use it all
 * through the class name.
 */
public class DatabaseContract {
	/**
	 * A constant int with a literal initializer, so Java copies 8 into every class that reads it
	 * at compile time; a class compiled against an older value keeps that value until it is
	 * recompiled. The same holds for the two String constants below.
	 */
	public static final int DATABASE_VERSION = 8;
	public static final String DATABASE_NAME = "data.db";
	/**
	 * Content URIs resolve to whichever ContentProvider registers this authority. The same string
	 * is also built into every CONTENT_TYPE below, so renaming it changes every URI and every MIME
	 * type at once.
	 */
	public static final String CONTENT_AUTHORITY = "veldedex.seven.provider";
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Rows are keyed by a text _ID inherited from BaseColumns as the column name _id. SQLite
     * generates no value for a TEXT key, so whoever inserts a row must supply the id.
     */
    public static class NecStoreTable implements BaseColumns {
        public static final String TABLE_NAME = "nec_stores";
        /**
         * This is the MIME type for a set of rows, here
         * vnd.android.cursor.dir/veldedex.seven.provider.nec_stores. The cursor.dir prefix is
         * Android's marker for several rows, as opposed to cursor.item for one.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

        public static final String _CODE = "_code";
        public static final String _NAME = "_name";
        public static final String _TITLE = "_title";

        public static final String _DAYS_OFF = "_days_off";
        public static final String _CHECK_IN_LOCATION = "_check_in_location";
        public static final String _ACCESS = "_access";

        public static final String _LATITUDE = "_latitude";
        public static final String _LONGITUDE = "_longitude";

        public static final String _POSTAL_CODE = "_postal_code";
        public static final String _COUNTY = "_county";
        public static final String _AREA = "_area";
        public static final String _ADDRESS = "_address";
        public static final String _BUILDING = "_building";

        public static final String _TELEPHONE = "_telephone";
        public static final String _FAX = "_fax";
        public static final String _EMAIL = "_email";
        public static final String _BUSINESS_HOURS = "_business_hours";

        public static final String _IMAGE_URL_RAW   = "_image_url_raw";
        public static final String _IMAGE_URL_LARGE     = "_image_url_large";
        public static final String _IMAGE_URL_MEDIUM    = "_image_url_medium";
        public static final String _IMAGE_URL_SMALL     = "_image_url_small";
        public static final String _IMAGE_URL_THUMBNAIL = "_image_url_thumbnail";

        public static final String _HAS_COUPON  = "_has_coupon";

        /**
         * _DISTANCE and _FAVORITE are ordinary stored columns, declared NOT NULL in createTable
         * like the others, so every insert has to give them a value.
         */
        public final static String _DISTANCE = "_distance";
        public static final String _FAVORITE = "_favorite";

        public static Uri buildUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        /**
         * Each column fragment ends with a comma and only the last one closes the parenthesis. A
         * new column must therefore go before _FAVORITE, or take over the closing bracket. The
         * result begins "CREATE TABLE IF NOT EXISTS nec_stores (_id TEXT PRIMARY KEY UNIQUE NOT
         * NULL,_code TEXT NOT NULL," with no space after the commas and no trailing semicolon.
         */
        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            // The NOT NULL matters here. SQLite lets a PRIMARY KEY that is not INTEGER hold NULL
            // unless the column also says NOT NULL, so without it several rows could share a NULL
            // key.
            builder.append(_ID).append(" TEXT PRIMARY KEY UNIQUE NOT NULL,");
            builder.append(_CODE).append(" TEXT NOT NULL,");
            builder.append(_NAME).append(" TEXT NOT NULL,");
            builder.append(_TITLE).append(" TEXT NOT NULL,");
            builder.append(_DAYS_OFF).append(" TEXT NOT NULL,");
            builder.append(_CHECK_IN_LOCATION).append(" TEXT NOT NULL,");
            builder.append(_ACCESS).append(" TEXT NOT NULL,");
            // SQLite has no FLOAT storage class. Any declared type containing "FLOA" gets REAL
            // affinity, so the coordinates are stored as 8-byte floating point.
            builder.append(_LATITUDE).append(" FLOAT NOT NULL,");
            builder.append(_LONGITUDE).append(" FLOAT NOT NULL,");
            builder.append(_POSTAL_CODE).append(" TEXT NOT NULL,");
            builder.append(_COUNTY).append(" TEXT NOT NULL,");
            builder.append(_AREA).append(" TEXT NOT NULL,");
            builder.append(_ADDRESS).append(" TEXT NOT NULL,");
            builder.append(_BUILDING).append(" TEXT NOT NULL,");
            builder.append(_TELEPHONE).append(" TEXT NOT NULL,");
            builder.append(_FAX).append(" TEXT NOT NULL,");
            builder.append(_EMAIL).append(" TEXT NOT NULL,");
            builder.append(_BUSINESS_HOURS).append(" TEXT NOT NULL,");
            builder.append(_IMAGE_URL_RAW).append(" TEXT NOT NULL,");
            builder.append(_IMAGE_URL_LARGE).append(" TEXT NOT NULL,");
            builder.append(_IMAGE_URL_MEDIUM).append(" TEXT NOT NULL,");
            builder.append(_IMAGE_URL_SMALL).append(" TEXT NOT NULL,");
            builder.append(_IMAGE_URL_THUMBNAIL).append(" TEXT NOT NULL,");
            // SQLite has no boolean storage class. A column declared BOOLEAN gets NUMERIC
            // affinity, so values are stored as integers such as 1 and 0, and queries must compare
            // against those numbers rather than the words true or false.
            builder.append(_HAS_COUPON).append(" BOOLEAN NOT NULL,");
            builder.append(_DISTANCE).append(" FLOAT NOT NULL,");
            // All 26 columns, _id included, are NOT NULL and none has a DEFAULT. An insert that
            // leaves out any one of them therefore fails with a constraint error instead of
            // storing a partial row.
            builder.append(_FAVORITE).append(" BOOLEAN NOT NULL)");
            return builder.toString();
        }

        /**
         * IF EXISTS makes this do nothing when the table is missing, so drop-then-create works
         * whether or not the table exists yet. Every stored row is lost in the process.
         */
        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Unlike most tables here, this one does not implement BaseColumns and declares no key or
     * UNIQUE column. Rows are told apart only by SQLite's implicit rowid, so running the same
     * insert twice stores two identical rows.
     */
    public static class BeaconListTable {
        public static final String _SN = "_sn";
        public static final String _GROUP_ID = "_group_id";
        public static final String _STORE_ID = "_store_id";
        /**
         * Major and minor are stored as TEXT, so comparisons and ORDER BY work character by
         * character: "10" sorts before "9". A numeric order would need a CAST inside the query.
         */
        public static final String _BEACON_MAJOR = "_beacon_major";
        public static final String _BEACON_MINOR = "_beacon_minor";
        public static final String _BEACON_UUID = "_beacon_uuid";
        public static final String _BEACON_STATUS = "_beacon_status";
        public static final String _BEACON_LAST_UPDATE_TIME = "_beacon_last_update_time";

        public static final String TABLE_NAME = "beacon_list";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;
        /**
         * Lists all eight columns in the same order as createTable. When the array is used as a
         * projection, cursor index 0 is _sn and index 7 is _beacon_last_update_time.
         */
        public static final String[] COLUMNS = {
                _SN,
                _GROUP_ID,
                _STORE_ID,
                _BEACON_MAJOR,
                _BEACON_MINOR,
                _BEACON_UUID,
                _BEACON_STATUS,
                _BEACON_LAST_UPDATE_TIME
        };

        public static Uri buildUri(){
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            builder.append(_SN).append(" TEXT NOT NULL,");
            builder.append(_GROUP_ID).append(" TEXT NOT NULL,");
            builder.append(_STORE_ID).append(" TEXT NOT NULL,");
            builder.append(_BEACON_MAJOR).append(" TEXT NOT NULL,");
            builder.append(_BEACON_MINOR).append(" TEXT NOT NULL,");
            builder.append(_BEACON_UUID).append(" TEXT NOT NULL,");
            builder.append(_BEACON_STATUS).append( " TEXT NOT NULL,");
            builder.append(_BEACON_LAST_UPDATE_TIME).append( " TEXT NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Also has no _ID and no key. All five values, including the push start and end times, are
     * TEXT, and text times sort in time order only when every value uses the same fixed-width
     * format.
     */
    public static class BeaconConfigTable {
        public static final String _GROUP_ID = "_group_id";
        public static final String _PUSH_TIME_SPEND = "_push_time_spend";
        public static final String _SUSPEND_PUSH_START_TIME = "_suspend_push_start_time";
        public static final String _SUSPEND_PUSH_END_TIME = "_suspend_push_end_time";
        public static final String _COUPON_PICTURE_URL = "_coupon_picture_url";

        public static final String TABLE_NAME = "beacon_config";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;
        /**
         * The comma after the last entry is legal in a Java array initializer and adds no element,
         * so the array holds five names, in createTable order.
         */
        public static final String[] COLUMNS = {
                _GROUP_ID,
                _PUSH_TIME_SPEND,
                _SUSPEND_PUSH_START_TIME,
                _SUSPEND_PUSH_END_TIME,
                _COUPON_PICTURE_URL,
        };

        public static Uri buildUri(){
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            builder.append(_GROUP_ID).append(" TEXT NOT NULL,");
            builder.append(_PUSH_TIME_SPEND).append(" TEXT NOT NULL,");
            builder.append(_SUSPEND_PUSH_START_TIME).append(" TEXT NOT NULL,");
            builder.append(_SUSPEND_PUSH_END_TIME).append(" TEXT NOT NULL,");
            builder.append(_COUPON_PICTURE_URL).append(" TEXT NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Nine required TEXT columns with no key, so duplicate coupons are stored as separate rows.
     */
    public static class BeaconCouponTable {
        public static final String _SN_NO = "_sn_no";
        public static final String _COUPON_ID = "_coupon_id";
        public static final String _NOTIFI_MESSAGE = "_notifi_message";
        /**
         * The SQL column for this constant is coupon_name, with no leading underscore, unlike its
         * neighbours; hand-written SQL has to use exactly that spelling.
         */
        public static final String _COUPON_NAME = "coupon_name";
        public static final String _COUPON_ACTION_DATE_S = "_coupon_action_date_s";
        public static final String _COUPON_ACTION_DATE_E = "_coupon_action_date_e";
        public static final String _COUPON_DISCRIPTION = "_coupon_description";
        public static final String _COUPON_ALERT_CONDITION = "_coupon_alert_condition";
        public static final String _COUPON_MORE_URL = "_coupon_more_url";

        public static final String TABLE_NAME = "beacon_coupon";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;
        public static final String[] COLUMNS = {
                _SN_NO,
                _COUPON_ID,
                _NOTIFI_MESSAGE,
                _COUPON_NAME,
                _COUPON_ACTION_DATE_S,
                _COUPON_ACTION_DATE_E,
                _COUPON_DISCRIPTION,
                _COUPON_ALERT_CONDITION,
                _COUPON_MORE_URL,
        };

        public static Uri buildUri(){
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            builder.append(_SN_NO).append(" TEXT NOT NULL,");
            builder.append(_COUPON_ID).append( " TEXT NOT NULL,");
            builder.append(_NOTIFI_MESSAGE).append( " TEXT NOT NULL,");
            builder.append(_COUPON_NAME).append( " TEXT NOT NULL,");
            builder.append(_COUPON_ACTION_DATE_S).append( " TEXT NOT NULL,");
            builder.append(_COUPON_ACTION_DATE_E).append( " TEXT NOT NULL,");
            builder.append(_COUPON_DISCRIPTION).append( " TEXT NOT NULL,");
            builder.append(_COUPON_ALERT_CONDITION).append( " TEXT NOT NULL,");
            builder.append(_COUPON_MORE_URL).append( " TEXT NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Also serves as the base of PromoteTable, which inherits these column constants and, through
     * BaseColumns, _ID.
     */
    public static class HomeTable implements BaseColumns {
		public static final String TABLE_NAME = "home";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

		public static final String _TITLE = "_title";
		public static final String _IMAGE_URL = "_image_url";
		public static final String _LINK_URL = "_link_url";
		public static final String _END_DATE = "_end_date";
		public static final String _START_DATE = "_start_date";
		public static final String _PRIORITY = "_priority";
		
		public static Uri buildUri(){
			return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
		}

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            // INTEGER PRIMARY KEY makes _id an alias of the rowid, so an insert that omits _id
            // gets the next value. AUTOINCREMENT also has SQLite record the highest id in
            // sqlite_sequence, so an id from a deleted row is never handed out again.
            builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,");
            builder.append(_TITLE).append(" TEXT NOT NULL,");
            builder.append(_IMAGE_URL).append(" TEXT NOT NULL,");
            builder.append(_LINK_URL).append(" TEXT NOT NULL,");
            // The dates are INTEGER columns, so range filters and ORDER BY on them compare
            // numbers, not text.
            builder.append(_END_DATE).append( " INTEGER NOT NULL,");
            builder.append(_START_DATE).append( " INTEGER NOT NULL,");
            builder.append(_PRIORITY).append( " INTEGER NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
	}
	
	/**
	 * Inherits _TITLE, _IMAGE_URL, _LINK_URL, _START_DATE, _END_DATE, _PRIORITY and _ID from
	 * HomeTable, and hides its TABLE_NAME and static methods. Static members are not overridden:
	 * HomeTable.createTable() still builds the home table, and each call site gets the version of
	 * the class it names.
	 */
	public static class PromoteTable extends HomeTable {
        /**
         * Hides HomeTable.TABLE_NAME. Code written inside PromoteTable sees promote, while code
         * inside HomeTable, including its inherited methods, still sees home.
         */
        public static final String TABLE_NAME = "promote";
        public static final String _PERIOD = "_period";
        public static final String _PMA = "_pma";
        public static final String _CONTENT = "_content";
        public static final String _LIKES = "_likes";
        public static final String _TYPE = "_type";

        /**
         * This must stay redeclared. The inherited HomeTable.CONTENT_TYPE was evaluated with the
         * home name, giving vnd.android.cursor.dir/veldedex.seven.provider.home instead of the
         * promote type.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

        public static Uri buildUri(){
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        /**
         * The column order differs from HomeTable's: _type comes first and _priority comes before
         * the dates. This only affects code that reads cursor columns by position rather than by
         * name.
         */
        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            // Unlike home, this _id has no AUTOINCREMENT. It still aliases the rowid and is filled
            // in when omitted, but SQLite may then reuse the largest id after that row is deleted.
            // For example, with ids 1 to 5, deleting 5 and inserting without an id gives 5 again.
            builder.append(_ID).append(" INTEGER PRIMARY KEY UNIQUE NOT NULL,");
            builder.append(_TYPE).append(" TEXT NOT NULL,");
            builder.append(_TITLE).append(" TEXT NOT NULL,");
            builder.append(_IMAGE_URL).append(" TEXT NOT NULL,");
            builder.append(_LINK_URL).append(" TEXT NOT NULL,");
            builder.append(_PRIORITY).append( " INTEGER NOT NULL,");
            builder.append(_PERIOD).append( " TEXT NOT NULL,");
            builder.append(_START_DATE).append( " INTEGER NOT NULL,");
            builder.append(_END_DATE).append( " INTEGER NOT NULL,");
            builder.append(_PMA).append( " TEXT NOT NULL,");
            builder.append(_CONTENT).append( " TEXT NOT NULL,");
            builder.append(_LIKES).append( " INTEGER NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
	}
	
	/**
	 * Each row pairs a county and an area with their priorities and one coordinate. _ID is INTEGER
	 * PRIMARY KEY without AUTOINCREMENT, so it may be supplied or left for SQLite to assign.
	 */
	public static class LocationTable implements BaseColumns {
		public static final String TABLE_NAME = "location";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;
		
		public static final String _COUNTY = "_county";
		public static final String _COUNTY_PRIORITY = "_county_priority";
		public static final String _AREA = "_area";
		public static final String _AREA_PRIORITY = "_area_priority";
		public static final String _LATITUDE = "_latitude";
		public static final String _LONGITUDE = "_longitude";
		
		public static Uri buildUri(){
			return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
		}

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            builder.append(_ID).append(" INTEGER PRIMARY KEY UNIQUE NOT NULL,");
            builder.append(_COUNTY).append(" TEXT NOT NULL,");
            // INTEGER affinity makes ORDER BY on the two priority columns numeric, so 10 sorts
            // after 9.
            builder.append(_COUNTY_PRIORITY).append(" INTEGER NOT NULL,");
            builder.append(_AREA).append(" TEXT NOT NULL,");
            builder.append(_AREA_PRIORITY).append(" INTEGER NOT NULL,");
            builder.append(_LATITUDE).append(" FLOAT NOT NULL,");
            builder.append(_LONGITUDE).append(" FLOAT NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
	}
	
	/**
	 * Rows are keyed by a caller-supplied text _ID. Name, place and coordinates come first,
	 * followed by a long run of BOOLEAN columns.
	 */
	public static class StoreTable implements BaseColumns {
		public static final String TABLE_NAME = "store";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;
		
		public static final String _NAME = "_name";
		public static final String _COUNTY = "_county";
		public static final String _AREA = "_area";
		public static final String _ADDRESS = "_address";
		public static final String _DIAL_CODE = "_dial_code";
		public static final String _TELEPHONE = "_telephone";
		public static final String _LATITUDE = "_latitude";
		public static final String _LONGITUDE = "_longitude";
		public static final String _PARKING = "_parking";
		public static final String _RESTROOM = "_restroom";
		public static final String _ATM = "_atm";
		public static final String _WIFI = "_wifi";
		public static final String _CITY_CAFE = "_city_cafe";
		public static final String _ICE_CREAM = "_ice_cream";
		public static final String _DINING_PLACE = "_dining_place";
		public static final String _SLUPREE = "_slupree";
		public static final String _COFFEE_DELIVERY = "_coffee_delivery";
		public static final String _OPEN_STORE = "_open_store";
		public static final String _HOTDOG_BAR = "_hotdog_bar";
		public static final String _FRUIT = "_fruit";
		public static final String _HEALTH_STATION = "_health_station";
		public static final String _ORGANIC = "_organic";
		public static final String _CORN ="_corn";
		public static final String _MAKEUP = "_makeup";
		public static final String _MISTER_DONUT = "_mister_donut";
		public static final String _MUJI = "_muji";
		public static final String _UNION_PAY = "_union_pay";
		public static final String _FAVORITE = "_favorite";
		/**
		 * The only column in this table that may be NULL, and after the coordinates the only one
		 * that is not BOOLEAN. It is declared between _FAVORITE and _IBON both here and in
		 * createTable, so the two orders agree.
		 */
		public static final String _COFFEE_DELIVERY_TIME = "_coffee_delivery_time";
		public static final String _IBON = "_ibon";

		public static final String _STARBUCKS = "_starbucks";
		
		public static Uri buildUri(){
			return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
		}

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            builder.append(_ID).append(" TEXT PRIMARY KEY UNIQUE NOT NULL,");
            builder.append(_NAME).append(" TEXT NOT NULL,");
            builder.append(_COUNTY).append(" TEXT NOT NULL,");
            builder.append(_AREA).append(" TEXT NOT NULL,");
            builder.append(_ADDRESS).append(" TEXT NOT NULL,");
            builder.append(_DIAL_CODE).append( " TEXT NOT NULL,");
            builder.append(_TELEPHONE).append(" TEXT NOT NULL,");
            // REAL here and FLOAT in NecStoreTable both give REAL affinity, so the two tables
            // store coordinates the same way.
            builder.append(_LATITUDE).append(" REAL NOT NULL,");
            builder.append(_LONGITUDE).append(" REAL NOT NULL,");
            builder.append(_PARKING).append( " BOOLEAN NOT NULL,");
            builder.append(_RESTROOM).append( " BOOLEAN NOT NULL,");
            builder.append(_ATM).append( " BOOLEAN NOT NULL,");
            builder.append(_WIFI).append( " BOOLEAN NOT NULL,");
            builder.append(_CITY_CAFE).append( " BOOLEAN NOT NULL,");
            builder.append(_ICE_CREAM).append( " BOOLEAN NOT NULL,");
            builder.append(_DINING_PLACE).append( " BOOLEAN NOT NULL,");
            builder.append(_SLUPREE).append( " BOOLEAN NOT NULL,");
            builder.append(_COFFEE_DELIVERY).append( " BOOLEAN NOT NULL,");
            builder.append(_OPEN_STORE).append( " BOOLEAN NOT NULL,");
            builder.append(_HOTDOG_BAR).append( " BOOLEAN NOT NULL,");
            builder.append(_FRUIT).append( " BOOLEAN NOT NULL,");
            builder.append(_HEALTH_STATION).append( " BOOLEAN NOT NULL,");
            builder.append(_ORGANIC).append( " BOOLEAN NOT NULL,");
            builder.append(_CORN).append( " BOOLEAN NOT NULL,");
            builder.append(_MAKEUP).append( " BOOLEAN NOT NULL,");
            builder.append(_MISTER_DONUT).append( " BOOLEAN NOT NULL,");
            builder.append(_MUJI).append( " BOOLEAN NOT NULL,");
            builder.append(_UNION_PAY).append( " BOOLEAN NOT NULL,");
            builder.append(_FAVORITE).append( " BOOLEAN NOT NULL,");
            // With no NOT NULL, an insert may leave this column out, and the row then stores NULL
            // for it.
            builder.append(_COFFEE_DELIVERY_TIME).append(" TEXT,");
            builder.append(_IBON).append( " BOOLEAN NOT NULL,");
            builder.append(_STARBUCKS).append( " BOOLEAN NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
	}

    /**
     * Ids are assigned by SQLite through AUTOINCREMENT, while _barcode carries its own uniqueness
     * rule.
     */
    public static class GoodiesTable implements BaseColumns {
    	public static final String TABLE_NAME = "goodies";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

    	public static final String _NAME = "_name";
    	public static final String _STOCK = "_stock";
    	public static final String _DRAWED = "_drawed";
    	public static final String _VALID_DATE = "_valid_date";
    	public static final String _EXPIRE_DATE = "_expire_date";
    	public static final String _IMAGE_URL = "_image_url";
    	public static final String _BARCODE = "_barcode";
    	public static final String _BARCODE_FORMAT = "_barcode_format";
        
    	public static Uri buildUri() {
    		return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
    	}

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,");
            builder.append(_NAME).append(" TEXT NOT NULL,");
            builder.append(_STOCK).append(" INTEGER NOT NULL,");
            builder.append(_DRAWED).append(" INTEGER NOT NULL,");
            builder.append(_VALID_DATE).append(" INTEGER NOT NULL,");
            builder.append(_EXPIRE_DATE).append(" INTEGER NOT NULL,");
            builder.append(_IMAGE_URL).append(" TEXT NOT NULL,");
            // UNIQUE makes SQLite reject a second row with the same barcode. A plain INSERT fails
            // with a constraint error, while a REPLACE conflict policy would delete the older row
            // first. SQLite also builds an index to enforce this.
            builder.append(_BARCODE).append(" TEXT UNIQUE NOT NULL,");
            builder.append(_BARCODE_FORMAT).append(" INTEGER NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    public static class PreorderTable implements BaseColumns {
        public static final String TABLE_NAME = "preorder";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

        public static final String _CATERGORY = "_category";
        public static final String _PREORDER_NUMBER = "_preorder_number";
        public static final String _IBON_NUMBER = "_ibon_number";
        public static final String _ITEM_NUMBER = "_item_number";
        public static final String _NAME = "_name";
        public static final String _EXPIRE_DATE = "_expire_date";
        public static final String _DELIVERY_TYPE = "_delivery_type";
        public static final String _PRICE = "_price";
        public static final String _BARCODE = "_barcode";
        public static final String _IS_WINE = "_is_wine";
        public static final String _IMAGE_URL = "_image_url";

        public static Uri buildUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,");
            builder.append(_CATERGORY).append(" TEXT NOT NULL,");
            builder.append(_PREORDER_NUMBER).append(" TEXT NOT NULL,");
            builder.append(_IBON_NUMBER).append(" TEXT NOT NULL,");
            builder.append(_ITEM_NUMBER).append(" TEXT NOT NULL,");
            builder.append(_NAME).append(" TEXT NOT NULL,");
            builder.append(_EXPIRE_DATE).append(" INTEGER NOT NULL,");
            builder.append(_DELIVERY_TYPE).append(" INTEGER NOT NULL,");
            builder.append(_PRICE).append(" INTEGER NOT NULL,");
            // Same rule as GoodiesTable's barcode, but the two tables are separate, so one barcode
            // can appear once in each. The double space before TEXT makes no difference to the
            // SQL.
            builder.append(_BARCODE).append("  TEXT UNIQUE NOT NULL,");
            builder.append(_IS_WINE).append(" BOOLEAN NOT NULL,");
            builder.append(_IMAGE_URL).append(" TEXT NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

	/**
	 * The smallest table here: an _ID assigned by SQLite, a title, and an INTEGER time.
	 */
	public static class My7NoteTable implements BaseColumns {
		public static final String TABLE_NAME = "my7note";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

		public static final String _TITLE = "_title";
		public static final String _TIME = "_time";

		public static Uri buildUri() {
			return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
		}

		public static String createTable() {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
			builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,");
			builder.append(_TITLE).append(" TEXT NOT NULL,");
			builder.append(_TIME).append(" INTEGER NOT NULL)");
			return builder.toString();
		}

		public static String dropTable() {
			return "DROP TABLE IF EXISTS " + TABLE_NAME;
		}
	}

	public static class EcashTable implements BaseColumns {
		public static final String TABLE_NAME = "ecash";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;
        public static final String _TYPE = "_type";                 // TEXT NOT NULL
		public static final String _CARD_NUMBER = "_card_number";   // TEXT NOT NULL
		public static final String _CODE = "_code";                 // TEXT UNIQUE NOT NULL
		public static final String _BALANCE = "_balance";           // INTEGER NOT NULL

		public static Uri buildUri() {
			return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
		}

		public static String createTable() {
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
			builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,");
			builder.append(_TYPE).append(" TEXT NOT NULL,");
			builder.append(_CARD_NUMBER).append(" TEXT NOT NULL,");
			// Only _code is UNIQUE, not _card_number, so one card number can appear in several
			// rows as long as each row has a different code.
			builder.append(_CODE).append(" TEXT UNIQUE NOT NULL,");
			builder.append(_BALANCE).append(" INTEGER NOT NULL)");
			return builder.toString();
		}

		public static String dropTable() {
			return "DROP TABLE IF EXISTS " + TABLE_NAME;
		}
	}

    /**
     * The constant _TYPE maps to the column _event_type, so raw SQL against this table must use
     * _event_type.
     */
    public static class GameTable implements BaseColumns {
        public static final String TABLE_NAME = "game_items";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

        public final static String _GAME_TYPE  = "_game_type";
        public final static String _PRIORITY   = "_priority";
        public static final String _SN         = "_sn";
        public final static String _NAME       = "_name";
        public final static String _CALORIES   = "_calories";
        public final static String _PRICE      = "_price";
        public final static String _IMAGE_URL  = "_image_url";
        public final static String _CATEGORY   = "_category";
        public final static String _GOODIES_EVENT_ID = "_goodies_event_id";
        public static final String _TYPE       = "_event_type";

        /**
         * Leaves out _ID and lists _GOODIES_EVENT_ID before _TYPE, the reverse of createTable. As
         * a projection, cursor positions follow this array, so index 8 is _goodies_event_id and
         * index 9 is _event_type whatever the table's own order.
         */
        public static final String[] COLUMNS = {
                _GAME_TYPE, _PRIORITY, _SN, _NAME, _CALORIES, _PRICE, _IMAGE_URL, _CATEGORY, _GOODIES_EVENT_ID, _TYPE,
        };

        public static Uri buildUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL,");
            builder.append(_GAME_TYPE).append(" TEXT NOT NULL,");
            builder.append(_PRIORITY).append(" INTEGER NOT NULL,");
            builder.append(_SN).append(" TEXT NOT NULL,");
            builder.append(_NAME).append(" TEXT NOT NULL,");
            builder.append(_CALORIES).append(" INTEGER NOT NULL,");
            builder.append(_PRICE).append(" INTEGER NOT NULL,");
            builder.append(_IMAGE_URL).append(" TEXT NOT NULL,");
            builder.append(_CATEGORY).append(" INTEGER NOT NULL,");
            // _event_type and _goodies_event_id are the only nullable columns here, so inserts may
            // leave them out.
            builder.append(_TYPE).append(" TEXT,");
            builder.append(_GOODIES_EVENT_ID).append(" TEXT)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Implements BaseColumns, but createTable makes no _id column; _CODE is the key. The inherited
     * _ID constant therefore names no column of this table.
     */
    public static class NecAreasTable implements BaseColumns {
        public static final String TABLE_NAME = "nec_areas";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

        public final static String _CODE = "_code";
        public final static String _MIN_LAT = "_min_lat";
        public final static String _MAX_LAT = "_max_lat";
        public final static String _MIN_LNG = "_min_lng";
        public final static String _MAX_LNG = "_max_lng";
        public final static String _DISTANCE = "_distance";

        public static Uri buildUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            // A TEXT PRIMARY KEY with NOT NULL allows one row per code. Inserting a code that is
            // already present fails unless the insert replaces on conflict.
            builder.append(_CODE).append(" TEXT PRIMARY KEY UNIQUE NOT NULL,");
            builder.append(_MIN_LAT).append(" FLOAT NOT NULL,");
            builder.append(_MAX_LAT).append(" FLOAT NOT NULL,");
            builder.append(_MIN_LNG).append(" FLOAT NOT NULL,");
            builder.append(_MAX_LNG).append(" FLOAT NOT NULL,");
            builder.append(_DISTANCE).append(" FLOAT NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    public static class NecBeaconsTable implements BaseColumns {
        public static final String TABLE_NAME = "nec_beacons";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

        public final static String _MAJOR = "_major";
        public final static String _MINOR = "_minor";
        public static final String _PROXIMITY = "_proximity";
        public final static String _STORE_ID = "_store_id";
        public static final String _PUSH = "_push";

        public static Uri buildUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            // _id here is TEXT NOT NULL but neither PRIMARY KEY nor UNIQUE, so several rows can
            // share one _id. Only the implicit rowid is unique.
            builder.append(_ID).append(" TEXT NOT NULL,");
            builder.append(_MAJOR).append(" TEXT NOT NULL,");
            builder.append(_MINOR).append(" TEXT NOT NULL,");
            builder.append(_PROXIMITY).append(" TEXT NOT NULL,");
            builder.append(_STORE_ID).append(" TEXT NOT NULL,");
            builder.append(_PUSH).append(" BOOLEAN NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    public static class NecAreaHistoryTable implements BaseColumns {
        public static final String TABLE_NAME = "nec_area_history";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

        public static final String _CODE = "_code";
        public static final String _TIME = "_time";

        public static Uri buildUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            // Keyed by _code like NecAreasTable, so it keeps at most one _time per code. Recording
            // a newer time for a known code needs an UPDATE or a replacing insert, not a plain
            // insert.
            builder.append(_CODE).append(" TEXT PRIMARY KEY UNIQUE NOT NULL,");
            builder.append(_TIME).append(" INTEGER NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    public static class NecBeaconHistoryTable implements BaseColumns {
        public static final String TABLE_NAME = "nec_beacon_history";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "." + TABLE_NAME;

        public final static String _MAJOR = "_major";
        public final static String _MINOR = "_minor";
        public static final String _TIME = "_time";

        public static Uri buildUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();
        }

        public static String createTable() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            // As in NecBeaconsTable, _id is not a key. The same _id, _major and _minor can
            // therefore be stored at many times, one row each.
            builder.append(_ID).append(" TEXT NOT NULL,");
            builder.append(_MAJOR).append(" TEXT NOT NULL,");
            builder.append(_MINOR).append(" TEXT NOT NULL,");
            builder.append(_TIME).append(" INTEGER NOT NULL)");
            return builder.toString();
        }

        public static String dropTable() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }
}
