/*
 * Has only getters and nothing here sets the fields, so they keep their defaults (a null list and
 * 0) until they are filled from JSON.
 */
package com.garmeren.module.ibaa;

import java.util.List;

/**
 * One coin series as JSON in a chat message: [time, price] points, 24 h volume and market cap.
 */
public class FormBean {
    private List<double[]> price_usd;
    private double volume_24h;
    private double market_cap;

    public List<double[]> getPrice_usd() {
        return price_usd;
    }

    public double getVolume_24h() {
        return volume_24h;
    }

    public double getMarket_cap() {
        return market_cap;
    }
}
