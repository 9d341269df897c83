// Stand-in for the Maps SDK's OnMapReadyCallback (needs Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
