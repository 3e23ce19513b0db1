// Stand-in for Google Play services' GoogleMap: it keeps the map's state and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;
    private boolean trafficEnabled;
    private boolean buildingsEnabled;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    OnMapClickListener onMapClickListener;

    public interface OnMapClickListener {
        public void onMapClick(LatLng point);
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public final boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public final void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public final boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final int getMapType() {
        return mapType;
    }

    /**
     * Takes the new position at once, unlike Play services, which moves the camera there over an
     * animation.
     */
    public final void animateCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
