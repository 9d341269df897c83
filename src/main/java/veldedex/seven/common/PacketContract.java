/*
 * Holds the constants the client shares: HTTP header names and a form content type, six-digit
 * method codes, request parameter keys, JSON field names and literal field values, date and time
 * patterns, and the AES cipher settings. The class has no state and no methods, so nothing depends
 * on call order. Each field is a compile-time constant, so its value is copied into every class
 * that reads it, and changing one means rebuilding those readers. Many keys are case-sensitive
 * wire strings, so copy them exactly.
 */
package veldedex.seven.common;

public class PacketContract {

    /**
     * Because this is a constant false, any branch guarded by it is dead until the value is
     * changed and dependent classes are rebuilt.
     */
    public static final boolean DEBUG = false;

    /**
     * Kept as dotted text, so comparing two versions with String.compareTo goes character by
     * character: "10.0.0" sorts before "3.0.0" because '1' is less than '3'.
     */
    public static final String APP_BASE_VERSION = "3.0.0";
    public static final String APP_NAME = "711";

    /**
     * The leading zeros are part of the value; parsing "01.01" as a number gives 1.01 and loses
     * the two-digit, two-part layout.
     */
    public static final String VER = "01.01";
    public static final String SRC = "01";

    /**
     * The value ends in a slash, so a relative path can be appended directly without adding a
     * separator.
     */
    public static final String BASE_URL = "https://m.service.example/app/appservice/";

    /**
     * For AES, a raw key must be exactly 16, 24 or 32 bytes; any other length is rejected when the
     * key is used.
     */
    public static final String AES_TYPE = "AES";
    /**
     * CBC needs the same 16-byte IV on both sides. PKCS5 padding always adds 1 to 16 bytes, so a
     * 16-byte plaintext becomes 32 bytes of ciphertext.
     */
    public static final String AES_CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * Charset for turning text into bytes before encryption; an ASCII character takes one byte and
     * a CJK character takes three, so the byte length can exceed String.length().
     */
    public static final String AES_ENCODING = "UTF-8";

    /**
     * Gives eight digits with no separators: a four-digit year, then a two-digit month and day.
     * SimpleDateFormat is not thread-safe, so share the pattern string, not a formatter instance.
     */
    public static final String DATE_FORMAT = "yyyyMMdd";
    /**
     * Uses the 24-hour clock with six digits, so 2:05:09 in the afternoon formats as "140509"; a
     * lowercase "hh" would give "020509" instead.
     */
    public static final String TIME_FORMAT = "HHmmss";

    public static final String PROPERTY_CONTENT_TYPE = "Content-Type";
    /**
     * With this content type, a body is key=value pairs joined by '&', with each key and value
     * percent-encoded.
     */
    public static final String PROPERTY_CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";

    /**
     * Custom header names. HTTP treats header names as case-insensitive, but a Java Map lookup
     * keyed by these strings does not.
     */
    public static final String PROPERTY_X_APP_VERSION = "X-App-Version";
    public static final String PROPERTY_X_PLATFORM_VERSION = "X-Platform-Version";
    public static final String PROPERTY_X_DEVICE_NAME = "X-Device-Name";
    /**
     * Note the casing "Sessionid". It only matters where code compares header names as plain
     * strings.
     */
    public static final String PROPERTY_X_SHOP_SESSION_ID = "X-Shop-Sessionid";

    /**
     * JSON object keys are case-sensitive, so each JSON_NAME value must match the server's
     * spelling exactly. For example, "Balance" and "balance" are different keys.
     */
    public static final String JSON_NAME_ERRMSG = "errmsg";

    /**
     * Form field keys; they are written in lowercase with underscores, which is not the style of
     * every JSON key below.
     */
    public static final String WEB_FORM_CLIENT_ID = "client_id";
    public static final String WEB_FORM_CLIENT_MIMA = "client_mima";
    public static final String WEB_FORM_CODE = "code";
    public static final String WEB_FORM_REQUEST_TIME = "request_time";

    public static final String WEB_FORM_MASK = "mask";

    // ============== Method ID ==================
    public static final String METHOD_ID_QUERY_APP_VERSION = "001002";
    /**
     * Method codes are six-digit strings, and every value in this list is distinct. Keeping them
     * as strings preserves the leading zeros: Integer.parseInt("001002") gives 1002.
     */
    public static final String METHOD_ID_REGISTER_GCM_WITHOUT_GUID = "001001";
    public static final String METHOD_ID_REGISTER_GCM = "001004";
    public static final String METHOD_ID_UNREGISTER_GCM = "001005";

    /**
     * This group uses the prefix "002"; codes are identified by the full six characters, not by
     * the prefix alone.
     */
    public static final String METHOD_ID_QUERY_STORES = "002001";
    public static final String METHOD_ID_QUERY_STORE_BY_ID = "002002";
    public static final String METHOD_ID_QUERY_LOCATION_COORDINATES = "002003";

    /**
     * This code belongs to the "001" prefix even though it is declared after the "002" group;
     * declaration order carries no meaning.
     */
    public static final String METHOD_ID_INSERT_LOGIN_INFO = "001003";

    // ============== New Query Method ID ==================
    public static final String METHOD_ID_ACTION_MARK = "003020";
    /**
     * These "003" codes are not declared in numeric order, so look a value up by its constant, not
     * by its position.
     */
    public static final String METHOD_ID_WEBLOGIN = "003021";
    public static final String METHOD_ID_QUERY_BEACON_LIST = "003014";
    public static final String METHOD_ID_QUERY_BEACON_CONFIG = "003013";
    public static final String METHOD_ID_QUERY_HOME_FEED = "003001";
    public static final String METHOD_ID_QUERY_PROMOTE_FEED = "003002";
    public static final String METHOD_ID_QUERY_PREORDER_FEED = "003008";
    public static final String METHOD_ID_QUERY_PROFILE = "003009";
    public static final String METHOD_ID_QUERY_JACKPOT = "003005";
    public static final String METHOD_ID_QUERY_GAME_SLOT_ITEMS = "003004";
    public static final String METHOD_ID_QUERY_PMA = "003012";
    public static final String METHOD_ID_QUERY_ECARD_BALANCE = "003007";
    public static final String METHOD_ID_QUERY_BEACON_COUPON = "003015";
    public static final String METHOD_ID_QUERY_LOGOUT = "003017";
    public static final String METHOD_ID_QUERY_BEACON_COUPON_CLICK_COUNT = "003016";
    public static final String METHOD_ID_QUERY_GAME_INDO = "003019";
    public static final String METHOD_ID_UPDATE_PROMOTE_LIKES = "003003";
    public static final String METHOD_ID_UPDATE_PROFILE = "003010";
    public static final String METHOD_ID_UPDATE_CALL_COUNT = "003011";
    public static final String METHOD_ID_NEW_SUBSCRIBE_GCM = "003018";
    /**
     * These two break the otherwise small "003" numbering but keep the six-digit width.
     */
    public static final String METHOD_ID_GET_GAME_GIFT = "003777";
    public static final String METHOD_ID_GIFT_LIST = "003778";

    /**
     * Query search type
     */
    public static final String PARAM_DATE = "date";
    /**
     * Request parameter keys. Several of them have the same text as a JSON_NAME constant (date,
     * uuid, shop_id, major, minor, coupon_id and others); the strings are equal, so either
     * constant produces the same key.
     */
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_CORP_ID = "corp_id";
    public static final String PARAM_CORP_KEY = "corp_key";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_OFFSET = "offset";

    public static final String PARAM_SEX = "sex";
    public static final String PARAM_BIRTHDAY = "birthday";
    public static final String PARAM_POSTAL_CODE = "postal_code";
    /**
     * "lng"/"lat" and "lng_position"/"lat_position" are separate keys; using one pair in place of
     * the other sends a different field.
     */
    public static final String PARAM_LNG = "lng";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LNG_POSITION = "lng_position";
    public static final String PARAM_LAT_POSITION = "lat_position";
    public static final String PARAM_SEARCH_TYPE = "search_type";
    public static final String PARAM_SORT_TYPE = "sort_type";
    public static final String PARAM_SEARCH_RADIUS = "search_radius";
    public static final String PARAM_PUSH_FLG = "push_flg";
    public static final String PARAM_SHOP_ID = "shop_id";
    public static final String PARAM_AREA_CODE = "area_code";
    public static final String PARAM_MAJOR = "major";
    public static final String PARAM_MINOR = "minor";
    public static final String PARAM_COUPON_ID = "coupon_id";
    public static final String PARAM_COUPON_CODE = "coupon_code";
    public static final String PARAM_PUSH_TYPE = "push_type";
    public static final String PARAM_COUPON_TYPE = "coupon_type";
    public static final String PARAM_COUPON_FLAG = "coupon_flag";
    public static final String PARAM_FENCE_CODE = "fence_code";
    public static final String PARAM_DATE_COUNT = "date_count";
    public static final String PARAM_HIS_FLAG = "his_flag";
    public static final String PARAM_INFLOW_FLAG = "inflow_flag";

    /**
     * The ten-character string keeps its leading zeros; parsing it as a number would give 1.
     */
    public static final String NEC_CORP_ID = "0000000001";

    public static final String NEC_CORP_KEY = "YOUR_NEC_CORP_KEY";

    /**
     * Success status value
     */
    public static final String JSON_VALUE_SUCCESS = "S";

    /**
     * User Login Type
     */
    public static final String JSON_VALUE_OTHER_USER = "other";
    /**
     * The login type values are all lowercase, and String.equals is case-sensitive, so "Facebook"
     * would not match.
     */
    public static final String JSON_VALUE_FACEBOOK_USER = "facebook";
    public static final String JSON_VALUE_GOOGLE_USER = "google";
    public static final String JSON_VALUE_OPENPOINT_USER = "openpoint";

    /**
     * Gender
     */
    public static final String JSON_VALUE_MALE = "M";
    /**
     * Gender codes are single uppercase letters, "M" or "F".
     */
    public static final String JSON_VALUE_FEMALE = "F";

    /**
     * Type
     */
    public static final String KEY_MID = "mid";
    /**
     * KEY_MID and JSON_MID hold the same text "mid", so they are interchangeable wherever the
     * string is used.
     */
    public static final String JSON_MID = "mid";

    /**
     * These type values start with a capital letter; exact-case comparison is needed to match
     * them.
     */
    public static final String JSON_VALUE_EVENT = "Event";
    public static final String JSON_VALUE_NEWS = "News";
    public static final String JSON_VALUE_PRODUCT = "Product";
    public static final String JSON_VALUE_FOOD = "Food";

    /**
     * Is product for wine
     */
    public static final String JSON_VALUE_IS_WINE = "1";

    // Birthday format
    public static final String JSON_VALUE_NEC_DATE_FORMAT = "yyyyMMdd";

    /**
     * Both this pattern and JSON_VALUE_DATE_FORMAT use slashes. The compact pattern above has
     * none, so text in one form fails to parse with the other pattern, and SimpleDateFormat.parse
     * throws ParseException.
     */
    public static final String NEC_COUPON_DATE_FORMAT = "yyyy/MM/dd";

    /**
     * JSON key names mix snake_case, camelCase and PascalCase (for example "device_id",
     * "birthDate" and "CardInfo"), so copy each one verbatim rather than converting the style.
     */
    public static final String JSON_NAME_APP_NAME = "app_name";
    public static final String JSON_NAME_USER_INFO = "user_info";
    public static final String JSON_NAME_GUID = "guid";
    public static final String JSON_NAME_APP_SETTING = "app_setting";
    public static final String JSON_NAME_DEVICE_ID = "device_id";
    public static final String JSON_NAME_PUSH_TOKEN = "push_token";
    public static final String JSON_NAME_SOFTWARE_VERSION = "software_version";
    public static final String JSON_NAME_STATUS = "status";
    public static final String JSON_NAME_KVSID = "kvsid";
    /**
     * This key pairs with JSON_NAME_EDATE and JSON_NAME_ETIME further down, which use the same
     * capitalized two-part spelling.
     */
    public static final String JSON_NAME_SDATE = "SDate";
    public static final String JSON_NAME_STIME = "STime";
    public static final String JSON_NAME_RESULT = "result";
    public static final String JSON_NAME_RCODE = "rCode";
    public static final String JSON_NAME_BANNER = "banner";
    public static final String JSON_NAME_BIRTHDATE = "birthDate";
    public static final String JSON_NAME_VERIFY_CODE = "verifyCode";
    public static final String JSON_NAME_CARD_INFO = "CardInfo";
    public static final String JSON_NAME_BALANCE = "Balance";
    public static final String JSON_NAME_IMAGE = "Image";
    public static final String JSON_NAME_LINK = "Link";
    public static final String JSON_NAME_NAME = "name";
    public static final String JSON_NAME_CARD_NO = "CardNo";
    public static final String JSON_NAME_LIKE_COUNT = "LikeCount";
    public static final String JSON_NAME_CALL_FUNCTION = "CallFunction";
    public static final String JSON_NAME_UUID = "uuid";
    public static final String JSON_NAME_LOGINTYPE = "logintype";
    public static final String JSON_NAME_BARCODE = "barcode";
    public static final String JSON_NAME_BARCODE_TYPE = "barcode_type";

    // Barcode format values
    public static final int JSON_VALUE_FORMAT_EAN8 = 11;
    /**
     * Barcode formats are int codes from 11 to 16, one per format with no gaps. Unlike most values
     * here they are compared as ints, so the string "11" does not equal 11.
     */
    public static final int JSON_VALUE_FORMAT_EAN_13 = 12;
    public static final int JSON_VALUE_FORMAT_CODE_39 = 13;
    public static final int JSON_VALUE_FORMAT_CODE_128 = 14;
    public static final int JSON_VALUE_FORMAT_UPC_E = 15;
    public static final int JSON_VALUE_FORMAT_UPC_A = 16;

    /**
     * This key contains a space and an underscore, and it must be matched byte for byte.
     */
    public static final String JSON_NAME_ACCESS_POINT_INFO = "Access Point_info";
    public static final String JSON_NAME_ORDER = "APP_Order";
    public static final String JSON_NAME_TITLE_BANNER = "APP_BannerTitle";
    public static final String JSON_NAME_MOBILE_APP_BIG_BANNER_TITLE = "Mobile_APP_BigBannerTitle";
    public static final String JSON_NAME_NOTIFICATION = "notification";
    public static final String JSON_NAME_MESSAGE = "message";
    public static final String JSON_NAME_LIST = "list";
    public static final String JSON_NAME_FUNCTION_ID = "function_id";
    public static final String JSON_NAME_DATE = "date";
    public static final String JSON_NAME_TYPE = "type";
    public static final String JSON_NAME_DISP_ORDER = "disp_order";
    public static final String JSON_NAME_URL = "url";
    public static final String JSON_NAME_PICURL = "picurl";
    public static final String JSON_NAME_CORP_KEY = "corp_key";

    // Game indo
    public static final String JSON_NAME_AVAIL_INFO = "avail_info";
    /**
     * These keys are capitalized while url_text is not; each is matched exactly as written.
     */
    public static final String JSON_NAME_PERIOD = "Period";
    public static final String JSON_NAME_CONTENT = "Content";
    public static final String JSON_NAME_CODE2 = "Code2";
    public static final String JSON_NAME_URL_TEXT = "url_text";

    /**
     * This key is camelCase, unlike the snake_case keys around it.
     */
    public static final String JSON_NAME_UPDATE_DATE = "updateDate";

    public static final String JSON_NAME_TEL = "tel";
    public static final String JSON_NAME_ITYPE = "IType";

    public static final String JSON_NAME_SEX = "sex";
    public static final String JSON_NAME_EMAIL = "email";
    public static final String JSON_NAME_POSTAL_CODE = "postal_code";
    public static final String JSON_NAME_ZIP_CODE = "zip_code";
    public static final String JSON_NAME_SHOP_NAME = "shop_name";
    public static final String JSON_NAME_SHOP_ID = "shop_id";
    public static final String JSON_NAME_SHOP_IMG_LOGO = "shop_img_logo";
    public static final String JSON_NAME_FACEBOOK_ACCOUNT = "facebook_account";
    public static final String JSON_NAME_FACEBOOK_MEMO = "facebook_memo";
    public static final String JSON_NAME_TWITTER_ACCOUNT = "twitter_account";
    public static final String JSON_NAME_TWITTER_MEMO = "twitter_memo";
    public static final String JSON_NAME_SHOP_CODE = "shop_code";
    public static final String JSON_NAME_BUSINESS_HOURS = "business_hours";
    public static final String JSON_NAME_FENCE_CODE = "fence_code";
    public static final String JSON_NAME_PHOTO = "photo";
    public static final String JSON_NAME_LATITUDE = "latitude";
    public static final String JSON_NAME_LONGITUDE = "longitude";
    public static final String JSON_NAME_SNS = "sns";

    public static final String JSON_NAME_ADDRESS1 = "address1";
    public static final String JSON_NAME_ADDRESS2 = "address2";
    public static final String JSON_NAME_MOBILE_ORDER_BY = "Mobile_OrderBy";
    public static final String JSON_NAME_COUNTRY_NAME_LOCATION = "country_name";
    public static final String JSON_NAME_COUNTRY_AERA_NAME_LOCATION = "countryarea_name";
    public static final String JSON_NAME_COUNTRY_SORT = "country_sort";
    public static final String JSON_NAME_COUNTRY_AERA_SORT = "countryarea_sort";
    public static final String JSON_NAME_SOURCE = "source";

    public static final String JSON_NAME_COUNTRY_NAME = "CountryName";
    public static final String JSON_NAME_COUNTRY_AERA_NAME = "CountryAreaName";
    public static final String JSON_NAME_AREA = "area_info";

    // PMA
    public static final String JSON_NAME_PK = "PK";
    /**
     * These are single uppercase letters; lowercase "x" or "y" would be a different key.
     */
    public static final String JSON_NAME_X = "X";
    public static final String JSON_NAME_Y = "Y";
    public static final String JSON_NAME_PMA = "PMA";

    public static final String JSON_NAME_PREORDER = "PreOrder";
    public static final String JSON_NAME_MY_COUPON_FLAG = "my_coupon_flag";
    public static final String JSON_NAME_SURPRISE_FLAG = "surprise_flag";

    public static final String JSON_NAME_TIME = "time";
    public static final String JSON_NAME_DISTANCE = "distance";
    public static final String JSON_NAME_COUPON = "coupon";
    public static final String JSON_NAME_COUPON_ID = "coupon_id";
    public static final String JSON_NAME_COUPON_CODE = "coupon_code";
    public static final String JSON_NAME_COUPON_FLAG = "coupon_flag";
    /**
     * "beacon_major"/"beacon_minor" and "major"/"minor" are different keys even though they share
     * the suffix.
     */
    public static final String JSON_NAME_BEACON_MAJOR = "beacon_major";
    public static final String JSON_NAME_BEACON_MINOR = "beacon_minor";
    public static final String JSON_NAME_MAJOR = "major";
    public static final String JSON_NAME_MINOR = "minor";

    public static final String JSON_NAME_PRICE = "price";

    // Beacon
    public static final String JSON_NAME_TIMEOUT = "timeout";
    /**
     * Both "Store_name" and "Store_id" capitalize only the first letter.
     */
    public static final String JSON_NAME_STORE_NAME = "Store_name";
    public static final String JSON_NAME_IBEACON_INFO = "ibeacon_info";
    public static final String JSON_NAME_PROXIMITY = "proximity";

    // Shop
    public static final String JSON_NAME_SHOP = "shop";

    /**
     * "sn" and "sn_no" (JSON_NAME_BEACON_SN_NO) are distinct keys.
     */
    public static final String JSON_NAME_SN = "sn";
    public static final String JSON_NAME_BEACON_UPDATE_TIME = "beacon_update_time";
    public static final String JSON_NAME_BIRTHDAY = "birthday";
    public static final String JSON_NAME_ADDRESS = "Address";
    public static final String JSON_NAME_BEACON_SN_NO = "sn_no";
    public static final String JSON_NAME_BEACON_UUID = "beacon_uuid";
    public static final String JSON_NAME_BEACON_USER_GUID = "user_guid";
    public static final String JSON_NAME_BEACON_GROUP_ID = "group_id";

    public static final String JSON_NAME_TEL_AREA = "tel_area";
    public static final String JSON_NAME_TEL_NO = "tel_no";
    public static final String JSON_NAME_PRE_SALE_NO = "pre_sale_no";
    public static final String JSON_NAME_ITEM_NO = "item_no";
    public static final String JSON_NAME_CATEGORY = "category";
    public static final String JSON_NAME_TAG = "tag";
    public static final String JSON_NAME_CATEGORY_CODE = "category_code";
    public static final String JSON_NAME_OPEN_DATE = "open_date";
    public static final String JSON_NAME_CLOSE_DATE = "close_date";
    public static final String JSON_NAME_AVAIL_DATE_TO = "avail_date_to";
    public static final String JSON_NAME_ORDER_DATE_TO = "order_date_to";
    public static final String JSON_NAME_CALORIES = "calories";
    public static final String JSON_NAME_IS_MUJI = "isMuji";
    public static final String JSON_NAME_ITEM = "item";
    public static final String JSON_NAME_ACTIVITIES = "activities";
    public static final String JSON_NAME_PREF = "pref";
    public static final String JSON_NAME_CITY = "city";
    public static final String JSON_NAME_IS_CORN = "isCorn";
    public static final String JSON_NAME_PRE_DELIVERY_TYPE = "pre_delivery_type";
    public static final String JSON_NAME_COFFEE_DELIVERY_TIME = "coffee_delivery_time";
    /**
     * The value is "push_flag", while PARAM_PUSH_FLG and JSON_NAME_PUSH_FLG are "push_flg"; the
     * one-letter difference makes them separate keys.
     */
    public static final String JSON_PUSH_FLAG = "push_flag";
    public static final String JSON_NAME_TAG_NAME = "TagName";
    public static final String JSON_NAME_TAG_ORDER = "TagOrder";

    public static final String JSON_NAME_IS_COFFEE_DELIVERY = "is_coffee_delivery";

    public static final String JSON_NAME_LAT = "lat";
    public static final String JSON_NAME_LNG = "lng";
    /**
     * The "_h" and "_l" suffixes give four keys separate from plain "lat" and "lng".
     */
    public static final String JSON_NAME_LAT_H = "lat_h";
    public static final String JSON_NAME_LAT_L = "lat_l";
    public static final String JSON_NAME_LNG_H = "lng_h";
    public static final String JSON_NAME_LNG_L = "lng_l";

    // Ibon item
    public static final String JSON_NAME_IBON_ITEM_NO = "ibon_item_no";
    /**
     * Both keys carry an "ibon_" prefix and are distinct from "item_no".
     */
    public static final String JSON_NAME_IBON_ITEM_NAME = "ibon_item_name";

    // --- Shop info - NEC ----
    public static final String JSON_NAME_IMG_CONTENT_L = "img_content_l";
    /**
     * These keys differ only by their last letter suffix, so a typo in that letter selects a
     * different field.
     */
    public static final String JSON_NAME_IMG_CONTENT_M = "img_content_m";
    public static final String JSON_NAME_IMG_CONTENT_S = "img_content_s";
    public static final String JSON_NAME_IMG_LOGO_C = "img_logo_c";
    public static final String JSON_NAME_IMG_LOGO_L = "img_logo_l";
    public static final String JSON_NAME_IMG_LOGO_S = "img_logo_s";
    public static final String JSON_NAME_IMG_LOGO_X = "img_logo_x";

    public static final String JSON_NAME_TAG_GOODIES_ID = "goodies_event_id";

    public static final String JSON_NAME_IMG_CONTENT_PHOTO = "img_content_photo";
    public static final String JSON_NAME_IMG_SHOP_PHOTO = "img_shop_photo";
    public static final String JSON_NAME_IMG_CHECKIN_L = "img_checkin_l";
    public static final String JSON_NAME_IMG_FLOOR = "img_floor";
    public static final String JSON_NAME_IMG_URL_BASE = "img_url_base";
    /**
     * Written in uppercase, unlike the lowercase keys around it.
     */
    public static final String JSON_NAME_FAX = "FAX";
    public static final String JSON_NAME_INTRO_MSG1 = "intro_msg1";
    public static final String JSON_NAME_INTRO_MSG2 = "intro_msg2";
    public static final String JSON_NAME_INTRO_MSG3 = "intro_msg3";
    public static final String JSON_NAME_INTRO_MSG4 = "intro_msg4";
    /**
     * The flag keys mix "is_x" and "isX" styles (for example "is_coffee" and "isOrganic"); each
     * must be used in its own spelling.
     */
    public static final String JSON_NAME_IS_LAVATORY = "is_lavatory";
    public static final String JSON_NAME_IS_MISTER_DONUTS = "isMisterDonuts";
    public static final String JSON_NAME_IS_COFFEE = "is_coffee";
    public static final String JSON_NAME_IS_HOT_DOG = "is_hot_dog";
    public static final String JSON_NAME_IS_FRUIT = "is_fruit";
    public static final String JSON_NAME_IS_ICE_CREAM = "is_ice_cream";
    public static final String JSON_NAME_IS_ICE = "is_ice";
    public static final String JSON_NAME_WINE_FLAG = "wine_flag";
    public static final String JSON_NAME_IS_ATM = "is_atm";
    public static final String JSON_NAME_IS_HEALTH_STATIONS = "is_health_stations";
    public static final String JSON_NAME_IS_IBON = "is_ibon";
    public static final String JSON_NAME_IS_WIFI = "is_wifi";
    public static final String JSON_NAME_USE_FLAG = "use_flag";
    public static final String JSON_NAME_IS_DINING = "is_dining";
    public static final String JSON_NAME_IS_PARKING = "is_parking";
    public static final String JSON_NAME_IS_STARBUCKS = "is_starbucks";
    public static final String JSON_NAME_IS_ORGANIC = "isOrganic";
    public static final String JSON_NAME_IS_MAKEUP = "isMakeup";
    public static final String JSON_NAME_IS_UNION_PAY = "isUnionPay";
    public static final String JSON_NAME_CRM_ID = "crm_id";
    public static final String JSON_NAME_SUSPEND_PUSH_START_TIME = "SuspendPushStartTime";
    public static final String JSON_NAME_SUSPEND_PUSH_END_TIME = "SuspendPushEndTime";
    public static final String JSON_NAME_IS_OPEN_STORE = "is_open_store";
    public static final String JSON_NAME_BSSID = "bssid";
    public static final String JSON_NAME_SSID = "ssid";

    // --- Shop info - NEC ----

    // --- Shop list - NEC ----
    public static final String JSON_NAME_SHOP_INFO = "shop_info";

    /**
     * PascalCase key, matched exactly.
     */
    public static final String JSON_NAME_PUSH_TIME_SPAN = "PushTimeSpan";

    // --- Shop list - NEC ----

    public static final String JSON_NAME_STORE_INFO = "storeInfo";
    /**
     * The capital 'S' matches JSON_NAME_STORE_NAME; storeInfo above is camelCase.
     */
    public static final String JSON_NAME_STORE_ID = "Store_id";

    /**
     * Call type values are digit strings, not ints; compare them with equals.
     */
    public static final String JSON_VALUE_CALL_TYPE_STORE = "1";
    public static final String JSON_VALUE_CALL_TYPE_CAFE = "2";

    /**
     * A single uppercase "Y"; a lowercase "y" does not match.
     */
    public static final String JSON_VALUE_YES = "Y";
    public static final String JSON_NAME_GIFT_NO = "GiftNo";
    public static final String JSON_NAME_GIFT_SEND = "GiftSend";
    public static final String JSON_NAME_GIFT_TOTAL = "GiftTotal";
    public static final String JSON_NAME_GIFT_NAME = "GiftName";
    public static final String JSON_NAME_EFF_DATE_FROM = "EffDateFrom";
    public static final String JSON_NAME_EFF_DATE_TO = "EffDateTo";
    public static final String JSON_NAME_PUSH_FLG = "push_flg";
    public static final String JSON_NAME_COUPON_NAME = "coupon_name";
    public static final String JSON_NAME_COUPON_TYPE = "coupon_type";

    public static final String JSON_NAME_MENU_CATEGORY = "menu_category";

    /**
     * Three digits, a hyphen, then four digits: eight characters in all.
     */
    public static final String NEC_DEFAULT_POSTAL_CODE = "000-0000";
    /**
     * Eight digits with no separators, so it parses with JSON_VALUE_NEC_DATE_FORMAT but not with
     * the slash patterns.
     */
    public static final String NEC_DEFAULT_BIRTHDAY = "18950101";

    public static final long NEC_DEFAULT_DATE = -2366784000000L;

    public static final String JSON_NAME_VER = "ver";

    /**
     * Four digits with no seconds, so half past nine in the morning is "0930" and the zero is
     * kept.
     */
    public static final String NEC_SUSPEND_TIME_FORMAT = "HHmm";

    public static final String JSON_NAME_EDATE = "EDate";
    public static final String JSON_NAME_ETIME = "ETime";

    public static final String JSON_VALUE_SP = "SP";

    /**
     * Same pattern text as NEC_COUPON_DATE_FORMAT.
     */
    public static final String JSON_VALUE_DATE_FORMAT = "yyyy/MM/dd";

    /**
     * The largest six-digit decimal number; adding one needs a seventh digit.
     */
    public static final int MAX_LIKE_COUNT = 999999;

}
