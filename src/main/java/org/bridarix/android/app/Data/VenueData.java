/*
 * Holds one venue: ID, title, lead, content, timestamp and coordinates kept as strings. The
 * shorter constructors default content, and in the shortest form the coordinates, to "", so
 * getCoords falls back to (0,0). PoiData has a constructor that reads these getters to turn a
 * venue into a category-10 point of interest. refreshWithVenueData overwrites an instance in
 * place, and equals and hashCode cover all seven fields.
 */
package org.bridarix.android.app.Data;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class VenueData {
    private int ID;
    private String title;
    private String lead;
    private String content;
    private Date ts;
    private String lat;
    private String lon;

    /**
     * Leaves every field null; getContent then returns null and getCoords returns (0,0).
     */
    public VenueData() {}

    public VenueData(int ID, String title, String lead, String content, Date ts, String lat, String lon) {
        this.ID = ID;
        this.title = title;
        this.lead = lead;
        this.content = content;
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * lead stays null.
     */
    public VenueData(int ID, String title,String content, Date timestamp, String latitude, String longitude) {
        this.ID=ID;
        this.title = title;
        this.content = content;
        this.ts = timestamp;
        this.lat = latitude;
        this.lon = longitude;
    }

    /**
     * content becomes "" and lead stays null.
     */
    public VenueData(int ID, String title, Date timestamp, String latitude, String longitude) {
        this.ID=ID;
        this.title = title;
        this.content="";
        this.ts = timestamp;
        this.lat = latitude;
        this.lon = longitude;
    }

    /**
     * Sets lat and lon to "", so getCoords returns (0,0) without parsing.
     */
    public VenueData(int ID, String title, Date timestamp) {
        this.ID = ID;
        this.title = title;
        this.ts = timestamp;
        this.content="";
        this.lat="";
        this.lon="";
    }

    public int getID(){return this.ID;}
    public String getTitle(){return this.title;}
    public Date getTimestamp(){return this.ts;}
    public String getLatitude(){return this.lat;}
    public String getLongitude(){return this.lon;}
    public String getContent(){return this.content;}
    /**
     * Returned raw; only the first constructor sets lead, so it is often null. PoiData.getLead
     * turns that null into "" after conversion.
     */
    public String getLead() { return lead; }


    /**
     * Same rule as PoiData.getCoords: both strings non-null and non-empty, or (0,0). Non-numeric
     * text throws NumberFormatException.
     */
    public LatLng getCoords() {
        LatLng lng;
        if (lat != null && lon != null && !lat.isEmpty() && !lon.isEmpty()) {
            Double latitude = Double.parseDouble(lat);
            Double longitude = Double.parseDouble(lon);

            lng = new LatLng(latitude, longitude);
        } else
            lng = new LatLng(0.0, 0.0);
        return lng;
    }


    /**
     * Copies all seven fields from d, which must be non-null; the Date in ts is shared, not
     * copied.
     */
    public void refreshWithVenueData(VenueData d) {
        this.ID = d.ID;
        this.title = d.title;
        this.lead = d.lead;
        this.content = d.content;
        this.ts = d.ts;
        this.lat = d.lat;
        this.lon = d.lon;
    }


    /**
     * Omits lead although equals and hashCode use it, so two instances that log identically can
     * still be unequal.
     */
    @Override
    public String toString() {
        return "VenueData{" +
                "ID=" + ID +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", ts=" + ts +
                ", lat='" + lat + '\'' +
                ", lon='" + lon + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VenueData venueData = (VenueData) o;

        if (ID != venueData.ID) return false;
        if (content != null ? !content.equals(venueData.content) : venueData.content != null)
            return false;
        if (lat != null ? !lat.equals(venueData.lat) : venueData.lat != null) return false;
        if (lead != null ? !lead.equals(venueData.lead) : venueData.lead != null) return false;
        if (lon != null ? !lon.equals(venueData.lon) : venueData.lon != null) return false;
        if (title != null ? !title.equals(venueData.title) : venueData.title != null) return false;
        if (ts != null ? !ts.equals(venueData.ts) : venueData.ts != null) return false;

        return true;
    }

    /**
     * Hashes the same seven fields as equals with multiplier 31, with null counting as 0. A change
     * through refreshWithVenueData alters the hash, so an instance must not change while it is a
     * key in a hashed collection.
     */
    @Override
    public int hashCode() {
        int result = ID;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (lead != null ? lead.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (ts != null ? ts.hashCode() : 0);
        result = 31 * result + (lat != null ? lat.hashCode() : 0);
        result = 31 * result + (lon != null ? lon.hashCode() : 0);
        return result;
    }
}
