/*
 * Holds one tweet: a 64-bit ID, the text, a timestamp, numeric coordinates and the author's
 * user_id, screen_name, name and profile_image_url. Fields come from the full constructor or from
 * refreshWithTwittData, which copies another instance over this one. getTime turns the timestamp
 * into a short dated or relative label by comparing it with the current device time. Equality and
 * hashing depend on the ID alone.
 */
package org.bridarix.android.app.Data;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TwittData {
    private long ID;
    private String content;
    private Date ts;
    private double geo_lat;
    private double geo_long;
    private long user_id;
    private String screen_name;
    private String name;
    private String profile_image_url;

    /**
     * Leaves ts null, so getTime would throw NullPointerException until refreshWithTwittData fills
     * it; coordinates start at 0.0.
     */
    public TwittData() {}

    public TwittData(long ID, String content, Date ts, double geo_lat, double geo_long, long user_id, String screen_name, String name, String profile_image_url) {
        this.ID = ID;
        this.content = content;
        this.ts = ts;
        this.geo_lat = geo_lat;
        this.geo_long = geo_long;
        this.user_id = user_id;
        this.screen_name = screen_name;
        this.name = name;
        this.profile_image_url = profile_image_url;
    }

    public long getID() {
        return ID;
    }

    public String getContent() {
        return content;
    }

    public Date getTs() {
        return ts;
    }

    public double getGeo_lat() {
        return geo_lat;
    }

    public double getGeo_long() {
        return geo_long;
    }

    /**
     * No missing-value check; a tweet without location gives LatLng(0,0) because the fields
     * default to 0.0.
     */
    public LatLng getCoords() {
        return new LatLng(geo_lat, geo_long);
    }

    public long getUser_id() {
        return user_id;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public String getName() {
        return name;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    /**
     * ts must be non-null, since the first log call dereferences it. The log calls only write date
     * parts; the result depends on the comparisons below, which use Date's local-time getters.
     */
    public String getTime() {
        Log.w("TWEET", ts.toString());
        Log.w("TWEET year", String.valueOf(ts.getYear()));
        Log.w("TWEET month", String.valueOf(ts.getMonth()));
        Log.w("TWEET hour", String.valueOf(ts.getHours()));
        Date date = new Date();
        Log.w("date year", String.valueOf(date.getYear()));
        Log.w("date month", String.valueOf(date.getMonth()));
        Log.w("date hour", String.valueOf(date.getHours()));
        Calendar calendar = Calendar.getInstance();
        calendar.getTimeInMillis();
        Log.w("calendar year", String.valueOf(calendar.get(Calendar.YEAR)));
        Log.w("calendar month", String.valueOf(calendar.get(Calendar.MONTH)));
        Log.w("calendar hour", String.valueOf(calendar.get(Calendar.HOUR)));
        // A different year gives a full date such as "03.05.2013"; the same year but a different
        // month gives "03.05".
        if (date.getYear() != ts.getYear()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            return sdf.format(ts);
        } else if (date.getMonth() != ts.getMonth()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
            return sdf.format(ts);
        } else if (Math.abs(date.getDate() - ts.getDate()) < 7 && Math.abs(date.getDate() - ts.getDate()) > 0) {
            int difference = Math.abs(date.getDate() - ts.getDate());
            return difference == 1 ?  difference + " dan" : difference + " dni";
        } else if (date.getDate() == ts.getDate()) {
            // Same calendar day: any hour gap wins over minutes. For example, 14:50 against 15:10
            // gives "1 h", and 15:05 against 15:40 gives "35 min".
            return Math.abs(date.getHours() - ts.getHours()) > 0 ? Math.abs(ts.getHours() - date.getHours()) + " h" :  Math.abs(ts.getMinutes() - date.getMinutes()) + " min" ;
        }
        // Reached only in the same month with a day gap of 7 or more.
        return "Nekoč v preteklosti...";
    }

    /**
     * Copies every field including ID, so after the call this instance equals d.
     */
    public void refreshWithTwittData(TwittData d) {
        this.ID = d.ID;
        this.content = d.content;
        this.ts = d.ts;
        this.geo_lat = d.geo_lat;
        this.geo_long = d.geo_long;
        this.user_id = d.user_id;
        this.screen_name = d.screen_name;
        this.name = d.name;
        this.profile_image_url = d.profile_image_url;
    }

    @Override
    public String toString() {
        return "TwittData{" +
                "ID=" + ID +
                ", content='" + content + '\'' +
                ", ts=" + ts +
                ", geo_lat=" + geo_lat +
                ", geo_long=" + geo_long +
                ", user_id=" + user_id +
                ", screen_name='" + screen_name + '\'' +
                ", name='" + name + '\'' +
                ", profile_image_url='" + profile_image_url + '\'' +
                '}';
    }

    /**
     * Only the ID decides equality, so two copies of a tweet with edited text still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TwittData twittData = (TwittData) o;

        if (ID != twittData.ID) return false;

        return true;
    }

    /**
     * Folds the 64-bit ID into an int. For example, ID 0x100000002 gives (0x100000002 ^ 0x1) cast
     * to int = 3.
     */
    @Override
    public int hashCode() {
        return (int) (ID ^ (ID >>> 32));
    }
}
