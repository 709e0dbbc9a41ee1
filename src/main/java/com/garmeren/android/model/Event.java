/*
 * Models one event record whose StartUp, Type and Rank codes decide what kind of item it is, and
 * whose TransferInfo text carries extra settings as #key=value tokens. getTransferInfo and
 * hasTransferInfo search that text with case-insensitive patterns, parseTransferInfo splits it
 * into a map, and joinTransferInfo writes a map back into the field. The streaming and ad methods
 * read a key from TransferInfo first and fall back to AppConfiguration; the ad checks also need
 * the local profile from UserProxy. The Entry getters map onto DeviceName, Description,
 * ModifyTime, CreateTime, ID, Lat and Log.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Event extends Entry {
    public static final long EVENT_BRIEFCASE = 1470654L;
    public static final long EVENT_CONTACT = 1464317L;
    public static final long EVENT_CHANNEL = 1469432L;
    public static final long EVENT_SHARE = 1470426L;
    public static final long EVENT_PRIVATE = 1470662L;
    public static final long EVENT_GROUP = 1469744L;
    public static final long EVENT_ETHERDOGS_NOTIFICATION_CHANNELID = 1970006L;
    public static final long EVENT_STICKER = 135853L;
    public static final long EVENT_FOLLOWER = 1655231L;
    public static final long EVENT_FOLLOWING = 136444L;
    public static final long EVENT_FAVORITE = 138529L;
    public static final long EVENT_PLACES = 138561L;
    public static final long EVENT_CHAT = 1037556L;
    public static final long EVENT_APPS = 1708263L;
    public static final long EVENT_ADD_FRIEND = 1801946L;
    public static final long EVENT_CASHPOINTS = 59;
    public static final long EVENT_BALANCE = 19;
    public static final long EVENT_INCOME = 18;
    public static final long EVENT_PAID = 13;
    public static final long EVENT_STOCKS = 39;
    public static final long EVENT_POINT = 49;
    public static final long EVENT_LCA = 29;
    public static final long EVENT_AMA = 16;
    public static final long EVENT_TRASH = 99;
    public static final long EVENT_QUESTION = 161;
    public static final long EVENT_ShAREFLAG = 69;

    public Long ID = 0L;

    public Integer Type = 0;

    public Long AccountID = 0L;

    public Integer Rank = 0;

    /**
     * getLat returns Lat and getLng returns Log.
     */
    public Double Lat = 0D, Log = 0D, Radius = 0D;

    public String DeviceName, Description;

    public String CoverUrl;

    public String ActionUrl;


    public String ExpireDate;

    public Long OriginalID = 0L;

    /**
     * A non-zero value marks the event as a briefcase item
     */
    public Long FromID = 0L;

    public Integer WeekendFlag = 0;

    public Integer VoteNumber = 0;

    /**
     * Startup type; 9 for virtual
     */
    public Integer StartUp = 0;

    public Integer TotalFollower = 0;

    public Integer TotalFollowing = 0;

    public Integer TotalPhoto = 0;

    public Integer TotalChat = 0;

    public Integer TotalLike = 0;

    public String FirstName, LastName;

    public String Address, PhoneStr;

    public String Phone;

    public Integer InviteFlag = 0;

    public String Password;

    public Integer Points = 0;

    public Integer ShareFlag = 0;

    public Integer LCA = 0;

    public Integer Stocks = 0;

    public Integer CashPoints = 0;

    public Long Expense = 0L;

    public String HostPhotoUrl;

    public Integer PostPhotoFlag = 0;

    /**
     * Free text read by the TransferInfo methods: keys appear as #key or #key=value, and a ^ is
     * treated as an end marker, as in #live #rtmpDomain=a.b.
     */
    public String TransferInfo;

    public String Info;

    public Long ModifyTime = 0L;

    public Long CreateTime = 0L;

    public transient List<Entry> relationItems;

    public Integer m_ConfirmFlag = 0;

    public Integer m_PointsAMA = 0;

    public Integer m_CashPointsAMA = 0;

    public Integer m_TotalAMA = 0;

    public Integer m_Coins = 0;

    public Integer m_Sex = 0;

    /**
     * FromID is checked for null first, so a null gives false instead of failing on unboxing.
     */
    public boolean isBriefcase() {
        if (FromID != null && FromID != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Returns the trimmed value of the first #key= token, or null if there is none; key must not
     * be null, because toLowerCase runs on it first.
     */
    public String getTransferInfo(String key) {
        String p = "";
        // For icmd the value ends at the first space or at the end of the text; for any other key
        // it ends at the next # or at the end, so it may hold spaces.
        if ("icmd".equals(key.toLowerCase())) {
            p = "(#" + key + "=)(.*?)([ ^])";
        } else {
            p = "(#" + key + "=)(.*?)([#^])";
        }
        Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE);
        // The appended ^ gives the last token something to end on; a null TransferInfo becomes the
        // text null^, which holds no #, so the result is null.
        Matcher matcher = pattern.matcher(TransferInfo + "^");
        while (matcher.find()) {
            String group = matcher.group();
            // Drops everything up to the first = and the single terminator character, then trims:
            // in #rtmpDomain=a.b #live^ the match is #rtmpDomain=a.b # and the result is a.b.
            return group.substring(group.indexOf("=") + 1, group.length() - 1).trim();
        }
        return null;
    }

    /**
     * True when the text holds #key followed by a space, =, # or the appended end marker, ignoring
     * case: #live matches key live, but #liveX=1 does not. A null or empty TransferInfo gives
     * false.
     */
    public boolean hasTransferInfo(String key) {
        if (TextUtils.isEmpty(TransferInfo))
            return false;
        Pattern pattern = Pattern.compile("(#" + key + ")([ =#^])", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(TransferInfo + "^");
        while (matcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * Splits on #, cuts each piece at its first ^, skips empty pieces, and maps the trimmed text
     * before the first = to the rest. Extra = signs are dropped and the parts joined, so b=x=y
     * gives key b with value xy. A piece with no =, or ending in = such as c=, maps to null,
     * because String.split drops trailing empty strings. A later duplicate key replaces an earlier
     * one, and a null TransferInfo gives an empty map.
     */
    public Map<String, String> parseTransferInfo() {
        Map<String, String> map = new HashMap<>();
        if (TransferInfo != null) {
            String[] terms = TransferInfo.split("#");
            for (String term : terms) {
                if (term != null && term.contains("^")) {
                    term = term.substring(0, term.indexOf("^"));
                }
                if (TextUtils.isEmpty(term))
                    continue;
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
     * Replaces TransferInfo with #key=value tokens joined by single spaces in the map's iteration
     * order, and returns the new text. A null value is written as the text null, so parsing #c and
     * joining again gives #c=null; an empty map leaves TransferInfo empty.
     */
    public String joinTransferInfo(Map<String,String> map){
        StringBuilder builder = new StringBuilder("");
        for(String key : map.keySet()){
            if(builder.length() > 0)
                builder.append(" ");
            builder.append("#").append(key).append("=").append(map.get(key));
        }
        TransferInfo = builder.toString();
        return TransferInfo;
    }

    /**
     * && binds tighter than ||, so this reads (Type 3 and Rank 2) or Type 2: Type 2 with any Rank
     * is true, and Type 3 with Rank 5 is false. Both fields are unboxed, so a null Type throws,
     * and so does a null Rank when Type is 3.
     */
    public boolean isUserProfile() {
        return Type == 3 && Rank == 2 || Type == 2;
    }

    /**
     * isVirtual through isMyPet each compare StartUp with codes from the STARTUP_ constants below;
     * for example, isEducation accepts 11, 12 and 13, which are STARTUP_TEST, STARTUP_STUDY and
     * STARTUP_RESULT. A null StartUp throws on unboxing.
     */
    public boolean isVirtual() {
        return StartUp == 9;
    }

    public boolean isShopUs() {
        return StartUp == 63;
    }

    public boolean isCupidProfile() {
        return StartUp == 70;
    }

    public boolean isEducation(){
        return StartUp == 11 || StartUp == 12 || StartUp == 13;
    }

    public boolean isBroadcast(){
        return StartUp == 14;
    }

    public boolean isAllApps(){
        return StartUp == 40;
    }

    public boolean isIBAA(){
        return StartUp == 2;
    }

    public boolean isJob() {
        return StartUp == 28;
    }

    public boolean isFund() {
        return StartUp == 33;
    }

    public boolean isWepro() {
        return StartUp == 36;
    }

    public boolean isForum() {
        return StartUp == 29;
    }

    public boolean isStory() {
        return StartUp == 51;
    }

    public boolean isMatchPost() {
        return StartUp == 34;
    }

    public boolean isMarket() {
        return StartUp == 30;
    }

    public boolean isInvite() {
        return StartUp == 83;
    }

    public boolean isTeam() {
        return StartUp == 35;
    }

    public boolean isAppMusic() {
        return StartUp == 43;
    }

    public boolean isMonster() {
        return StartUp == 78;
    }

    public boolean isVroom() {
        return StartUp == 26;
    }

    public boolean isMyPet() {
        return StartUp == 79;
    }

    /**
     * Unlike the StartUp checks above, this one tests Rank, against 1039.
     */
    public boolean isPlace() {
        return Rank == 1039;
    }

    /**
     * A null or empty ExpireDate counts as expired. The event is expired only when the parsed time
     * is before now, so a time equal to now is not expired, and a 0 from both parse attempts is
     * expired.
     */
    public boolean isExpired() {
        if (TextUtils.isEmpty(ExpireDate))
            return true;
        Long time = DateUtil.getTimeZoneMillis(ExpireDate, "yyyy-MM-dd hh:mm:ss");
        // fall back to a date-only format
        if(time == 0)
            time = DateUtil.getTimeDay(ExpireDate,"yyyy-MM-dd");
        return time >= System.currentTimeMillis() ? false : true;
    }

    @Override
    public String getTitle() {
        return DeviceName;
    }

    @Override
    public String getContent() {
        return Description;
    }

    @Override
    public Long getTime() {
        return ModifyTime;
    }

    @Override
    public Long getId() {
        return ID;
    }

    public Integer getPostPhotoFlag() {
        return PostPhotoFlag;
    }

    @Override
    public Long getTakenTime() {
        return CreateTime;
    }

    /**
     * Returns the event's own ID, whereas Comment returns its separate FollowingID field.
     */
    @Override
    public Long getFollowingId() {
        return ID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    @Override
    public String getAccountName() {
        if(SpellUtil.hasChinese(FirstName) || SpellUtil.hasChinese(LastName))
            return joinName(LastName, FirstName, "");
        else
            return joinName(FirstName, LastName, " ");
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
        return 0;
    }


    public static final int RANK_PROFILE = 31;
    public static final int WEEKFLAG_MONDAY = 1;
    public static final int WEEKFLAG_TUESDAY = 2;
    public static final int WEEKFLAG_WENDESDAY = 3;
    public static final int WEEKFLAG_THURSDAY = 4;
    public static final int WEEKFLAG_FRIDAY = 5;
    public static final int WEEKFLAG_SATURDAY = 6;
    public static final int WEEKFLAG_SUNDAY = 7;
    public static final int WEEKFLAG_DAILY = 8;
    public static final int WEEKFLAG_WEEKDAY = 9;
    public static final int WEEKFLAG_WEEKEND = 10;
    public static final int WEEKFLAG_SOCIAL = 11;
    public static final int WEEKFLAG_PUBLIC = 12;
    public static final int WEEKFLAG_PRIVATE = 0;

    public static final int WEEKFLAG_IPHONE = 64;
    public static final int WEEKFLAG_ANDROID = 65;
    public static final int WEEKFLAG_WINDOWPHONE = 66;

    public static final int WEEKFLAG_TWITTER = 110;
    public static final int WEEKFLAG_GOOGLEPLUS = 120;
    public static final int WEEKFLAG_FACEBOOK = 100;
    public static final int WEEKFLAG_STICKER = 1015;

    /**
     * Values of the StartUp field
     */
    public static final int STARTUP_STUDY = 12;
    public static final int STARTUP_RESULT = 13;
    public static final int STARTUP_TEST = 11;
    public static final int STARTUP_VIRTUAL = 9;
    public static final int STARTUP_IBAA = 2;
    public static final int STARTUP_AMA = 16;
    public static final int STARTUP_ALLAPPS = 40;
    /**
     * Same value, 40, as STARTUP_ALLAPPS, so both names refer to the code that isAllApps tests.
     */
    public static final int STARTUP_APP = 40;
    private static final int STARTUP_APP_MUSIC = 43;
    public static final int STARTUP_JOB = 28;
    public static final int STARTUP_WEPRO = 36;
    public static final int STARTUP_FUND = 33;
    public static final int STARTUP_COIN = 45;
    public static final int STARTUP_FORUM = 29;
    public static final int STARTUP_QUIZ = 50;
    public static final int STARTUP_STORY = 51;
    public static final int STARTUP_MATCH = 34;
    public static final int STARTUP_MARKET = 30;
    public static final int STARTUP_SHOP_US = 63;
    public static final int STARTUP_YOUTUBE = 15;
    public static final int STARTUP_BROADCAST = 14;
    public static final int STARTUP_VROOM = 26;
    public static final int STARTUP_TEAM = 35;
    public static final int STARTUP_SAT = 75;
    public static final int STARTUP_MONSTER = 78;
    public static final int STARTUP_MYPET = 79;
    public static final int STARTUP_ZODIAC = 81;
    public static final int STARTUP_POKER = 38;
    public static final int STARTUP_ADS = 55;
    private static final int STARTUP_CUPID_PROFILE = 70;
    public static final int STARTUP_INVITE = 83;



    /**
     * Builds request parameters that point at this event: referenceid is its ID, type and subtype
     * are the fixed numbers 11 and 1, and message, title and fileurl carry Description, DeviceName
     * and CoverUrl.
     */
    public List<NameValue> generateForwardParams(){
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("referenceid",ID));
        params.add(new NameValue("type", Integer.valueOf(11)));
        params.add(new NameValue("subtype", Integer.valueOf(1)));
        params.add(new NameValue("message",Description));
        params.add(new NameValue("title",DeviceName));
        params.add(new NameValue("fileurl",CoverUrl));
        return params;
    }

    /**
     * The three ad slots differ only in the TransferInfo key and the AppConfiguration default they
     * pass to isAdsVisible.
     */
    public boolean isTopAdsVisible(){
        return isAdsVisible("topAds", AppConfiguration.get().topAds);
    }

    public boolean isMidAdsVisible(){
        return isAdsVisible("midAds", AppConfiguration.get().midAds);
    }

    public boolean isBottomAdsVisible(){
        return isAdsVisible("bottomAds", AppConfiguration.get().bottomAds);
    }

    /**
     * Gives false when UserProxy has no local profile for AppConfiguration's PROFILE_ID. If this
     * event's TransferInfo names the key, only the value 1 can show the ad; otherwise the
     * configured default must be 1. In both cases the ad stays hidden while DateUtil.isCreatToday
     * is true for the profile's CreateTime. A default of 1 is overridden by #topAds=0 or by a bare
     * #topAds.
     */
    private boolean isAdsVisible(String key, int defaultVis){
        Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        if(profile != null){
            if(hasTransferInfo(key)){
                if("1".equals(getTransferInfo(key))){
                    return !DateUtil.isCreatToday(profile.CreateTime);
                }
            }else{
                if(defaultVis == 1){
                    return !DateUtil.isCreatToday(profile.CreateTime);
                }
            }
        }
        return false;
    }

    /**
     * TransferInfo wins over AppConfiguration: the rtmpDomain key being present is enough, even
     * with no value; otherwise a non-empty configured rtmpDomain turns RTMP on.
     */
    public boolean useRtmp(){
        if(hasTransferInfo("rtmpDomain"))
            return true;
        else {
            if (!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain))
                return true;
            else
                return false;
        }
    }

    /**
     * Same lookup order as useRtmp, but a bare #rtmpDomain with no = gives null from
     * getTransferInfo, so useRtmp can be true while this returns null.
     */
    public String getRtmpDomain(){
        if(hasTransferInfo("rtmpDomain"))
            return getTransferInfo("rtmpDomain");
        else {
            if (!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain))
                return AppConfiguration.get().rtmpDomain;
            else
                return null;
        }
    }

    /**
     * Uses the TransferInfo value when the key is present, else the configured value when it is
     * not empty, else null.
     */
    public String getRtmpVhost(){
        if(hasTransferInfo("rtmpVhost"))
            return getTransferInfo("rtmpVhost");
        else {
            if (!TextUtils.isEmpty(AppConfiguration.get().rtmpVhost))
                return AppConfiguration.get().rtmpVhost;
            else
                return null;
        }
    }

    public String getRtmpReplayDomain(){
        if(hasTransferInfo("rtmpReplayDomain"))
            return getTransferInfo("rtmpReplayDomain");
        else {
            if (!TextUtils.isEmpty(AppConfiguration.get().rtmpReplayDomain))
                return AppConfiguration.get().rtmpReplayDomain;
            else
                return null;
        }
    }

    /**
     * Checked in order: a live key makes the event live; else an event-level rtmpDomain means live
     * unless the event also names rtmpReplayDomain; else the configured rtmpDomain must be set and
     * the configured rtmpReplayDomain empty. For example, #rtmpDomain=a.b gives true, and adding
     * #rtmpReplayDomain=c.d gives false, whatever the configuration holds.
     */
    public boolean isLive(){
        if(hasTransferInfo("live"))
            return true;
        else {
            if(hasTransferInfo("rtmpDomain"))
                return !hasTransferInfo("rtmpReplayDomain");
            else {
                if (!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain))

                    return TextUtils.isEmpty(AppConfiguration.get().rtmpReplayDomain);
                else
                    return false;
            }
        }
    }

    /**
     * Falls back to 16 when the key is missing or Util.isInteger rejects its value: #qb_count=8
     * gives 8, and #qb_count=many gives 16.
     */
    public Integer getQBCount() {
        if (hasTransferInfo("qb_count")) {
            String values = getTransferInfo("qb_count");
            if (Util.isInteger(values)) {
                return Integer.parseInt(values);
            }
        }
        return 16;
    }
}
