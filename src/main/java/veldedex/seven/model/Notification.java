/*
 * Pairs a beacon id with an integer notification id; equals and hashCode use both fields, so
 * instances can serve as set or map keys, and a null beacon id equals only another null.
 */
package veldedex.seven.model;

public class Notification {
	private String beaconId;
	private int notificationId;

	public Notification(String beaconId, int notificationId) {
		this.beaconId = beaconId;
		this.notificationId = notificationId;
	}

	public String getBeaconId() {
		return beaconId;
	}

	public int getNotificationId() {
		return notificationId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Notification that = (Notification) o;

		if (notificationId != that.notificationId) return false;
		return beaconId != null ? beaconId.equals(that.beaconId) : that.beaconId == null;

	}

	@Override
	public int hashCode() {
		// Example: a null beacon id with notification id 5 hashes to 31 * 0 + 5 = 5.
		int result = beaconId != null ? beaconId.hashCode() : 0;
		result = 31 * result + notificationId;
		return result;
	}
}
