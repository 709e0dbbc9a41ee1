/*
 * EventProxy is a lazily created singleton that turns app actions into HTTP requests through the
 * client inherited from BaseProxy. Each request method builds a NameValue list headed by an
 * "action" pair, enqueues the call, parses the JSON reply with org.json or Gson, and then reports
 * back. It reports by setting ret, error and result on the callback object passed in, then calling
 * its callback method, so those fields are filled before the call. getList, getAppChannels,
 * getEvent and command first look for an ActiveAndroid Cache or Item row. A still valid row
 * answers synchronously with a null Call; new replies are stored through DaoCore; on network
 * failure an old row is served even if it has expired. Enqueued replies arrive on OkHttp's
 * background threads, not on the caller's thread.
 */
package com.garmeren.android.httpproxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.bean.SnsProfile;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.httpproxy.callback.KeyCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Fortune;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.RadioStationBean;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.FortuneJsonUtil;
import com.garmeren.android.utils.Geohash;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request data of its own: besides the single instance, its fields are public string
 * constants, and every request keeps its state in local variables and in the callback it was
 * given.
 */
public class EventProxy extends BaseProxy {
    private static final String TAG = "EventProxy";
    private static EventProxy instance;
    public static final String POSTPHOTOFLAG = "postphotoflag";
    public static final String TOTALPHOTO = "totalphoto";
    public static final String WEEKENDFLAG = "weekendflag";
    public static final String COVERURL = "coverurl";

    public static final String INFO = "info";
    public static final String TRANSFERINFO = "transferinfo";
    public static final String HOSTPHOTOURL = "hostphotourl";
    public static final String ACTIONURL = "actionurl";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String STARTUP = "startup";
    public static final String REFERENCEID = "referenceid";
    public static final String ORIGINALID = "originalid";
    public static final String FROMID = "fromid";

    public static final String POINTS = "points";
    public static final String LOCALFORTUNE = "localFortune";

    /**
     * command() compares the command text with LOCALJSON_TYPE. The literals "localERA_MATH" and
     * "localFortune" it also tests have the same values as LOCALJSON_TYPE_MATH and LOCALFORTUNE.
     */
    public static final String LOCALJSON_TYPE = "localERA";
    public static final String LOCALJSON_PHOTO_TYPE = "localPhoto";
    public static final String LOCALJSON_STORY_TYPE = "localStory";
    public static final String LOCALJSON_TYPE_MATH = "localERA_MATH";
    public static final String LOCALJSON_Account_TYPE = "localUser";
    public static final String LOCALJSON_Video_TYPE = "localVideo";


    /**
     * Private, so getInstance is the only way to obtain an EventProxy.
     */
    private EventProxy() {
    }

    /**
     * Synchronized so that two threads calling this together on first use cannot each create their
     * own instance.
     */
    public static synchronized EventProxy getInstance() {
        if (instance == null) {
            instance = new EventProxy();
        }
        return instance;
    }

    public Call eventApi(final String keywords, final EventCallback eventCallback) {
        // The URL comes from getUrlRequest(keywords) rather than from a NameValue list. There is
        // no id, so executeEventApi always writes the reply into a new Item row.
        Request request = getUrlRequest(keywords);
        Call call = client.newCall(request);
        executeEventApi(null, call, request, eventCallback);
        return call;
    }

    /**
     * Shared by both eventApi overloads. When the reply's "ret" is true, the "event" object is
     * stored as an Item of type 0 and parsed into an Event for the callback with ret 1. Any other
     * outcome calls back with ret 0 and a null Event. The call argument is replaced by a fresh
     * client call for the request before it is enqueued.
     */
    private void executeEventApi(final Long id, Call call, Request request, final EventCallback eventCallback) {
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                exception.printStackTrace();
                // Unlike most methods here, a network failure leaves error unset; only ret 0 and a
                // null Event signal it.
                eventCallback.ret = 0;
                eventCallback.callback((Event) null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // Read before the try so the raw text reaches eventCallback.result even when it
                // turns out not to be valid JSON.
                String result = body.string();
                eventCallback.result = result;
                try {
                    JSONObject object = new JSONObject(result);
                    // getBoolean throws JSONException when "ret" is missing or is not a boolean or
                    // a "true"/"false" string, which ends in the catch below with ret 0.
                    if (object.getBoolean("ret")) {
                        JSONObject itemJson = object.getJSONObject("event");
                        Item item = null;
                        // Only the addEvent path passes an id. There an existing Item of type 0 is
                        // loaded so that save() overwrites that row instead of adding a second row
                        // for the same event.
                        if (id != null) {
                            item = new Select().from(Item.class).where("id=? and type=?", id, 0).executeSingle();
                        }
                        if (item == null) {
                            item = new Item();
                        }
                        // The stored id is taken from the reply's "ID" field, not from the id
                        // argument used for the lookup.
                        item.id = itemJson.getLong("ID");
                        item.content = itemJson.toString();
                        item.createTime = System.currentTimeMillis();
                        // expiredTime is an absolute time in milliseconds; getEvent accepts the
                        // row only while expiredtime is still greater than the current time.
                        item.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                        item.type = 0;
                        item.save();
                        Event event = gson.fromJson(itemJson.toString(), Event.class);
                        eventCallback.ret = 1;
                        eventCallback.callback(event);
                    } else {
                        eventCallback.ret = 0;
                        eventCallback.callback((Event) null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    eventCallback.ret = 0;
                    eventCallback.callback((Event) null);
                } finally {
                    // The body is closed on every path through the try, including a JSONException.
                    body.close();
                }
            }
        });
    }

    public Call getList(String this_event_id, int discoverflag, final boolean force,final EventCallback eventCallback) {
        // Parameters are added in a fixed order before getCacheKey, so the same flag, subkey and
        // keywords always give the same cache key.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getDiscoverList"));
        params.add(new NameValue("discoverflag", discoverflag));
        // The subkey pair is added before the key is computed, so for flag 4 it also separates
        // these cache entries from those of the "garrifm" app.
        if (discoverflag == 4 && !AppConfiguration.get().APP.equals("garrifm"))
            params.add(new NameValue("subkey", 2));
        params.add(new NameValue("keywords", this_event_id));
        String cacheKey = getCacheKey(params);
        // force1 does not keep the caller's force. It ends up true only in the own-event branch
        // below, and then selects the three-argument getNormalRequest.
        boolean force1 = force;
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // A request is made when there is no cache row, when force is set, or when the row has
        // expired and the device has internet. For example, an expired row while offline is taken
        // to the else branch and served as it is.
        if ((oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(mContext))) || force) {
            // Reset so that a forced or first-time load uses the plain request, unless the
            // discoverflag 4 test below applies.
            force1 = false;
        }else {
            eventCallback.ret = 1;
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            List<Event> events = new ArrayList<>();
            for (Item item : items) {
                Event event = gson.fromJson(item.content, Event.class);
                events.add(event);
            }
            // A cached list holding only the current account's own event is refreshed from the server
            if (events.size() == 1 && AppConfiguration.get().ACCOUNT_ID != null && events.get(0).AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue()) {
                // Falls through to a request even though a cache row exists; oldcache is still
                // passed to saveCacheItem afterwards.
                force1 = true;
            } else {
                // Answered on the caller's thread before this method returns; the null result
                // tells the caller there is no Call to cancel.
                eventCallback.callback(events);
                return null;
            }
        }
        final Request request;
        // The three-argument request is used when listing the current account's own discover list
        // (flag 4 with keywords equal to ACCOUNT_ID) or for the own-event refresh. Only then are
        // its headers logged.
        if ((discoverflag == 4 && AppConfiguration.get().ACCOUNT_ID!=null && AppConfiguration.get().ACCOUNT_ID.toString().equals(this_event_id)) || force1) {
            request = getNormalRequest(0, true, params);
            CLog.i(TAG, request.headers().toString());
        } else {
            request = getNormalRequest(0, params);
        }

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                exception.printStackTrace();
                // A failed request is reported as success (ret 1) with the cached events, expired
                // or not. Only with no cache row at all do ret 0, "network error" and a null list
                // come back.
                if (oldcache != null) {
                    eventCallback.ret = 1;
                    List<Item> items = DaoCore.getCacheItem(oldcache, null);
                    List<Event> events = new ArrayList<>();
                    for (Item item : items) {
                        Event event = gson.fromJson(item.content, Event.class);
                        events.add(event);
                    }
                    eventCallback.callback(events);
                } else {
                    eventCallback.ret = 0;
                    eventCallback.error = "network error";
                    eventCallback.callback((List<Event>) null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                CLog.i(TAG, "result: " + result);
                eventCallback.result = result;
                List<Event> eventList = new ArrayList<>();
                try {
                    JSONObject object = new JSONObject(result);
                    // Read from the top-level object before any "auto" unwrapping, so
                    // androidVersion must sit outside "auto".
                    if (object.has("androidVersion")) {
                        eventCallback.androidVersion = Integer.parseInt(object.optString("androidVersion"));
                    }
                    // Once a reply has "auto", the "location" array and the "99" ret check below
                    // are both read from that nested object.
                    if (object.has("auto"))
                        object = object.getJSONObject("auto");

                    List<Relation> relationList = new ArrayList<>();
                    if (object.has("location")) {
                        JSONArray locations = object.getJSONArray("location");
                        // Each location entry is turned into a cache Relation and also into an
                        // Event, so relationList and eventList stay in the same order.
                        for (int index = 0; index < locations.length(); index++) {
                            String objectStr = locations.get(index).toString();
                            Relation relation = DaoCore.parseRelation(0, objectStr, Constant.EXPIRE_TIME_DISCOVER);
                            relationList.add(relation);
                            Event event = gson.fromJson(objectStr, Event.class);
                            eventList.add(event);
                        }
                    }
                    // ret is set to 1 here without checking the reply's own "ret". The single
                    // exception is a "ret" that reads as "99" through optString, either the number
                    // or the string, which gives 99.
                    eventCallback.ret = 1;
                    if ("99".equals(object.optString("ret"))) {
                        eventCallback.ret = 99;
                    }
                    // Called even when no "location" array came back, in which case relationList
                    // is empty.
                    DaoCore.saveCacheItem(cacheKey, oldcache, relationList, Constant.EXPIRE_TIME_DISCOVER);

                } catch (JSONException e) {
                    e.printStackTrace();
                    eventCallback.ret = 0;
                    eventCallback.error = "data error";
                } finally {
                    body.close();
                }
                // Called after the finally block on both outcomes. After a JSONException,
                // eventList holds whatever entries were parsed before the failing one, together
                // with ret 0 and "data error".
                eventCallback.callback(eventList);
            }
        });
        return call;
    }


    /**
     * Loads the app's channel events, served from the cache while it is still valid.
     */
    public Call getAppChannels(final KeyCallback keyCallback) {
        // The key is a fixed name and not one derived from the parameters, so the app name is not
        // part of it.
        final String cacheName = "getappchannels";
        final Cache cache = new Select().from(Cache.class).where("key=?", cacheName).executeSingle();
        // This local Gson shadows the gson used by the rest of the class inside this method and
        // its callbacks.
        final Gson gson = new Gson();
        // Unlike getList, there is no internet check: an expired row always leads to a request,
        // and that row is used only if the request fails.
        if (cache == null || cache.expiredTime <= System.currentTimeMillis()) {
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("action", "getappchannels"));
            params.add(new NameValue("appname", AppConfiguration.get().APP));
            Request request = getNormalRequest(0, params);
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    exception.printStackTrace();
                    if (cache != null) {
                        List<Item> items = DaoCore.getCacheItem(cache, null);
                        for (Item item : items) {
                            Event event = gson.fromJson(item.content, Event.class);
                            // eventMap is keyed by event ID, so an event whose ID was already put
                            // replaces the earlier one.
                            keyCallback.eventMap.put(event.ID, event);
                        }
                        keyCallback.ret = 1;
                        keyCallback.callback();
                    } else {
                        keyCallback.ret = 0;
                        keyCallback.error = "network error";
                        keyCallback.callback();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    String result = body.string();
                    keyCallback.result = result;
                    try {
                        JSONObject object = new JSONObject(result);
                        // has("ret") keeps a missing flag from throwing. A false "ret" gives ret 0
                        // without any error text.
                        if (object.has("ret") && object.getBoolean("ret")) {
                            keyCallback.ret = 1;
                            JSONObject channels = object.getJSONObject("channels");
                            // Only the values under "channels" are used: each is one event's JSON,
                            // and the keys themselves are discarded.
                            Iterator<String> localiter = channels.keys();
                            List<Relation> relationList = new ArrayList<>();
                            while (localiter.hasNext()) {
                                String key = localiter.next();
                                String objectStr = channels.getString(key);
                                Event event = gson.fromJson(objectStr, Event.class);
                                keyCallback.eventMap.put(event.ID, event);
                                // Relations get TIME_ONE_DAY, the same lifetime given to
                                // saveCacheItem for this key.
                                Relation relation = DaoCore.parseRelation(0, objectStr, Constant.TIME_ONE_DAY);
                                relationList.add(relation);
                            }
                            DaoCore.saveCacheItem(cacheName, cache, relationList, Constant.TIME_ONE_DAY);
                        } else {
                            keyCallback.ret = 0;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        keyCallback.ret = 0;
                        keyCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    keyCallback.callback();
                }
            });
            return call;
        } else {
            // The cache path runs on the caller's thread and returns null because no request was
            // made.
            List<Item> items = DaoCore.getCacheItem(cache, null);
            for (Item item : items) {
                Event event = gson.fromJson(item.content, Event.class);
                keyCallback.eventMap.put(event.ID, event);
            }
            keyCallback.ret = 1;
            keyCallback.callback();
            return null;
        }
    }

    public static final String CASHPOINTS = "cashpoints";

    /**
     * Loads the app's configured home, discover, activity, action, more and post events.
     */
    public Call getConfig(final HomeCallback homeCallback) {
        // Not cached: each call sends a request, and a network failure reports ret 0 with "network
        // error" and no fallback.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getConfig"));
        params.add(new NameValue("appname", AppConfiguration.get().APP));
        params.add(new NameValue("keywords", 0));
        Request request = getNormalRequest(0, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                exception.printStackTrace();
                homeCallback.ret = 0;
                homeCallback.error = "network error";
                homeCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                homeCallback.result = result;
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("ret") && object.getBoolean("ret")) {
                        homeCallback.ret = 1;
                        // Each of the six event keys is optional. A key that is absent leaves the
                        // matching homeCallback field as it was before the call; it is not
                        // cleared.
                        if (object.has("homeevent")) {
                            JSONObject eventJson = object.getJSONObject("homeevent");
                            Event event = gson.fromJson(eventJson.toString(), Event.class);
                            homeCallback.homeEvent = event;
                        }
                        if (object.has("discoverevent")) {
                            JSONObject eventJson = object.getJSONObject("discoverevent");
                            Event event = gson.fromJson(eventJson.toString(), Event.class);
                            homeCallback.discoverEvent = event;
                        }
                        if (object.has("activityevent")) {
                            JSONObject eventJson = object.getJSONObject("activityevent");
                            Event event = gson.fromJson(eventJson.toString(), Event.class);
                            homeCallback.activityEvent = event;
                        }
                        if (object.has("actionevent")) {
                            JSONObject eventJson = object.getJSONObject("actionevent");
                            Event event = gson.fromJson(eventJson.toString(), Event.class);
                            homeCallback.actionEvent = event;
                        }
                        if (object.has("moreevent")) {
                            JSONObject eventJson = object.getJSONObject("moreevent");
                            Event event = gson.fromJson(eventJson.toString(), Event.class);
                            homeCallback.moreEvent = event;
                        }
                        if (object.has("postevent")) {
                            JSONObject eventJson = object.getJSONObject("postevent");
                            Event event = gson.fromJson(eventJson.toString(), Event.class);
                            homeCallback.postEvent = event;
                        }
                    } else {
                        homeCallback.ret = 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    homeCallback.ret = 0;
                    homeCallback.error = "data error";
                } finally {
                    body.close();
                }
                homeCallback.callback();
            }
        });
        return call;
    }

    /**
     * Adds "action" and "id" to the caller's own list, so that list is changed after the call. The
     * null return means there is no Call handle here; id may be null, and then no cached Item is
     * looked up.
     */
    public Call eventApi(final Long id, final List<NameValue> params, final EventCallback eventCallback) {
        params.add(new NameValue("action", "addEvent"));
        params.add(new NameValue("id", id));
        Request request = getNormalRequest(0, params);
        executeEventApi(id, null, request, eventCallback);
        return null;
    }

    public static final String RANK = "rank";

    public Call deleteEvent(final Long id, final BaseCallback delCallback) {
        // The cached copy is removed only after the server confirms the delete, so a failed delete
        // leaves the local event in place.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "DeleteEvent"));
        params.add(new NameValue("id", id));
        Request request = getNormalRequest(0, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            // A network failure gives ret 0 and "network error" without printing the exception.
            @Override
            public void onFailure(Call call, IOException exception) {
                delCallback.ret = 0;
                delCallback.error = "network error";
                delCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    JSONObject object = new JSONObject(result);
                    // Unlike the has("ret") guard elsewhere, a missing "ret" throws here and is
                    // reported as "data error".
                    boolean ret = object.getBoolean("ret");
                    if (ret) {
                        Item item = new Select().from(Item.class).where("id=? and type=?", id, 0).executeSingle();
                        if (item != null) {
                            // The Relation pointing at the Item is removed before the Item itself,
                            // looked up by the Item's database id rather than by the event id.
                            Relation relation = new Select().from(Relation.class).where("itemid=?", item.getDbId()).executeSingle();
                            if (relation != null)
                                relation.delete();
                            item.delete();
                        }
                        delCallback.ret = 1;
                    } else {
                        delCallback.ret = 0;
                        delCallback.error = "data error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    delCallback.ret = 0;
                    delCallback.error = "data error";

                } finally {
                    body.close();
                }
                delCallback.callback();
            }
        });
        return call;
    }

    /**
     * Reads the Item row of type 0 without checking expiredTime, so unlike getEvent it also
     * returns expired copies; it returns null when there is no row.
     */
    public Event getEventInCache(Long id) {
        Item item = new Select().from(Item.class).where("id=? and type=?", id, 0).executeSingle();
        if (item != null) {
            return gson.fromJson(item.content, Event.class);
        }
        return null;
    }

    /**
     * Same as getEvent with force false, so a still valid cached copy answers synchronously.
     */
    public Call getEvent(Long eventId, EventCallback eventCallback) {
        return getEvent(eventId, false, eventCallback);
    }


    /**
     * Gets a single event, from the local cache unless a refresh is forced.
     *
     * @param eventId (Long) - event id.
     */
    public Call getEvent(final Long eventId, boolean force, final EventCallback eventCallback) {
        // With a null eventId, no Item is looked up and the request below is sent with empty
        // keywords.
        boolean hasCache = false;
        Item item = null;
        if (eventId != null) {
            // Only rows whose expiredtime lies in the future match, so an expired copy is treated
            // like a missing one.
            item = new Select().from(Item.class).where("id=? and type=? and expiredtime>?", eventId, 0, System.currentTimeMillis()).executeSingle();
        }
        if (!force && item != null) {
            hasCache = true;
        }
        if (hasCache) {
            // Answered on the caller's thread with ret 1; the null return means no request was
            // made.
            Event event = new Gson().fromJson(item.content, Event.class);
            eventCallback.ret = 1;
            eventCallback.callback(event);
            return null;
        } else {
            // Fetched as a discover list with flag 3 and the id as keywords; force is passed on so
            // getList also skips its own cache.
            return getList(eventId != null ? eventId.toString() : "", 3, force, new EventCallback() {

                @Override
                public void callback(List<Event> events) {
                    // ret, androidVersion, error and result are the values getList set on this
                    // wrapper. They are copied first so eventCallback sees them when its
                    // single-event callback runs. getList may call this synchronously, before
                    // getEvent has returned.
                    if (eventCallback != null) {
                        eventCallback.ret = ret;
                        eventCallback.androidVersion = androidVersion;
                        eventCallback.error = error;
                        eventCallback.result = result;
                        if (events != null && events.size() > 0) {
                            // Only the first event of the list is passed on; an empty or null list
                            // gives a null Event with the copied ret.
                            eventCallback.callback(events.get(0));
                        } else {
                            eventCallback.callback((Event) null);
                        }
                    }
                }

            });
        }
    }

    /**
     * Rebuilds the cache key that command(id, command, geocode, lastItemTime, callback) builds:
     * maxcount 20 and np absent. The Cache row for this key must exist (such a command has been
     * answered), because it is dereferenced directly.
     */
    public void clearCommand(Long this_event_id, String this_command, String this_geocode, Long this_last_item_time) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "iCMD"));
        params.add(new NameValue("id", this_event_id));
        params.add(new NameValue("message", this_command));
        params.add(new NameValue("geocode", this_geocode));
        params.add(new NameValue("maxcount", 20));
        params.add(new NameValue("lastitemtime", this_last_item_time));
        // The names, values and order match the pairs command() adds for that call form, because
        // the key is rebuilt from this list alone.
        String cacheKey = getCacheKey(params);
        Cache cache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Relation rows are matched by the cache's database id and deleted before the Cache row
        // itself.
        new Delete().from(Relation.class).where("cacheid=?", cache.getDbId()).execute();
        cache.delete();
    }

    public Call nagCommand(Long this_event_id, String this_command, String this_geocode, Integer this_maxcount, CommandCallback commandCallback) {
        // lastitemtime and np are null, and maxcount is the caller's value instead of the default
        // 20 used by the other overloads.
        return command(this_event_id, this_command, this_geocode, null, null, this_maxcount, false, commandCallback);
    }

    public Call command(Long this_event_id, String this_command, String this_geocode, Long this_last_item_time, CommandCallback commandCallback) {
        // The shortest overload: np null, maxcount 20, not forced.
        return command(this_event_id, this_command, this_geocode, this_last_item_time, null, 20, false, commandCallback);
    }

    public Call command(Long this_event_id, String this_command, String this_geocode, Long this_last_item_time, Integer this_np, CommandCallback commandCallback) {
        // Adds a page number; maxcount stays 20 and forceFlag false.
        return command(this_event_id, this_command, this_geocode, this_last_item_time, this_np, 20, false, commandCallback);
    }

    public Call command(Long this_event_id, String this_command, String this_geocode, Long this_last_item_time, Integer this_np, List<NameValue> params, CommandCallback commandCallback) {
        // The caller's list is passed on as params2, so it receives all the command parameters and
        // is changed by the call.
        return command(this_event_id, this_command, this_geocode, this_last_item_time, this_np, 20, false, params, commandCallback);
    }

    public Call command(Long this_event_id, String this_command, String this_geocode, Long this_last_item_time, boolean forceFlag, CommandCallback commandCallback) {
        // forceFlag skips a still valid cache row but still uses an old row if the request fails.
        return command(this_event_id, this_command, this_geocode, this_last_item_time, null, 20, forceFlag, commandCallback);
    }

    public Call command(Long this_event_id, String this_command, String this_geocode, Long this_last_item_time, Integer this_np, Integer this_maxcount, boolean forceFlag, CommandCallback commandCallback) {
        // Forwards with params2 null, so command() starts from a new empty list.
        return command(this_event_id, this_command, this_geocode, this_last_item_time, this_np, this_maxcount, forceFlag, null, commandCallback);
    }

    /**
     * Runs an iCMD command; local asset commands and still valid cached results are answered without a request.
     */
    public Call command(Long this_event_id, String this_command, String this_geocode, final Long this_last_item_time, Integer this_np, Integer this_maxcount,
                        boolean forceFlag, List<NameValue> params2, final CommandCallback commandCallback) {

        //先获取接口需要的列表list
        List<NameValue> params = null;
        // A list given by the caller is filled in place. Any pairs already in it come before
        // "action" and so also become part of the cache key.
        if (params2 == null) {
            params = NameValue.list();
        } else {
            params = params2;
        }
        //获取上次访问的时间戳 没有获取就用当前时间记为第一次打开app
        SharedPreferences currentTime = mContext.getSharedPreferences("etherdogs_currenttime", Context.MODE_PRIVATE);
        // When nothing has been stored yet, the default is the current time. The difference below
        // is then zero and LastVisitTime is not sent. This class only reads this preference.
        long visitTime = currentTime.getLong("notification_time", System.currentTimeMillis());

        //将这些list加入到params中
        params.add(new NameValue("action", "iCMD"));
        params.add(new NameValue("id", this_event_id));

        // Example: with freeClaimType 16 and a stored time 25 hours ago, LastVisitTime is added.
        // Because it is added before the key is computed, it also changes the cache key.
        if (AppConfiguration.get().freeClaimType == 16
                && System.currentTimeMillis() - visitTime >= Constant.TIME_ONE_DAY) {
            params.add(new NameValue("LastVisitTime", visitTime));
        }
        // "::" is sent to the server as ":", while the pattern below still tests the original
        // "::".
        if ("::".equals(this_command)) {
            params.add(new NameValue("message", ":"));
        } else {
            params.add(new NameValue("message", this_command));
        }
        // ":&" commands without a geocode use the current location
        if (!TextUtils.isEmpty(this_command) && this_command.startsWith(":&")) {
            if (!TextUtils.isEmpty(this_geocode)) {
                params.add(new NameValue("geocode", this_geocode));
            } else {
                // Example: lat 31.2 and lng 121.5 give the geocode "31.2,121.5".
                params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
            }
        } else {
            // Any other command sends the geocode exactly as given, null included.
            params.add(new NameValue("geocode", this_geocode));
        }

        params.add(new NameValue("maxcount", this_maxcount));
        // np is added even when null.
        params.add(new NameValue("np", this_np));
        // A negative lastitemtime is left out of the cache key and always requests the server
        String cacheKey = "";
        if (this_last_item_time != null && this_last_item_time < 0L) {
            // The key is computed before lastitemtime is added. Every negative value therefore
            // shares one key; for example -1 and -5 map to the same cache row.
            cacheKey = getCacheKey(params);
            params.add(new NameValue("lastitemtime", this_last_item_time));
            forceFlag = true;
        } else {
            // A null or non-negative lastitemtime is part of the key, so each value is cached
            // under its own row.
            params.add(new NameValue("lastitemtime", this_last_item_time));
            cacheKey = getCacheKey(params);
        }

        // Looked up before the local asset branches, which never use it.
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();

        if ("localFortune".equals(this_command)) {
            String json = "";
            // Only the Chinese asset's presence decides this branch. If it is missing or empty,
            // "localFortune" falls through to the network path below.
            if (!TextUtils.isEmpty(loadAssetJson(mContext, "fortune_chinese_data"))) {
                // Any device language other than "zh" gets the English data.
                if (!"zh".equals(mContext.getResources().getConfiguration().locale.getLanguage())) {
                    json = loadAssetJson(mContext, "fortune_english_data");
                } else {
                    json = loadAssetJson(mContext, "fortune_chinese_data");
                }
                FortuneJsonUtil fortuneJsonUtil = new FortuneJsonUtil();
                // this_geocode is passed to getFortuneList unchanged; for this command it is not
                // used as a location.
                List<Fortune> fortuneList = fortuneJsonUtil.getFortuneList(json, this_geocode);
                for (int i = 0; i < fortuneList.size(); i++) {
                    Fortune fortune = fortuneList.get(i);
                    Chat chat = new Chat();

                    // The fortune fields are carried in Chat fields: career in Message, general in
                    // FileUrl, love in PageUrl and wellness in AudioUrl.
                    chat.Title = fortune.title;
                    chat.Message = fortune.career;
                    chat.FileUrl = fortune.general;
                    chat.PageUrl = fortune.love;
                    chat.AudioUrl = fortune.wellness;
                    // All entries go into list 2, the same list index the network path fills for
                    // items of type 2.
                    commandCallback.getList(2).add(chat);
                }
                commandCallback.ret = 1;
                commandCallback.callback();
                return null;
            }
        }

        // Handles both "localERA" and "localERA_MATH". The asset is read once for the null check
        // and again for parsing.
        if (loadAssetJson(mContext, "radiostation3") != null && this_command != null && ("localERA".equals(this_command) || "localERA_MATH".equals(this_command))) {
            String json = loadAssetJson(mContext, "radiostation3");
            // TypeToken keeps the generic element type so Gson builds RadioStationBean objects
            // instead of plain maps.
            Type listType = new TypeToken<List<RadioStationBean>>(){}.getType();
            Gson gson = new Gson();
            List<RadioStationBean> fort = gson.fromJson(json,listType);
            for (int i =0; i < fort.size(); i++) {
                RadioStationBean string2Object = fort.get(i);
                Chat chat = new Chat();
                // Built from the device's current lat and lng. Each station's Lat and Log come
                // from obj.getLocation applied to that station's getLo() value.
                Geohash obj = new Geohash(AppConfiguration.get().lat, AppConfiguration.get().lng);
                chat.Type = 14;
                chat.ID = string2Object.getId();
                chat.Title = string2Object.getNa();
                chat.Lat = obj.getLocation(string2Object.getLo()).getLat();
                chat.Log = obj.getLocation(string2Object.getLo()).getLng();
                chat.Message = string2Object.getLa() + " " + string2Object.getGE(string2Object.getGe());
                chat.Address = string2Object.getBa() + " " + string2Object.getDi() + " " + string2Object.getCi();
                chat.PageUrl = string2Object.getUrl();
                chat.FollowingID = this_event_id;
                // Example: for event id 42 the tag text is "#localRadio #jsonid=42".
                chat.ExtraInfo = "#localRadio #jsonid=" + this_event_id;
                String geoHashBase32 = obj.getGeoHashBase32();
                if (LOCALJSON_TYPE.equals(this_command)) {
                    // only stations sharing the first four geohash characters count as local
                    if (geoHashBase32.substring(0, 4).equals(string2Object.getLo().substring(0, 4))) {
                        commandCallback.getList(2).add(chat);
                    }
                } else {
                    // "localERA_MATH" keeps every station, with no geohash filter.
                    commandCallback.getList(2).add(chat);
                }
            }

            // Answered synchronously with ret 1, only list 2 filled, and no Call.
            commandCallback.ret = 1;
            commandCallback.callback();

            return null;
        }
        // A request is made when forced, when there is no row, or when the row has expired. Unlike
        // getList, internet availability is not checked here.
        if (forceFlag || oldcache == null || oldcache.expiredTime <= System.currentTimeMillis()) {
            final Request request;
            // Because the whole alternation is followed by $, the pattern matches
            // case-insensitively only ":@", ":@" followed by exactly one character other than "@",
            // ":k_1@" and "::". For example ":@a" matches but ":@ab" and ":@@" do not.
            final Pattern pattern_contact_all = Pattern.compile("(^(:@)$|^(:@)[^@]|^(:k_1@)$|^(::))$", Pattern.CASE_INSENSITIVE);
            // A match selects the three-argument getNormalRequest; every other command, including
            // a null-free unmatched one, uses the plain request.
            boolean needServer = pattern_contact_all.matcher(this_command).find();

            if (needServer) {
                request = getNormalRequest(0, true, params);
            } else {
                request = getNormalRequest(0, params);
            }
            // cacheKey is assigned more than once, so it is not effectively final and cannot be
            // used directly inside the anonymous callback.
            final String finalCacheKey = cacheKey;
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    exception.printStackTrace();
                    // An old row gives ret 1 even if it has expired. For a negative lastitemtime
                    // the lists are left empty but ret is still 1.
                    if (oldcache != null) {
                        commandCallback.ret = 1;
                        // cached items are only returned for requests without a negative lastitemtime
                        if (this_last_item_time == null || this_last_item_time >= 0L) {

                            List<Item> items = DaoCore.getCacheItem(oldcache, null);
                            for (Item item : items) {
                                // The stored item type indexes Item.ITEM_CLASS to pick the class
                                // Gson creates; the result is used through Entry.
                                Entry newEntry = (Entry) gson.fromJson(item.content, Item.ITEM_CLASS[item.type]);
                                // Blocking is tested on the absolute account id, so -7 and 7 count
                                // as the same account.
                                if (CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(newEntry.getAccountId()))) {
                                    continue;
                                }
                                commandCallback.getList(item.type).add(newEntry);
                            }
                        }
                        commandCallback.callback();
                    } else {
                        commandCallback.ret = 0;
                        commandCallback.error = "network error";
                        commandCallback.callback();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    String result = body.string();
                    commandCallback.result = result;
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.has("ret") && object.getBoolean("ret")) {
                            List<Relation> relationList = new ArrayList<>();
                            // exptime is given in seconds and converted to milliseconds when
                            // positive: 600 becomes 600000. A zero, negative or missing exptime
                            // keeps EXPIRE_TIME_DISCOVER.
                            Long expireTime = Constant.EXPIRE_TIME_DISCOVER;
                            if (object.has("exptime")) {
                                if (object.getLong("exptime") > 0) {
                                    expireTime = object.getLong("exptime") * 1000;
                                }
                            }
                            if(object.has("totalusers")){
                                // totalusers is parsed with Integer.parseInt from its string form.
                                commandCallback.totalUser = Integer.parseInt(object.optString("totalusers"));
                            }
                            if (object.has("auto")) {
                                JSONObject auto = object.getJSONObject("auto");
                                // Categories are read in Item.ITEM_CATEGORY order. Each category
                                // name gives the item type, which decides both the Gson class and
                                // which callback list receives the entries.
                                for (String category : Item.ITEM_CATEGORY) {
                                    if (auto.has(category)) {
                                        JSONArray entries = auto.getJSONArray(category);
                                        for (int index = 0; index < entries.length(); index++) {
                                            int type = Item.getItemTypeByName(category);
                                            JSONObject entryJson = entries.getJSONObject(index);
                                            Entry newEntry = (Entry) gson.fromJson(entryJson.toString(), Item.ITEM_CLASS[type]);
                                            Relation relation = new Relation();
                                            Item item = new Item();
                                            item.id = entryJson.getLong("ID");
                                            item.content = entryJson.toString();
                                            item.createTime = System.currentTimeMillis();
                                            item.expiredTime = System.currentTimeMillis() + expireTime;
                                            // The relation is recorded before the blocked check.
                                            // Entries from blocked accounts are therefore cached
                                            // but not returned, and are filtered again each time
                                            // the cache is served.
                                            relationList.add(relation);
                                            item.type = type;
                                            relation.item = item;
                                            if (CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(newEntry.getAccountId()))) {
                                                continue;
                                            }
                                            commandCallback.getList(type).add(newEntry);
                                        }
                                    }
                                }
                            }
                            // For a negative lastitemtime the extra false argument is passed to
                            // DaoCore, and the key used is the one without lastitemtime.
                            if (this_last_item_time != null && this_last_item_time < 0L) {
                                DaoCore.saveCacheItem(false, finalCacheKey, oldcache, relationList, expireTime);
                            } else {
                                DaoCore.saveCacheItem(finalCacheKey, oldcache, relationList, expireTime);
                            }
                            // ret becomes 1 only after the cache has been saved. A false "ret"
                            // from the server gives ret 0 with the reply's "error" text, or an
                            // empty string.
                            commandCallback.ret = 1;
                        } else {
                            commandCallback.ret = 0;
                            String errorMsg = "";
                            if (object.has("error")) {
                                errorMsg = object.getString("error");
                            }
                            commandCallback.error = errorMsg;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        commandCallback.ret = 0;
                        commandCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    commandCallback.callback();
                }
            });
            return call;
        } else {
            // A still valid row is served on the caller's thread, with the same blocked-account
            // filter, and null is returned.
            List<Item> items = DaoCore.getCacheItem(oldcache, null);

            for (Item item : items) {
                Entry newEntry = (Entry) gson.fromJson(item.content, Item.ITEM_CLASS[item.type]);
                if (CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(newEntry.getAccountId()))) {
                    continue;
                }
                commandCallback.getList(item.type).add(newEntry);
            }
            commandCallback.ret = 1;
            commandCallback.callback();
            return null;
        }
    }

    public static final String GEOCODE = "geocode";
    public static final String CLEAR = "clear";
    public static final String PUSH = "push";
    public static final String REMOVE = "remove";
    public static final String ADDRESS = "address";
    public static final String ADD = "add";
    public static final String PHONE = "phone";
    public static final String REPLACE = "replace";

    public Call forwardItem(Long eventId, Long itemId, Integer itemtype, final BaseCallback regCallback) {
        // timer and linkto are always sent as 0.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "ForwardItem"));
        params.add(new NameValue("id", eventId));
        params.add(new NameValue("itemid", itemId));
        params.add(new NameValue("itemtype", itemtype));
        params.add(new NameValue("timer", 0));
        params.add(new NameValue("linkto", 0));
        Request request = getNormalRequest(0, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            // A network failure gives ret 0 without error text and without printing the exception.
            @Override
            public void onFailure(Call call, IOException exception) {
                regCallback.ret = 0;
                regCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    JSONObject object = new JSONObject(result);
                    // The outcome is reported only through ret; the reply's text and any error
                    // message are not passed to regCallback.
                    if (object.has("ret") && object.getBoolean("ret")) {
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

    public Call deleteItem(Long itemid, Integer itemtype, final BaseCallback regCallback) {
        List<NameValue> params = NameValue.list();
        // No event id is sent; the item is named only by itemid and itemtype.
        params.add(new NameValue("action", "DeleteItem"));

        params.add(new NameValue("itemid", itemid));
        params.add(new NameValue("itemtype", itemtype));
        Request request = getNormalRequest(0, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException exception) {
                regCallback.ret = 0;
                regCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("ret") && object.getBoolean("ret")) {
                        // The local copy is looked up as type 2 whatever itemtype was passed, and
                        // its Relation is removed before the Item.
                        Item item = new Select().from(Item.class).where("id=? and type=?", itemid, 2).executeSingle();
                        if (item != null) {
                            Relation relation = new Select().from(Relation.class).where("itemid=?", item.getDbId()).executeSingle();
                            if (relation != null)
                                relation.delete();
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


    public Call shareToFriend(Long accountid, Long eventid, Integer shareType, final BaseCallback baseCallback) {
        // String concatenation turns a null argument into the text "null"; for example a null
        // shareType sends shareflag "null".
        return shareToFriend(accountid + "", eventid + "", shareType + "", baseCallback);
    }

    public Call shareToFriend(String accountid, String eventid, String shareType, final BaseCallback baseCallback) {
        List<NameValue> params = NameValue.list();
        // id carries the account, rid the event and shareflag the share type.
        params.add(new NameValue("action", "shareToFriend"));
        params.add(new NameValue("id", accountid));
        params.add(new NameValue("rid", eventid));
        params.add(new NameValue("shareflag", shareType));
        Request request = getNormalRequest(0, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                baseCallback.ret = 0;
                baseCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("ret") && object.getBoolean("ret")) {
                        baseCallback.ret = 1;
                        baseCallback.callback();
                    } else {
                        baseCallback.ret = 0;
                        baseCallback.callback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    baseCallback.ret = 0;
                    baseCallback.callback();
                } finally {
                    body.close();
                }
            }
        });
        return call;
    }

    /**
     * Merges the conditions already in keywords with those in QUERY and writes the result into
     * query. Conditions are split on " AND " and grouped by the text before the first =, < or >.
     * QUERY's group replaces keywords' group for the same field. hasQuery is set when the merged
     * map has any field, and the "&key=value" tail is added to params.
     */
    public void mixQuery(Boolean isEvent, String keywords, String QUERY, StringBuffer query, AtomicBoolean hasQuery, List<NameValue> params) {
        String prefix = null;
        String query_str = null;
        String query2 = QUERY;
        String query2_str = null;
        Map<String, String> keyMap1 = new HashMap<String, String>();
        Map<String, String> keyMap2 = new HashMap<String, String>();
        if (TextUtils.isEmpty(keywords)) {
            prefix = (isEvent ? "event" : "chat") + "://?q=";
        } else {
            int keywordsIndex = keywords.indexOf("?q=");
            // The prefix keeps everything up to and including "?q=". Text after the first "&" is
            // kept as the extra parameter tail.
            prefix = keywords.substring(0, keywordsIndex + 3);
            if (keywords.contains("&")) {
                query_str = keywords.substring(keywordsIndex + 3, keywords.indexOf("&"));
                query2_str = keywords.substring(keywords.indexOf("&"));
            } else {
                query_str = keywords.substring(keywordsIndex + 3);
            }
            for (String query1 : query_str.split(" AND ")) {
                // split[0] is the field name: for "age>=18" the split gives "age" and "18", with
                // an empty piece between them.
                final String[] split = query1.split("[=<>(<>)]");
                if (keyMap1.containsKey(split[0])) {
                    // Several conditions on one field stay together: "a>1 AND a<5" is kept as a
                    // single entry under "a".
                    keyMap1.put(split[0], keyMap1.get(split[0]) + " AND " + query1);
                } else {
                    keyMap1.put(split[0], query1);
                }

            }
        }

        if (query2.contains("&")) {
            // A tail in QUERY replaces any tail taken from keywords, so only QUERY's extra
            // parameters are added in that case.
            query2_str = query2.substring(query2.indexOf("&"));
            query2 = query2.substring(0, query2.indexOf("&"));
        }
        for (String query1 : query2.split(" AND ")) {
            final String[] split = query1.split("[=<>(<>)]");
            if (keyMap2.containsKey(split[0])) {
                keyMap2.put(split[0], keyMap2.get(split[0]) + " AND " + query1);
            } else {
                keyMap2.put(split[0], query1);
            }

        }
        // Entries from QUERY overwrite those from keywords that have the same field name.
        keyMap1.putAll(keyMap2);
        query.append(prefix);
        hasQuery.set(keyMap1.size() > 0);
        for (String query1 : keyMap1.values()) {
            // " AND " is added only when the last "=" is not the final character. It is therefore
            // left out right after the "?q=" prefix and added before every later condition.
            if (query.lastIndexOf("=") < query.length() - 1) {
                query.append(" AND ");
            }
            query.append(query1);
        }
        if (query2_str != null) {
            final String[] params_array = query2_str.split("&");
            for (final String param : params_array) {
                if (TextUtils.isEmpty(param)) {
                    continue;
                }
                final String[] key_value_pair = param.split("=");
                // Each "key=value" piece of the tail becomes one NameValue; for "a=b=c" only "a"
                // and "b" are used.
                params.add(new NameValue(key_value_pair[0], key_value_pair[1]));
            }
        }
    }


    public Call snsApi(String command, final String username, String keywords, final CommandCallback cmdCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "sns"));
        params.add(new NameValue("command", command));
        // "add" and "remove" name the user with username; every other command sends the same value
        // as endpoint.
        if (command.equals("add") || command.equals("remove")) {
            params.add(new NameValue("username", username));
        } else {
            params.add(new NameValue("endpoint", username));
        }
        // keywords is sent only when non-empty.
        if (!TextUtils.isEmpty(keywords))
            params.add(new NameValue("keywords", keywords));
        Request request = getNormalRequest(0, true, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                exception.printStackTrace();
                // cmdCallback may be null, in which case failures and replies are not reported.
                if (cmdCallback != null) {
                    cmdCallback.ret = 0;
                    cmdCallback.error = "network error";
                    cmdCallback.callback();
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                if (cmdCallback != null) {
                    cmdCallback.result = result;
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.has("ret") && object.getBoolean("ret")) {
                            cmdCallback.ret = 1;
                        } else {
                            cmdCallback.ret = 0;
                            String error = "";
                            if (object.has("error")) {
                                error = object.getString("error");
                            }
                            cmdCallback.error = error;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cmdCallback.ret = 0;
                        cmdCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    cmdCallback.callback();
                }
            }
        });
        return call;
    }

    public Call snsPushApi(String command, final String username, String keywords, String pushBody, final CommandCallback cmdCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "sns"));
        params.add(new NameValue("command", command));
        params.add(new NameValue("endpoint", username));
        params.add(new NameValue("pushBody", pushBody));
        params.add(new NameValue("keywords", keywords));
        // Every parameter is sent even when its value is null; this method does not check
        // cmdCallback for null.
        Request request = getNormalRequest(0, true, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                exception.printStackTrace();
                cmdCallback.ret = 0;
                cmdCallback.error = "network error";
                cmdCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                cmdCallback.result = result;
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("ret") && object.getBoolean("ret")) {
                        cmdCallback.ret = 1;
                    } else {
                        cmdCallback.ret = 0;
                        String error = "";
                        if (object.has("error")) {
                            error = object.getString("error");
                        }
                        cmdCallback.error = error;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    cmdCallback.ret = 0;
                    cmdCallback.error = "data error";
                } finally {
                    body.close();
                }
                cmdCallback.callback();
            }
        });
        return call;
    }

    public Call getSubscriptions(String username, final ChainListCallback cmdCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "sns"));
        params.add(new NameValue("command", "get"));
        params.add(new NameValue("endpoint", username));
        Request request = getNormalRequest(0, true, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                exception.printStackTrace();
                // Failures report false with a null list; a successful reply without subscriptions
                // reports true with a null list.
                cmdCallback.callback(false, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    // Any parsing problem or unexpected null in the reply is caught by the broad
                    // Exception handler and reported as false.
                    SnsProfile response1 = new Gson().fromJson(result, SnsProfile.class);
                    if (response1.getResult() != null && response1.getResult().getSubscriptions() != null && response1.getResult().getSubscriptions().size() > 0) {
                        List<SnsProfile.ResultBean.SubscriptionsBean> subscriptions = response1.getResult().getSubscriptions();
                        List<Chat> list = new ArrayList<Chat>();
                        for (SnsProfile.ResultBean.SubscriptionsBean subscription : subscriptions) {
                            Chat bean = new Chat();
                            // Each subscription becomes a Chat carrying only its keyword in Title.
                            bean.Title = subscription.getKeyword();
                            list.add(bean);
                        }
                        cmdCallback.callback(true, list);
                    } else {
                        cmdCallback.callback(true, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cmdCallback.callback(false, null);
                } finally {
                    body.close();
                }
            }
        });
        return call;
    }

    public Call pullMessage(String username, final ChainListCallback cmdCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "sns"));
        params.add(new NameValue("command", "pull"));
        params.add(new NameValue("username", username));
        Request request = getNormalRequest(0, true, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                exception.printStackTrace();
                cmdCallback.callback(false, null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    Gson gson = new Gson();
                    JsonObject response1 = gson.fromJson(result, JsonObject.class);

                    // The reply nests JSON inside strings: "result" holds "Message", a JSON string
                    // that is parsed again. Its field named in the code holds another JSON string,
                    // which is parsed into data.
                    String Message = response1.get("result").getAsJsonObject().get("Message").getAsString();
                    JsonObject MessageJson = gson.fromJson(Message, JsonObject.class);
                    String BAIDU = MessageJson.get("BAIDU").getAsString();
                    JsonObject data = gson.fromJson(BAIDU, JsonObject.class);

                    List<Chat> list = new ArrayList<Chat>();
                    Chat bean = new Chat();
                    // At most one Chat is produced, with create_time as CreateTime and the whole
                    // inner object as Message text. A missing level throws and is reported as
                    // false.
                    bean.CreateTime = data.get("create_time").getAsLong();
                    bean.Message = data.toString();
                    list.add(bean);
                    cmdCallback.callback(true, list);

                } catch(Exception e){
                    e.printStackTrace();
                    cmdCallback.callback(false, null);
                } finally{
                    body.close();
                }
            }
        });
        return call;
    }

    private String loadAssetJson(Context context, String fileName) {
        // Opens assets/<fileName>.json. A missing or unreadable file returns null, which callers
        // test with TextUtils.isEmpty or a null check.
        try {
            InputStream is = context.getAssets().open(fileName +".json");
            return FileUtil.convertStreamToString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
