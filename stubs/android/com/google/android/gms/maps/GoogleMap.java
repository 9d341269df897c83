// Stand-in for the Maps SDK's GoogleMap (needs Play services): keeps markers, camera, settings and listeners and draws no map; each marker is a plain clickable view tagged with its Marker, and an open info window is the adapter's view.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final FrameLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idle = this::cameraIdle;
    private final Map<Marker, View> markers = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private boolean syncing;
    private Marker infoWindowMarker;
    private View infoWindow;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(FrameLayout view) {
        this.view = view;
        // A tap on the map closes the info window; the tapped point is taken as the camera target.
        view.setOnClickListener(v -> {
            if (infoWindowMarker != null) {
                infoWindowMarker.hideInfoWindow();
            }
            if (mapClickListener != null) {
                mapClickListener.onMapClick(camera.target);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::sync, this::removeMarker);
        View markerView = new View(view.getContext());
        markerView.setTag(marker);
        markerView.setOnClickListener(v -> clickMarker(marker));
        view.addView(markerView, new FrameLayout.LayoutParams(0, 0));
        markers.put(marker, markerView);
        sync();
        return marker;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers.keySet())) {
            marker.remove();
        }
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera, MIN_ZOOM, MAX_ZOOM);
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    /** Moves like moveCamera, on the next turn of the main loop, as an animation would end. */
    public void animateCamera(CameraUpdate update) {
        handler.post(() -> moveCamera(update));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(camera, width, height, metrics.density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only the flag is kept: no location dot is drawn and no permission is checked, whereas the
     * real map throws SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    /** Markers of this stand-in are never dragged, so the listener is never called. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    private void cameraIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    /** Unless the listener consumes the click, the camera centres on the marker and its info window opens. */
    private void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN));
        marker.showInfoWindow();
    }

    private void removeMarker(Marker marker) {
        View markerView = markers.remove(marker);
        if (markerView != null) {
            view.removeView(markerView);
        }
        sync();
    }

    /** Brings the marker views and the one open info window (the newest shown) in line with the markers. */
    private void sync() {
        if (syncing) {
            return;
        }
        syncing = true;
        try {
            Marker shown = null;
            for (Map.Entry<Marker, View> entry : markers.entrySet()) {
                Marker marker = entry.getKey();
                entry.getValue().setVisibility(marker.isVisible() ? View.VISIBLE : View.GONE);
                entry.getValue().setContentDescription(marker.getTitle());
                if (marker.isInfoWindowShown() && (shown == null || shown == infoWindowMarker)) {
                    shown = marker;
                }
            }
            for (Marker marker : markers.keySet()) {
                if (marker != shown && marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                }
            }
            if (shown != infoWindowMarker) {
                openInfoWindow(shown);
            }
        } finally {
            syncing = false;
        }
    }

    private void openInfoWindow(Marker marker) {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
        infoWindowMarker = marker;
        if (marker == null) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // The real map puts the contents view inside its default window frame; here the
                // contents view is shown bare, like a whole window.
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        if (window == null) {
            return;
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        window.setOnLongClickListener(v -> {
            if (infoWindowLongClickListener != null) {
                infoWindowLongClickListener.onInfoWindowLongClick(marker);
            }
            return true;
        });
        infoWindow = window;
        // The real map renders the info window once as an image, so its child views take no clicks
        // and later changes to them are not seen; here the live view is added, so both happen.
        view.addView(window, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
