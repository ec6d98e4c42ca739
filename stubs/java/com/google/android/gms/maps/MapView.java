/*
 * Stand-in for the Google Maps Android API (a renderer that is not rebuilt here): only the members
 * that the app calls. It keeps markers and their visibility and shows a marker's info window inside
 * the MapView; it draws no map tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleMap getMap() {
        if (map == null) map = new GoogleMap(this);
        return map;
    }

    /**
     * These lifecycle calls do nothing here, while a real MapView needs them forwarded to create
     * and run its map.
     */
    public void onCreate(Bundle savedInstanceState) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}
}
