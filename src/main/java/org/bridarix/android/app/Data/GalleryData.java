/*
 * Holds a gallery's ID, title, ts and date string, with its image list attached separately through
 * setImages. refreshWithGalleryData overwrites the four core fields but leaves images in place, so
 * a loaded image list survives a refresh. Equality and hash code depend on ID alone.
 */
package org.bridarix.android.app.Data;

import java.util.ArrayList;
import java.util.Date;

public class GalleryData {
    private int ID;
    private String title;
    private Date ts;
    private String date;
    private ArrayList<GalleryImgData> images;

    public GalleryData(int ID, String title, Date ts, String date) {
        this.ID = ID;
        this.title = title;
        this.ts = ts;
        this.date = date;
    }

    public void refreshWithGalleryData(GalleryData d) {
        this.ID = d.ID;
        this.title = d.title;
        this.ts = d.ts;
        this.date = d.date;
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public Date getTs() {
        return ts;
    }

    public String getDate() {
        return date;
    }

    /**
     * Null until setImages is called; the list is stored and returned by reference.
     */
    public ArrayList<GalleryImgData> getImages() {
        return images;
    }

    public void setImages(ArrayList<GalleryImgData> images) {
        this.images = images;
    }

    @Override
    public String toString() {
        return "GalleryData{" +
                "ID=" + ID +
                ", title='" + title + '\'' +
                ", ts=" + ts +
                ", date='" + date + '\'' +
                '}';
    }

    /**
     * Equal whenever IDs match, even if title or date differ; hashCode returns ID to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GalleryData that = (GalleryData) o;

        if (ID != that.ID) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return ID;
    }
}
