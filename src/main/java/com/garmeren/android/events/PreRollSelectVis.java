/*
 * Carries a single url string.
 */
package com.garmeren.android.events;

public class PreRollSelectVis {

    public String url;

    public PreRollSelectVis(String url){
        this.url = url;
    }
}
