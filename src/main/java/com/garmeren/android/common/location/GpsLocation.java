/*
 * Holds a position or an address; each constructor fills a different subset and leaves the rest
 * null or zero, so lat, lng, city and time may be null.
 */
package com.garmeren.android.common.location;

public class GpsLocation {

	public Double lat;
	public Double lng;
	public String address;
	public String city;
	public float speed;
	public float accuracy;
	public Long time;
	
	public GpsLocation(String address, String city) {
		this.address = address;
		this.city = city;
	}
	
	public GpsLocation(Double lat, Double lng, String address, String city) {
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		this.city = city;
	}
	
	/**
	 * city stays null here, and time is boxed from the primitive argument.
	 */
	public GpsLocation(Double lat, Double lng, String address, float speed,float accuracy, long time) {
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		this.speed = speed;
		this.accuracy = accuracy;
		this.time = time;
	}
	
}
