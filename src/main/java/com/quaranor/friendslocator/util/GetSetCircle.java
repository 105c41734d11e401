/*
 * A plain mutable holder for one circle or circle-member row, with every field kept as a string
 * just as it was set, including latitude, longitude and time. Nothing is set when an instance is
 * created, so each getter returns null until its setter has been called. One class serves both
 * kinds of row, so any given instance may have only some fields filled.
 */
package com.quaranor.friendslocator.util;

/**
 * A circle or a circle member row as the server and the local table give it.
 */
public class GetSetCircle {
    /**
     * Coordinates and time are strings here, so they need parsing before they can be used as
     * numbers.
     */
    private String id, name, code, user_id, user_name, address, latitude, longitude, image, time;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getUser_id() { return user_id; }
    public void setUser_id(String user_id) { this.user_id = user_id; }
    public String getUser_name() { return user_name; }
    public void setUser_name(String user_name) { this.user_name = user_name; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
}
