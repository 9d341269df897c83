// Stand-in for the Maps SDK's Marker (needs Play services): a marker's state; the map that made it is told of each change.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * The options' anchor and flat values are not copied, so unlike the SDK's markers they have no
 * effect here.
 */
public final class Marker {
    private final Runnable onChange;
    private final Consumer<Marker> onRemove;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private boolean infoWindowShown;

    /**
     * The SDK's Marker has no public constructor; here the creating map passes the callbacks told
     * of changes and removal.
     */
    public Marker(MarkerOptions options, Runnable onChange, Consumer<Marker> onRemove) {
        this.onChange = onChange;
        this.onRemove = onRemove;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("position is null");
        }
        this.position = position;
        onChange.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        onChange.run();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        onChange.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
        onChange.run();
    }

    public void showInfoWindow() {
        if (visible) {
            infoWindowShown = true;
            onChange.run();
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        visible = false;
        infoWindowShown = false;
        onRemove.accept(this);
    }
}
