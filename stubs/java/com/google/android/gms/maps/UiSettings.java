/*
 * Stand-in for the Google Maps Android API (a renderer that is not rebuilt here): only the members
 * that the app calls. It keeps markers and their visibility and shows a marker's info window inside
 * the MapView; it draws no map tiles.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled = true, myLocationButtonEnabled = true;

    /**
     * These setters only store the flag, since no zoom or location controls exist here to show or
     * hide.
     */
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
}
