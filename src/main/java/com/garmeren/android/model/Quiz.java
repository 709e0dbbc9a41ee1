/*
 * Quiz entry that exposes server-named fields through the Entry accessors: getLng returns Log,
 * getTime returns ModifyTime, getContent returns Content, and getItemType is fixed at
 * Item.ITEM_TYPE_QUIZ (4). Only getAccountName combines fields. Nothing in this class reads the
 * second name pair, the nickname or the answer fields.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

public class Quiz extends Entry {

    public Long ID;
    public Long FollowingID;
    public Long AccountID;
    public String m_LastName;
    public String AudioUrl;
    public String Title;
    public String CorrectAnswer;
    public Integer Type;
    public Integer AnswerFlag = 0;
    public Long TakenTime;
    public Integer CommentCount;
    public String FileUrl;
    public String Answer;
    public String AnswerKey;
    public String Content;
    public Integer ViewFlag = 0;
    public String Selection;
    public Double Lat = 0.0;
    public Integer VoteNumber;
    public Long ModifyTime;
    public Double Log = 0.0;
    public String FromIp;
    public Long FromID;
    public String m_FirstName;
    public String m_FirstName2;
    public Long OriginalID;
    public Integer DeviceFrom = 0;
    public String m_LastName2;
    public String m_NickName;
    public String ExtraInfo;
    public Integer m_ItemType;
    public Long CreateTime;

    /**
     * These start at 0 rather than null, like AnswerFlag, ViewFlag and DeviceFrom. CommentCount
     * and VoteNumber have no default and start null.
     */
    public Integer m_PinTotal = 0;
    public Integer m_AnswerType = 0;
    public Integer m_AnswerSubType = 0;
    public Integer Points = 0;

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
        return Content;
    }

    @Override
    public Long getId() {
        return ID;
    }

    @Override
    public Long getTakenTime() {
        return TakenTime;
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
        // Only m_FirstName and m_LastName decide the order. If SpellUtil.hasChinese reports true
        // for either, the name is last-then-first with no separator; otherwise it is
        // first-then-last with a space.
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
    public int getItemType() {
        return Item.ITEM_TYPE_QUIZ;
    }
}
