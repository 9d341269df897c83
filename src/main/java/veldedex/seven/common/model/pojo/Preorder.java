/*
 * Carries one preorder item whose eleven values are set once by the constructor and only read
 * afterwards, since the class has getters and no setters.
 */
package veldedex.seven.common.model.pojo;

import java.util.Date;

/**
 * A preorder item as the server sends it; expireDate is its order deadline (null when it could
 * not be parsed).
 */
public class Preorder {
	private String category;
	private String preorderNumber;
	private String ibonNumber;
	private String itemNumber;
	private String name;
	private Date expireDate;
	private int deliveryType;
	private int price;
	private String barcode;
	private boolean wine;
	private String imageUrl;

	/**
	 * Arguments are positional and the first five are all Strings, so swapping two of them, such
	 * as ibonNumber and itemNumber, still compiles and stores wrong data.
	 */
	public Preorder(String category, String preorderNumber, String ibonNumber, String itemNumber, String name,
	                Date expireDate, int deliveryType, int price, String barcode, boolean wine, String imageUrl) {
		this.category = category;
		this.preorderNumber = preorderNumber;
		this.ibonNumber = ibonNumber;
		this.itemNumber = itemNumber;
		this.name = name;
		this.expireDate = expireDate;
		this.deliveryType = deliveryType;
		this.price = price;
		this.barcode = barcode;
		this.wine = wine;
		this.imageUrl = imageUrl;
	}

	public String getCategory() {
		return category;
	}

	public String getPreorderNumber() {
		return preorderNumber;
	}

	public String getIbonNumber() {
		return ibonNumber;
	}

	public String getItemNumber() {
		return itemNumber;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the stored Date itself, not a copy, so a caller that changes it changes this
	 * preorder as well.
	 */
	public Date getExpireDate() {
		return expireDate;
	}

	public int getDeliveryType() {
		return deliveryType;
	}

	public int getPrice() {
		return price;
	}

	public String getBarcode() {
		return barcode;
	}

	public boolean isWine() {
		return wine;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
