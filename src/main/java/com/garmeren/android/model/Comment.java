/*
 * Models one comment or activity record as an Entry, keeping its data in public fields and
 * answering the Entry getters from them: getTime and getTakenTime both give CreateTime, getLng
 * gives the Log field, and getItemType always gives 6. The COMMENTTYPE_ codes name values for
 * CommentType, and the TYPE_ codes name item kinds. getFileUrl and getPageUrl build media
 * addresses from AccountID and ID on the domain that TransferConfig supplies. getAccountName
 * orders the two name fields through Entry.joinName.
 */
package com.garmeren.android.model;

import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.SpellUtil;

import java.io.Serializable;

/**
 * Entry itself does not implement Serializable, so Java serialization of a Comment leaves out the
 * inherited t_Spell and state; on reading back, they get Entry's initial values, null and 0.
 */
public class Comment  extends Entry implements Serializable {
    /**
     * The hexadecimal codes run from 0x01 to 0x1D, with no constant for 0x10 or 0x1B.
     */
    public static final int COMMENTTYPE_GENERIC = 0x01;
    public static final int COMMENTTYPE_LIKE = 0x02;
    public static final int COMMENTTYPE_MARKER = 0x03;
    public static final int COMMENTTYPE_MOVE = 0x04;
    public static final int COMMENTTYPE_ARRIVE = 0x05;
    public static final int COMMENTTYPE_LEAVE = 0x06;
    public static final int COMMENTTYPE_WHEREARETHEY = 0x07;
    public static final int COMMENTTYPE_STAY = 0x08;
    public static final int COMMENTTYPE_CHECKIN = 0x09;
    public static final int COMMENTTYPE_CHECKOUT = 0x0A;
    public static final int COMMENTTYPE_LOCATIONSYNC = 0x0B;
    public static final int COMMENTTYPE_INACTIVE = 0x0C;
    public static final int COMMENTTYPE_DISLIKE = 0x0D;
    public static final int COMMENTTYPE_VIDEO = 0x0E;
    public static final int COMMENTTYPE_LOVE = 0x0F;
    public static final int COMMENTTYPE_GIFT = 0x11;
    public static final int COMMENTTYPE_EMOJI = 0x12;
    public static final int COMMENTTYPE_PAY_COINS = 0x13;
    public static final int COMMENTTYPE_PAY_DIAMONDS = 0x14;
    public static final int COMMENTTYPE_AMA_REFUSE = 0x15;
    public static final int COMMENTTYPE_AMA_REPLY  = 0x16;
    public static final int COMMENTTYPE_MONSTER = 0x17;
    public static final int COMMENTTYPE_CASH = 0x18;
    public static final int COMMENTTYPE_VERIFY_YES = 0x19;

    public static final int COMMENTTYPE_VERIFY_NO = 0x1A;
    public static final int COMMENTTYPE_JOB_OFFER = 0x1C;
    public static final int COMMENTTYPE_FORUM = 0x1D;
    public static final int COMMENTTYPE_OFFER = 30;
    public static final int COMMENTTYPE_FUND = 33;
    public static final int COMMENTTYPE_COMMENT_MATCH_OFFER = 34;

    public static final int COMMENTTYPE_PLACE_MARKET = 48;
    /**
     * COMMENTTYPE_HOST_POST names the same type, 48, as COMMENTTYPE_PLACE_MARKET: the extra photos
     * that the owner of a post or a place sends as its comments, and that every screen reads as 48.
     */
    public static final int COMMENTTYPE_HOST_POST = 48;

    /**
     * The numbers 75, 78, 79, 81 and 33 used here are the same as Event's STARTUP_SAT,
     * STARTUP_MONSTER, STARTUP_MYPET, STARTUP_ZODIAC and STARTUP_FUND.
     */
    public static final int COMMENTTYPE_SAT = 75;

    public static final int COMMENTTYPE_TEXT_PRACTICE = 76;
    public static final int COMMENTTYPE_MONSTERS = 78;
    public static final int COMMENTTYPE_MYPET = 79;
    public static final int COMMENTTYPE_ZODIAC = 81;
    public static final int COMMENTTYPE_NOTIFICATION = 80;

    public static final int COMMENTTYPE_USER_POINTS = 0x53;
    public static final int COMMENTTYPE_CCDN_POINT = 0x5a;
    public static final int COMMENTTYPE_CCDN_LOG = 0x5c;
    public static final int COMMENTTYPE_CCDN_REWARD = 0x64;
    public static final int COMMENTTYPE_BOT_INOUT = 0x3e;
    public static final int COMMENTTYPE_ZOMBIE = 0x3f;

    public static final int COMMENTTYPE_CUPID_COMMENT = 0x3d;
    public static final int COMMENTTYPE_COMMENT_LINK_ENTER = 0x39;
    public static final int COMMENTTYPE_COMMENT_MATCH = 0x3a;
    public static final int COMMENTTYPE_JOB_DISAPPROVE = 0x3b;
    public static final int COMMENTTYPE_JOB_OVRER_COMMENT = 0x3c;

    /**
     * These two, like NEWPOST, SHARED and NEWFOLLOW below, are byte rather than int; in a
     * comparison with the Integer CommentType both sides become int, so they test the same way as
     * the int codes.
     */
    public static final byte COMMENTTYPE_JOIN_ORoom = 0x44;
    public static final byte COMMENTTYPE_LEAVE_ORoom = 0x45;

    public static final int COMMENTTYPE_AUDIO_FILE = 0x46;

    public static final byte COMMENTTYPE_NEWPOST = 0x42;
    public static final byte COMMENTTYPE_SHARED = 0x41;
    public static final int COMMENTTYPE_VIEWED = 0x40;
    public static final byte COMMENTTYPE_NEWFOLLOW= 0x43;

    public static final int TYPE_CHAT = 6;
    public static final int TYPE_MAP = 5;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_LIKE = 3;
    public static final int TYPE_QUIZ = 4;
    public static final int TYPE_MEMBER = 7;
    public static final int TYPE_FLASHCHAT = 9;

	public String m_FirstName;
	public String m_LastName;

	public Integer m_ItemType = 0;

	public Long ID = 0L;

	
	public Long FollowingID = 0L;

	public Long AccountID = 0L;

	public Long PhotoID = 0L;

	public Integer CommentType = 0;

	public Integer Type = 0;

	public Long ReferenceID = 0L;

	public Long TargetID = 0L;

	public Long CreateTime = 0L;

	public String Title;

	public Double Lat = 0D, Log = 0D;

	public Integer t_CashPoint = 0;
	public String AudioUrl;
	public String PageUrl;
    public String Message;

    @Override
    public int getItemType() {
        // Always 6, the value of TYPE_CHAT, whatever the record holds.
        return 6;
    }

    @Override
    public Long getTime() {
        return CreateTime;
    }

    @Override
    public Long getId() {
        return ID;
    }

    @Override
    public Long getTakenTime() {
        return CreateTime;
    }

    @Override
    public Long getFollowingId() {
        return FollowingID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    public String getAudioUrl() {
        return AudioUrl;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Message;
    }

    public String getFileUrl()
    {
        return "http://" + TransferConfig.get().getS3Domain()+"/flash/"+AccountID+"-"+ID+".jpg";
    }

    public String getPageUrl() {
        // Same base path as getFileUrl but with an .m3u8 name, where a ReferenceID above 0 adds
        // -vod: AccountID 7, ID 42 and ReferenceID 5 give /flash/7-42-vod.m3u8, while ReferenceID
        // 0 gives /flash/7-42.m3u8. ReferenceID is unboxed for the comparison, so it must not be
        // null.
        return "http://" + TransferConfig.get().getS3Domain() + "/" + "flash" + "/" + AccountID + "-" + ID + (ReferenceID > 0 ? "-vod.m3u8" : ".m3u8");
    }

    @Override
    public String getAccountName() {
        // If SpellUtil.hasChinese finds Chinese in either part, the last name comes first with
        // nothing between; otherwise it is first then last with one space, so Ann and Lee give Ann
        // Lee. joinName drops empty parts.
        if(SpellUtil.hasChinese(m_FirstName) || SpellUtil.hasChinese(m_LastName))
            return joinName(m_LastName, m_FirstName, "");
        else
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

}
