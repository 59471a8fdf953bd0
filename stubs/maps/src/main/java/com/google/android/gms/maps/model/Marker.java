// Part of this project's stand-in for the Google Maps SDK (a plain view with markers and camera kept as state); not Google's code.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** A marker on a GoogleMap; showInfoWindow asks the map to open this marker's info window. */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final Consumer<Marker> onShowInfoWindow;

    /**
     * Fields are copied from the options once and never change, while the real Marker has setters.
     */
    public Marker(MarkerOptions options, Consumer<Marker> onShowInfoWindow) {
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public BitmapDescriptor getIcon() { return icon; }
    public void showInfoWindow() { onShowInfoWindow.accept(this); }
}
