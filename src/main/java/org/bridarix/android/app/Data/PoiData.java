/*
 * Holds one point of interest: a title, three image references, lead and body text, a timestamp, a
 * category index, coordinates kept as strings, and the extra text fields naslov and delovnicas.
 * The overloaded constructors fill different subsets of these fields and leave the rest null. One
 * constructor maps a VenueData onto category 10 with fixed image placeholders. The getters for
 * lead, content, coordinates, naslov and delovnicas turn null into an empty string, getType maps
 * the index through poiType, and getCoords parses the coordinate strings into a map LatLng.
 * refreshWithPoiData overwrites every field in place, and equals and hashCode use all thirteen
 * instance fields.
 */
package org.bridarix.android.app.Data;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class PoiData {
    private int ID;
    private String title;
    private String thumb;
    private String image;
    private String imageOrig;
    private String lead;
    private String content;
    private Date ts;
    /**
     * The coordinates stay as text and getCoords parses them on every call, so each must be null,
     * empty or a string Double.parseDouble accepts.
     */
    private String gps_lat;
    private String gps_lon;
    private String naslov;
    private String delovnicas;

    /**
     * Labels looked up by the type index, so their order is part of the data. Index 10 is what
     * PoiData(VenueData) assigns. Appending keeps existing indexes valid, but inserting shifts
     * every later category.
     */
    private static String[] poiType = {
            "Pijača",
            "Hrana",
            "Sladko",
            "Prenočišče",
            "Bankomat",
            "Parkirišče",
            "Taksi",
            "Avtobus",
            "Vlak",
            "WiFi",
            "Venue"
    };
    private int type; //index into poiType

    /**
     * Fullest constructor; every instance field is set from its argument.
     */
    public PoiData(int ID, String title, String thumb, String image, String imageOrig, String lead,
                   String content, Date ts, int type, String gps_lat, String gps_lon, String naslov, String delovnicas) {
        this.ID = ID;
        this.title = title;
        this.thumb = thumb;
        this.image = image;
        this.imageOrig = imageOrig;
        this.lead = lead;
        this.content = content;
        this.ts = ts;
        this.type = type;
        this.gps_lat = gps_lat;
        this.gps_lon = gps_lon;
        this.naslov = naslov;
        this.delovnicas = delovnicas;
    }

    /**
     * Same as the fullest form without lead, which stays null; getLead reports it as "".
     */
    public PoiData(int ID, String title, String thumb, String image, String imageOrig, String content, Date ts, int type, String gps_lat, String gps_lon, String naslov, String delovnicas) {
        this.ID = ID;
        this.title = title;
        this.thumb = thumb;
        this.image = image;
        this.imageOrig = imageOrig;
        this.content = content;
        this.ts = ts;
        this.type = type;
        this.gps_lat = gps_lat;
        this.gps_lon = gps_lon;
        this.naslov = naslov;
        this.delovnicas = delovnicas;
    }

    /**
     * lead and delovnicas stay null.
     */
    public PoiData(int ID, String title, String thumb, String image, String imageOrig, String content, Date ts, int type, String gps_lat, String gps_lon, String naslov) {
        this.ID = ID;
        this.title = title;
        this.thumb = thumb;
        this.image = image;
        this.imageOrig = imageOrig;
        this.content = content;
        this.ts = ts;
        this.type = type;
        this.gps_lat = gps_lat;
        this.gps_lon = gps_lon;
        this.naslov = naslov;

    }

    /**
     * naslov and delovnicas stay null, and their getters return "".
     */
    public PoiData(int ID, String title, String thumb, String image, String imageOrig, String lead, String content, Date ts, int type, String gps_lat, String gps_lon) {
        this.ID = ID;
        this.title = title;
        this.thumb = thumb;
        this.image = image;
        this.imageOrig = imageOrig;
        this.lead = lead;
        this.content = content;
        this.ts = ts;
        this.type = type;
        this.gps_lat = gps_lat;
        this.gps_lon = gps_lon;
    }

    /**
     * No coordinates, so gps_lat and gps_lon stay null and getCoords returns (0,0).
     */
    public PoiData(int ID, String title, String thumb, String image, String imageOrig, String lead, String content, Date ts, int type) {
        this.ID = ID;
        this.title = title;
        this.thumb = thumb;
        this.image = image;
        this.imageOrig = imageOrig;
        this.lead = lead;
        this.content = content;
        this.ts = ts;
        this.type = type;
    }


    /**
     * lead, naslov and delovnicas stay null.
     */
    public PoiData(int ID, String title, String thumb, String image, String imageOrig, String content, Date ts, int type, String gps_lat, String gps_lon) {
        this.ID = ID;
        this.title = title;
        this.thumb = thumb;
        this.image = image;
        this.imageOrig = imageOrig;
        this.content = content;
        this.ts = ts;
        this.type = type;
        this.gps_lat = gps_lat;
        this.gps_lon = gps_lon;
    }


    /**
     * Copies the fields a venue shares with a point of interest, including a lead that may be
     * null. It then fixes the category at 10, a constant placeholder thumbnail address, the
     * literal "Empty" for both image fields and "" for naslov and delovnicas.
     */
    public PoiData(VenueData d) {
        this.ID = d.getID();
        this.title = d.getTitle();
        this.lead = d.getLead();
        this.content = d.getContent();
        this.ts = d.getTimestamp();
        this.gps_lat = d.getLatitude();
        this.gps_lon = d.getLongitude();
        type = 10;
        thumb = "http://www.festival.example/images/fest2014/m/ph-poi.jpg";
        image = "Empty";
        imageOrig = "Empty";
        delovnicas = "";
        naslov = "";
    }

    /**
     * Overwrites every field, ID included, so holders of this reference see the new data. d must
     * be non-null, and the Date in ts is shared between both objects, not copied.
     */
    public void refreshWithPoiData(PoiData d) {
        this.ID = d.ID;
        this.title = d.title;
        this.thumb = d.thumb;
        this.image = d.image;
        this.imageOrig = d.imageOrig;
        this.lead = d.lead;
        this.content = d.content;
        this.ts = d.ts;
        this.type = d.type;
        this.gps_lat = d.gps_lat;
        this.gps_lon = d.gps_lon;
        this.naslov = d.naslov;
        this.delovnicas = d.delovnicas;
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public String getImage() {
        return image;
    }

    public String getImageOrig() {
        return imageOrig;
    }

    public String getLead() {
        return lead != null ? lead : "";
    }

    public String getContent() {
        return content != null ? content : "";
    }

    public Date getTs() {
        return ts;
    }

    /**
     * type must lie in 0..10; any other value throws ArrayIndexOutOfBoundsException.
     */
    public String getType() {
        return poiType[type];
    }

    public int getNumericType() {
        return type;
    }

    public String getGps_lat() {
        return gps_lat != null ? gps_lat : "";
    }

    public String getGps_lon() {
        return gps_lon != null ? gps_lon : "";
    }

    /**
     * Parses only when both strings are non-null and non-empty; otherwise it returns (0,0). For
     * example, "46.05" and "14.51" give LatLng(46.05, 14.51), while text such as "abc" throws
     * NumberFormatException.
     */
    public LatLng getCoords() {
        LatLng lng;
        if (gps_lat != null && gps_lon != null && !gps_lat.isEmpty() && !gps_lon.isEmpty()) {
            Double latitude = Double.parseDouble(gps_lat);
            Double longitude = Double.parseDouble(gps_lon);

            lng = new LatLng(latitude, longitude);
        } else
            lng = new LatLng(0.0, 0.0);
        return lng;
    }

    public String getNaslov() {
        return naslov != null ? naslov : "";
    }

    public String getDelovnicas() {
        return delovnicas != null ? delovnicas : "";
    }

    /**
     * Compares raw fields, so null and "" differ here even though the getters return "" for both;
     * an instance with lead null is not equal to one with lead "".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PoiData poiData = (PoiData) o;

        if (ID != poiData.ID) return false;
        if (type != poiData.type) return false;
        if (content != null ? !content.equals(poiData.content) : poiData.content != null)
            return false;
        if (delovnicas != null ? !delovnicas.equals(poiData.delovnicas) : poiData.delovnicas != null)
            return false;
        if (gps_lat != null ? !gps_lat.equals(poiData.gps_lat) : poiData.gps_lat != null)
            return false;
        if (gps_lon != null ? !gps_lon.equals(poiData.gps_lon) : poiData.gps_lon != null)
            return false;
        if (image != null ? !image.equals(poiData.image) : poiData.image != null) return false;
        if (imageOrig != null ? !imageOrig.equals(poiData.imageOrig) : poiData.imageOrig != null)
            return false;
        if (lead != null ? !lead.equals(poiData.lead) : poiData.lead != null) return false;
        if (naslov != null ? !naslov.equals(poiData.naslov) : poiData.naslov != null) return false;
        if (thumb != null ? !thumb.equals(poiData.thumb) : poiData.thumb != null) return false;
        if (title != null ? !title.equals(poiData.title) : poiData.title != null) return false;
        if (ts != null ? !ts.equals(poiData.ts) : poiData.ts != null) return false;

        return true;
    }

    /**
     * Combines the same thirteen fields as equals with multiplier 31, with null counting as 0, so
     * equal objects hash alike. Any field change, including through refreshWithPoiData, alters the
     * hash, so an instance must not change while it is a HashSet element or HashMap key.
     */
    @Override
    public int hashCode() {
        int result = ID;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (thumb != null ? thumb.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (imageOrig != null ? imageOrig.hashCode() : 0);
        result = 31 * result + (lead != null ? lead.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (ts != null ? ts.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + (gps_lat != null ? gps_lat.hashCode() : 0);
        result = 31 * result + (gps_lon != null ? gps_lon.hashCode() : 0);
        result = 31 * result + (naslov != null ? naslov.hashCode() : 0);
        result = 31 * result + (delovnicas != null ? delovnicas.hashCode() : 0);
        return result;
    }
}
