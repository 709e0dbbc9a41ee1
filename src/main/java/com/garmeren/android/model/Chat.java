/*
 * Holds one post as gson fills it from server json, with capitalized public fields matching the
 * server's keys and Entry's getters mapped onto them. ExtraInfo is read two ways: getExtraInfo and
 * hasExtraInfo match a single key with a regex, while parseExtraInfo splits the whole string into
 * a map. The two ways differ on case, duplicates and empty values. Transient fields hold selection
 * state and lists that gson neither reads nor writes.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.SpellUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A post of a channel or room, as the server sends it; Type and SubType choose how it is shown,
 * and ExtraInfo carries "#key=value" settings.
 */
public class Chat extends Entry {
    public static final int TYPE_TWILIO = 72;

    /**
     * Boxed numbers start at 0, so a key missing from the json leaves 0 rather than null. gson
     * runs the implicit no-argument constructor, so these initializers apply.
     */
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
    public Long Points = 0L;
    public Integer CashPoints = 0;
    public Integer ShareCount = 0;
    public Integer LiveCount = 0;
    public Integer ViewerCount = 0;
    public Integer CommentCount = 0;
    public Integer TimeCount = 0;
    public Long TakenTime = 0L;
    public Long ModifyTime = 0L;
    public Long CreateTime = 0L;
    public Integer DeviceFrom = 0;
    public Integer Style = 0;
    public Long editTime = 0L;
    public Long deleteTime = 0L;
    public String m_FirstName2;
    public String m_LastName2;
    public Integer m_Like = 0;
    public Integer m_PinTotal = 0;
    public Integer m_ItemType = 0;
    public Long EOS_ADROLLING_CHAIN_ITEM_ID;

    // set on the client, never sent by the server
    public Long t_RoomId;
    /**
     * Like t_RoomId above, tag_Action is not transient, so gson writes it and getClone carries it
     * over.
     */
    public String tag_Action;
    public transient List<Long> relationItems;
    public transient List<Chat> chatList;
    private transient boolean select;
    private transient boolean chcked;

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
        // When either part contains Chinese, the name is joined last name first with an empty
        // separator; otherwise it is joined first name first with a space.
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

    public String getAccountName2() {
        if (SpellUtil.hasChinese(m_FirstName2) || SpellUtil.hasChinese(m_LastName2)) {
            return joinName(m_LastName2, m_FirstName2, "");
        }
        return joinName(m_FirstName2, m_LastName2, " ");
    }

    /**
     * Reads a value from ExtraInfo shaped like "#key=value#...", as Like does.
     */
    public String getExtraInfo(String key) {
        if (TextUtils.isEmpty(ExtraInfo)) {
            return null;
        }
        // The stripped text is stored back into ExtraInfo, so the field itself loses its newlines
        // on the first lookup.
        ExtraInfo = ExtraInfo.replaceAll("\n", "");

        // The match is case-insensitive. The key must follow '#' and be followed by '=', and the
        // lazy value stops at the next '#' or at '^'; inside the brackets '^' is literal.
        Pattern pattern = Pattern.compile("(#" + key + "=)(.*?)([#^])", Pattern.CASE_INSENSITIVE);
        // The appended '^' ends the last pair. For "#color=red#size=2" and key "size", the match
        // is "#size=2^", and the text between '=' and the final character gives "2". The first
        // match returns, so an earlier duplicate key wins, and "#a=#b" gives "" for key "a".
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

        // A bare flag counts: the key must be followed by a space, '=', '#' or the appended '^'.
        // So "#vip" and "#vip=1" match key "vip", but "#vipx" does not.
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

    /**
     * All "#key=value" pairs of ExtraInfo, parsed as Event.parseTransferInfo parses TransferInfo.
     */
    public Map<String, String> parseExtraInfo() {
        Map<String, String> map = new HashMap<>();
        if (ExtraInfo != null) {
            String[] terms = ExtraInfo.split("#");
            for (String term : terms) {
                // Anything from '^' on is dropped, so "#a=1^x" maps a to "1", and a leading '#'
                // yields an empty first term that is skipped.
                if (term != null && term.contains("^")) {
                    term = term.substring(0, term.indexOf("^"));
                }
                if (TextUtils.isEmpty(term))
                    continue;
                // Pieces after the first '=' are trimmed and joined without the '=' signs, so
                // "#u=a=b" maps u to "ab". "#vip" maps to null, and so does "#a=", because split
                // drops the trailing empty piece. A repeated key keeps its last value, and keys
                // are case-sensitive, unlike getExtraInfo.
                String[] ss = term.split("=");
                if (ss.length > 1) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i < ss.length; i++) {
                        sb.append(ss[i].trim());
                    }
                    map.put(ss[0].trim(), sb.toString());
                } else {
                    map.put(ss[0].trim(), null);
                }
            }
        }
        return map;
    }

    /**
     * A copy of the server fields; the client-only lists are not copied.
     */
    public Chat getClone() {
        Gson gson = new Gson();
        // The json round trip skips transient fields, so the copy has select and chcked false,
        // while t_RoomId and tag_Action come along. Changes to the copy do not touch the original.
        return gson.fromJson(gson.toJson(this), Chat.class);
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean getChcked() {
        return chcked;
    }

    public void setChcked(boolean chcked) {
        this.chcked = chcked;
    }

    public String getTag_Action() {
        return tag_Action;
    }

    public void setTag_Action(String tag_Action) {
        this.tag_Action = tag_Action;
    }
}
