package veldedex.seven.common.model.pojo;

/**
 * One area of a county, with the sort order of each and the area's coordinates.
 */
public class Location {
	private String countyName;
	private int countyPriority;
	private String areaName;
	private int areaPriority;
	private double latitude;
	private double longitude;

	public Location(String countyName, int countyPriority, String areaName, int areaPriority, double latitude, double longitude) {
		this.countyName = countyName;
		this.countyPriority = countyPriority;
		this.areaName = areaName;
		this.areaPriority = areaPriority;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getCountyName() {
		return countyName;
	}

	public int getCountyPriority() {
		return countyPriority;
	}

	public String getAreaName() {
		return areaName;
	}

	public int getAreaPriority() {
		return areaPriority;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
