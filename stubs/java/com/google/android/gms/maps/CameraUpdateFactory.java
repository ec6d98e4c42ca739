/*
 * Stand-in for the Google Maps Android API (a renderer that is not rebuilt here): only the members
 * that the app calls. It keeps markers and their visibility and shows a marker's info window inside
 * the MapView; it draws no map tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
