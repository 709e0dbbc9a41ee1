/*
 * Maps a user record onto a persisted ActiveAndroid model, with one annotated column per field.
 * parseObject fills a new instance from a JSON string. It requires the "ID" and "UserID" keys and
 * copies each other key only when it is present, so absent keys keep the defaults set on the
 * fields. getAccountName builds a display name whose order and separator depend on whether either
 * name part contains Chinese characters.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.garmeren.android.utils.SpellUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Model {
    /**
     * Codes stored in Sex; the field's default of 0 equals SEX_NONE.
     */
    public static final int SEX_NONE = 0;
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    /**
     * The numeric and long fields start at 0, not null, so a parsed object that lacks those keys
     * still reads as 0.
     */
    @Column(name = "id")
    public Long ID = 0l;
    @Column(name = "userid")
    public String UserID;
    @Column(name = "appid")
    public Integer AppID = 0;
    @Column(name = "password")
    public String Password;
    @Column(name = "firstname")
    public String FirstName;
    @Column(name = "lastname")
    public String LastName;
    @Column(name = "nickname")
    public String NickName;
    @Column(name = "type")
    public Integer Type = 0;
    @Column(name = "sex")
    public Integer Sex = 0;
    @Column(name = "fbid")
    public String FBID;
    @Column(name = "ecount")
    public Integer ECount = 0;
    @Column(name = "siteno")
    public String SiteNo;
    @Column(name = "referralid")
    public Integer ReferralID = 0;
    @Column(name = "expireddate")
    public String ExpiredDate;
    @Column(name = "hostphotourl")
    public String HostPhotoUrl;
    @Column(name = "awardpoints")
    public Integer AwardPoints = 0;
    @Column(name = "info")
    public String Info;
    @Column(name = "active")
    public Integer Active = 0;
    @Column(name = "roleflag")
    public Integer RoleFlag = 0;
    @Column(name = "updatetime")
    public Long UpdateTime = 0l;
    @Column(name = "createtime")
    public Long CreateTime = 0l;
    @Column(name = "m_nerror")
    public String m_nError;
    @Column(name = "Email2")
    public String Email2;
    /**
     * isSelf and isCurrent are never set by parseObject, so parsed objects always carry 0 here
     * until the caller assigns them.
     */
    @Column(name = "isself")
    public Integer isSelf = 0;
    @Column(name = "iscurrent")
    public Integer isCurrent = 0;

    /**
     * Get ID
     *
     * @return ID
     */
    public Long getID() {
        // Returns the ID field, which parseObject fills from the JSON "ID" key; it stays 0 on an
        // instance built without parsing.
        return ID;
    }

    /**
     * Parse a User object from a json string
     *
     * @param jsonString json string
     * @return User object
     */
    public static User parseObject(String jsonString) {
        try {
            User result = new User();
            JSONObject objson = new JSONObject(jsonString);
            // ID and UserID are read without a has() check, so JSON missing either key throws
            // JSONException, and the method then returns null.
            result.ID = objson.getLong("ID");
            result.UserID = objson.getString("UserID");
            // Optional keys follow the same pattern. When a key is absent the field keeps its
            // default (0 for numbers, null for strings). A present key whose value cannot be read
            // as the requested type still throws and makes the whole parse return null.
            if (objson.has("AppID")) {
                result.AppID = objson.getInt("AppID");
            }
            if (objson.has("Password")) {
                result.Password = objson.getString("Password");
            }

            if (objson.has("FirstName")) {
                result.FirstName = objson.getString("FirstName");
            }

            if (objson.has("LastName")) {
                result.LastName = objson.getString("LastName");
            }

            if (objson.has("NickName")) {
                result.NickName = objson.getString("NickName");
            }

            if (objson.has("Type")) {
                result.Type = objson.getInt("Type");
            }

            if (objson.has("Sex")) {
                result.Sex = objson.getInt("Sex");
            }

            if (objson.has("FBID")) {
                result.FBID = objson.getString("FBID");
            }

            if (objson.has("ECount")) {
                result.ECount = objson.getInt("ECount");
            }

            if (objson.has("SiteNo")) {
                result.SiteNo = objson.getString("SiteNo");
            }

            if (objson.has("ReferralID")) {
                result.ReferralID = objson.getInt("ReferralID");
            }
            if (objson.has("ExpiredDate")) {
                result.ExpiredDate = objson.getString("ExpiredDate");
            }
            if (objson.has("HostPhotoUrl")) {
                result.HostPhotoUrl = objson.getString("HostPhotoUrl");
            }
            if (objson.has("AwardPoints")) {
                result.AwardPoints = objson.getInt("AwardPoints");
            }
            if (objson.has("Info")) {
                result.Info = objson.getString("Info");
            }
            if (objson.has("Active")) {
                result.Active = objson.getInt("Active");
            }
            if (objson.has("RoleFlag")) {
                result.RoleFlag = objson.getInt("RoleFlag");
            }
            if (objson.has("UpdateTime")) {
                result.UpdateTime = objson.getLong("UpdateTime");
            }
            if (objson.has("CreateTime")) {
                result.CreateTime = objson.getLong("CreateTime");
            }
            if (objson.has("m_nError")) {
                result.m_nError = objson.getString("m_nError");
            }
            if (objson.has("Email2")) {
                result.Email2 = objson.getString("Email2");
            }
            return result;
        } catch (JSONException ex) {
            // A parse failure is only printed, so callers must treat a null result as a failed
            // parse.
            ex.printStackTrace();
        }
        return null;
    }

    public String getAccountName() {
        // The Chinese check runs on both parts. If neither has Chinese characters, FirstName "Ann"
        // and LastName "Lee" give joinName("Ann", "Lee", " "). If either part has them, the order
        // flips to last name first and the separator is empty.
        if (!SpellUtil.hasChinese(FirstName) && !SpellUtil.hasChinese(LastName)) {
            return Entry.joinName(FirstName, LastName, " ");
        } else {
            return Entry.joinName(LastName, FirstName, "");
        }
    }
}
