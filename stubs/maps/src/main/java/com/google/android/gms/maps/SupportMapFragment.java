// Part of this project's stand-in for the Google Maps SDK (a plain view with markers and camera kept as state); not Google's code.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

/** Holds one GoogleMap; its view is a PlainMapView. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public SupportMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        map.view = new PlainMapView(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        for (OnMapReadyCallback cb : pending) post(cb);
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        if (map.view == getView()) map.view = null;
        super.onDestroyView();
    }

    /** Each call gives one onMapReady with the same map, on the main looper, once the view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) post(callback); else pending.add(callback);
    }

    private void post(OnMapReadyCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onMapReady(map));
    }
}
