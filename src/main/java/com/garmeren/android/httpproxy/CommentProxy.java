/*
 * Sends comment requests to the server (add, list and delete) as asynchronous OkHttp calls, and
 * keeps fetched comment lists in a local ActiveAndroid cache. Each request is a list of NameValue
 * pairs with an "action" entry. For list requests those pairs also become a cache key, and Cache,
 * Item (type 6) and Relation rows tie that key to the stored comments. getList answers from that
 * cache when it is fresh, when the device is offline, or when the network call fails, and
 * otherwise fetches and rewrites it. Results reach the caller through callback objects whose ret,
 * error and result fields are set before callback(...) runs.
 */
package com.garmeren.android.httpproxy;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentProxy extends BaseProxy {

    /**
     * Parameter names for the NameValue pairs of comment requests.
     */
    public static final String TID = "tid";
    public static final String PHOTOID = "photoid";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String COMMENTTYPE = "commenttype";
    public static final String MESSAGE = "message";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String PAGEURL = "pageurl";
    public static final String SYNCTIME = "synctime";
    public static final String GEOCODE = "geocode";
    public static final String AUDIOURL = "audiourl";
    public static final String SUBTYPE = "subtype";
    public static final String REFERENCEID = "referenceid";

    /**
     * Created lazily by getInstance on first use and then reused; the private constructor keeps
     * other classes from making more.
     */
    private static CommentProxy instance;

    public static CommentProxy getInstance() {
        if (instance == null) {
            instance = new CommentProxy();
        }
        return instance;
    }

    private CommentProxy() {

    }

    private static final String TAG = "CommentProxy";

    //Create a cache for specified comment
    public void cacheComment(final Long id, final Long tid, final Integer type, final Integer photoid, final Comment comment) {
        // Builds a getCommentList parameter list for this message so that getCacheKey yields a key
        // for its comment list; photoid is part of the key.
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("action", "getCommentList"));
        values.add(new NameValue("type", type));
        values.add(new NameValue("id", id));
        values.add(new NameValue("tid", tid));
        values.add(new NameValue("photoid", photoid));
        // get cache key
        String key = getCacheKey(values);

        //save cache
        Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        // An existing cache row is reused with its expiry unchanged; a new one expires
        // EXPIRE_TIME_DISCOVER milliseconds after it is created.
        if (cache == null) {
            cache = new Cache();
            cache.key = key;
            cache.createTime = System.currentTimeMillis();
            cache.expiredTime = cache.createTime + Constant.EXPIRE_TIME_DISCOVER;
            cache.save();
        }

        // save Item
        Item item = new Item();
        // Type 6 marks comment items; getList stores its comments with the same type, and
        // deleteComment looks them up by it.
        item.type = 6;
        item.id = comment.ID;
        item.content = new Gson().toJson(comment);
        item.createTime = System.currentTimeMillis();
        item.expiredTime = item.createTime + Constant.EXPIRE_TIME_DISCOVER;
        item.save();

        // relation
        Relation relation = new Relation();
        // Both rows must already be saved so that getDbId returns the ids that link this comment
        // to the cache entry.
        relation.cacheId = cache.getDbId();
        relation.itemId = item.getDbId();
        relation.save();
    }

    //Send a comment to the message specified by id and tid
    public Call sendComment(Long id, Long tid, Integer type, Integer commenttype, List<NameValue> values, final CommentCallback commentCallback) {
        // Collects any pageurl value for use after the response arrives; it is final so the
        // anonymous callback can read it. Several pageurl pairs would be appended into one string.
        final StringBuffer url = new StringBuffer();
        if (values != null) {
            for (NameValue value : values) {
                if (value.name.equals("pageurl")) {

                    if (value.value != null) {
                        url.append(value.value.toString());
                    }
                }
            }
        }

        // A null list is replaced; otherwise the pairs below are appended to the caller's own
        // list.
        if (values == null) {
            values = NameValue.list();
        }
        values.add(new NameValue("action", "addComment"));
        values.add(new NameValue("id", id));
        values.add(new NameValue("tid", tid));
        values.add(new NameValue("type", type));
        values.add(new NameValue("commenttype", commenttype));

        Request request = getNormalRequest(0, true, values);
        Call call = client.newCall(request);
        // enqueue returns at once, and the methods below run later on an OkHttp thread.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A failed call always reports ret 0, "network error" and a null comment.
                commentCallback.ret = 0;
                commentCallback.error = "network error";
                commentCallback.callback(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // string() reads the whole body; the finally block closes it on every path.
                String data = body.string();
                commentCallback.result = data;
                try {
                    JSONObject jdata = new JSONObject(data);
                    // A missing "ret" makes getBoolean throw JSONException, which is reported as
                    // "data error".
                    if (jdata.getBoolean("ret")) {
                        Comment comment = null;
                        if (jdata.has("item")) {
                            comment = gson.fromJson(jdata.get("item").toString(), Comment.class);
                            // analyzeLegal runs only when the server returned an item and a
                            // non-empty pageurl was supplied; it gets the absolute FollowingID and
                            // the new comment's ID.
                            if (!TextUtils.isEmpty(url.toString())) {
                                CommonProxy.getInstance().analyzeLegal(url.toString(), "comments", Math.abs(comment.FollowingID), comment.ID);
                            }
                        }
                        // "size" is optional; if it is missing, the callback keeps its earlier
                        // size.
                        if (jdata.has("size")) {
                            commentCallback.size = jdata.getInt("size");
                        }
                        commentCallback.ret = 1;
                        commentCallback.callback(comment);
                        // Returning inside try still runs finally, so the body is closed here too.
                        return;
                    } else {
                        commentCallback.ret = 0;
                        if (jdata.has("error")) {
                            commentCallback.error = jdata.getString("error");
                        } else {
                            commentCallback.error = "data error";
                        }
                        commentCallback.callback(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    commentCallback.ret = 0;
                    commentCallback.error = "data error";
                    commentCallback.callback(null);
                } finally {
                    body.close();
                }

            }
        });
        return call;
    }

    //Get comment list of a specified message by id and tid
    public Call getList(Long id, Long tid, Integer type, Long time, boolean refresh, Integer maxcount, Integer page, final CommentListCallback commentListCallback) {
        return getList(id, tid, type, null, time, refresh, maxcount, page, commentListCallback);
    }

    public Call getList(Long id, Long tid, Integer type, Integer commenttype, Long time, boolean refresh, Integer maxcount, Integer page, final CommentListCallback commentListCallback) {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("type", type));
        values.add(new NameValue("commenttype", commenttype));
        values.add(new NameValue("id", id));
        values.add(new NameValue("tid", tid));
        return this.getList(values, time, refresh, maxcount, page, commentListCallback);
    }

    public Call getList(List<NameValue> values, Long time, boolean refresh, Integer maxcount, Integer page, final CommentListCallback commentListCallback) {

        // Pairs are appended to the caller's list. lastitemtime is always added, even when null;
        // maxcount is added only if positive, and page only if non-null.
        values.add(new NameValue("action", "getCommentList"));
        values.add(new NameValue("lastitemtime", time));
        if (maxcount != null && maxcount > 0) {
            values.add(new NameValue("maxcount", maxcount));
        }
        if (page != null) {
            values.add(new NameValue("page", page));
        }
        // The key is taken after all paging pairs are added, so each page and time cursor gets its
        // own cache entry.
        final String key = getCacheKey(values);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        // Goes to the network when there is no cache entry, when the entry has expired and the
        // device has internet, or when refresh is set. For example, an expired entry while offline
        // is still served from cache.
        if (oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(mContext)) || refresh) {

            // Refresh requests use the three-argument getNormalRequest form, the same one
            // sendComment uses.
            Request request = refresh ? getNormalRequest(0, true, values) : getNormalRequest(0, values);
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // On failure, any cache entry is used whatever its age, and ret is set to 1 as
                    // if the call had succeeded.
                    if (oldcache != null) {
                        commentListCallback.ret = 1;
                        List<Item> items = DaoCore.getCacheItem(oldcache, null);
                        List<Comment> cacheComments = new ArrayList<>();
                        for (Item item : items) {
                            Comment comment = gson.fromJson(item.content, Comment.class);
                            // Comments from accounts that CacheMap reports as blocked for the
                            // current account are dropped; the sign of AccountID is ignored.
                            if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(comment.AccountID)))
                                cacheComments.add(comment);
                        }
                        commentListCallback.callback(cacheComments);
                    } else {
                        commentListCallback.ret = 0;
                        commentListCallback.error = "network error";
                        commentListCallback.callback(null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    String data = body.string();
                    commentListCallback.result = data;
                    List<Comment> comments = new ArrayList<>();
                    try {
                        JSONObject jdata = new JSONObject(data);
                        // A relation is stored for every "follow" entry, including blocked ones,
                        // so the cache keeps them and they are filtered out again when read.
                        List<Relation> relations = new ArrayList<Relation>();
                        if (jdata.has("follow")) {
                            JSONArray follows = jdata.getJSONArray("follow");
                            for (int i = 0; i < follows.length(); i++) {
                                String content = follows.get(i).toString();
                                relations.add(DaoCore.parseRelation(6, content, Constant.EXPIRE_TIME_DISCOVER));
                                Comment comment = gson.fromJson(content, Comment.class);
                                if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(comment.AccountID)))
                                    comments.add(comment);
                            }
                        }

                        commentListCallback.ret = 1;
                        // Replaces the cached comments for this key with the new relations; if
                        // "follow" is absent, the list is empty.
                        DaoCore.saveCacheItem(key, oldcache, relations, Constant.EXPIRE_TIME_DISCOVER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure leaves ret 0, but the callback still receives the
                        // comments parsed before the error rather than null.
                        commentListCallback.ret = 0;
                        commentListCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    // Runs after finally on both the success and the parse-failure paths.
                    commentListCallback.callback(comments);
                }
            });
            return call;
        } else {
            // The cache path runs synchronously on the caller's thread and returns null instead of
            // a Call, so callers must allow for a null result.
            commentListCallback.ret = 1;
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            List<Comment> cacheComments = new ArrayList<>();
            for (Item item : items) {
                Comment comment = gson.fromJson(item.content, Comment.class);
                if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(comment.AccountID)))
                    cacheComments.add(comment);
            }
            commentListCallback.callback(cacheComments);
            return null;
        }
    }

    /**
     * Deletes comment cid on the server and removes the local copy only after the server confirms
     * with ret true.
     */
    public Call deleteComment(Long id, Long cid, final BaseCallback regCallback) {
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("action", "deleteComment"));
        values.add(new NameValue("id", id));
        values.add(new NameValue("cid", cid));

        Request request = getNormalRequest(0, values);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure only sets ret 0; no error text is given.
                regCallback.ret = 0;
                regCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String data = body.string();

                try {
                    JSONObject jdata = new JSONObject(data);
                    // Checking has first means a missing "ret" is a plain failure rather than a
                    // JSONException.
                    if (jdata.has("ret") && jdata.getBoolean("ret")) {
                        // Finds one cached comment by its server id and type 6, then the one
                        // relation that points at it.
                        Item item = new Select().from(Item.class).where("id=? and type=?", cid, 6).executeSingle();

                        if (item != null) {
                            Relation relation = new Select().from(Relation.class).where("itemid=?", item.getDbId()).executeSingle();

                            if (relation != null) {
                                // The relation is found through item.getDbId(), so it is deleted
                                // before the item row.
                                relation.delete();
                            }
                        }

                        if (item != null) {
                            item.delete();
                        }

                        regCallback.ret = 1;
                        regCallback.callback();
                    } else {
                        regCallback.ret = 0;
                        regCallback.callback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    regCallback.ret = 0;
                    regCallback.callback();
                } finally {
                    body.close();
                }
            }
        });
        return call;
    }
}
