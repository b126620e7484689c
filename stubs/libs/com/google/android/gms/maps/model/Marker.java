// Stand-in for Google Maps (play-services-maps): a marker on the map; the map is told of each change.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> map;
    private final String title;
    private LatLng position;
    private String snippet;
    private Object tag;
    private boolean infoShown;

    public Marker(MarkerOptions options, Consumer<Marker> map) {
        this.map = map;
        title = options.getTitle();
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.accept(this);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isInfoWindowShown() {
        return infoShown;
    }

    public void showInfoWindow() {
        infoShown = true;
        map.accept(this);
    }

    public void hideInfoWindow() {
        infoShown = false;
        map.accept(this);
    }
}
