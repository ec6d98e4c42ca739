/*
 * Holds a news item: ID, title, small and large image strings, lead, body text and ts.
 * getNiceDateTime formats ts with its own weekday table, identical to the one in EventData.
 * refreshWithNewsData copies every field from another instance, and equality and hash code rely on
 * ID alone.
 */
package org.bridarix.android.app.Data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NewsData {
    private int ID;
    private String title;
    private String image;
    private String imageLarge;
    private String lead;
    private String content;
    private Date ts;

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

    /**
     * Leaves content null, so contentExists returns false until a refresh fills it.
     */
    public NewsData() {
    }

    public NewsData(int ID, String title, String image, String imageLarge, String lead, String content, Date ts) {
        this.ID = ID;
        this.title = title;
        this.image = image;
        this.imageLarge = imageLarge;
        this.lead = lead;
        this.content = content;
        this.ts = ts;
    }

    /**
     * Sets content to "" instead of null, so contentExists reports true for items built here even
     * though they carry no body text.
     */
    public NewsData(int ID, String title, String image, String imageLarge, String lead, Date ts) {
        this.ID = ID;
        this.title = title;
        this.image = image;
        this.imageLarge = imageLarge;
        this.lead = lead;
        this.ts = ts;
        this.content = "";
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public String getLead() {
        return lead;
    }

    public String getContent() {
        return content;
    }

    public Date getTs() {
        return ts;
    }

    /**
     * ts must be non-null. The weekday comes from a Calendar in the default time zone, and the
     * single space in "dd.MM. HH:mm" becomes ", ob ", so a Monday item at 09:15 reads "Ponedeljek,
     * DD.MM., ob 09:15".
     */
    public String getNiceDateTime() {
        Calendar c = Calendar.getInstance();
        c.setTime(ts);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM. HH:mm");
        String date = fmt.format(ts);

        return days.get(dayOfWeek) + ", " + date.replace(" ", ", ob ");
    }

    @Override
    public String toString() {
        return "NewsData{" +
                "ID=" + ID +
                ", title='" + title + '\'' +
                ", image='" + image + '\'' +
                ", imageLarge='" + imageLarge + '\'' +
                ", lead='" + lead + '\'' +
                ", content='" + content + '\'' +
                ", ts=" + ts +
                '}';
    }

    public void refreshWithNewsData(NewsData d) {
        this.ID = d.ID;
        this.title = d.title;
        this.image = d.image;
        this.imageLarge = d.imageLarge;
        this.lead = d.lead;
        this.content = d.content;
        this.ts = d.ts;
    }

    public boolean contentExists() {
        return this.content != null;
    }

    /**
     * Equal whenever IDs match, regardless of other fields; hashCode returns ID to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NewsData newsData = (NewsData) o;

        if (ID != newsData.ID) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return ID;
    }
}
