/*
 * Helps persist a keyed response cache with ActiveAndroid. Each key has a Cache row, and Relation
 * rows link it, with an optional section, to Item rows. saveCacheItem writes the cache and its
 * relations in one transaction and reuses existing items through saveItem, and getCacheItem reads
 * them back through a join. parseRelation builds an unsaved Relation and Item from JSON, and
 * clearCache empties the model tables.
 */
package com.garmeren.android.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Face;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.model.SignedURL;
import com.garmeren.android.model.Temp;
import com.garmeren.android.transfer.StreamEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DaoCore {
    /**
     * When a row of the same class and ID exists, its dbId is copied onto the request so save()
     * updates that row instead of adding a second one.
     */
    public static void save(Model request) {
        Model model = Model.get(request.getClass(), request.getID());
        if (model != null) {
            request.setDbId(model.getDbId());
        }
        request.save();
    }

    public static void saveItem(Item newItem) {
        // Items match on id and type together, so the same id under two types stays as two rows; a
        // null or non-positive id always inserts.
        if (newItem.id != null && newItem.id > 0) {
            Item oldItem = new Select().from(Item.class).where("id=? and type=?", newItem.id, newItem.type).executeSingle();
            if (oldItem != null) {
                newItem.setDbId(oldItem.getDbId());
            }
        }
        newItem.save();
    }

    public static List<Item> getCacheItem(String key, String section) {
        Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        if (cache == null) {
            return new ArrayList<Item>();
        }
        return getCacheItem(cache, section);
    }

    public static List<Item> getCacheItem(Cache cache, String section) {
        // cache must not be null; getCacheItem(String, ...) returns an empty list itself when the
        // key is absent.
        From from = new Select().from(Item.class).as("i").join(Relation.class).as("r").on("i.dbid=r.itemid").where("r.cacheid=?", cache.getDbId());
        // A null or empty section returns items from every section of the cache.
        if (section != null && section.length() > 0) {
            from = from.and("r.section=?", section);
        }
        return (List<Item>) from.execute();
    }

    public static Item getCacheItemSingle(Cache cache, String section) {
        // Returns the first matching item or null; cache must not be null.
        From from = new Select().from(Item.class).as("i").join(Relation.class).as("r").on("i.dbid=r.itemid").where("r.cacheid=?", cache.getDbId());
        if (section != null && section.length() > 0) {
            from = from.and("r.section=?", section);
        }
        return (Item) from.executeSingle();
    }

    public static void saveCacheItem(String key, Cache request, List<Relation> relations, Long newExpiredTime) {
        saveCacheItem(true, key, request, relations, newExpiredTime);
    }

    public static void saveCacheItem(boolean cleanOld, String key, Cache request, List<Relation> relations, Long newExpiredTime) {
        Cache cache = request;
        // With a null relations list nothing is written, not even the cache row.
        if (relations != null) {
            ActiveAndroid.beginTransaction();
            if (cache == null) {
                cache = new Cache();
                cache.key = key;
            } else {
                // cleanOld deletes the cache's previous links first, so the new list replaces them
                // instead of being added to them.
                if (cleanOld) {
                    new Delete().from(Relation.class).where("cacheid=?", cache.getDbId()).execute();
                }
            }
            cache.createTime = System.currentTimeMillis();
            // newExpiredTime is a duration added to the current time, so 60000 means expiry one
            // minute after saving; it must not be null.
            cache.expiredTime = System.currentTimeMillis() + newExpiredTime;
            cache.save();

            try {
                for (Relation relation : relations) {
                    relation.cacheId = cache.getDbId();
                    Item item = relation.item;
                    saveItem(item);
                    // itemId is read only after saveItem, so it refers to the row just inserted or
                    // updated.
                    relation.itemId = relation.item.getDbId();
                    relation.save();
                }
                // If any save throws, endTransaction runs without success being set, and all of
                // this call's writes roll back, including the delete and the cache row.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Returns null when source is not JSON or has no numeric ID. saveCacheItem fills in the
     * Relation's cacheId and itemId later.
     */
    public static Relation parseRelation(int type, String source, Long newExpiredTime) {
        try {
            JSONObject json = new JSONObject(source);
            Relation r = new Relation();
            Item loadItem = new Item();

            loadItem.id = json.getLong("ID");
            loadItem.content = json.toString();
            loadItem.createTime = System.currentTimeMillis();
            loadItem.expiredTime = System.currentTimeMillis() + newExpiredTime;
            loadItem.type = type;
            r.item = loadItem;
            return r;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clearCache() {
        Model.clear(Cache.class);
        Model.clear(Relation.class);
        Model.clear(Item.class);
        Model.clear(StreamEntry.class);
        Model.clear(Temp.class);
        Model.clear(Face.class);
        Model.clear(SignedURL.class);
        Model.clear(ChatMessage.class);
    }
}
