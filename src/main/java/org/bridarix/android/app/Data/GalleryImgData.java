/*
 * Describes one gallery image: ID, title, thumbnail and full-size image strings, and optional EXIF
 * latitude and longitude kept as text. getCoords turns that text into a new LatLng on every call
 * rather than caching it. Equality and hash code use ID alone, and refreshWithGalleryImgData
 * overwrites every field from another instance.
 */
package org.bridarix.android.app.Data;

import com.google.android.gms.maps.model.LatLng;

public class GalleryImgData {
    private int ID;
    private String title;
    private String thumb;
    private String image;

    private String exif_lat;
    private String exif_lon;

    public GalleryImgData(int ID, String title, String thumb, String image, String exif_lat, String exif_lon) {
        this.ID = ID;
        this.title = title;
        this.thumb = thumb;
        this.image = image;
        this.exif_lat = exif_lat;
        this.exif_lon = exif_lon;
    }

    /**
     * Leaves exif_lat and exif_lon null, so getCoords returns LatLng(0, 0) for images built here.
     */
    public GalleryImgData(int ID, String title, String thumb, String image) {
        this.ID = ID;
        this.title = title;
        this.thumb = thumb;
        this.image = image;
    }

    public void refreshWithGalleryImgData(GalleryImgData d) {
        this.ID = d.ID;
        this.title = d.title;
        this.thumb = d.thumb;
        this.image = d.image;
        this.exif_lat = d.exif_lat;
        this.exif_lon = d.exif_lon;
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

    /**
     * Null or empty coordinates map to LatLng(0, 0), so a missing position and a real one at (0,
     * 0) look the same. Non-numeric text makes Double.parseDouble throw NumberFormatException.
     * Example: "45.8" and "15.97" give LatLng(45.8, 15.97).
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

    public String getExif_lat() {
        return exif_lat;
    }

    public String getExif_lon() {
        return exif_lon;
    }

    @Override
    public String toString() {
        return "GalleryImgData{" +
                "ID=" + ID +
                ", title='" + title + '\'' +
                ", thumb='" + thumb + '\'' +
                ", image='" + image + '\'' +
                ", exif_lat='" + exif_lat + '\'' +
                ", exif_lon='" + exif_lon + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GalleryImgData that = (GalleryImgData) o;

        if (ID != that.ID) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return ID;
    }
}
