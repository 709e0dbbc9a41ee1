/*
 * Holds one country's name, code, dialing code and language as strings.
 */
package com.garmeren.android.model;

public class Country {
    public String name;
    public String code;
    public String dial_code;
    public String lang;
}
