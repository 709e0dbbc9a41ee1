/*
 * Keeps a per-type history of Chat objects in the local database. Each type string maps to a Cache
 * row keyed by the URL-encoded query "&localtype=<type>", and each Chat is stored as a JSON item
 * linked to that row by a Relation. addData first removes the earlier entry for the same chat ID
 * through delItemHistory, then saves a fresh copy. getHistory reads the items back in reversed
 * order. Gson is created lazily by whichever of addData or getHistory runs first.
 */
package com.garmeren.android.utils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatHistroyDBUtil {
    private Gson mGson;

    /**
     * Written into m_ItemType of every Chat that getHistory returns.
     */
    public static final int ITEMTYPE = 99;
    public static final String VIDEO_TYPE = "localvideotype";//视频聊天历史
    public static final String RADIO_TYPE = "localradiotype";//声音聊天历史

    public void addData(String localType, Chat chat) {
        // A chat with ID 0 is never recorded.
        if (chat.ID == 0) {
            return;
        }
        if (mGson == null) {
            mGson = new Gson();
        }
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("localtype", localType));
        // For localType "localvideotype" the key is "&localtype=localvideotype".
        String key = getCacheKey(nameValues);
        // Null when this history has no entry yet; it is passed to saveCacheItem as it is.
        Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        List<Relation> deleteRelations = new ArrayList<>();

        //同一个item只保留最后一个
        delItemHistory(localType,chat.ID);
        // Serialised with Gson and stored with the same EXPIRE_TIME_DISCOVER expiry that is given
        // to the cache entry.
        Relation relation = DaoCore.parseRelation(2, mGson.toJson(chat),
                Constant.EXPIRE_TIME_DISCOVER);
        deleteRelations.add(relation);

        DaoCore.saveCacheItem(false, key, cache, deleteRelations, Constant.EXPIRE_TIME_DISCOVER);
    }

    public List<Chat> getHistory(String localType) {
        if (mGson == null) {
            mGson = new Gson();
        }
        List<Chat> chatList = new ArrayList<>();
        chatList.clear();
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("localtype", localType));
        String key = getCacheKey(nameValues);

        Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        if (cache != null) {
            List<Item> watchItems = DaoCore.getCacheItem(cache, null);
            for (Item item : watchItems) {
                Chat chat = mGson.fromJson(item.content, Chat.class);
                chat.m_ItemType = ITEMTYPE;
                chatList.add(chat);
            }
            // Reverses the order in which getCacheItem returned the items.
            Collections.reverse(chatList);
        }
        // Empty when the history has no cache row.
        return chatList;
    }

    public void delItemHistory(String localType, Long itemId) {
        // Looks up items of type 2, the same type used by addData. The item row is shared by every
        // list holding the chat, so only this history's relation goes, and the row once none is left.
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("localtype", localType));
        Cache cache = new Select().from(Cache.class).where("key=?", getCacheKey(nameValues)).executeSingle();
        Item chatItem = new Select().from(Item.class)
                .where("id=? and type=?", itemId, 2)
                .executeSingle();
        if (cache != null && chatItem != null) {
            new Delete().from(Relation.class).where("cacheid=? and itemid=?", cache.getDbId(), chatItem.getDbId()).execute();
            if (!new Select().from(Relation.class).where("itemid=?", chatItem.getDbId()).exists())
                chatItem.delete();
        }
    }

    /**
     * Builds "&name=value" pairs with UTF-8 URL encoding and skips null values. An empty or null
     * list gives "", and an encoding error gives null.
     */
    private String getCacheKey(List<NameValue> paramList) {
        StringBuffer stringBuffer = new StringBuffer();
        if (paramList != null && paramList.size() > 0) {
            try {
                for (NameValue nameValue : paramList) {
                    if (nameValue.value == null)
                        continue;
                    stringBuffer.append("&").append(nameValue.name).append("=")
                            .append(URLEncoder.encode(nameValue.value.toString(), "UTF-8"));
                }
                return stringBuffer.toString();
            } catch (Exception e) {
                return null;
            }

        } else {
            return "";
        }
    }


}
