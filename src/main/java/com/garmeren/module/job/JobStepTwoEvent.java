/*
 * Immutable carrier for step two's data: the price in cents as text (empty if none), the picked
 * media path (empty if none), and the chosen latitude and longitude.
 */
package com.garmeren.module.job;

public class JobStepTwoEvent {
    public final String price;
    public final Double lat;
    public final Double lng;
    public final String tag;

    public JobStepTwoEvent(final String price, final String tag, final Double lat, final Double lng) {
        this.price = price;
        this.tag = tag;
        this.lat = lat;
        this.lng = lng;
    }
}
