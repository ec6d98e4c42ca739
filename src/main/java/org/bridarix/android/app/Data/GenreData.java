/*
 * Holds a genre's ID, title and category ID. Unlike the other records here, equality compares all
 * three fields, and hashCode combines the same fields so equal genres share a hash.
 */
package org.bridarix.android.app.Data;

public class GenreData {
    private int ID;
    private String title;
    private int catID;

    public GenreData() {
    }

    public GenreData(int ID, String title, int catID) {
        this.ID = ID;
        this.title = title;
        this.catID = catID;
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public int getCategoryID() {
        return catID;
    }

    @Override
    public String toString() {
        return "GenreData{" +
                "ID=" + ID +
                ", title='" + title + '\'' +
                ", catID=" + catID +
                '}';
    }

    public void refreshWithGenreData(GenreData d) {
        this.ID = d.ID;
        this.title = d.title;
        this.catID = d.catID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GenreData genreData = (GenreData) o;

        if (ID != genreData.ID) return false;
        if (catID != genreData.catID) return false;
        if (title != null ? !title.equals(genreData.title) : genreData.title != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field, with a null title adding 0. Example:
        // ID 2, null title, catID 5 gives 31 * 2 + 0 = 62, then 31 * 62 + 5 = 1927.
        int result = ID;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + catID;
        return result;
    }
}
