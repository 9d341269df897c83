/*
 * Value type for one slot entry: name, calories, price, image URL and integer category, all fixed
 * after construction. The copy constructor builds a separate object with the same field values,
 * and equals and hashCode cover all five fields, so a copy equals its source while being a
 * distinct reference.
 */
package veldedex.seven.model;

public class SlotItem {
	private String name;
	private int calories;
	private int price;
	private String imageUrl;
	private int category;

	public SlotItem(String name, int calories, int price, String imageUrl, int category) {
		this.name = name;
		this.calories = calories;
		this.price = price;
		this.imageUrl = imageUrl;
		this.category = category;
	}

	/**
	 * Reads through the source's getters; a null source throws NullPointerException.
	 */
	public SlotItem(SlotItem slotItem) {
		this.name = slotItem.getName();
		this.calories = slotItem.getCalories();
		this.price = slotItem.getPrice();
		this.imageUrl = slotItem.getImageUrl();
		this.category = slotItem.getCategory();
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

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SlotItem slotItem = (SlotItem) o;

		if (calories != slotItem.calories) return false;
		if (price != slotItem.price) return false;
		if (category != slotItem.category) return false;
		// Null-safe: two null names match, while a null and a non-null name do not.
		if (name != null ? !name.equals(slotItem.name) : slotItem.name != null) return false;
		return imageUrl != null ? imageUrl.equals(slotItem.imageUrl) : slotItem.imageUrl == null;

	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + calories;
		result = 31 * result + price;
		result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
		result = 31 * result + category;
		return result;
	}
}
