/*
 * Holds the seven listing fields of a store, each set once by the constructor and read back
 * through its own getter; nothing shown changes them afterwards. StoreDetail extends it and passes
 * these same seven values up through super.
 */
package veldedex.seven.common.model.pojo;

/**
 * A store as the server lists it: id, name, county, area, address and phone.
 */
public class Store {
	private String id;
	private String name;
	private String county;
	private String area;
	private String address;
	/**
	 * Dial code and number are kept apart; nothing here joins them.
	 */
	private String dialCode;
	private String telephone;

	public Store(String id, String name, String county, String area, String address, String dialCode, String telephone) {
		this.id = id;
		this.name = name;
		this.county = county;
		this.area = area;
		this.address = address;
		this.dialCode = dialCode;
		this.telephone = telephone;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCounty() {
		return county;
	}

	public String getArea() {
		return area;
	}

	public String getAddress() {
		return address;
	}

	public String getDialCode() {
		return dialCode;
	}

	public String getTelephone() {
		return telephone;
	}
}
