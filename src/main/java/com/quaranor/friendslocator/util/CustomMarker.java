package com.quaranor.friendslocator.util;

/**
 * A map marker's id and position, used as the key of the home map's marker table.
 */
public class CustomMarker {
    private String id;
    private double latitude, longitude;

    public CustomMarker(String id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getCustomMarkerLatitude() {
        return latitude;
    }

    public double getCustomMarkerLongitude() {
        return longitude;
    }
}
