/*
 * Singleton HTTP proxy for account work: sign-in, sign-up, logout, account updates, follow
 * confirmation and profile lookups. Each request is a list of NameValue pairs turned into an
 * OkHttp request by getNormalRequest and sent asynchronously on the client inherited from
 * BaseProxy. Responses are parsed as JSON, and results reach the caller by setting ret, error and
 * result on a callback object before calling it; a server ret of 0 is reported to callers as ret
 * 1. Profile lookups go through EventProxy.getList with type 4 and are reread from the local Item
 * table, where profile rows carry type 0.
 */
package com.garmeren.android.httpproxy;

import android.os.Build;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.AccountCallback;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.httpproxy.callback.ProfileCallback;
import com.garmeren.android.model.Account;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Profile;
import com.garmeren.android.model.Relation;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state of its own; every method builds a fresh parameter list and reports
 * through the callback it is given.
 */
public class UserProxy extends BaseProxy {
    private final static String TAG = "UserProxy";
    /**
     * Created lazily by getInstance and shared for the life of the process.
     */
    private static UserProxy instance = null;
    public static final String DESCRIPTION = "description";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String OLDPASSWORD = "oldpassword";
    public static final String PASSWORD = "password";
    public static final String SEX = "sex";
    public static final String POINTAMA = "pama";
    public static final String CASHPOINTAMA = "cpama";
    public static final String ROLE = "roleflag";
    public static final String PHONECODE = "phonecode";
    public static final String PHONESTR = "phonestr";

    /**
     * Synchronized so that two threads calling this for the first time at once still end up
     * sharing one instance.
     */
    synchronized public static UserProxy getInstance() {
        if (instance == null) {
            instance = new UserProxy();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the proxy.
     */
    private UserProxy() {
        super();
    }

    public Call login(final String email, final String password, final String firstName, final String lastName, String fbid, final String hosturl, String email2, String existingUnionID, final LoginCallback loginCallback) {
        // Stored cookies are cleared before the SignIn request is built, so the sign-in does not
        // go out alongside an earlier session's cookies.
        clearCookie();
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "SignIn"));
        params.add(new NameValue("email", email));
        params.add(new NameValue("password", password));
        // Model and SDK level are joined with a dash; for example, model "X1" on SDK 30 gives
        // "X1-30".
        params.add(new NameValue("devicename", android.os.Build.MODEL + "-" + android.os.Build.VERSION.SDK_INT));
        params.add(new NameValue("firstname", firstName));
        params.add(new NameValue("lastname", lastName));
        params.add(new NameValue("fbid", fbid));
        params.add(new NameValue("hosturl", hosturl));
        params.add(new NameValue("email2", email2));
        params.add(new NameValue("phonetype", "65"));
        params.add(new NameValue("app", AppConfiguration.get().APP));
        params.add(new NameValue("timestamp", AppConfiguration.get().timestamp));
        // The union ID is sent only when it is non-null and non-empty; both null and "" leave the
        // field out of the request.
        if (!TextUtils.isEmpty(existingUnionID)) {
            params.add(new NameValue("existingUnionID", existingUnionID));
        }
        Request request = getNormalRequest(0, params);

        Call call = client.newCall(request);
        // enqueue returns at once, and OkHttp runs onFailure or onResponse on its own worker
        // thread, so loginCallback is never invoked on the calling thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                loginCallback.ret = 0;
                loginCallback.error = "network error";
                loginCallback.callback(null, null, null, null, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String json = body.string();
                loginCallback.result = json;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // When the reply has no "ret" key, the code stays at -1 and the reply falls
                    // through to the generic error branch; a missing "error" key instead throws
                    // and lands in the catch block.
                    int returnCode = -1;
                    if (jsonObject.has("ret")) {
                        returnCode = jsonObject.getInt("ret");
                    }
                    String error = jsonObject.getString("error");
                    // The server signals success with 0, while callers test for 1, so success is
                    // rewritten before anything else is set.
                    if (returnCode == 0) {
                        loginCallback.ret = 1;

                        // The group ID is written to AppConfiguration and persisted before the
                        // profile is parsed, so it is kept even if parsing fails later.
                        int groupID = jsonObject.getInt("gid");
                        AppConfiguration.get().GID = groupID;
                        AppConfiguration.save();

                        String userRaw = jsonObject.get("profile").toString();
                        String eventRaw = jsonObject.get("profile2").toString();

                        // Every stored user is unmarked as current before the new user is marked.
                        // getHostUser needs both isself and iscurrent to be 1, so it finds nobody
                        // until the new user is saved; no save happens in this method.
                        new Update(User.class).set("iscurrent=?", 0).execute();

                        User user = User.parseObject(userRaw);
                        Event event = new Gson().fromJson(eventRaw, Event.class);
                        // The Password the server sent, or "" if it sent none, is captured as the
                        // old password before the field is overwritten with the typed one. Both
                        // values reach the callback.
                        String oldPassword = "";
                        if (user.Password != null) {
                            oldPassword = user.Password;
                        }
                        user.Password = password;
                        user.isSelf = 1;
                        user.isCurrent = 1;

                        loginCallback.callback(event, user, firstName, lastName, hosturl, oldPassword);
                    } else if (returnCode == 10) {
                        loginCallback.ret = returnCode;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null, null, null);
                    } else {
                        loginCallback.ret = returnCode;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null, null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginCallback.callback(null, null, null, null, null, null);
                } finally {
                    body.close();
                }
            }
        });

        return call;
    }

    /**
     * Sends only the email field through updateProfile. On success the in-memory host gets the new
     * email as its UserID and is passed back; otherwise the callback receives nulls. Its ret and
     * error are not copied over.
     */
    public Call updateAccountEmail(final String email, final User host, final LoginCallback loginCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("email", email));
        return updateProfile(params, new BaseCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    host.UserID = email;
                    loginCallback.callback(null, host, null, null, null, null);
                } else {
                    loginCallback.callback(null, null, null, null, null, null);
                }
            }
        });
    }

    /**
     * Follows the same flow as login but with action SignUp, adding channel, pin and nickname and
     * omitting hosturl, timestamp and the union ID. On success the names come from the parsed
     * user, and the typed password is passed as the last argument.
     */
    public Call regitster(final String email, final String password, final String firstName, final String lastName, String nickname, String lang, String pin, String channel, String email2, String fbid, final LoginCallback loginCallback) {
        clearCookie();
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "SignUp"));
        params.add(new NameValue("email", email));
        params.add(new NameValue("password", password));
        params.add(new NameValue("devicename", android.os.Build.MODEL + "-" + android.os.Build.VERSION.SDK_INT));
        params.add(new NameValue("channel", channel));
        params.add(new NameValue("firstname", firstName));
        params.add(new NameValue("lastname", lastName));
        params.add(new NameValue("pin", pin));
        params.add(new NameValue("nickname", nickname));
        params.add(new NameValue("phonetype", "65"));
        params.add(new NameValue("fbid", fbid));
        params.add(new NameValue("email2", email2));
        params.add(new NameValue("app", AppConfiguration.get().APP));
        Request request = getNormalRequest(0, params);

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                loginCallback.ret = 0;
                loginCallback.error = "network error";
                loginCallback.callback(null, null, null, null, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String json = body.string();
                loginCallback.result = json;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Unlike login, "ret" is read without a has check, so a reply without it goes
                    // straight to the catch block.
                    int returnCode = jsonObject.getInt("ret");
                    String error = jsonObject.getString("error");
                    if (returnCode == 0) {
                        loginCallback.ret = 1;

                        int groupID = jsonObject.getInt("gid");
                        AppConfiguration.get().GID = groupID;
                        AppConfiguration.save();

                        String userRaw = jsonObject.get("profile").toString();
                        String eventRaw = jsonObject.get("profile2").toString();

                        new Update(User.class).set("iscurrent=?", 0).execute();

                        User user = User.parseObject(userRaw);
                        Event event = new Gson().fromJson(eventRaw, Event.class);
                        user.Password = password;
                        user.isSelf = 1;
                        user.isCurrent = 1;
                        loginCallback.callback(event, user, user.FirstName, user.LastName, null, password);
                    } else if (returnCode == 10) {
                        // For code 10 the reply must carry "pin"; if it is absent, getString
                        // throws and the catch block reports nulls without setting ret.
                        loginCallback.pin = jsonObject.getString("pin");
                        loginCallback.ret = returnCode;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null, null, null);
                    } else {
                        loginCallback.ret = returnCode;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null, null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginCallback.callback(null, null, null, null, null, null);
                } finally {
                    body.close();
                }
            }
        });

        return call;
    }

    /**
     * Rebuilds the exact parameter list of a getprofileinfo request so that getCacheKey yields the
     * same key that request was cached under. Only the matching Cache row is deleted; Item and
     * Relation rows are left as they are.
     */
    public void removeProfileCache(Long pid) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getprofileinfo"));
        params.add(new NameValue("accountid", pid));
        String key = getCacheKey(params);
        new Delete().from(Cache.class).where("key=?", key).execute();
    }

    public Event getLocalProfile(Long pid) {
        // Type 0 is the type parseEvent gives to profile items. The row's JSON content is decoded
        // as an Event, and null is returned when no row matches.
        Item item = new Select().from(Item.class).where("id=? and type=?", pid, 0).executeSingle();
        if (item != null) {
            return gson.fromJson(item.content, Event.class);
        }
        return null;
    }

    /**
     * Uses expire false, leaving EventProxy free to answer from its cache.
     */
    public Call getProfile(Long pid, EventCallback eventCallback) {
        return getProfile(pid, false, eventCallback);
    }

    /**
     * Reloads the host profile from the server, so the cached copy holds the new balance.
     */
    public Call refresh() {
        // The cast is needed because a bare null matches the EventCallback, AccountCallback and
        // ProfileCallback overloads alike. With no callback, the only effect is the reload done by
        // getList.
        return getProfile(AppConfiguration.get().ACCOUNT_ID, true, (EventCallback) null);
    }

    /**
     * Sends the search text as the getList key with type 4. The inner callback copies ret, error
     * and result onto the caller's callback before passing the list on; with a null callback the
     * request still runs and the result is dropped.
     */
    public Call searchProfiles(final String key, final boolean expire, final EventCallback eventCallback) {
        return EventProxy.getInstance().getList(key, 4, expire, new EventCallback() {
            @Override
            public void callback(List<Event> data) {
                if (eventCallback != null) {
                    eventCallback.ret = ret;
                    eventCallback.error = error;
                    eventCallback.result = result;
                    eventCallback.callback(data);
                }
            }
        });
    }

    public Call getProfile(Long pid, final boolean expire, final EventCallback eventCallback) {
        // A null pid becomes an empty key rather than the text "null".
        String key = "";
        if (pid != null) {
            key = pid.toString();
        }
        return EventProxy.getInstance().getList(key, 4, expire, new EventCallback() {
            @Override
            public void callback(List<Event> data) {
                if (eventCallback != null) {
                    eventCallback.ret = ret;
                    eventCallback.error = error;
                    eventCallback.result = result;
                    Event event = null;
                    // Only the first event of the list is used; an empty or null list gives a null
                    // event with the status fields still copied.
                    if (data != null && data.size() > 0) {
                        event = data.get(0);
                        // The IDs are compared as long values, because == on two Long objects
                        // compares references. Configuration is saved only when the returned
                        // profile is the configured PROFILE_ID, and only when a callback was
                        // given, so refresh with a null callback never reaches this save.
                        if (AppConfiguration.get().PROFILE_ID != null && AppConfiguration.get().PROFILE_ID.longValue() == event.ID.longValue()) {
                            AppConfiguration.save();
                        }
                    }
                    eventCallback.callback(event);
                }
            }
        });
    }


    /**
     * Reuses the EventCallback overload, then rereads the profile from the local Item table as an
     * Account rather than using the received Event. The account is null when the event is null or
     * no type-0 row with its ID exists; accountCallback must not be null.
     */
    public Call getProfile(Long pid, final boolean expire, final AccountCallback accountCallback) {
        return getProfile(pid, expire, new EventCallback() {
            @Override
            public void callback(Event event) {
                accountCallback.ret = ret;
                accountCallback.error = error;
                accountCallback.result = result;
                accountCallback.callback(event == null ? null : getLocalProfile(event.ID, Account.class));
            }
        });
    }

    /**
     * Behaves like the AccountCallback overload but decodes the stored row as a Profile.
     */
    public Call getProfile(Long pid, final boolean expire, final ProfileCallback profileCallback) {
        return getProfile(pid, expire, new EventCallback() {
            @Override
            public void callback(Event event) {
                profileCallback.ret = ret;
                profileCallback.error = error;
                profileCallback.result = result;
                profileCallback.callback(event == null ? null : getLocalProfile(event.ID, Profile.class));
            }
        });
    }

    /**
     * Same lookup as the public getLocalProfile, but Gson decodes the stored JSON into the
     * requested subclass, so fields the subclass declares are filled.
     */
    private <T extends Event> T getLocalProfile(Long pid, Class<T> type) {
        Item item = new Select().from(Item.class).where("id=? and type=?", pid, 0).executeSingle();
        if (item != null) {
            return gson.fromJson(item.content, type);
        }
        return null;
    }

    /**
     * Passes the whole ids string as the getList key and forwards the list unchanged, with status
     * fields copied first; a null callback drops the result.
     */
    public Call getProfiles(String ids, final boolean expire, final EventCallback eventCallback) {
        return EventProxy.getInstance().getList(ids, 4, expire, new EventCallback() {
            @Override
            public void callback(List<Event> data) {
                if (eventCallback != null) {
                    eventCallback.ret = ret;
                    eventCallback.error = error;
                    eventCallback.result = result;
                    eventCallback.callback(data);
                }
            }
        });
    }

    /**
     * Stores the first object of the "location" array as a type-0 Item linked to a Cache row under
     * key. A missing "location" yields an Event whose ID is -99; malformed JSON or an empty array
     * returns null.
     */
    private Event parseEvent(String key, Cache cache, Response response) throws IOException {
        ResponseBody body = response.body();
        String json = body.string();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("location")) {
                JSONArray array = jsonObject.getJSONArray("location");
                JSONObject obj = array.getJSONObject(0);
                //save to cache and related item
                if (cache == null) {
                    cache = new Cache();
                    cache.key = key;
                } else {
                    new Delete().from(Relation.class).where("cacheid=?", cache.getDbId()).execute();
                }
                cache.createTime = System.currentTimeMillis();
                cache.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                // The cache must be saved before the relation is built, because relation.cacheId
                // reads its database ID; a new Cache has none until saved.
                cache.save();

                Item item = new Item();
                item.id = obj.getLong("ID");
                item.content = obj.toString();
                item.createTime = System.currentTimeMillis();
                item.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                item.type = 0;
                // The item is saved through DaoCore before relation.itemId reads its database ID,
                // for the same reason.
                DaoCore.saveItem(item);

                Relation relation = new Relation();
                relation.itemId = item.getDbId();
                relation.cacheId = cache.getDbId();
                relation.save();

                // The Event is decoded from the same JSON text that was stored, so the returned
                // value and the cached copy match.
                return gson.fromJson(obj.toString(), Event.class);
            } else {
                Event event = new Event();
                event.ID = -99L;
                return event;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            body.close();
        }

        return null;
    }

    /**
     * Returns the one user that is both self and current, or null when none is; for example, after
     * login resets iscurrent and before the caller saves the new user.
     */
    public User getHostUser() {
        return new Select().from(User.class)
                .where("isself=? and iscurrent=?", 1, 1)
                .executeSingle();
    }

    /**
     * True only when all three hold: the host was created less than one day ago, its FBID is
     * exactly "0", and the configured EXPIRED_TIME is already in the past. For example, a host
     * created two hours ago with FBID "0" and a past EXPIRED_TIME gives true; any other FBID gives
     * false. A host user must exist.
     */
    public boolean isHostFresh() {
        User user = getHostUser();
        long now = System.currentTimeMillis();
        return now - user.CreateTime < Constant.TIME_ONE_DAY * 1 && "0".equals(user.FBID) && AppConfiguration.get().EXPIRED_TIME < System.currentTimeMillis();
    }

    /**
     * Sends the event ID with confirm as the text "yes" or "no".
     */
    public Call confirmFollow(Long eventId, boolean confirm, final BaseCallback followCallback) {
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "confirmFollow"));
        params.add(new NameValue("id", eventId));
        params.add(new NameValue("confirm", confirm ? "yes" : "no"));

        Request request = getNormalRequest(0, params);

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                followCallback.ret = 0;
                followCallback.error = "network error";
                followCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String json = body.string();
                followCallback.result = json;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Here "ret" is read as a boolean: true or "true" means success. A numeric ret
                    // throws JSONException and is reported as "Data error", the same as false.
                    if (jsonObject.has("ret") && jsonObject.getBoolean("ret")) {
                        followCallback.ret = 1;
                        followCallback.callback();
                    } else {
                        followCallback.ret = 0;
                        followCallback.error = "Data error";
                        followCallback.callback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    followCallback.ret = 0;
                    followCallback.error = "Data error";
                    followCallback.callback();
                } finally {
                    body.close();
                }
            }
        });

        return call;
    }

    /**
     * Sends the logout flag and app name; type is passed through as given.
     */
    public Call logout(int type, final BaseCallback logoutCallback) {
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "Logout"));
        params.add(new NameValue("flag", type));
        params.add(new NameValue("app", AppConfiguration.get().APP));

        Request request = getNormalRequest(0, params);

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logoutCallback.ret = 0;
                logoutCallback.error = "network error";
                logoutCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String json = body.string();
                logoutCallback.result = json;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // getString on Android's JSONObject coerces numbers to text, so both 0 and "0"
                    // count as success; any other value reports "Data error".
                    if (jsonObject.has("ret") && "0".equals(jsonObject.getString("ret"))) {
                        logoutCallback.ret = 1;
                        logoutCallback.callback();
                    } else {
                        logoutCallback.ret = 0;
                        logoutCallback.error = "Data error";
                        logoutCallback.callback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logoutCallback.ret = 0;
                    logoutCallback.error = "Data error";
                    logoutCallback.callback();
                } finally {
                    body.close();
                }
            }
        });

        return call;
    }

    /**
     * Wraps the four name and password fields into a list for the general updateProfile overload.
     */
    public Call updateProfile(String firstName, String lastName, String oldPassword, String password, final BaseCallback baseCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("firstname", firstName));
        params.add(new NameValue("lastname", lastName));
        params.add(new NameValue("oldpassword", oldPassword));
        params.add(new NameValue("password", password));

        return updateProfile(params, baseCallback);
    }

    /**
     * Appends the action to the caller's list, so the list passed in is changed and should not be
     * reused. A null callback still sends the request, but the response is then ignored.
     */
    public Call updateProfile(List<NameValue> params, final BaseCallback baseCallback) {

        params.add(new NameValue("action", "updateaccount"));

        Request request = getNormalRequest(0, params);

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (baseCallback != null) {
                    baseCallback.ret = 0;
                    baseCallback.error = "network error";
                    baseCallback.callback();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (baseCallback == null) {
                    return;
                }
                ResponseBody body = response.body();
                String result = body.string();
                baseCallback.result = result;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // On success the stored host user's first and last names are overwritten from
                    // the response's profile and saved. This applies even to an email-only update,
                    // so the reply must always carry "profile" with both names.
                    if (jsonObject.has("ret") && jsonObject.getInt("ret") == 0) {
                        User user = getHostUser();
                        JSONObject profile = jsonObject.getJSONObject("profile");
                        user.FirstName = profile.getString("FirstName");
                        user.LastName = profile.getString("LastName");
                        user.save();

                        baseCallback.ret = 1;
                    } else {
                        baseCallback.ret = 0;
                        // Server errors without an "error" key are reported as "Unknown error", so
                        // callers never receive an empty error for ret 0.
                        if (jsonObject.has("error")) {
                            baseCallback.error = jsonObject.getString("error");
                        } else {
                            baseCallback.error = "Unknown error";
                        }
                    }
                } catch (JSONException e) {
                    baseCallback.ret = 0;
                    baseCallback.error = "Data error";
                    e.printStackTrace();
                } finally {
                    body.close();
                }
                // The callback is called once, after the body is closed, on every path that reads
                // the response: success, server error and malformed JSON.
                baseCallback.callback();
            }
        });
        return call;
    }
}
