/*
 * Placeholder Entry that carries only an Android View in contentView. Every Entry accessor is
 * overridden to return null, and getItemType returns 0, the same value as Item.ITEM_TYPE_EVENT.
 */
package com.garmeren.android.model;

import android.view.View;

public class ExtraObject extends Entry {
    /**
     * Callers set this field directly; nothing in this class reads it.
     */
    public View contentView;

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public Long getFollowingId() {
        return null;
    }

    @Override
    public Long getAccountId() {
        return null;
    }

    @Override
    public String getAccountName() {
        return null;
    }

    @Override
    public Double getLat() {
        return null;
    }

    @Override
    public Double getLng() {
        return null;
    }

    @Override
    public Long getTime() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public Long getTakenTime() {
        return null;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
