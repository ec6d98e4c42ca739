/*
 * Holds one user profile as a plain value: screen_name, name, image and profile addresses,
 * location, description, creation date, follower, friend and status counts, time_zone and a
 * timestamp.
 */
package org.bridarix.android.app.Data;

import java.util.Date;

/**
 * No equals or hashCode override, so two instances compare by identity even with identical fields.
 */
public class TwittUserData {
    private int ID;
    private String screen_name;
    private String name;
    private String profile_image_url;
    private String location;
    private String url;
    private String description;
    private Date created;
    private int followers;
    private int friends;
    private int statuses;
    private String time_zone;
    private Date ts;

    /**
     * Leaves every reference field null and every count at 0. No setter or refresh method exists,
     * so such an instance stays empty.
     */
    public TwittUserData() {}

    /**
     * The only way to give the fields values; the getters below return them unchanged, nulls
     * included.
     */
    public TwittUserData(int ID, String screen_name, String name, String profile_image_url, String location, String url, String description, Date created, int followers, int friends, int statuses, String time_zone, Date ts) {
        this.ID = ID;
        this.screen_name = screen_name;
        this.name = name;
        this.profile_image_url = profile_image_url;
        this.location = location;
        this.url = url;
        this.description = description;
        this.created = created;
        this.followers = followers;
        this.friends = friends;
        this.statuses = statuses;
        this.time_zone = time_zone;
        this.ts = ts;
    }

    public int getID() {
        return ID;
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

    public String getLocation() {
        return location;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreated() {
        return created;
    }

    public int getFollowers() {
        return followers;
    }

    public int getFriends() {
        return friends;
    }

    public int getStatuses() {
        return statuses;
    }

    public String getTime_zone() {
        return time_zone;
    }

    public Date getTs() {
        return ts;
    }
}
