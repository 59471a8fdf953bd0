// Part of this project's stand-in for the Google Maps SDK (a plain view with markers and camera kept as state); not Google's code.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
