// Stand-in for Play services' LocationServices (needs the Play services app): location clients that hand on to Android's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            requireConnected(client);
            return FusedLocationProviderClient.lastLocation(client.getContext());
        }

        /** Updates stop by themselves once the client is disconnected. */
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            requireConnected(client);
            FusedLocationProviderClient.requirePermission(client.getContext());
            LocationManager manager = client.getContext().getSystemService(LocationManager.class);
            String provider = FusedLocationProviderClient.provider(manager, request.priority, false);
            if (provider == null) {
                return;
            }
            // Play services may deliver fixes as often as the fastest interval when other requests
            // cause them; here one provider is asked at minTime, so fixes never come sooner than
            // the interval.
            manager.requestLocationUpdates(provider, request.minTime(), 0f, new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (client.isConnected()) {
                        listener.onLocationChanged(location);
                    } else {
                        manager.removeUpdates(this);
                    }
                }
            }, Looper.getMainLooper());
        }

        private void requireConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
