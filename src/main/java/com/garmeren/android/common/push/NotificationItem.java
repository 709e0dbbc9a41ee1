/*
 * Parses a push payload from JSON and turns chat pushes into Chat objects. parseItem copies only
 * the keys that are present and leaves defaults for the rest. It reads the nested "aps" keys into
 * an Alert that it creates even when "aps" is missing, and returns null for malformed JSON. The
 * getters read either top-level fields or that Alert, and toString serializes the item through
 * Gson.
 */
package com.garmeren.android.common.push;

import com.garmeren.android.model.Chat;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem {
    /**
     * These constants are compared with getItemType, which holds the "ity" key, not with type.
     */
    public static final int ITEM_TYPE_EVENT = 1;  //event push
    public static final int ITEM_TYPE_ROOM = 3;     //chat room push
    public static final int ITEM_TYPE_CHAT = 6;     //chat message push

    public static final int SOUND_ON = 1;
    public static final int SOUND_OFF = 0;

    private Long eid;
    private Long aid;
    private Long id;
    private String url;
    /**
     * Stays 0 when the payload has no "type" key.
     */
    private Integer type = 0;  // push type
    private Integer photoId;
    private String aps;

    private Long iid;
    /**
     * Stays 0 when "ity" is absent, and 0 matches none of the ITEM_TYPE constants.
     */
    private int ity;      // item type:       1:event; 3:room; 6:chat

    private String te;
    private Alert alert;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Maps aps.sound to a code: "default" gives 1, "off" gives 0, and any other value, including a
     * missing one, gives -1.
     */
    public int getSound() {
        if ("default".equals(alert.sound))
            return SOUND_ON;
        else if ("off".equals(alert.sound))
            return SOUND_OFF;
        else
            return -1;
    }

    public String getMessage() {
        return alert.alert;
    }

    public int getItemType() {
        return ity;
    }

    public Long getAccountId() {
        return aid;
    }

    /**
     * Returns the top-level "id" key, not "eid".
     */
    public Long getEventId() {
        return id;
    }

    /**
     * Returns -1 when the payload had no "photoId".
     */
    public int getPhotoId() {
        if (photoId == null)
            return -1;
        return photoId;
    }

    public Long getItemId() {
        return iid;
    }

    /**
     * Unboxes alert.mty, which defaults to 0 when "aps" has no "mty".
     */
    public int getMty() {
        return alert.mty;
    }

    public int getMst() {
        return alert.mst;
    }

    public Long getChatid() {
        return alert.chatid;
    }

    /**
     * A single bad value, for example a non-numeric "eid", raises JSONException and discards the
     * whole item, so callers get null and must check for it.
     */
    public static NotificationItem parseItem(String message) {
        try {
            NotificationItem notificationItem = new NotificationItem();
            JSONObject jsObj = new JSONObject(message);

            if (jsObj.has("type"))
                notificationItem.type = jsObj.getInt("type");

            if (jsObj.has("eid"))
                notificationItem.eid = jsObj.getLong("eid");

            if (jsObj.has("aid"))
                notificationItem.aid = jsObj.getLong("aid");

            if (jsObj.has("id"))
                notificationItem.id = jsObj.getLong("id");

            if (jsObj.has("photoId"))
                notificationItem.photoId = jsObj.getInt("photoId");

            if (jsObj.has("iid"))
                notificationItem.iid = jsObj.getLong("iid");

            if (jsObj.has("ity"))
                notificationItem.ity = jsObj.getInt("ity");

            if (jsObj.has("url"))
                notificationItem.url = jsObj.getString("url");

            if (jsObj.has("te"))
                notificationItem.te = jsObj.getString("te");

            // Created before "aps" is checked, so after parsing the Alert getters still work: with
            // no "aps", getMessage is null, getSound is -1 and mty/mst are 0.
            notificationItem.alert = new Alert();
            if (jsObj.has("aps")) {
                JSONObject apsObj = jsObj.getJSONObject("aps");
                if (apsObj.has("alert"))
                    notificationItem.alert.alert = apsObj.getString("alert");

                if (apsObj.has("sound"))
                    notificationItem.alert.sound = apsObj.getString("sound");

                if (apsObj.has("mty"))
                    notificationItem.alert.mty = apsObj.getInt("mty");

                if (apsObj.has("mst"))
                    notificationItem.alert.mst = apsObj.getInt("mst");

                if (apsObj.has("chatid"))
                    notificationItem.alert.chatid = apsObj.getLong("chatid");
            }

            return notificationItem;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Chat toChat(){
        Chat chat = new Chat();
        // The top-level "id" becomes the chat's FollowingID, while aps.chatid becomes its ID.
        chat.FollowingID = id;
        chat.Type = alert.mty;
        chat.SubType = alert.mst;
        chat.Message = alert.alert;
        chat.ID = alert.chatid;
        return chat;
    }

    public static class Alert {
        private String alert;        //消息内容
        private String sound;        //提示音，off:静音，default:开启
        private Integer mty = 0;   //消息类型 type of Chat
        private Integer mst = 0;       //消息类型 subtype of Chat
        /**
         * Stays null when "aps" has no "chatid", and getChatid then returns null.
         */
        private Long chatid;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
