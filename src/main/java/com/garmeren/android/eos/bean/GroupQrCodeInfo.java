/*
 * One id string with a getter only; it stays null unless parsing fills it.
 */
package com.garmeren.android.eos.bean;

public class GroupQrCodeInfo {
    private String id;

    public String getId() {
        return id;
    }
}
