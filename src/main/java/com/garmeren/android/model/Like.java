/*
 * Like entry that maps server fields onto the Entry accessors and adds helpers over ExtraInfo plus
 * a host check. ExtraInfo is read as #key=value segments: getExtraInfo extracts one value and
 * hasExtraInfo tests whether a key is present, both using case-insensitive regular expressions.
 * isHost compares the entry against the current account in AppConfiguration. Most numeric fields
 * default to zero rather than null.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.SpellUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Like extends Entry {

    /**
     * Alert types come in pairs where the ON code is the OFF code plus one, such as 65 and 64.
     */
    public static final int TYPE_GROUP_ALERT_ON = 65;
    public static final int TYPE_GROUP_ALERT_OFF = 64;

    public static final int TYPE_PERSON_ALERT_ON = 67;
    public static final int TYPE_PERSON_ALERT_OFF = 66;

    public static final int TYPE_OFFICIAL_ALERT_ON = 69;
    public static final int TYPE_OFFICIAL_ALERT_OFF = 68;


    public static final int SUBTYPE_YOUTUBE = 11;
    public static final int SUBTYPE_AMA = 12;
    public static final int SUBTYPE_TRANSLATION = 13;
    public static final int SUBTYPE_COIN_STOCK = 14;
    public static final int SUBTYPE_POKER = 50;
    public static final int SUBTYPE_TRAIN = 51;
    public static final int SUBTYPE_POKER_COMPLETED = 99;

    public Long ID = 0L;
    public Long FollowingID = 0L;
    public Long AccountID = 0L;
    public String Title;
    public Long OriginalID = 0L;
    public Long FromID = 0L;
    public Integer Type = 0;
    public Integer SubType = 0;
    public String m_FirstName;
    public String Content;
    public String m_LastName;
    public Long TakenTime = 0L;
    public Double Lat = 0.0;
    public Integer VoteNumber = 0;
    public Double Log = 0.0;
    public Integer CashPoints = 0;
    public Integer Points = 0;
    public Long ModifyTime = 0L;
    public Long CreateTime = 0L;
    public String Address;
    public String ExtraInfo;
    public Integer m_ItemType = 0;
    public Long ReferenceID;

    public String AudioUrl;

    @Override
    public Long getTime() {
        return ModifyTime;
    }

    @Override
    public Long getId() {
        return ID;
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
    public int getItemType() {
        return Item.ITEM_TYPE_LIKE;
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

    /**
     * Strips newline characters from ExtraInfo and writes the result back to the field before
     * matching, so each call changes the field. A "^" is appended as an end marker so the last
     * segment can terminate. For example, ExtraInfo "#a=1#b=2" with key "b" gives text
     * "#a=1#b=2^". That yields the match "#b=2^", and the text after the first "=", minus the
     * final character, is "2". No match returns null.
     */
    public String getExtraInfo(String key) {
        if (TextUtils.isEmpty(ExtraInfo)) {
            return null;
        }
        ExtraInfo = ExtraInfo.replaceAll("\n", "");

        Pattern emailer = Pattern.compile("(#" + key + "=)(.*?)([#^])", Pattern.CASE_INSENSITIVE);
        Matcher m = emailer.matcher(ExtraInfo + "^");
        // The body returns at once, so only the first matching segment is used, trimmed.
        while (m.find()) {
            String result = m.group();
            result = result.substring(result.indexOf("=") + 1, result.length() - 1).trim();
            return result;
        }
        return null;
    }

    /**
     * Matches "#key" followed by a space, "=", "#" or the appended "^". So key "a" is found in
     * "#a#b" and in "#a=1", but not in "#ab=1". Unlike getExtraInfo, this leaves ExtraInfo
     * unchanged.
     */
    public boolean hasExtraInfo(String key) {
        if (TextUtils.isEmpty(ExtraInfo)) {
            return false;
        }

        Pattern emailer = Pattern.compile("(#" + key + ")([ =#^])", Pattern.CASE_INSENSITIVE);
        Matcher m = emailer.matcher(ExtraInfo + "^");
        while (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * True only when AccountID equals the configured ACCOUNT_ID and OriginalID equals its
     * negation. For account 42, that means AccountID 42 and OriginalID -42. Every operand is
     * unboxed, so none of them may be null.
     */
    public boolean isHost() {
        return AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()
                && OriginalID.longValue() == -AppConfiguration.get().ACCOUNT_ID.longValue();
    }

}
