/*
 * Holds one live post: ID, title, text, large and thumbnail image strings, EXIF location text with
 * reference and altitude strings, and a device identifier. getCoords parses the latitude and
 * longitude text into a LatLng on each call, and getContent turns a null text into an empty
 * string. refreshWithLiveData copies every field from another instance. equals and hashCode
 * compare all fields, so two posts with the same ID that differ in any other field are unequal.
 */
package org.bridarix.android.app.Data;

import com.google.android.gms.maps.model.LatLng;

public class LiveData {
    private int ID;
    private String title;
    private String content;
    private String big;
    private String thumb;
    private String exif_lat_ref;
    private String exif_lat;
    private String exif_lon_ref;
    private String exif_lon;
    private String exif_alt;
    /**
     * Set only by the eleven-argument constructor or a refresh; the other constructors leave it
     * null.
     */
    private String device_identifier;

    /**
     * Leaves every field at its default, ID 0 and all strings null, so getContent returns "" and
     * getCoords returns LatLng(0, 0).
     */
    public LiveData() {
    }

    public LiveData(int ID, String title, String content, String big, String thumb, String exif_lat_ref, String exif_lat, String exif_lon_ref, String exif_lon, String exif_alt, String device_identifier) {
        this.ID = ID;
        this.title = title;
        this.content = content;
        this.big = big;
        this.thumb = thumb;
        this.exif_lat_ref = exif_lat_ref;
        this.exif_lat = exif_lat;
        this.exif_lon_ref = exif_lon_ref;
        this.exif_lon = exif_lon;
        this.exif_alt = exif_alt;
        this.device_identifier = device_identifier;
    }

    /**
     * Takes ID last. Content, both reference strings and altitude become empty strings, while
     * device_identifier stays null.
     */
    public LiveData(String title, String big, String thumb, String exif_lat, String exif_lon, int ID) {
        this.ID = ID;
        this.title = title;
        this.content = "";
        this.big = big;
        this.thumb = thumb;
        this.exif_lat_ref = "";
        this.exif_lat = exif_lat;
        this.exif_lon_ref = "";
        this.exif_lon = exif_lon;
        this.exif_alt = "";
    }

    /**
     * Same as the eleven-argument constructor except that device_identifier stays null.
     */
    public LiveData(int ID, String title, String content, String big, String thumb, String exif_lat_ref, String exif_lat, String exif_lon_ref, String exif_lon, String exif_alt) {
        this.ID = ID;
        this.title = title;
        this.content = content;
        this.big = big;
        this.thumb = thumb;
        this.exif_lat_ref = exif_lat_ref;
        this.exif_lat = exif_lat;
        this.exif_lon_ref = exif_lon_ref;
        this.exif_lon = exif_lon;
        this.exif_alt = exif_alt;
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Maps null to "" for display. equals and hashCode still see the raw field, so an object with
     * null content and one with empty content are unequal.
     */
    public String getContent() {
        return content == null ? "" : content;
    }

    public String getDevice_identifier() {
        return device_identifier;
    }

    public String getBigPicture() {
        return big;
    }

    public String getThumbnail() {
        return thumb;
    }

    public String getExifLatRef() {
        return exif_lat_ref;
    }

    public String getExifLat() {
        return exif_lat;
    }

    public String getExifLonRef() {
        return exif_lon_ref;
    }

    public String getExifLon() {
        return exif_lon;
    }

    /**
     * Uses only exif_lat and exif_lon; the reference and altitude strings are not applied, so any
     * sign must already be in the text. Null or empty input gives LatLng(0, 0), and non-numeric
     * text throws NumberFormatException. Example: "-33.9" and "18.4" give LatLng(-33.9, 18.4).
     */
    public LatLng getCoords() {
        if (exif_lat == null || exif_lon == null || exif_lat.isEmpty() || exif_lon.isEmpty()) {
            return new LatLng(0, 0);
        } else {
            Double latitude = Double.parseDouble(exif_lat);
            Double longitude = Double.parseDouble(exif_lon);

            return new LatLng(latitude, longitude);
        }
    }

    public String getExifAltitude() {
        return exif_alt;
    }

    /**
     * Copies all eleven fields, including device_identifier, so afterwards this object equals d.
     */
    public void refreshWithLiveData(LiveData d) {
        this.ID = d.ID;
        this.title = d.title;
        this.content = d.content;
        this.big = d.big;
        this.thumb = d.thumb;
        this.exif_lat_ref = d.exif_lat_ref;
        this.exif_lat = d.exif_lat;
        this.exif_lon_ref = d.exif_lon_ref;
        this.exif_lon = d.exif_lon;
        this.exif_alt = d.exif_alt;
        this.device_identifier = d.device_identifier;
    }

    @Override
    public String toString() {
        return "LiveData{" +
                "ID=" + ID +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", big='" + big + '\'' +
                ", thumb='" + thumb + '\'' +
                ", exif_lat_ref='" + exif_lat_ref + '\'' +
                ", exif_lat=" + exif_lat +
                ", exif_lon_ref='" + exif_lon_ref + '\'' +
                ", exif_lon=" + exif_lon +
                ", exif_alt=" + exif_alt +
                ", device_identifier='" + device_identifier + '\'' +
                '}';
    }

    /**
     * Compares every field with a null-safe check: both null counts as a match, and only one null
     * counts as a mismatch.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LiveData liveData = (LiveData) o;

        if (ID != liveData.ID) return false;
        if (big != null ? !big.equals(liveData.big) : liveData.big != null) return false;
        if (content != null ? !content.equals(liveData.content) : liveData.content != null)
            return false;
        if (device_identifier != null ? !device_identifier.equals(liveData.device_identifier) : liveData.device_identifier != null)
            return false;
        if (exif_alt != null ? !exif_alt.equals(liveData.exif_alt) : liveData.exif_alt != null)
            return false;
        if (exif_lat != null ? !exif_lat.equals(liveData.exif_lat) : liveData.exif_lat != null)
            return false;
        if (exif_lat_ref != null ? !exif_lat_ref.equals(liveData.exif_lat_ref) : liveData.exif_lat_ref != null)
            return false;
        if (exif_lon != null ? !exif_lon.equals(liveData.exif_lon) : liveData.exif_lon != null)
            return false;
        if (exif_lon_ref != null ? !exif_lon_ref.equals(liveData.exif_lon_ref) : liveData.exif_lon_ref != null)
            return false;
        if (thumb != null ? !thumb.equals(liveData.thumb) : liveData.thumb != null) return false;
        if (title != null ? !title.equals(liveData.title) : liveData.title != null) return false;

        return true;
    }

    /**
     * Folds all eleven fields in declaration order with the 31 multiplier, nulls counting as 0, so
     * objects equal under equals always hash alike.
     */
    @Override
    public int hashCode() {
        int result = ID;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (big != null ? big.hashCode() : 0);
        result = 31 * result + (thumb != null ? thumb.hashCode() : 0);
        result = 31 * result + (exif_lat_ref != null ? exif_lat_ref.hashCode() : 0);
        result = 31 * result + (exif_lat != null ? exif_lat.hashCode() : 0);
        result = 31 * result + (exif_lon_ref != null ? exif_lon_ref.hashCode() : 0);
        result = 31 * result + (exif_lon != null ? exif_lon.hashCode() : 0);
        result = 31 * result + (exif_alt != null ? exif_alt.hashCode() : 0);
        result = 31 * result + (device_identifier != null ? device_identifier.hashCode() : 0);
        return result;
    }
}
