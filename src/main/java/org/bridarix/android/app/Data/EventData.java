/*
 * Holds one event record (text, image URLs, times, fee, venue, genre and gallery IDs) plus display
 * extras that are filled later through setters: venue and genre titles, gallery image list, map
 * coordinates and a favourite flag. Constructors and refreshWithEventData load only the core
 * fields, and the extras are managed separately, so a refresh keeps them. A static weekday table
 * feeds getEventTime and getNiceEventTime, which both read eventFrom. Identity is the numeric ID
 * alone, but natural ordering is by title.
 */
package org.bridarix.android.app.Data;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventData implements Comparable<EventData> {
    private int ID;
    private String title;
    private String image;
    private String imageLarge;
    private String lead;
    private String content;
    private Date ts;
    private int ID_venue;
    private Date eventFrom;
    private Date eventTo;
    private String youtube;
    private String fee;
    private int ID_genre;
    /**
     * Boxed so that null can mean the event has no gallery; only the first constructor sets it,
     * and galleryExists tests it.
     */
    private Integer ID_gallery;
    private LatLng coords;

    /**
     * No constructor sets it and refreshWithEventData does not copy it, so it survives a refresh
     * and changes only through setFavourite and unsetFavourite.
     */
    private boolean favourite = false;

    private String venueTitle;
    private String genreTitle;

    private ArrayList<GalleryImgData> gallery;

    /**
     * Covers every Calendar.DAY_OF_WEEK value, so days.get never returns null for a day read from
     * a Calendar; it is unmodifiable and shared by all instances.
     */
    private static Map<Integer, String> days;
    static
    {
        HashMap<Integer, String> aMap = new HashMap<>();
        aMap.put(Calendar.MONDAY, "Ponedeljek");
        aMap.put(Calendar.TUESDAY, "Torek");
        aMap.put(Calendar.WEDNESDAY, "Sreda");
        aMap.put(Calendar.THURSDAY, "Četrtek");
        aMap.put(Calendar.FRIDAY, "Petek");
        aMap.put(Calendar.SATURDAY, "Sobota");
        aMap.put(Calendar.SUNDAY, "Nedelja");
        days = Collections.unmodifiableMap(aMap);
    }

    public EventData() {
    }

    /**
     * Only constructor that sets imageLarge and ID_gallery; the int gallery ID is autoboxed, so an
     * event built here always reports galleryExists as true.
     */
    public EventData(int ID, String title, String image, String imageLarge, String lead, String content, Date ts, int ID_venue, Date eventFrom, Date eventTo, String youtube, String fee, int ID_genre, int ID_gallery) {
        this.ID = ID;
        this.title = title;
        this.image = image;
        this.imageLarge = imageLarge;
        this.lead = lead;
        this.content = content;
        this.ts = ts;
        this.ID_venue = ID_venue;
        this.eventFrom = eventFrom;
        this.eventTo = eventTo;
        this.youtube = youtube;
        this.fee = fee;
        this.ID_genre = ID_genre;
        this.ID_gallery = ID_gallery;
    }

    /**
     * Single-time variant: eventTo is null, and imageLarge and ID_gallery stay null.
     */
    public EventData(int ID, String title, String image, String lead, String content, Date ts, int ID_venue, Date eventFrom, String youtube, String fee, int ID_genre) {
        this.ID = ID;
        this.title = title;
        this.image = image;
        this.lead = lead;
        this.content = content;
        this.ts = ts;
        this.ID_venue = ID_venue;
        this.eventFrom = eventFrom;
        this.eventTo = null;
        this.youtube = youtube;
        this.fee = fee;
        this.ID_genre = ID_genre;
    }

    public EventData(int ID, String title, String image, String lead, String content, Date ts, int ID_venue, Date eventFrom, Date eventTo, String youtube, String fee, int ID_genre) {
        this.ID = ID;
        this.title = title;
        this.image = image;
        this.lead = lead;
        this.content = content;
        this.ts = ts;
        this.ID_venue = ID_venue;
        this.eventFrom = eventFrom;
        this.eventTo = eventTo;
        this.youtube = youtube;
        this.fee = fee;
        this.ID_genre = ID_genre;
    }

    /**
     * Minimal variant: image, lead and youtube become empty strings rather than null, and fee is
     * "Vstop Prost", which getFee returns unchanged because its match is case-sensitive.
     */
    public EventData(int ID, String title, String content, Date ts, int ID_venue, Date eventFrom, int ID_genre) {
        this.ID = ID;
        this.title = title;
        this.image = "";
        this.lead = "";
        this.content = content;
        this.ts = ts;
        this.ID_venue = ID_venue;
        this.eventFrom = eventFrom;
        this.eventTo = null;
        this.youtube = "";
        this.fee = "Vstop Prost";
        this.ID_genre = ID_genre;
    }

    public EventData(int ID, String title, String content, Date ts, int ID_venue, Date eventFrom, Date eventTo, String fee, int ID_genre) {
        this.ID = ID;
        this.title = title;
        this.image = "";
        this.lead = "";
        this.content = content;
        this.ts = ts;
        this.ID_venue = ID_venue;
        this.eventFrom = eventFrom;
        this.eventTo = eventTo;
        this.youtube = "";
        this.fee = fee;
        this.ID_genre = ID_genre;
    }

    /**
     * Copies only the core fields from d; this object's favourite, venueTitle, genreTitle, gallery
     * and coords are left as they were. The Date and String references are shared with d.
     */
    public void refreshWithEventData(EventData d) {
        this.ID = d.ID;
        this.title = d.title;
        this.image = d.image;
        this.imageLarge = d.imageLarge;
        this.lead = d.lead;
        this.content = d.content;
        this.ts = d.ts;
        this.ID_venue = d.ID_venue;
        this.eventFrom = d.eventFrom;
        this.eventTo = d.eventTo;
        this.youtube = d.youtube;
        this.fee = d.fee;
        this.ID_genre = d.ID_genre;
        this.ID_gallery = d.ID_gallery;
    }

    public String getBigImageURL() {
        return imageLarge;
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return image;
    }

    public String getShortDesc() {
        return lead;
    }

    public String getContent() {
        return content;
    }

    public Date getLastEdit() {
        return ts;
    }

    public int getVenueID() {
        return ID_venue;
    }

    public Date getEventStart() { return eventFrom; }

    public Date getEventEnd() { return  eventTo; }

    public String getYoutubeLink() {
        return youtube;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite() {
        this.favourite = true;
    }

    public void unsetFavourite() {
        this.favourite = false;
    }

    /**
     * Replaces an empty or free-entry fee with "Vstop prost". The comparisons are exact and
     * case-sensitive: null, "", "brezplačno" or "vstop prost" give "Vstop prost", while
     * "Brezplačno" or "20 EUR" come back as stored.
     */
    public String getFee() {
        if (fee == null || fee.isEmpty() || fee.equals("brezplačno") || fee.equals("vstop prost")) {
            return "Vstop prost";
        }

        return fee;
    }

    public String getGenre() {
        return genreTitle;
    }

    public String getVenue() {
        return venueTitle;
    }

    public int getGenreID() {
        return ID_genre;
    }

    /**
     * eventFrom must be non-null. The weekday comes from a Calendar in the default time zone and
     * the date from the pattern "dd.MM / HH:mm", so a Friday start at 20:30 yields "Petek, DD.MM /
     * 20:30" with the day and month digits filled in.
     */
    public String getEventTime() {
        Calendar c = Calendar.getInstance();
        c.setTime(eventFrom);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM / HH:mm");
        String date = fmt.format(eventFrom);

        return days.get(dayOfWeek) + ", " + date;
    }

    /**
     * Uses the same weekday lookup as getEventTime, but the pattern "dd.MM. HH:mm" has one space,
     * which replace turns into ", ob "; a Friday start at 20:30 becomes "Petek, DD.MM., ob 20:30".
     */
    public String getNiceEventTime() {
        Calendar c = Calendar.getInstance();
        c.setTime(eventFrom);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM. HH:mm");
        String date = fmt.format(eventFrom);

        return days.get(dayOfWeek) + ", " + date.replace(" ", ", ob ");
    }

    /**
     * Only valid when galleryExists is true: a null ID_gallery is unboxed here and throws
     * NullPointerException.
     */
    public int getID_gallery() {
        return ID_gallery;
    }

    public boolean galleryExists() {
        return ID_gallery != null;
    }

    public ArrayList<GalleryImgData> getGallery() {
        return gallery;
    }

    public LatLng getCoords() {
        return coords;
    }

    public void setVenueTitle(String title) {
        venueTitle = title;
    }

    public void setGenreTitle(String title) {
        genreTitle = title;
    }

    public void setGallery(ArrayList<GalleryImgData> gallery) {
        this.gallery = gallery;
    }

    /**
     * Missing or empty input yields LatLng(0, 0) rather than null. Otherwise both strings must
     * parse, or Double.parseDouble throws NumberFormatException and coords keeps its old value;
     * "46.05" and "14.5" give LatLng(46.05, 14.5).
     */
    public void setCoords(String lat, String lon) {
        if (lat == null || lon == null || lat.isEmpty() || lon.isEmpty()) {
            this.coords = new LatLng(0, 0);
        } else {
            Double latitude = Double.parseDouble(lat);
            Double longitude = Double.parseDouble(lon);

            this.coords = new LatLng(latitude, longitude);
        }
    }

    /**
     * Only null counts as missing; an empty content string still returns true.
     */
    public boolean contentExists() {
        return content != null;
    }

    @Override
    public String toString() {
        return "EventData{" +
                "ID=" + ID +
                ", title='" + title + '\'' +
                ", image='" + image + '\'' +
                ", imageLarge='" + imageLarge + '\'' +
                ", lead='" + lead + '\'' +
                ", content='" + content + '\'' +
                ", ts=" + ts +
                ", ID_venue=" + ID_venue +
                ", eventFrom=" + eventFrom +
                ", eventTo=" + eventTo +
                ", youtube='" + youtube + '\'' +
                ", fee='" + fee + '\'' +
                ", ID_genre=" + ID_genre +
                ", ID_gallery=" + ID_gallery +
                ", favourite=" + favourite +
                ", venueTitle='" + venueTitle + '\'' +
                ", genreTitle='" + genreTitle + '\'' +
                '}';
    }

    /**
     * Two events are equal whenever their IDs match, whatever the other fields hold; hashCode
     * returns ID to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventData eventData = (EventData) o;

        if (ID != eventData.ID) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return ID;
    }

    /**
     * Orders by title with the case-sensitive String.compareTo on UTF-16 code units, so "Č" sorts
     * after "Z"; title must be non-null on both sides. Because equals goes by ID, a result of 0
     * does not mean the events are equal.
     */
    @Override
    public int compareTo(EventData another) {
        return this.title.compareTo(another.title);
    }
}
