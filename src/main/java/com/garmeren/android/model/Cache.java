/*
 * Maps a cached request onto an ActiveAndroid row with the columns key, createtime and
 * expiredtime; its public fields are set and read directly.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A cached request: its key, and when it was stored and runs out. The items hang on it through
 * Relation rows.
 */
public class Cache extends Model {
    @Column(name = "key")
    public String key;

    @Column(name = "createtime")
    public Long createTime;

    @Column(name = "expiredtime")
    public Long expiredTime;

    public Cache() {
        super();
    }
}
