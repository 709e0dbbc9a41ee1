/*
 * Room bottom-bar helper that takes its activity, view and room directly and supplies "&target=en"
 * as its tags.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.garmeren.android.model.Like;

public class TranslationBotBarHelper extends RoomBotBarHelper {


    public TranslationBotBarHelper(FragmentActivity activity, View contentView, Like room) {
        this.mActivity = activity;
        this.mContentView = contentView;
        this.mRoom = room;
    }

    @Override
    public String getTags() {
        return "&target=en";
    }

    @Override
    protected void initView() {

    }

}
