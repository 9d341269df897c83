/*
 * Fixes the column names of a store detail row and the position of each one in that list, so code
 * can read a column by a constant index. The index constants and PROJECTION must change together,
 * because each constant equals its column's position in the array.
 */
package veldedex.seven.common.model;

public interface StoreDetailIndexModel {
	/**
	 * Indices 0 to 8 address the basic store fields, in the same order as the first nine names.
	 */
	public static final int _ID_INDEX = 0;
	public static final int _NAME_INDEX = 1;
	/**
	 * Points at "_county".
	 */
	public static final int _COUNTRY_INDEX = 2;
	public static final int _AREA_INDEX = 3;
	public static final int _ADDRESS_INDEX = 4;
	public static final int _DIAL_CODE_INDEX = 5;
	public static final int _TELEPHONE_INDEX = 6;
	public static final int _LATITUDE_INDEX = 7;
	public static final int _LONGITUDE_INDEX = 8;
	
	/**
	 * Indices 9 to 31 address the service and facility columns that follow. Inserting a name
	 * shifts the position of every later column, and each of those constants must then be updated
	 * by hand.
	 */
	public static final int _PARKING_INDEX = 9;
	public static final int _RESTROOM_INDEX = 10;
	public static final int _ATM_INDEX = 11;
	public static final int _WIFI_INDEX = 12;
	public static final int _CITY_CAFE_INDEX = 13;
	public static final int _ICE_CREAM_INDEX = 14;
	public static final int _DINING_PLACE_INDEX = 15;
	public static final int _SLUPREE_INDEX = 16;
	public static final int _COFFEE_DELIVERY_INDEX = 17;
	/**
	 * Points at "_open_store".
	 */
	public static final int _OPEN_INDEX = 18;
	public static final int _HOTDOG_BAR_INDEX = 19;
	public static final int _FRUIT_INDEX = 20;
	public static final int _HEALTH_STATION_INDEX = 21;
	public static final int _ORGANIC_INDEX = 22;
	public static final int _CORN_INDEX = 23;
	public static final int _MAKEUP_INDEX = 24;
	public static final int _MISTER_DONUT_INDEX = 25;
	public static final int _MUJI_INDEX = 26;
	public static final int _UNION_PAY_INDEX = 27;
	public static final int _FAVORITE_INDEX = 28;
	public static final int _COFFEE_DELIVERY_TIME_INDEX = 29;
	public static final int _IBON_INDEX = 30;
	public static final int _STARBUCKS_INDEX = 31;
	
	/**
	 * Holds 32 names, one for each index constant from 0 through 31, e.g. PROJECTION[_WIFI_INDEX]
	 * is "_wifi" and PROJECTION[_STARBUCKS_INDEX] is the last entry.
	 */
	public static final String[] PROJECTION = new String[] {
		"_id",
		"_name",
		"_county",
		"_area",
		"_address",
		"_dial_code",
		"_telephone",
		"_latitude",
		"_longitude",
		
		"_parking",
		"_restroom",
		"_atm",
		"_wifi",
		"_city_cafe",
		"_ice_cream",
		"_dining_place",
		"_slupree",
		"_coffee_delivery",
		"_open_store",
		"_hotdog_bar",
		"_fruit",
		"_health_station",
		"_organic",
		"_corn",
		"_makeup",
		"_mister_donut",
		"_muji",
		"_union_pay",
		"_favorite",
		"_coffee_delivery_time",
		"_ibon",
		"_starbucks"
	};
}
