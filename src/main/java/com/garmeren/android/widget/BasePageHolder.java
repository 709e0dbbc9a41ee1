/*
 * Picks and builds the page holder for an entry, and declares the lifecycle every page holder
 * implements. createHolder maps an integer entry type to a concrete subclass. Each subclass is
 * built with the same activity, container and channel id, and the zodiac type also looks at the
 * entry itself to choose among three holders. Callers get the holder's view from getView, fill it
 * through bind, and then drive it with start, pause and release.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.view.timeline.EventNormalPageHolder;
import com.garmeren.module.fund.holder.ChatMediaPageHolder;
import com.garmeren.module.fund.holder.FundPageHolder;
import com.garmeren.module.wepro.holder.WeproPageHolder;
import com.garmeren.module.xingzuo.ConstellationPageHolder;
import com.garmeren.module.xingzuo.RedeemPageHolder;
import com.garmeren.module.zodiac.ZodiacPageHolder;

public abstract class BasePageHolder<T extends Entry> {
    /**
     * Values passed as entryType to createHolder; any other value makes it return null.
     */
    public static final int TYPE_EVENT_NORMAL = 0;
    public static final int TYPE_EVENT_FUND = 1;
    public static final int TYPE_CHAT_MEDIA = 2;
    public static final int TYPE_WEPRO_ITEM = 3;
    public static final int TYPE_ZODIAC = 4;

    public Activity mActivity;
    protected Long mChannelId;
    protected ViewGroup mContainer;



    /**
     * Returns null for an unknown type. It also returns null for TYPE_ZODIAC when the entry is
     * null or not a Chat.
     */
    public static BasePageHolder createHolder(Entry entry, int entryType, Activity mActivity, ViewGroup container, Long channelId) {
        BasePageHolder pageHolder = null;
        if (entryType == TYPE_EVENT_NORMAL) {
            pageHolder = new EventNormalPageHolder(mActivity, container, channelId);
        }else if (entryType == TYPE_EVENT_FUND){
            pageHolder = new FundPageHolder(mActivity, container, channelId);
        }else if(entryType == TYPE_CHAT_MEDIA){
            pageHolder = new ChatMediaPageHolder(mActivity, container, channelId);
        }else if(entryType == TYPE_WEPRO_ITEM){
            pageHolder = new WeproPageHolder(mActivity, container, channelId);
        } else if (entryType == TYPE_ZODIAC){
            if(entry != null && entry instanceof Chat){
                Chat chat = (Chat) entry;
                // Zodiac chats split by SubType. For example, SubType 30 with a "redeem" extra
                // gets a RedeemPageHolder, SubType 30 without it gets a ConstellationPageHolder,
                // and SubType 10 gets a ZodiacPageHolder.
                if(chat.SubType >= 25){
                    if(chat.hasExtraInfo("redeem")){
                            pageHolder = new RedeemPageHolder(mActivity, container, channelId);
                    }else {
                        pageHolder = new ConstellationPageHolder(mActivity, container, channelId);
                    }
                }else{
                    pageHolder = new ZodiacPageHolder(mActivity, container, channelId);
                }
            }
        }
        return pageHolder;
    }

    public abstract CardView getView();

    public abstract boolean start();

    public abstract void bind(T entry, int type, int index);

    public abstract void pause();

    public abstract void release();
}
