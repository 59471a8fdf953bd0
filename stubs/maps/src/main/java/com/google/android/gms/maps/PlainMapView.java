// Part of this project's stand-in for the Google Maps SDK (a plain view with markers and camera kept as state); not Google's code.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A light plain background; each marker is a child ImageView (tag = the Marker) whose bottom centre
 * sits on the marker's point, and an open info window is a child TextView above its marker.
 * Points are Web Mercator pixels: world size 256 * 2^zoom, camera target at the view's centre.
 */
public final class PlainMapView extends FrameLayout {
    private final GoogleMap map;

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(0xFFEEF0E8);
        rebuild();
    }

    void rebuild() {
        removeAllViews();
        for (Marker m : map.markers) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(m.getIcon() != null ? m.getIcon().getResourceId() : android.R.drawable.ic_menu_mylocation);
            icon.setContentDescription(m.getTitle());
            icon.setTag(m);
            addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        Marker info = map.infoMarker;
        if (info != null) {
            TextView window = new TextView(getContext());
            window.setText(info.getTitle());
            window.setTextColor(Color.BLACK);
            window.setBackgroundColor(Color.WHITE);
            window.setPadding(12, 6, 12, 6);
            window.setTag(info);
            window.setOnClickListener(v -> {
                if (map.infoClick != null) map.infoClick.onInfoWindowClick(info);
            });
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int infoIconHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            Marker m = (Marker) c.getTag();
            double[] p = toScreen(m.getPosition(), r - l, b - t);
            int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
            int x = (int) Math.round(p[0]) - w / 2, y = (int) Math.round(p[1]) - h;
            if (c instanceof TextView) y -= infoIconHeight;
            else if (m == map.infoMarker) infoIconHeight = h;
            c.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        GoogleMap.OnMapClickListener l = map.mapClick;
        if (l == null) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_UP) l.onMapClick(fromScreen(e.getX(), e.getY()));
        return true;
    }

    private static double worldSize(CameraPosition c) { return 256 * Math.pow(2, c.zoom); }

    private static double worldX(double lng, double size) { return (lng + 180) / 360 * size; }

    private static double worldY(double lat, double size) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    /** The view pixel (x, y) of a point, for a view of the given size. */
    double[] toScreen(LatLng p, int width, int height) {
        CameraPosition c = map.camera;
        double size = worldSize(c);
        double dx = worldX(p.longitude, size) - worldX(c.target.longitude, size);
        if (dx > size / 2) dx -= size; else if (dx < -size / 2) dx += size;
        double dy = worldY(p.latitude, size) - worldY(c.target.latitude, size);
        return new double[] {width / 2.0 + dx, height / 2.0 + dy};
    }

    /** The point under view pixel (x, y). */
    LatLng fromScreen(float x, float y) {
        CameraPosition c = map.camera;
        double size = worldSize(c);
        double wx = worldX(c.target.longitude, size) + x - getWidth() / 2.0;
        double wy = worldY(c.target.latitude, size) + y - getHeight() / 2.0;
        double lng = ((wx / size * 360 - 180) % 360 + 540) % 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * wy / size)));
        return new LatLng(lat, lng);
    }
}
