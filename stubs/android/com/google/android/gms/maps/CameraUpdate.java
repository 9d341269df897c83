// Stand-in for the Maps SDK's CameraUpdate (needs Play services): a camera move that the map applies to its camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition camera, float minZoom, float maxZoom) {
        float z = Float.isNaN(zoom) ? camera.zoom : Math.max(minZoom, Math.min(maxZoom, zoom));
        return new CameraPosition(target == null ? camera.target : target, z, camera.tilt, camera.bearing);
    }
}
