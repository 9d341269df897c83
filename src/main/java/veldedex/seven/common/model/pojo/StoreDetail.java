/*
 * Extends Store with the full record: two coordinates, twenty-one facility flags, a favourite flag
 * and the coffee delivery text. The constructor hands its first seven arguments to Store and
 * stores the rest itself; every other member is a getter that returns one field unchanged, and
 * nothing shown changes a field after the object is built.
 */
package veldedex.seven.common.model.pojo;

/**
 * A store as the server lists it in full: coordinates, a flag for each facility, whether it is a
 * favourite and its coffee delivery periods (null when it has none).
 */
public class StoreDetail extends Store {
	/**
	 * Primitive doubles have no null, so every StoreDetail carries a position, 0.0 if the caller
	 * passes that.
	 */
	private double latitude;
	private double longitude;
	private boolean hasParking;
	private boolean hasRestroom;
	private boolean hasAtm;
	private boolean hasWifi;
	private boolean hasCityCafe;
	private boolean hasIceCream;
	private boolean hasDiningPlace;
	private boolean hasSlurpee;
	/**
	 * hasCoffeeDelivery and coffeeDeliveryTime are separate fields; the class does not check that
	 * one agrees with the other.
	 */
	private boolean hasCoffeeDelivery;
	private boolean hasOpenStore;
	private boolean hasHotdogBar;
	private boolean hasFruit;
	private boolean hasHealthStation;
	private boolean hasOrganic;
	private boolean hasCorn;
	private boolean hasMakeup;
	private boolean hasMisterDonut;
	private boolean hasMuji;
	private boolean hasUnionPay;
	private boolean hasIbon;
	private boolean hasStarBucks;
	/**
	 * Stored like the facility flags, but its getter uses the isX form, while the facility getters
	 * are named hasX with no get or is prefix.
	 */
	private boolean favorite;
	/**
	 * The delivery periods as one string, null when the store has none, so callers must check
	 * before using it.
	 */
	private String coffeeDeliveryTime;

	/**
	 * Thirty-two positional parameters, twenty-two of them booleans in a row: the compiler cannot
	 * catch two swapped flags, so the argument order must match the field order exactly.
	 */
	public StoreDetail(String id, String name, String county, String area, String address, String dialCode,
	                   String telephone, double latitude, double longitude, boolean hasParking, boolean hasRestroom,
	                   boolean hasAtm, boolean hasWifi, boolean hasCityCafe, boolean hasIceCream, boolean hasDiningPlace,
	                   boolean hasSlurpee, boolean hasCoffeeDelivery, boolean hasOpenStore, boolean hasHotdogBar,
	                   boolean hasFruit, boolean hasHealthStation, boolean hasOrganic, boolean hasCorn, boolean hasMakeup,
	                   boolean hasMisterDonut, boolean hasMuji, boolean hasUnionPay, boolean hasIbon, boolean hasStarBucks,
	                   boolean favorite, String coffeeDeliveryTime) {
		// super has to come first in a Java constructor; it keeps the seven listing fields in
		// Store's private fields, which this class reaches only through Store's getters.
		super(id, name, county, area, address, dialCode, telephone);
		this.latitude = latitude;
		this.longitude = longitude;
		this.hasParking = hasParking;
		this.hasRestroom = hasRestroom;
		this.hasAtm = hasAtm;
		this.hasWifi = hasWifi;
		this.hasCityCafe = hasCityCafe;
		this.hasIceCream = hasIceCream;
		this.hasDiningPlace = hasDiningPlace;
		this.hasSlurpee = hasSlurpee;
		this.hasCoffeeDelivery = hasCoffeeDelivery;
		this.hasOpenStore = hasOpenStore;
		this.hasHotdogBar = hasHotdogBar;
		this.hasFruit = hasFruit;
		this.hasHealthStation = hasHealthStation;
		this.hasOrganic = hasOrganic;
		this.hasCorn = hasCorn;
		this.hasMakeup = hasMakeup;
		this.hasMisterDonut = hasMisterDonut;
		this.hasMuji = hasMuji;
		this.hasUnionPay = hasUnionPay;
		this.hasIbon = hasIbon;
		this.hasStarBucks = hasStarBucks;
		this.favorite = favorite;
		this.coffeeDeliveryTime = coffeeDeliveryTime;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean hasParking() {
		return hasParking;
	}

	public boolean hasRestroom() {
		return hasRestroom;
	}

	public boolean hasAtm() {
		return hasAtm;
	}

	public boolean hasWifi() {
		return hasWifi;
	}

	public boolean hasCityCafe() {
		return hasCityCafe;
	}

	public boolean hasIceCream() {
		return hasIceCream;
	}

	public boolean hasDiningPlace() {
		return hasDiningPlace;
	}

	public boolean hasSlurpee() {
		return hasSlurpee;
	}

	public boolean hasCoffeeDelivery() {
		return hasCoffeeDelivery;
	}

	public boolean hasOpenStore() {
		return hasOpenStore;
	}

	public boolean hasHotdogBar() {
		return hasHotdogBar;
	}

	public boolean hasFruit() {
		return hasFruit;
	}

	public boolean hasHealthStation() {
		return hasHealthStation;
	}

	public boolean hasOrganic() {
		return hasOrganic;
	}

	public boolean hasCorn() {
		return hasCorn;
	}

	public boolean hasMakeup() {
		return hasMakeup;
	}

	public boolean hasMisterDonut() {
		return hasMisterDonut;
	}

	public boolean hasMuji() {
		return hasMuji;
	}

	public boolean hasUnionPay() {
		return hasUnionPay;
	}

	public boolean hasIbon() {
		return hasIbon;
	}

	public boolean hasStarBucks() {
		return hasStarBucks;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public String getCoffeeDeliveryTime() {
		return coffeeDeliveryTime;
	}
}
