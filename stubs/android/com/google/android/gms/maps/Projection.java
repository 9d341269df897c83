// Stand-in for the Maps SDK's Projection (needs Play services): the visible region worked out from the camera and the map view's size in Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float tilePixels;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.tilePixels = 256 * density;
    }

    /**
     * Tilt and bearing are ignored, so the region is always an upright rectangle; the real map
     * turns it with the bearing and widens the far edge when tilted.
     */
    public VisibleRegion getVisibleRegion() {
        double world = tilePixels * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180.0) / 360.0 * world;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double left = x - width / 2.0;
        double right = x + width / 2.0;
        if (width >= world) {
            left = 0;
            right = world - 1e-9 * world;
        }
        double top = Math.max(0, y - height / 2.0);
        double bottom = Math.min(world, y + height / 2.0);
        LatLng nearLeft = point(left, bottom, world);
        LatLng nearRight = point(right, bottom, world);
        LatLng farLeft = point(left, top, world);
        LatLng farRight = point(right, top, world);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    private static LatLng point(double x, double y, double world) {
        double n = Math.PI - 2 * Math.PI * y / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / world * 360.0 - 180.0);
    }
}
