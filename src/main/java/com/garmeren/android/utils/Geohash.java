/*
 * Encodes a latitude and longitude into a twelve-character geohash and decodes a geohash back to
 * the center of its cell. Both directions halve the same two ranges, longitude first and then
 * alternating with latitude, one bit per halving and five bits per base-32 character. An instance
 * holds the point that it encodes, while decoding takes its string as an argument and returns a
 * new Location.
 */
package com.garmeren.android.utils;

/**
 * Geohash of a point, in base 32, and the center of a geohash cell.
 */
public class Geohash {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    /**
     * Twelve characters of five bits each give 60 bits, 30 for longitude and 30 for latitude.
     */
    private static final int PRECISION = 12;

    private final double lat;
    private final double lng;

    public Geohash(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public String getGeoHashBase32() {
        double[] latRange = {-90.0, 90.0};
        double[] lngRange = {-180.0, 180.0};
        StringBuilder sb = new StringBuilder();
        // Even bits refine longitude and odd bits latitude, so the first bit of every hash is a
        // longitude bit.
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (sb.length() < PRECISION) {
            // range aliases lngRange or latRange, so writing range[0] or range[1] narrows that
            // array in place for the next bit on the same axis.
            double[] range = even ? lngRange : latRange;
            double value = even ? lng : lat;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            // A value on the midpoint goes to the upper half. For example, lng 10 and lat 50 give
            // the bits 1,1,0,1,0 (10≥0, 50≥0, 10<90, 50≥45, 10<45), so ch is 26 and the first
            // character is 'u'.
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            // After five bits, ch holds a value from 0 to 31 that indexes the alphabet, and ch and
            // bit restart for the next character.
            if (++bit == 5) {
                sb.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return sb.toString();
    }

    /**
     * The center of the cell of the geohash; characters that are not base 32 are skipped.
     */
    public Location getLocation(String geohash) {
        double[] latRange = {-90.0, 90.0};
        double[] lngRange = {-180.0, 180.0};
        boolean even = true;
        // Lowercasing lets upper-case hashes decode. Characters outside the alphabet are passed
        // over without consuming bits, so they shift nothing.
        for (char c : geohash.toLowerCase().toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) {
                continue;
            }
            // Masks 16, 8, 4, 2 and 1 read the character's five bits most significant first, in
            // the order getGeoHashBase32 wrote them.
            for (int mask = 16; mask > 0; mask >>= 1) {
                double[] range = even ? lngRange : latRange;
                double mid = (range[0] + range[1]) / 2;
                if ((value & mask) != 0) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                even = !even;
            }
        }
        // An empty or fully skipped string leaves the full ranges and so decodes to latitude 0,
        // longitude 0.
        return new Location((latRange[0] + latRange[1]) / 2, (lngRange[0] + lngRange[1]) / 2);
    }

    public static class Location {
        private final double lat;
        private final double lng;

        public Location(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
