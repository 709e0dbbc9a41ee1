/*
 * Mutable holder of an id, an instant_apply flag and a create_time. The getter and setter names
 * keep the snake_case field names, and unset values read null, false and 0.
 */
package com.garmeren.android.eos.bean;

public class QRcodeDataBean {
    private String id;
    private boolean instant_apply;
    private long create_time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getInstant_apply() {
        return instant_apply;
    }

    public void setInstant_apply(boolean instant_apply) {
        this.instant_apply = instant_apply;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }
}
