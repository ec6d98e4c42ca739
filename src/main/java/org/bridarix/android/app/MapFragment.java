/*
 * Shows a Google map of points of interest in nine button-controlled categories, each button's
 * on/off state kept in the "map_buttons" SharedPreferences. onCreateView binds the buttons and the
 * MapView, whose lifecycle calls are forwarded from the fragment's own lifecycle methods. onResume
 * obtains the map through setUpMapIfNeeded, then getData builds the markers once DataManager's poi
 * data is ready, either right away or when a "BridarixFreshDataAvailable" broadcast from
 * "POI_CONTAINER" arrives. getData adds every marker hidden, keyed in mMarkers by its PoiData hash
 * code, then shows the categories whose saved state is true. Button clicks flip and persist that
 * state, and CustomInfoWindowAdapter maps a tapped marker back through mMarkers to its PoiData to
 * fill the info window.
 */
package org.bridarix.android.app;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bridarix.android.app.Data.PoiData;
import org.bridarix.android.app.datamodel.DataManager;

/**
 * Must be hosted by MainActivity, because onResume casts getActivity() to it.
 */
public class MapFragment extends Fragment {

    private static final String TAG = MapFragment.class.getSimpleName();

    // For ids for the poiVenue markers
    private static final int ADD_ID = 10000;

    /**
     * Camera target for setUpMap, which views it at zoom 14, tilt 45 and bearing -30.
     */
    private static final LatLng SREDISCE = new LatLng(46.22594167, 14.61171);

    /**
     * Belongs to the current view; created in onCreateView and destroyed and nulled in
     * onDestroyView.
     */
    private MapView mMapView;
    /**
     * Null until setUpMapIfNeeded gets it from mMapView; getData and every marker call need it
     * non-null.
     */
    private GoogleMap mGoogleMap;
    /**
     * In order these toggle venue, drinks, sweet, food, WiFi, cash, parking, bus plus train and
     * hotel markers; getData restores them from the keys "button1" to "button9".
     */
    private ImageView button1, button2, button3, button4, button5, button6, button7, button8, button9;
    /**
     * Labels paired with button1 to button9, flashed by animateTextVisibility when their button is
     * selected.
     */
    private LinearLayout textButton1, textButton2, textButton3, textButton4, textButton5, textButton6, textButton7, textButton8, textButton9;
    /**
     * Set visible, together with hiding pBar, at the end of getData.
     */
    private RelativeLayout buttonsLayout;
    /**
     * Raw map from a PoiData's hashCode (an Integer) to its Marker; a size of 0 tells onResume and
     * the receiver that markers still have to be built.
     */
    private HashMap mMarkers;

    private ProgressBar pBar;
    /**
     * The full item list, searched by the info window adapter to find a marker's data.
     */
    private ArrayList<PoiData> items;
    /**
     * These category lists are null until getData fills them and again after onDestroyView.
     */
    private ArrayList<PoiData> poiVenue;
    private ArrayList<PoiData> poiDrinks;
    private ArrayList<PoiData> poiSweet;
    private ArrayList<PoiData> poiFood;
    private ArrayList<PoiData> poiWiFi;
    private ArrayList<PoiData> poiCash;
    private ArrayList<PoiData> poiPark;
    private ArrayList<PoiData> poiBus;
    private ArrayList<PoiData> poiTrain;
    private ArrayList<PoiData> poiHotel;

    /**
     * Singleton from DataManager.getInstance; its poi field supplies all marker data.
     */
    private DataManager dataManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, not in onCreateView, so it outlives view recreation; it is cleared only
        // in onDestroy.
        dataManager = DataManager.getInstance(getActivity());

        Log.i(TAG, "onCreate");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        button1 = (ImageView) view.findViewById(R.id.imageView1);
        button2 = (ImageView) view.findViewById(R.id.imageView2);
        button3 = (ImageView) view.findViewById(R.id.imageView3);
        button4 = (ImageView) view.findViewById(R.id.imageView4);
        button5 = (ImageView) view.findViewById(R.id.imageView5);
        button6 = (ImageView) view.findViewById(R.id.imageView6);
        button7 = (ImageView) view.findViewById(R.id.imageView7);
        button8 = (ImageView) view.findViewById(R.id.imageView8);
        button9 = (ImageView) view.findViewById(R.id.imageView9);
        textButton1 = (LinearLayout) view.findViewById(R.id.textView1);
        textButton2 = (LinearLayout) view.findViewById(R.id.textView2);
        textButton3 = (LinearLayout) view.findViewById(R.id.textView3);
        textButton4 = (LinearLayout) view.findViewById(R.id.textView4);
        textButton5 = (LinearLayout) view.findViewById(R.id.textView5);
        textButton6 = (LinearLayout) view.findViewById(R.id.textView6);
        textButton7 = (LinearLayout) view.findViewById(R.id.textView7);
        textButton8 = (LinearLayout) view.findViewById(R.id.textView8);
        textButton9 = (LinearLayout) view.findViewById(R.id.textView9);
        buttonsLayout = (RelativeLayout) view.findViewById(R.id.layoutButtons);
        pBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // All nine buttons share one listener; setMapButtonState tells them apart by view id and
        // tag.
        button1.setOnClickListener(mapButtons);
        button2.setOnClickListener(mapButtons);
        button3.setOnClickListener(mapButtons);
        button4.setOnClickListener(mapButtons);
        button5.setOnClickListener(mapButtons);
        button6.setOnClickListener(mapButtons);
        button7.setOnClickListener(mapButtons);
        button8.setOnClickListener(mapButtons);
        button9.setOnClickListener(mapButtons);

        if (view != null) {
            mMapView = (MapView) view.findViewById(R.id.mapView);
        }

        if (mMapView != null) {
            // A MapView needs its host's lifecycle calls forwarded; this one passes the saved
            // state so the map can restore itself.
            mMapView.onCreate(savedInstanceState);
        }

        // A fresh empty map for each new view, so onResume's size check rebuilds the markers on
        // the new map.
        mMarkers = new HashMap();

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle saved) {
        super.onActivityCreated(saved);

        Log.i(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");

        // Set proper section header
        ((MainActivity) getActivity()).onSectionAttached(1);
        ((MainActivity) getActivity()).restoreActionBar();

        if (mMapView != null) {
            Log.v(TAG, "onResume + mMapView != null");
            // Forwarded so the map resumes drawing; onPause makes the matching call.
            mMapView.onResume();
        }

        // Must run before the check below, since getData needs mGoogleMap.
        setUpMapIfNeeded();

        // Add markers only if there is a map, data was already downloaded before
        // and no markers were added yet
        if (mGoogleMap != null && dataManager.poi != null && dataManager.poi.haveInitialData && mMarkers.size() == 0) {
            // When this is skipped, markers wait for the broadcast handled by message.
            getData();
        }

        // Registered here and unregistered in onPause, so the receiver only fires while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                message, new IntentFilter("BridarixFreshDataAvailable"));
    }

    @Override
    public void onPause() {
        if(mMapView !=null){
            Log.v(TAG, "onPause + mMapView != null");
            // The map is paused before super.onPause, the reverse of the order in onResume.
            mMapView.onPause();
        }
        super.onPause();

        Log.i(TAG, "onPause");

        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered is ignored.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                message);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.i(TAG, "onDestroyView");

        // Cleared with the view; the next getData fetches them again from dataManager.
        poiVenue = null;
        poiDrinks = null;
        poiFood = null;
        poiSweet = null;
        poiHotel = null;
        poiCash = null;
        poiPark = null;
        poiBus = null;
        poiTrain = null;
        poiWiFi = null;

        // onCreateView creates a new, empty map for the next view.
        mMarkers = null;

        // The map belongs to this view's MapView, which ends here; a recreated view sets up its own.
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        mGoogleMap = null;
    }

    @Override
    public void onDestroy() {
        if(mMapView !=null){
            Log.v(TAG, "onDestroy + mMapView != null");
            mMapView.onDestroy();
        }
        super.onDestroy();

        Log.i(TAG, "onDestroy");

        dataManager = null;
        // Detaching the adapter drops the map's reference to it, along with its inflated view and
        // this fragment.
        if (mGoogleMap != null) {
            mGoogleMap.setInfoWindowAdapter(null);
        }
        mGoogleMap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.i(TAG, "onDetach");
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "onLowMemory");
        super.onLowMemory();
        // The MapView is told about low memory so it can release its own caches.
        if (mMapView != null) {
            Log.v(TAG, "onLowMemory + mMapView != null");
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        Log.i(TAG, "onSaveinstanceState");

        if(mMapView != null){
            Log.e(TAG, "onSaveInstanceState + mMapView != null");
            // The MapView writes its state into the fragment's bundle, which onCreateView hands
            // back to mMapView.onCreate.
            mMapView.onSaveInstanceState(saveInstanceState);
        }
    }

    // BroadcastReceiver for fresh data notifications;
    // adds markers once POI data is available
    private BroadcastReceiver message = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "INTENT RECEIVED: " + intent.toString());
            // Only intents whose "originator" extra is "POI_CONTAINER" lead to marker creation; a
            // missing extra is ignored.
            String intentOriginator = intent.getStringExtra("originator");
            if (intentOriginator != null) {
                Log.d(TAG, "... INTENT ORIGINATOR: " + intentOriginator);
                if (intentOriginator.equals("POI_CONTAINER")) {
                    Log.d(TAG, "... POI DATA WAS UPDATED");
                    // The empty-map check keeps repeated broadcasts from adding duplicate markers;
                    // if the map is not ready yet, onResume builds them later.
                    if (mGoogleMap != null && mMarkers.size() == 0) {
                        getData();
                    }
                }
            }
        }
    };

    /**
     * Linear scan that returns the first key whose value equals value, or null when none matches;
     * value must be non-null because its equals is called. For example, with {17=markerA,
     * 42=markerB} and markerB it returns 42.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Needs mGoogleMap non-null and dataManager.poi loaded. For each category it adds the markers
     * hidden, then shows them or leaves them hidden according to the saved button state and sets
     * the button's selection to match.
     */
    private void getData() {
        Log.i(TAG, "getData");

        // items refers to the same list object as dataManager.poi.items, so the info window sees
        // whatever that list holds.
        items = dataManager.poi.items;

        int ID;

        poiVenue = dataManager.poi.getVenuePoi();

        for (int i = 0; i < poiVenue.size(); i++) {

            ID = ADD_ID + poiVenue.get(i).getID();
            Log.i(TAG, "poiVenue ID: " + poiVenue.get(i).hashCode());

            // Venue markers get no title or snippet, unlike the other categories, whose markers
            // carry getTitle and getLead.
            mMarkers.put(poiVenue.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.prizorisca))
                    .position(poiVenue.get(i).getCoords())
                    .visible(false)));
        }

        // Check saved button state for showing (hiding) venue markers
        if (!getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button1", false)) {
            Log.w(TAG, "Button not selected: " + button1.toString());
            // getBoolean defaults to false, so a category whose button was never pressed starts
            // hidden and unselected.
            button1.setSelected(false);
            hideVenueMarkers(poiVenue);
        }
        else {
            Log.w(TAG, "Button selected: " + button1.toString());
            button1.setSelected(true);
            showVenueMarkers(poiVenue);
        }

        // From here on each category follows one pattern: build its markers, then apply its saved
        // button state.
        poiDrinks = dataManager.poi.getPijacaPoi();

        // Set Markers
        for (int i = 0; i < poiDrinks.size(); i++) {
            Log.w(TAG, "poiDrinks: " + poiDrinks.get(i).getTitle());
            mMarkers.put(poiDrinks.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pijaca))
                    .position(poiDrinks.get(i).getCoords())
                    .visible(false)
                    .title(poiDrinks.get(i).getTitle())
                    .snippet(poiDrinks.get(i).getLead())));
        }

        // Check saved button state for showing (hiding) object markers
        if (!getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button2", false)) {
            Log.w(TAG, "Button not selected: " + button2.toString());
            button2.setSelected(false);
            hideMarkers(poiDrinks);
        }
        else {
            Log.w(TAG, "Button selected: " + button2.toString());
            button2.setSelected(true);
            showMarkers(poiDrinks);
        }

        poiSweet = dataManager.poi.getSladkoPoi();

        // Set Markers
        for (int i = 0; i < poiSweet.size(); i++) {
            Log.w(TAG, "poiSweet: " + poiSweet.get(i).getTitle());
            mMarkers.put(poiSweet.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.sladko))
                    .position(poiSweet.get(i).getCoords())
                    .visible(false)
                    .title(poiSweet.get(i).getTitle())
                    .snippet(poiSweet.get(i).getLead())));
        }

        // Check saved button state for showing (hiding) object markers
        if (!getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button3", false)) {
            Log.w(TAG, "Button not selected: " + button3.toString());
            button3.setSelected(false);
            hideMarkers(poiSweet);
        }
        else {
            Log.w(TAG, "Button selected: " + button3.toString());
            button3.setSelected(true);
            showMarkers(poiSweet);
        }

        poiFood = dataManager.poi.getHranaPoi();

        // Set Markers
        for (int i = 0; i < poiFood.size(); i++) {
            Log.w(TAG, "poiFood: " + poiFood.get(i).getTitle());
            mMarkers.put(poiFood.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.hrana))
                    .position(poiFood.get(i).getCoords())
                    .visible(false)
                    .title(poiFood.get(i).getTitle())
                    .snippet(poiFood.get(i).getLead())));
        }

        // Check saved button state for showing (hiding) object markers
        if (!getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button4", false)) {
            Log.w(TAG, "Button not selected: " + button4.toString());
            button4.setSelected(false);
            hideMarkers(poiFood);
        }
        else {
            Log.w(TAG, "Button selected: " + button4.toString());
            button4.setSelected(true);
            showMarkers(poiFood);
        }

        poiWiFi = dataManager.poi.getWiFiPoi();

        // Set Markers
        for (int i = 0; i < poiWiFi.size(); i++) {
            Log.w(TAG, "poiFood: " + poiWiFi.get(i).getTitle());
            mMarkers.put(poiWiFi.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.wifi))
                    .position(poiWiFi.get(i).getCoords())
                    .visible(false)
                    .title(poiWiFi.get(i).getTitle())
                    .snippet(poiWiFi.get(i).getLead())));
        }

        // Check saved button state for showing (hiding) object markers
        if (!getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button5", false)) {
            Log.w(TAG, "Button not selected: " + button5.toString());
            button5.setSelected(false);
            hideMarkers(poiWiFi);
        }
        else {
            Log.w(TAG, "Button selected: " + button5.toString());
            button5.setSelected(true);
            showMarkers(poiWiFi);
        }

        poiCash = dataManager.poi.getBankomatPoi();

        // Set Markers
        for (int i = 0; i < poiCash.size(); i++) {
            Log.w(TAG, "poiCash: " + poiCash.get(i).getTitle());
            mMarkers.put(poiCash.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bankomat))
                    .position(poiCash.get(i).getCoords())
                    .visible(false)
                    .title(poiCash.get(i).getTitle())
                    .snippet(poiCash.get(i).getLead())));
        }

        // Check saved button state for showing (hiding) object markers
        if (!getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button6", false)) {
            Log.w(TAG, "Button not selected: " + button6.toString());
            button6.setSelected(false);
            hideMarkers(poiCash);
        }
        else {
            Log.w(TAG, "Button selected: " + button6.toString());
            button6.setSelected(true);
            showMarkers(poiCash);
        }

        poiPark = dataManager.poi.getParkiriscePoi();

        // Set Markers
        for (int i = 0; i < poiPark.size(); i++) {
            Log.w(TAG, "poiPark: " + poiPark.get(i).getTitle());
            mMarkers.put(poiPark.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.parkirisca))
                    .position(poiPark.get(i).getCoords())
                    .visible(false)
                    .title(poiPark.get(i).getTitle())
                    .snippet(poiPark.get(i).getLead())));
        }

        // Check saved button state for showing (hiding) object markers
        if (!getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button7", false)) {
            Log.w(TAG, "Button not selected: " + button7.toString());
            button7.setSelected(false);
            hideMarkers(poiPark);
        }
        else {
            Log.w(TAG, "Button selected: " + button7.toString());
            button7.setSelected(true);
            showMarkers(poiPark);
        }

        // Bus markers are built here but have no separate saved state; button8 below shows or
        // hides them together with the train markers.
        poiBus = dataManager.poi.getAvtobusPoi();

        // Set Markers
        for (int i = 0; i < poiBus.size(); i++) {
            Log.w(TAG, "poiBus: " + poiBus.get(i).getTitle());
            mMarkers.put(poiBus.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.prevozi))
                    .position(poiBus.get(i).getCoords())
                    .visible(false)
                    .title(poiBus.get(i).getTitle())
                    .snippet(poiBus.get(i).getLead())));
        }

        poiTrain = dataManager.poi.getVlakPoi();

        // Set Markers
        for (int i = 0; i < poiTrain.size(); i++) {
            Log.w(TAG, "poiTrain: " + poiTrain.get(i).getTitle());
            mMarkers.put(poiTrain.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.prevozi))
                    .position(poiTrain.get(i).getCoords())
                    .visible(false)
                    .title(poiTrain.get(i).getTitle())
                    .snippet(poiTrain.get(i).getLead())));
        }

        // Check saved button state for showing (hiding) object markers
        if (!getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button8", false)) {
            Log.w(TAG, "Button not selected: " + button8.toString());
            button8.setSelected(false);
            // Both transport lists follow "button8", mirroring the imageView8 cases in
            // setMarkersAndText and hideMarkersAndText.
            hideMarkers(poiTrain);
            hideMarkers(poiBus);
        }
        else {
            Log.w(TAG, "Button selected: " + button8.toString());
            button8.setSelected(true);
            showMarkers(poiTrain);
            showMarkers(poiBus);
        }

        poiHotel = dataManager.poi.getPrenociscePoi();

        // Set Markers
        for (int i = 0; i < poiHotel.size(); i++) {
            Log.w(TAG, "poiHotel: " + poiHotel.get(i).getTitle());
            mMarkers.put(poiHotel.get(i).hashCode(), mGoogleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.prenocisca))
                    .position(poiHotel.get(i).getCoords())
                    .visible(false)
                    .title(poiHotel.get(i).getTitle())
                    .snippet(poiHotel.get(i).getLead())));
        }

        // Check saved button state for showing (hiding) object markers
        if (!getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).getBoolean("button9", false)) {
            Log.w(TAG, "Button not selected: " + button9.toString());
            button9.setSelected(false);
            hideMarkers(poiHotel);
        }
        else {
            Log.w(TAG, "Button selected: " + button9.toString());
            button9.setSelected(true);
            showMarkers(poiHotel);
        }

        // Hide Progress Bar and show Interactive map Buttons
        pBar.setVisibility(View.GONE);
        // The progress bar is hidden only here, so it stays as laid out until the first successful
        // getData.
        buttonsLayout.setVisibility(View.VISIBLE);

        // Set custom Info Window
        mGoogleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
    }

    /**
     * Looks up each item's marker by hashCode, so getData must already have added a marker for
     * every item in the list.
     */
    private void showMarkers(ArrayList<PoiData> show) {
        Log.i(TAG, "showMarkers");
        for (int i = 0; i < show.size(); i++) {
            Log.w(TAG, "latitude: " + show.get(i).getGps_lat() + " longitude: " + show.get(i).getGps_lon() + "<-- Title: " + show.get(i).getTitle() + " ID: " + show.get(i).getID());
            ((Marker) mMarkers.get(show.get(i).hashCode())).setVisible(true);
        }
    }

    /**
     * Does the same as showMarkers but logs each venue with the ADD_ID offset, so a venue with
     * getID() 5 logs as 10005.
     */
    private void showVenueMarkers(ArrayList<PoiData> showVenues) {
        int ID;
        Log.i(TAG, "showVenueMarkers");
        for (int i = 0; i < showVenues.size(); i++) {
            ID = ADD_ID + showVenues.get(i).getID();
            Log.e(TAG, showVenues.get(i).getTitle() + " ID: " + ID);
            ((Marker) mMarkers.get(showVenues.get(i).hashCode())).setVisible(true);
        }
    }

    /**
     * Mirror of showMarkers with the same precondition: every item must have a marker in mMarkers.
     */
    private void hideMarkers(ArrayList<PoiData> hide) {
        Log.i(TAG, "hideMarkers");
        for (int i = 0; i < hide.size(); i++) {
            ((Marker) mMarkers.get(hide.get(i).hashCode())).setVisible(false);
        }
    }

    /**
     * Mirror of showVenueMarkers, setting the markers invisible.
     */
    private void hideVenueMarkers(ArrayList<PoiData> hideVenues) {
        int ID;
        Log.i(TAG, "hideVenueMarkers");
        for (int i = 0; i < hideVenues.size(); i++) {
            ID = ADD_ID + hideVenues.get(i).getID();
            Log.e(TAG, hideVenues.get(i).getTitle() + " ID: " + ID);
            ((Marker) mMarkers.get(hideVenues.get(i).hashCode())).setVisible(false);
        }
    }

    private void setUpMapIfNeeded() {
        Log.v(TAG, "setUpMapIfNeeded");
        // mGoogleMap is fetched once and kept until onDestroyView. getMap may return null while the
        // map is not ready; setUpMap is then skipped and the next onResume tries again.
        if(mGoogleMap == null){
            mGoogleMap = mMapView.getMap();
            if(mGoogleMap != null){
                setUpMap();
            }
        }
    }

    /**
     * The suppression covers the location-permission lint warning raised by setMyLocationEnabled.
     */
    @SuppressWarnings({"MissingPermission"})
    private void setUpMap(){
        Log.v(TAG, "setUpMap");

        try {
            // Initializes the Maps API so BitmapDescriptorFactory works when getData later builds
            // the marker icons; a failure is only logged and setup continues.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            Log.e("Google play service error", "Have GoogleMap but then error", e);
        }

        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Turns on the my-location layer while the next two lines hide the zoom controls and the
        // my-location button.
        mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .bearing(-30)
                .tilt(45)
                .target(SREDISCE)
                .zoom(14)
                .build();

        // Animated rather than moved instantly, so the camera glides from its default view to the
        // tilted, rotated view.
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * A field initializer, so it exists before onCreateView assigns it to the buttons.
     */
    View.OnClickListener mapButtons = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setMapButtonState(v);
        }
    };

    // Toggles the button, stores its state under the view's tag and shows (hides) its markers
    private void setMapButtonState(View v) {
        // The current selection decides the direction. The new state is committed synchronously
        // before the UI changes, under the view's tag; getData reads "button1" to "button9", so
        // the tags must use those strings for a toggle to survive.
        if (!v.isSelected()) {
            Log.w(TAG, "selected button - View to string: " + v.getTag());
            getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).edit().putBoolean(v.getTag().toString(), true).commit();
            v.setSelected(true);
            setMarkersAndText(v);
        }
        else {
            Log.w(TAG, "unselected button - View to string: " + v.getTag());
            getActivity().getSharedPreferences("map_buttons", Context.MODE_PRIVATE).edit().putBoolean(v.getTag().toString(), false).commit();
            v.setSelected(false);
            hideMarkersAndText(v);
        }
    }

    /**
     * Selecting a category also flashes its label; hideMarkersAndText changes markers only, since
     * the label has already faded out.
     */
    private void setMarkersAndText(View v) {
        switch (v.getId()) {
            case R.id.imageView1:
                animateTextVisibility(textButton1);
                showVenueMarkers(poiVenue);
                break;
            case R.id.imageView2:
                animateTextVisibility(textButton2);
                showMarkers(poiDrinks);
                break;
            case R.id.imageView3:
                animateTextVisibility(textButton3);
                showMarkers(poiSweet);
                break;
            case R.id.imageView4:
                animateTextVisibility(textButton4);
                showMarkers(poiFood);
                break;
            case R.id.imageView5:
                animateTextVisibility(textButton5);
                showMarkers(poiWiFi);
                break;
            case R.id.imageView6:
                animateTextVisibility(textButton6);
                showMarkers(poiCash);
                break;
            case R.id.imageView7:
                animateTextVisibility(textButton7);
                showMarkers(poiPark);
                break;
            case R.id.imageView8:
                animateTextVisibility(textButton8);
                showMarkers(poiBus);
                showMarkers(poiTrain);
                break;
            case R.id.imageView9:
                animateTextVisibility(textButton9);
                showMarkers(poiHotel);
                break;
            default: break;
        }
    }

    /**
     * Same id-to-list mapping as setMarkersAndText, with imageView8 again covering both bus and
     * train.
     */
    private void hideMarkersAndText(View v) {
        switch (v.getId()) {
            case R.id.imageView1:
                hideVenueMarkers(poiVenue);
                break;
            case R.id.imageView2:
                hideMarkers(poiDrinks);
                break;
            case R.id.imageView3:
                hideMarkers(poiSweet);
                break;
            case R.id.imageView4:
                hideMarkers(poiFood);
                break;
            case R.id.imageView5:
                hideMarkers(poiWiFi);
                break;
            case R.id.imageView6:
                hideMarkers(poiCash);
                break;
            case R.id.imageView7:
                hideMarkers(poiPark);
                break;
            case R.id.imageView8:
                hideMarkers(poiBus);
                hideMarkers(poiTrain);
                break;
            case R.id.imageView9:
                hideMarkers(poiHotel);
                break;
            default: break;
        }
    }

    /**
     * Fades the label from 0 up to 0.8 alpha over 750 ms, then back to 0 over another 750 ms,
     * leaving it VISIBLE but transparent.
     */
    private void animateTextVisibility(View v) {
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(0.8f).setDuration(750).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is cleared because a ViewPropertyAnimator keeps it; otherwise the
                // fade-out's own end would call onAnimationEnd again and repeat the fade-out.
                v.animate().alpha(0f).setDuration(750).setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * Supplies the whole info window from one view inflated once and reused for every marker, so
     * each getInfoWindow call must reset every field and the visibility of every row.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View view;
        // The marker last re-shown, so that a thumbnail loaded again re-shows it only once.
        private Marker refreshed;

        public CustomInfoWindowAdapter() {
            // Inflated without a parent, since the map draws the returned view itself.
            view = getActivity().getLayoutInflater().inflate(R.layout.info_window, null);
        }

        @Override
        public View getInfoContents(final Marker marker) {
            Log.i(TAG, "getInfoContents");
            // Re-show an open Info Window once so it redraws with updated content
            if (marker.isInfoWindowShown() && refreshed != marker) {
                // Once refreshed is this marker, later calls for it do nothing, so the re-show
                // from getInfoWindow calling back here cannot repeat without end.
                refreshed = marker;
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }

            return null;
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            Log.i(TAG, "getInfoWindow");

            // Views are looked up on every call because the same inflated view serves every
            // marker.
            final TextView loading = (TextView) view.findViewById(R.id.loading);
            final ImageView thumb = (ImageView) view.findViewById(R.id.imageView);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView lead = (TextView) view.findViewById(R.id.subtitle);
            LinearLayout addressLayout = (LinearLayout) view.findViewById(R.id.layout_address);
            LinearLayout workingHoursLayout = (LinearLayout) view.findViewById(R.id.layout_working_hours);
            TextView address = (TextView) view.findViewById(R.id.subtitle2);
            TextView workingHours = (TextView) view.findViewById(R.id.content);
            LinearLayout more = (LinearLayout) view.findViewById(R.id.layout_more);

            // getting key whose value is our marker to get correct marker data
            int key = (Integer) getKeyByValue(mMarkers, marker);

            // The key is the hashCode under which getData stored this marker, so the loop finds
            // the item in items with that hash code; for example, a marker stored under 42 matches
            // the item whose hashCode() is 42.
            if (items != null) {
                Log.i(TAG, "getInfoWindow -- items != null");
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).hashCode() == key) {
                        PoiData markerData = items.get(i);
                        if (markerData != null) {
                            // The loading label is shown first; both Picasso callbacks hide it
                            // again.
                            loading.setVisibility(View.VISIBLE);
                            title.setText(markerData.getTitle());
                            lead.setText(markerData.getLead());
                            Log.e(TAG, "Marker type: " + markerData.getType());
                            // The "more" row appears only for types "Avtobus" and "Vlak";
                            // getType() must be non-null for this comparison.
                            if (markerData.getType().equals("Avtobus") || markerData.getType().equals("Vlak")) {
                                more.setVisibility(View.VISIBLE);
                            }
                            else {
                                more.setVisibility(View.GONE);
                            }
                            // Rows whose text is empty are hidden, so the shared view does not
                            // keep the previous marker's address or hours.
                            if (markerData.getNaslov().equals("")) {
                                addressLayout.setVisibility(View.GONE);
                            }
                            else {
                                addressLayout.setVisibility(View.VISIBLE);
                                address.setText(markerData.getNaslov());
                            }
                            if (markerData.getDelovnicas().equals("")) {
                                workingHoursLayout.setVisibility(View.GONE);
                            }
                            else {
                                workingHoursLayout.setVisibility(View.VISIBLE);
                                workingHours.setText(markerData.getDelovnicas());
                            }

                            // Called before the image load starts, while the window is still being
                            // shown for this marker.
                            getInfoContents(marker);
                            // Loads the thumbnail into thumb, showing the placeholder drawable on
                            // failure; both callbacks then call getInfoContents so the open window
                            // is re-shown with the image.
                            Picasso.with(getActivity()).load(markerData.getThumb()).error(R.drawable.placeholder_loading).into(thumb,
                                    new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            loading.setVisibility(View.GONE);
                                            getInfoContents(marker);
                                        }

                                        @Override
                                        public void onError() {
                                            loading.setVisibility(View.GONE);
                                            getInfoContents(marker);
                                        }
                                    });
                        }
                        // Stops at the first item whose hash code matches.
                        break;
                    }
                }
            }

            // Returned in every case; when no item matched, its fields keep what the previous call
            // set.
            return view;
        }
    }
}
