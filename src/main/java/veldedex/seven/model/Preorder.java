/*
 * Describes a preorder item by date, name, image URL and wine flag, plus three fulfilment channels
 * (store, other store, delivery), each a flag with its own barcode string. Identity rests on name
 * alone: equals and hashCode ignore every other field, so two records with the same name collapse
 * into one entry in a set or map. update folds another record's channels into this one, switching
 * channels on but never off.
 */
package veldedex.seven.model;

public class Preorder {
	private long date;
	private String name;
	private String imageUrl;
	private boolean wine;
	private boolean typeStore;
	private boolean typeOtherStore;
	private boolean typeDelivery;
	private String barcodeStore;
	private String barcodeOtherStore;
	private String barcodeDelivery;

	/**
	 * Channel flags start false and barcodes null; they are filled in afterwards through the
	 * setters or update.
	 */
	public Preorder(long date, String name, String imageUrl, boolean wine) {
		this.date = date;
		this.name = name;
		this.imageUrl = imageUrl;
		this.wine = wine;
	}

	public long getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public boolean isWine() {
		return wine;
	}

	public boolean isTypeStore() {
		return typeStore;
	}

	public void setTypeStore(boolean typeStore) {
		this.typeStore = typeStore;
	}

	public boolean isTypeOtherStore() {
		return typeOtherStore;
	}

	public void setTypeOtherStore(boolean typeOtherStore) {
		this.typeOtherStore = typeOtherStore;
	}

	public boolean isTypeDelivery() {
		return typeDelivery;
	}

	public void setTypeDelivery(boolean typeDelivery) {
		this.typeDelivery = typeDelivery;
	}

	public String getBarcodeStore() {
		return barcodeStore;
	}

	public void setBarcodeStore(String barcodeStore) {
		this.barcodeStore = barcodeStore;
	}

	public String getBarcodeOtherStore() {
		return barcodeOtherStore;
	}

	public void setBarcodeOtherStore(String barcodeOtherStore) {
		this.barcodeOtherStore = barcodeOtherStore;
	}

	public String getBarcodeDelivery() {
		return barcodeDelivery;
	}

	public void setBarcodeDelivery(String barcodeDelivery) {
		this.barcodeDelivery = barcodeDelivery;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Preorder preorder = (Preorder) o;

		// Only name is compared, so date, wine and channel data may differ between equal records.
		return name != null ? name.equals(preorder.name) : preorder.name == null;

	}

	@Override
	public int hashCode() {
		return name != null ? name.hashCode() : 0;
	}

	@Override
	public String toString() {
		// Builds a dump with one field per line, beginning with a newline, listing each channel
		// flag next to its barcode.
		return "\ndate:" + date +
		       "\nname:" + name +
		       "\nimageUrl:" + imageUrl +
		       "\nwine:" + wine +
		       "\ntypeStore:" + typeStore +
		       "\nbarcodeStore:" + barcodeStore +
		       "\ntypeOtherStore:" + typeOtherStore +
		       "\nbarcodeOtherStore:" + barcodeOtherStore +
		       "\ntypeDelivery:" + typeDelivery +
		       "\nbarcodeDelivery:" + barcodeDelivery;
	}

	/**
	 * Copies a channel and its barcode only when this record lacks it and the other has it, so an
	 * active channel keeps its own barcode. Example: this has store with barcode A, the other has
	 * store with B and delivery with C; the result keeps A and gains delivery with C. A null
	 * argument throws NullPointerException.
	 */
	public void update(Preorder object) {
		if (!this.typeStore && object.typeStore) {
			this.typeStore = true;
			this.barcodeStore = object.barcodeStore;
		}
		if (!this.typeOtherStore && object.typeOtherStore) {
			this.typeOtherStore = true;
			this.barcodeOtherStore = object.barcodeOtherStore;
		}
		if (!this.typeDelivery && object.typeDelivery) {
			this.typeDelivery = true;
			this.barcodeDelivery = object.barcodeDelivery;
		}
	}
}
