/*
 * Carries one game item whose six values are fixed by the constructor and only read afterwards.
 */
package veldedex.seven.common.model.pojo;

/**
 * One item of a game type as the server sends it; serial is its "sn".
 */
public class SlotItem {
	private String serial;
	private String name;
	private int calories;
	private int price;
	private String imageUrl;
	private int category;

	/**
	 * calories, price and category are ints, and the first two sit side by side in the argument
	 * list, so passing them in the wrong order compiles and silently stores wrong values.
	 */
	public SlotItem(String serial, String name, int calories, int price, String imageUrl, int category) {
		this.serial = serial;
		this.name = name;
		this.calories = calories;
		this.price = price;
		this.imageUrl = imageUrl;
		this.category = category;
	}

	public String getSerial() {
		return serial;
	}

	public String getName() {
		return name;
	}

	public int getCalories() {
		return calories;
	}

	public int getPrice() {
		return price;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getCategory() {
		return category;
	}
}
