// Stand-in for Google Maps' Marker: a marker on the GoogleMap stand-in, which made it and shows
// its info window when asked.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> showInfoWindow;

    public Marker(Consumer<Marker> showInfoWindow) {
        this.showInfoWindow = showInfoWindow;
    }

    public void showInfoWindow() {
        showInfoWindow.accept(this);
    }
}
