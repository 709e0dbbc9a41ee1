/*
 * Photo entry that maps server-named fields onto the Entry accessors: getLng returns Log, getTime
 * returns ModifyTime, getContent returns Description, and getItemType is fixed at
 * Item.ITEM_TYPE_PHOTO (1). FromID, Points, CommentCount and VoteNumber default to 0 and Lat and
 * Log to 0.0; the remaining fields start null.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

public class Photo extends Entry {

    public Long ID;
    public Long FollowingID;
    public Long AccountID;
    public Long FromID = 0L;
    public String Title;
    public String PageUrl;
    public String Url;
    public Long OriginalID;
    public String m_FirstName;
    public String Description;
    public Long CreateTime;
    public Integer Points = 0;
    public Integer CommentCount = 0;
    public Integer Type;
    public String m_LastName;
    public Integer VoteNumber = 0;
    public Long ModifyTime;
    public Double Lat = 0.0;
    public Double Log = 0.0;
    public String ExtraInfo;
    public String Address;
    public Integer m_ItemType;
    public Long TakenTime;
    public String AudioUrl;

    @Override
    public Long getId() {
        return ID;
    }

    @Override
    public Long getFollowingId() {
        return FollowingID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    @Override
    public String getAccountName() {
        // If SpellUtil.hasChinese reports true for either part, the name is built last-then-first
        // with an empty separator. Any other name is built first-then-last, joined by a space.
        if (SpellUtil.hasChinese(m_FirstName) || SpellUtil.hasChinese(m_LastName)) {
            return joinName(m_LastName, m_FirstName, "");
        }
        return joinName(m_FirstName, m_LastName, " ");
    }

    @Override
    public Double getLat() {
        return Lat;
    }

    @Override
    public Double getLng() {
        return Log;
    }

    @Override
    public Long getTime() {
        return ModifyTime;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Description;
    }

    @Override
    public Long getTakenTime() {
        return TakenTime;
    }

    @Override
    public int getItemType() {
        return Item.ITEM_TYPE_PHOTO;
    }
}
