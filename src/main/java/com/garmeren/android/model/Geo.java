/*
 * Map-location entry that maps server-named fields onto the Entry accessors: getLng returns Log,
 * getTime returns ModifyTime, getContent returns Description, and getItemType is fixed at
 * Item.ITEM_TYPE_GEO (3). Lat and Log default to 0.0, and CommentCount and VoteNumber default to
 * 0.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

public class Geo extends Entry {

    public Long ID;
    public Long FollowingID;
    public Long AccountID;
    public String Title;
    public Integer Type;
    public String m_LastName;
    public Long OriginalID;
    public Long CreateTime;
    public String Description;
    public Double Lat = 0.0;
    public Long FromID;
    public Double Log = 0.0;
    public String m_FirstName;
    public String ExtraInfo;
    public Integer CommentCount = 0;
    public String AudioUrl;
    public Long ReferenceID;
    public Integer VoteNumber = 0;
    public Long TakenTime;
    public Long ModifyTime;
    public String Address;
    /**
     * getItemType ignores this field and returns the constant instead.
     */
    public Integer m_ItemType;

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
        // Name order depends on script. When SpellUtil.hasChinese reports true for either part,
        // the last name goes first with no separator; otherwise first and last are passed to
        // joinName in that order with a space between them.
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
        return Item.ITEM_TYPE_GEO;
    }
}
