/*
 * Base class for a room's bottom bar. getHelper picks a subclass from the room's SubType, calls
 * its initView once, and returns it. Subclasses implement initView and getTags.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeren.android.model.Like;

public abstract class RoomBotBarHelper {
    protected FragmentActivity mActivity;
    protected Like mRoom;
    protected View mContentView;

    protected LinearLayout mContainerLayout;

    /**
     * SubType 11, 13 and 12 map to three subclasses. Any other value returns null without calling
     * initView. room must be non-null.
     */
    public static RoomBotBarHelper getHelper(FragmentActivity activity, View container, Like room){
        RoomBotBarHelper helper = null;
        if(room.SubType == 11){
            helper = new YoutubeBotBarHelper(activity, container, room);
        }else if(room.SubType == 13){
            helper = new TranslationBotBarHelper(activity, container, room);
        }else if(room.SubType == 12){
            helper = new AMABotBarHelper(activity, container, room);
        }

        if(helper != null)
            helper.initView();

        return helper;
    }

    protected abstract void initView();

    public abstract String getTags();
}
