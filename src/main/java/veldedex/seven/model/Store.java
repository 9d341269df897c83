/*
 * Map-clusterable store record with contact details, a favorite flag and a position, plus a
 * distance to a reference point that callers set before sorting. Both setPointOfInterestDistance
 * overloads compute the great-circle distance in meters with SphericalUtil, and compareTo orders
 * stores by that value ascending, so sorting after setting distances puts the nearest first. A
 * cluster marker's title and snippet are the name and address.
 */
package veldedex.seven.model;

import android.location.Location;
import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterItem;

public class Store implements ClusterItem, Comparable<Store> {
	private String id;
	private String name;
	private String address;
	private String dialCode;
	private String telephone;
	private String coffeeDeliveryTime;
	private boolean favorite;

	private LatLng latLng;
	/**
	 * Reads 0 until a setter runs; -1 marks a missing reference point.
	 */
	private double pointOfInterestDistance;

	public Store(String id, String name, String address, String dialCode, String telephone,
	             String coffeeDeliveryTime, boolean favorite, double latitude, double longitude) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.dialCode = dialCode;
		this.telephone = telephone;
		this.coffeeDeliveryTime = coffeeDeliveryTime;
		this.favorite = favorite;
		this.latLng = new LatLng(latitude, longitude);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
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

	public String getCoffeeDeliveryTime() {
		return coffeeDeliveryTime;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public double getPointOfInterestDistance() {
		return pointOfInterestDistance;
	}

	/**
	 * A null target stores -1, which compareTo places ahead of every real distance, since those
	 * are never negative.
	 */
	public void setPointOfInterestDistance(Location target) {
		if (target != null) {
			// Turns the Location into a LatLng so both overloads share the same distance
			// calculation.
			LatLng latLng = new LatLng(target.getLatitude(), target.getLongitude());
			this.pointOfInterestDistance = SphericalUtil.computeDistanceBetween(latLng, this.latLng);
		} else {
			this.pointOfInterestDistance = -1;
		}
	}

	public void setPointOfInterestDistance(LatLng target) {
		if (target != null) {
			this.pointOfInterestDistance = SphericalUtil.computeDistanceBetween(target, this.latLng);
		} else {
			this.pointOfInterestDistance = -1;
		}
	}

	/**
	 * Returns the same object as getLatLng; ClusterItem uses it to place the marker.
	 */
	public LatLng getPosition() {
		return latLng;
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getSnippet() {
		return address;
	}

	@Override
	public int compareTo(@NonNull Store another) {
		return Double.compare(this.pointOfInterestDistance, another.pointOfInterestDistance);
	}
}
