package app.geo;

import com.google.android.gms.maps.model.LatLng;

public class DistanceUtils
{

	/** Returns the angle between two LatLngs, in radians. */
	static double angularDistance(LatLng from, LatLng to) {
		// GeoMath works only in radians, so degrees are converted first.
		double fromLat = Math.toRadians(from.latitude);
		double fromLng = Math.toRadians(from.longitude);
		double toLat = Math.toRadians(to.latitude);
		double toLng = Math.toRadians(to.longitude);

		return centralAngle(fromLat, fromLng, toLat, toLng);
	}
	/** Returns the distance between two LatLngs, in meters. */
	public static double distanceMeters(LatLng from, LatLng to) {
		// Mean Earth radius. For example, an angle of 0.001 rad gives about 6371 m.
		final double EARTH_RADIUS = 6371009; //metres
		return angularDistance(from, to) * EARTH_RADIUS;
	}

	/** Returns the angle between two points given in radians. */
	private static double centralAngle(double startLat, double startLng, double endLat,
	                                   double endLng) {

		// The sign of the longitude difference has no effect, because the haversine squares the
		// sine.
		return GeoMath.haversineToAngle(GeoMath.haversineSum(startLat, endLat, startLng - endLng));
	}
}
