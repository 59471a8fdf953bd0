// Part of this project's stand-in for the Google Maps SDK (a plain view with markers and camera kept as state); not Google's code.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

/** The map's state: markers, the open info window, camera, listeners. PlainMapView shows it. */
public final class GoogleMap {
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    final List<Marker> markers = new ArrayList<>();
    Marker infoMarker;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    OnMapClickListener mapClick;
    OnInfoWindowClickListener infoClick;
    PlainMapView view;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocation;

    GoogleMap() {}

    public void clear() {
        markers.clear();
        infoMarker = null;
        refresh();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, this::showInfoWindow);
        markers.add(m);
        refresh();
        return m;
    }

    private void showInfoWindow(Marker m) {
        if (markers.contains(m) && m.getTitle() != null) {
            infoMarker = m;
            refresh();
        }
    }

    public void animateCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
        if (view != null) view.requestLayout();
    }

    public CameraPosition getCameraPosition() { return camera; }
    public boolean isMyLocationEnabled() { return myLocation; }
    public void setMyLocationEnabled(boolean on) { myLocation = on; }
    public UiSettings getUiSettings() { return uiSettings; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoClick = l; }

    private void refresh() { if (view != null) view.rebuild(); }
}
