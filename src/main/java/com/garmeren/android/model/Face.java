/*
 * ActiveAndroid table row with id, url and time columns. getID is overridden so the row reports
 * its stored id column as its ID.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Face extends Model {
    @Column(name = "id")
    public Long id;

    @Override
    public Long getID() {
        return id;
    }

    @Column(name = "url")
    public String url;

    @Column(name = "time")
    public Long time = 0L;

    public Face() {
        super();
    }

    public Face(Long id, String url, Long time) {
        super();
        this.id = id;
        this.url = url;
        this.time = time;
    }

}
