/*
 * Holds one station as gson fills it from the station json; the private fields take the json keys
 * as names and are exposed only through getters.
 */
package com.garmeren.android.model;

/**
 * A radio station of the bundled station list; the short names are the keys of that json.
 */
public class RadioStationBean {
    private Long id;
    private String na;
    private String lo;
    private String la;
    private String ge;
    private String ba;
    private String di;
    private String ci;
    private String url;

    public Long getId() {
        return id;
    }

    public String getNa() {
        return na;
    }

    /**
     * The station's geohash.
     */
    public String getLo() {
        return lo;
    }

    public String getLa() {
        return la;
    }

    public String getGe() {
        return ge;
    }

    /**
     * The genre as shown: empty when the station has none.
     */
    public String getGE(String ge) {
        // This reads its argument, not the field, so getGE(getGe()) yields "" where the station
        // has no genre.
        return ge == null ? "" : ge;
    }

    public String getBa() {
        return ba;
    }

    public String getDi() {
        return di;
    }

    public String getCi() {
        return ci;
    }

    public String getUrl() {
        return url;
    }
}
