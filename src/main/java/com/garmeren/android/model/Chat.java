package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.SpellUtil;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A post of a channel or room, as the server sends it; Type and SubType choose how it is shown,
 * and ExtraInfo carries "#key=value" settings.
 */
public class Chat extends Entry implements Serializable {
    public static final int TYPE_TWILIO = 72;

    public Long ID = 0L;
    public Long FollowingID = 0L;
    public Long AccountID = 0L;
    public Long PhotoID = 0L;
    public Long ReferenceID = 0L;
    public Long OriginalID = 0L;
    public Long FromID = 0L;
    public Integer Type = 0;
    public Integer SubType = 0;
    public String Title;
    public String Message;
    public String FileUrl;
    public String PageUrl;
    public String AudioUrl;
    public String Address;
    public String ExtraInfo;
    public String m_FirstName;
    public String m_LastName;
    public Double Lat = 0D, Log = 0D, Radius = 0D;
    public Integer VoteNumber = 0;
    public Integer Points = 0;
    public Integer CashPoints = 0;
    public Integer ShareCount = 0;
    public Integer LiveCount = 0;
    public Integer ViewerCount = 0;
    public Integer CommentCount = 0;
    public Integer TimeCount = 0;
    public Long TakenTime = 0L;
    public Long ModifyTime = 0L;
    public Long CreateTime = 0L;

    @Override
    public Long getTime() {
        return ModifyTime;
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
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Message;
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

    @Override
    public int getItemType() {
        return Item.ITEM_TYPE_CHAT;
    }

    /**
     * Reads a value from ExtraInfo shaped like "#key=value#...", as Like does.
     */
    public String getExtraInfo(String key) {
        if (TextUtils.isEmpty(ExtraInfo)) {
            return null;
        }
        ExtraInfo = ExtraInfo.replaceAll("\n", "");

        Pattern pattern = Pattern.compile("(#" + key + "=)(.*?)([#^])", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(ExtraInfo + "^");
        while (m.find()) {
            String result = m.group();
            result = result.substring(result.indexOf("=") + 1, result.length() - 1).trim();
            return result;
        }
        return null;
    }

    public boolean hasExtraInfo(String key) {
        if (TextUtils.isEmpty(ExtraInfo)) {
            return false;
        }

        Pattern pattern = Pattern.compile("(#" + key + ")([ =#^])", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(ExtraInfo + "^");
        while (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * The web page that shows this chat, in the form the profile share uses.
     */
    public String getShareUrl() {
        String domain = AppConfiguration.get().webDomain;
        if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = "http://" + domain;
        }
        return domain + "/share?i=" + ID + "&u=" + AccountID + "&a=" + AppConfiguration.get().APP;
    }
}
