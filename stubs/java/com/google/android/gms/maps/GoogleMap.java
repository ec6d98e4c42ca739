/*
 * Stand-in for the Google Maps Android API (a renderer that is not rebuilt here): only the members
 * that the app calls. It keeps markers and their visibility and shows a marker's info window inside
 * the MapView; it draws no map tiles.
 */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private CameraPosition cameraPosition;
    private int mapType;
    private boolean myLocationEnabled;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** The markers added so far, in order. */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    /**
     * The flag is only stored in this stub. The real map needs a location permission and throws
     * SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public UiSettings getUiSettings() { return uiSettings; }
    /**
     * The camera jumps to the update's position at once, while the real map animates the move over
     * time.
     */
    public void animateCamera(CameraUpdate update) { cameraPosition = update.position; }
    public CameraPosition getCameraPosition() { return cameraPosition; }

    /** The info window on show, or null. */
    public View getShownInfoWindow() { return infoWindow; }

    public void showInfoWindow(Marker marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) view = infoWindowAdapter.getInfoContents(marker);
        }
        removeInfoWindow();
        if (view == null) return;
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        // The adapter's view is added as a live child of the MapView, whereas the real map draws
        // an info window as a still image of that view.
        mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = view;
    }

    public void hideInfoWindow(Marker marker) {
        removeInfoWindow();
    }

    private void removeInfoWindow() {
        if (infoWindow != null) mapView.removeView(infoWindow);
        infoWindow = null;
    }
}
