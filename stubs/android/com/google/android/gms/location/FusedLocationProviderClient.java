// Stand-in for Play services' FusedLocationProviderClient (needs the Play services app), handing on to Android's LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.List;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The newest last-known fix of the GPS, network and fused providers, or null. */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(lastLocation(context));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** The next fix of the provider that fits the priority; null at once when no such provider is on. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> result = token == null
                ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
        try {
            requirePermission(context);
        } catch (SecurityException e) {
            result.setException(e);
            return result.getTask();
        }
        LocationManager manager = context.getSystemService(LocationManager.class);
        String provider = provider(manager, priority, true);
        if (provider == null) {
            result.setResult(null);
            return result.getTask();
        }
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                result.trySetResult(location);
            }
        };
        // Play services may answer with a recent cached fix, but here a fresh fix is always
        // awaited with no time limit, so the task stays pending while the provider gives none.
        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        if (token != null) {
            token.onCanceledRequested(() -> manager.removeUpdates(listener));
        }
        return result.getTask();
    }

    static Location lastLocation(Context context) {
        requirePermission(context);
        LocationManager manager = context.getSystemService(LocationManager.class);
        List<String> known = manager.getAllProviders();
        Location newest = null;
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)) {
            Location location = known.contains(provider) ? manager.getLastKnownLocation(provider) : null;
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** GPS first for high accuracy, the network provider first otherwise. */
    static String provider(LocationManager manager, int priority, boolean enabledOnly) {
        // Every priority other than high accuracy is treated alike here, passive ones too, whereas
        // Play services makes no active request of its own for a passive priority.
        List<String> order = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                : Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
        List<String> known = manager.getAllProviders();
        for (String provider : order) {
            if (known.contains(provider) && (!enabledOnly || manager.isProviderEnabled(provider))) {
                return provider;
            }
        }
        return null;
    }

    static void requirePermission(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
    }
}
