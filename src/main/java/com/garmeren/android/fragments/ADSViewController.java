/*
 * Declares one method, setAdsVisible, that takes a single visibility flag.
 */
package com.garmeren.android.fragments;

public interface ADSViewController {
    public void setAdsVisible(boolean visible);
}
