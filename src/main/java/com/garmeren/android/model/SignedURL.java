/*
 * ActiveAndroid row pairing a url with its sign string and a time, where time defaults to 0.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class SignedURL extends Model {
    @Column(name = "url")
    public String url;

    /**
     * Always returns null, so this row exposes no ID through getID.
     */
    @Override
    public Long getID() {
        return null;
    }

    @Column(name = "sign")
    public String sign;

    @Column(name = "time")
    public Long time = 0L;

    public SignedURL() {
        super();
    }

    public SignedURL(String url, String sign, Long time) {
        super();
        this.url = url;
        this.sign = sign;
        this.time = time;
    }

}
