/*
 * Each public method packs its arguments into one POST through post(), signed when a private key
 * is given. A small adapter (state, id, list, command or an inline Answer) turns the JSON answer
 * into a typed callback. List calls may keep the raw result array in PersistStorage under the md5
 * of a parameter key; cachedList serves that copy while it is young, and the local readers read it
 * at once. Private keys parse from hex or WIF, public keys take the EOS checksum form, and
 * signatures use low-s ECDSA.
 */
package com.garmeren.android.eos.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.GroupChatMessage;
import com.garmeren.android.eos.bean.Key;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.InviteStateCallback;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.KeyChainCallback;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the chain backend. Request format, the same for every call:
 *   POST <protocol><domain>/api/chain   Content-Type: application/json
 *   body    {"action": "<method name>", <the method's parameters by name>, "time": <ms>}; the room
 *           message lists use get_ChatMessageList, get_ChatGroupMessageList, get_ChatBotMessageList
 *   headers X-Chain-Key: EOS public key, X-Chain-Signature: hex r||s (32+32 bytes, low s) of a
 *           secp256k1 ECDSA signature over SHA-256 of the body bytes; both only when the caller
 *           passes a private key (WIF "5...", or 64 hex digits).
 *   domain  the chainDbDomain a caller passes, else chainDomain, else cybchainapiDomain.
 * Answer: {"success": bool, "id": "...", "info": "...", "type": int, "result": ...} where result
 * is a list of Chat objects (gson field names) for list calls, the group object for getGroupInfo,
 * the invite for getGroupInvites, a list of names for getKeyAccounts, {"publicKey","privateKey"}
 * for getKey, a boolean for isLiked; "events" may carry Event objects for search calls.
 * Callbacks of network calls run on the main thread; key functions and local reads answer at once.
 */
public class ChainUtil {
    /**
     * Added after the protocol and host on every call; only the host varies between calls.
     */
    private static final String CHAIN_API = "/api/chain";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger B58 = BigInteger.valueOf(58);
    /**
     * secp256k1 from BouncyCastle. DOMAIN's order n limits private keys to 1..n-1 and sets the
     * low-s bound in signText.
     */
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    /**
     * Shared Gson that maps answer JSON onto Chat, Event, Key and the invite bean by field name.
     */
    private static final Gson gson = new Gson();
    /**
     * Main-looper handler through which deliver hands every network answer to the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared client. Connect, read and write each give up after 25 seconds, and onFailure then
     * reports a failed answer.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(25000, TimeUnit.MILLISECONDS)
            .readTimeout(25000, TimeUnit.MILLISECONDS)
            .writeTimeout(25000, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Internal link between post and the typed callbacks. json is never null (an empty object on
     * any failure), so adapters read it with opt calls and no null checks.
     */
    private interface Answer {
        void onAnswer(boolean success, JSONObject json);
    }

    /**
     * Only a top-level object or array counts: "{}" and "[1]" give true, while a bare number or
     * quoted string, null, or "" give false. Unparseable text is caught and gives false.
     */
    public static boolean isJson(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Whether accountId equals one entry of the "mList=a,b,c" member list in a call's description.
     */
    public static boolean inMemberList(String description, String accountId) {
        // The lazy group stops at the first & or at the end, so "k=1&mList=3, 5&x=2" captures "3,
        // 5". Items are trimmed and compared whole, so "5" matches and "55" does not. Text without
        // mList gives false.
        Matcher m = Pattern.compile("mList=(.*?)(&|$)").matcher(description);
        if (!m.find()) {
            return false;
        }
        for (String id : m.group(1).split(",")) {
            if (id.trim().equals(accountId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same key as BaseProxy.getCacheKey: "&name=value" pairs in order, null values left out.
     */
    public static String getCacheKey(List<NameValue> parameters) {
        StringBuilder key = new StringBuilder();
        if (parameters == null) {
            return "";
        }
        try {
            for (NameValue param : parameters) {
                // Because nulls are skipped, a call with a null parameter shares its key with one
                // that omits it.
                if (param.value == null)
                    continue;
                // Values are URL-encoded as UTF-8, so a space becomes +. Name a with value 7 and
                // name b with value null give "&a=7". Null input gives "", and any exception gives
                // null.
                key.append("&").append(param.name).append("=")
                        .append(URLEncoder.encode(param.value.toString(), "UTF-8"));
            }
            return key.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- keys ----

    public static void getPublicKey(String pvk, PublicKeyCallback callback) {
        // Runs on the caller's thread. A null, malformed or out-of-range key lands in the catch
        // and answers false with null.
        try {
            callback.callback(true, publicKey(privateKey(pvk)));
        } catch (Exception e) {
            callback.callback(false, null);
        }
    }

    public static void sign(String data, String pvk, SignChainCallback callback) {
        // Signs data the same way post signs request bodies, giving 128 hex digits; any key or
        // encoding error answers false.
        try {
            callback.callback(true, new Sign(signText(data, pvk)));
        } catch (Exception e) {
            callback.callback(false, null);
        }
    }

    /**
     * A new key pair made here, or, with fromServer, the pair the chain api hands out.
     */
    public static void getKey(boolean fromServer, final KeyChainCallback callback) {
        // Server path: the answer arrives later on the main thread, and a failed call or a missing
        // result object gives false with a null Key.
        if (fromServer) {
            post(AppConfiguration.get().cybchainapiDomain, "getKey", null, (success, json) -> {
                JSONObject result = json.optJSONObject("result");
                Key key = success && result != null ? gson.fromJson(result.toString(), Key.class) : null;
                callback.callback(key != null, key);
            });
            return;
        }
        // Draws again until d lies in 1..n-1, the same range privateKey accepts. Since n is just
        // below 2^256, the loop almost always runs once.
        SecureRandom random = new SecureRandom();
        BigInteger d;
        do {
            d = new BigInteger(256, random);
        } while (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0);
        // WIF layout: byte 0x80, the 32-byte key from to32, then the first 4 bytes of a double
        // SHA-256 over those 33 bytes. privateKey checks exactly this layout, so the key
        // round-trips.
        byte[] wif = new byte[37];
        wif[0] = (byte) 0x80;
        System.arraycopy(to32(d), 0, wif, 1, 32);
        System.arraycopy(sha256(sha256(Arrays.copyOf(wif, 33))), 0, wif, 33, 4);
        // The local path answers at once on the caller's thread.
        callback.callback(true, new Key(publicKey(d), base58(wif)));
    }

    public static void getKeyAccounts(String publicKey, final KeyAccountCallback callback) {
        // Unsigned lookup by public key on the default host.
        post(null, "getKeyAccounts", null, (success, json) -> {
            List<String> accounts = new ArrayList<>();
            JSONArray result = json.optJSONArray("result");
            // A missing result array leaves the list empty, so the callback never gets null;
            // optString turns entries that are not strings into their text.
            for (int i = 0; result != null && i < result.length(); i++) {
                accounts.add(result.optString(i));
            }
            callback.callback(success, accounts);
        }, "publicKey", publicKey);
    }

    public static void getProfile(String accountName, final ProfileChainCallback callback) {
        post(null, "getProfile", null, (success, json) -> {
            // result may be any JSON value and is passed on as its text. A missing result gives
            // false with null, even when the server reported success.
            Object result = json.opt("result");
            callback.callback(success && result != null, result == null ? null : result.toString());
        }, "accountName", accountName);
    }

    public static void getAccountID(String contract, String accountName, IDCallback callback) {
        // Goes through id(), so the answer's id, info and type reach the callback, with empty text
        // or 0 for whatever is missing.
        post(null, "getAccountID", null, id(callback), "contract", contract, "accountName", accountName);
    }

    // ---- one-to-one chat rooms ----

    public static void createChatRoom(String contract, String account, String target, String pvk, IDCallback callback) {
        // Signed with pvk when it is non-empty; the one-to-one room is named by account and
        // target.
        post(null, "createChatRoom", pvk, id(callback), "contract", contract, "account", account, "target", target);
    }

    public static void sendChatComment(String contract, String account, String target, String message, String pvk, IDCallback callback) {
        post(null, "sendChatComment", pvk, id(callback), "contract", contract, "account", account, "target", target, "message", message);
    }

    public static void getChatMessageList(String contract, String account, boolean useCache, String dbDomain, String target, String pvk,
                                          String startId, int limit, ChainListCallback callback) {
        // With useCache, each good page overwrites the room's local copy instead of merging with
        // it, so loadLocalFromChatMessage returns the last page fetched. Type 15 must match the
        // other get_ChatMessageList keys.
        String key = useCache ? roomKey("get_ChatMessageList", 15, contract, account, target) : null;
        post(dbDomain, "get_ChatMessageList", pvk, list(callback, key), "contract", contract, "account", account, "target", target,
                "startId", startId, "limit", limit);
    }

    /**
     * Reads only local storage and answers at once. contract, account and target must equal those
     * of the caching call, or a different slot is read.
     */
    public static void loadLocalFromChatMessage(String contract, String account, String target, String pvk, ChainListCallback callback) {
        loadLocalList(roomKey("get_ChatMessageList", 15, contract, account, target), callback);
    }

    /**
     * Deletes only on the server; the local room copy changes only through removeLocalRoomMessage
     * or the next cached fetch.
     */
    public static void deleteRoomMessage(String contract, String account, String target, String messageId, String pvk, StateCallback callback) {
        post(null, "deleteRoomMessage", pvk, state(callback), "contract", contract, "account", account, "target", target, "messageId", messageId);
    }

    public static void deleteRoom(String contract, String account, String target, String pvk, StateCallback callback) {
        post(null, "deleteRoom", pvk, state(callback), "contract", contract, "account", account, "target", target);
    }

    /**
     * Stores the given room list as the local copy that the loadLocalFrom... calls read; action and
     * type name the room kind (get_ChatMessageList 15, get_ChatGroupMessageList 16,
     * get_ChatBotMessageList 17).
     */
    public static void removeLocalRoomMessage(List<Chat> chats, String action, int type, String contract, String account, String room) {
        // action and type must be the pair the fetch used (for example get_ChatGroupMessageList
        // with 16), or the write lands in a slot no reader uses. The list is written with
        // gson.toJson and read back with the same Gson.
        PersistStorage storage = PersistStorage.getStorage(Util.md5(roomKey(action, type, contract, account, room)));
        storage.putString("list", gson.toJson(chats));
        storage.putLong("time", System.currentTimeMillis());
        storage.commit();
    }

    // ---- group rooms ----

    public static void createGroupChat(String contract, String account, String target, String pvk, IDCallback callback) {
        // Signed with pvk; the answer's id comes through the id adapter.
        post(null, "createGroupChat", pvk, id(callback), "contract", contract, "account", account, "target", target);
    }

    public static void createGroup(String contract, String name, String account, String pvk, boolean isPublic, String members, int type,
                                   int style, boolean secret, double lat, double lng, String cover, String description, IDCallback callback) {
        // isPublic travels under the key public. Primitive arguments are always sent, so a lat and
        // lng of 0 go out as 0 and are not left out.
        post(null, "createGroup", pvk, id(callback), "contract", contract, "name", name, "account", account, "public", isPublic,
                "members", members, "type", type, "style", style, "secret", secret, "lat", lat, "lng", lng, "cover", cover,
                "description", description);
    }

    /**
     * Also keeps the group object under gk in the "room_item" preferences, where the rooms read it.
     */
    public static void getGroupInfo(String contract, final String gk, String pvk, final ChatCallback callback) {
        post(null, "getGroupInfo", pvk, (success, json) -> {
            JSONObject result = json.optJSONObject("result");
            Chat chat = null;
            // Only a good answer with a result object is stored and mapped; otherwise chat stays
            // null and both callback forms get null.
            if (success && result != null) {
                // Stores the raw group JSON under gk, replacing any earlier copy; apply() writes
                // in the background.
                ApplicationContext.getApplication().getSharedPreferences("room_item", Context.MODE_PRIVATE).edit()
                        .putString(gk, result.toString()).apply();
                // Builds the Chat through a JsonObject whose keys are Chat's field names. For id
                // "g1", type 2, style 5 and owner "42", that gives Title "g1", Message the whole
                // object, Type 2, SubType 5 and AccountID 42.
                JsonObject item = new JsonObject();
                // Falls back to gk when the result has no id.
                item.addProperty("Title", result.optString("id", gk));
                item.addProperty("Message", result.toString());
                item.addProperty("Type", result.optInt("type"));
                item.addProperty("SubType", result.optInt("style"));
                // An owner that is not numeric leaves AccountID unset instead of failing the
                // parse.
                if (Util.isLong(result.optString("owner"))) {
                    item.addProperty("AccountID", Long.parseLong(result.optString("owner").trim()));
                }
                chat = gson.fromJson(item, Chat.class);
            }
            // Both ChatCallback forms are called in turn, the second with an empty comment list.
            callback.callback(chat);
            callback.callback(chat, new ArrayList<Comment>());
        }, "contract", contract, "gk", gk);
    }

    public static void updateGroupInfo(String contract, String account, String name, String cover, String description, int type, int style,
                                       String gk, String pvk, IDCallback callback) {
        // Every field is sent each time, so pass the current values for the ones that don't
        // change.
        post(null, "updateGroupInfo", pvk, id(callback), "contract", contract, "account", account, "name", name, "cover", cover,
                "description", description, "type", type, "style", style, "gk", gk);
    }

    public static void getGroupMembers(String contract, String dbDomain, String gk, String pvk, ChainListCallback callback) {
        // A non-empty dbDomain picks the host for this and the other dbDomain calls. Members come
        // back as Chat items with no local copy.
        post(dbDomain, "getGroupMembers", pvk, list(callback), "contract", contract, "gk", gk);
    }

    public static void RemoveGroupMember(String contract, String account, String members, String gk, String pvk, StateCallback callback) {
        post(null, "RemoveGroupMember", pvk, state(callback), "contract", contract, "account", account, "members", members, "gk", gk);
    }

    public static void transferGroupOwner(String contract, String account, String newOwner, String gk, String pvk, StateCallback callback) {
        post(null, "transferGroupOwner", pvk, state(callback), "contract", contract, "account", account, "newOwner", newOwner, "gk", gk);
    }

    public static void sendGroupChatComment(String contract, String account, String gk, int type, String message, String pvk, IDCallback callback) {
        // Plain send; the overload below adds the forward fields.
        post(null, "sendGroupChatComment", pvk, id(callback), "contract", contract, "account", account, "gk", gk, "type", type,
                "message", message);
    }

    public static void sendGroupChatComment(String contract, String account, String gk, int type, String message, String pvk, boolean forward,
                                            long originalId, long fromId, String originalItem, IDCallback callback) {
        // originalId and fromId are primitives, so they are always sent, as 0 when not used.
        post(null, "sendGroupChatComment", pvk, id(callback), "contract", contract, "account", account, "gk", gk, "type", type,
                "message", message, "forward", forward, "originalId", originalId, "fromId", fromId, "originalItem", originalItem);
    }

    public static void updateGroupComment(String contract, String account, String gk, int type, String messageId, String pvk, StateCallback callback) {
        post(null, "updateGroupComment", pvk, state(callback), "contract", contract, "account", account, "gk", gk, "type", type,
                "messageId", messageId);
    }

    public static void deleteGroupRoomMessage(String contract, String account, String gk, String messageId, String pvk, StateCallback callback) {
        post(null, "deleteGroupRoomMessage", pvk, state(callback), "contract", contract, "account", account, "gk", gk, "messageId", messageId);
    }

    public static void getGroupChatMessageList(String contract, String account, String dbDomain, boolean useCache, String gk, String pvk,
                                               String from, String to, ChainListCallback callback) {
        // Same room-copy rule as the one-to-one list, with type 16 and gk as the room; from and to
        // are passed through as given.
        String key = useCache ? roomKey("get_ChatGroupMessageList", 16, contract, account, gk) : null;
        post(dbDomain, "get_ChatGroupMessageList", pvk, list(callback, key), "contract", contract, "account", account, "gk", gk,
                "from", from, "to", to);
    }

    public static void loadLocalFromChatGroupMessage(String contract, String account, String gk, String pvk, ChainListCallback callback) {
        loadLocalList(roomKey("get_ChatGroupMessageList", 16, contract, account, gk), callback);
    }

    /**
     * Drops the local copy of the group's messages and asks the chain to clear them up to block.
     */
    public static void clearGroupChatMessage(String contract, String account, String dbDomain, String gk, String block) {
        // The local copy is removed first and at once, whatever the server later answers; only the
        // list and time entries go.
        PersistStorage.getStorage(Util.md5(roomKey("get_ChatGroupMessageList", 16, contract, account, gk)))
                .remove("list").remove("time").commit();
        // There is no Answer, so deliver drops the reply and the caller never learns the server's
        // result.
        post(dbDomain, "clearGroupChatMessage", null, null, "contract", contract, "account", account, "gk", gk, "block", block);
    }

    public static void changeGroupSilentRoom(String contract, boolean silent, String account, String members, boolean add, String gk,
                                             String pvk, IDCallback callback) {
        // silent and add travel as JSON booleans, and members as one string.
        post(null, "changeGroupSilentRoom", pvk, id(callback), "contract", contract, "silent", silent, "account", account,
                "members", members, "add", add, "gk", gk);
    }

    public static void changeGroupliveMeetingRoom(String contract, String account, String url, String message, String gk, String pvk,
                                                  IDCallback callback) {
        post(null, "changeGroupliveMeetingRoom", pvk, id(callback), "contract", contract, "account", account, "url", url,
                "message", message, "gk", gk);
    }

    public static void changeGroupLiveUrlRoom(String contract, String account, String url, String message, String gk, String pvk,
                                              IDCallback callback) {
        post(null, "changeGroupLiveUrlRoom", pvk, id(callback), "contract", contract, "account", account, "url", url,
                "message", message, "gk", gk);
    }

    public static void changeGroupLiveClassRoom(String contract, String account, String streamers, String gk, String pvk, IDCallback callback) {
        // streamers is sent as one string, as given.
        post(null, "changeGroupLiveClassRoom", pvk, id(callback), "contract", contract, "account", account, "streamers", streamers, "gk", gk);
    }

    public static void getGroupInvites(String contract, long account, String gk, String pvk, final InviteStateCallback callback) {
        // A good answer without a result object still reports false; the bean's fields come from
        // the result by Gson field name.
        post(null, "getGroupInvites", pvk, (success, json) -> {
            JSONObject result = json.optJSONObject("result");
            callback.callback(success && result != null,
                    result == null ? null : gson.fromJson(result.toString(), GroupChatMessage.ResultBean.class));
        }, "contract", contract, "account", account, "gk", gk);
    }

    public static void acceptGroupInviteAccept(String contract, String account, String gk, String pvk, StateCallback callback) {
        // Accept and reject differ only in the action name, and both report through state.
        post(null, "acceptGroupInviteAccept", pvk, state(callback), "contract", contract, "account", account, "gk", gk);
    }

    public static void acceptGroupInviteReject(String contract, String account, String gk, String pvk, StateCallback callback) {
        post(null, "acceptGroupInviteReject", pvk, state(callback), "contract", contract, "account", account, "gk", gk);
    }

    public static void GroupJoinApplicationApi(String contract, String account, String gk, String pvk, StateCallback callback) {
        post(null, "GroupJoinApplicationApi", pvk, state(callback), "contract", contract, "account", account, "gk", gk);
    }

    public static void getGroupApplicationList(String contract, String dbDomain, String gk, String pvk, ChainListCallback callback) {
        // A list call with no local copy; applicants arrive as Chat items.
        post(dbDomain, "getGroupApplicationList", pvk, list(callback), "contract", contract, "gk", gk);
    }

    public static void AcceptGroupApplicationApi(String contract, String account, String applicant, String gk, String pvk, StateCallback callback) {
        post(null, "AcceptGroupApplicationApi", pvk, state(callback), "contract", contract, "account", account, "applicant", applicant, "gk", gk);
    }

    public static void RejectGroupApplicationApi(String contract, String account, String applicant, String gk, String pvk, StateCallback callback) {
        post(null, "RejectGroupApplicationApi", pvk, state(callback), "contract", contract, "account", account, "applicant", applicant, "gk", gk);
    }

    public static void searchGroupByKeyword(String contract, long account, String dbDomain, String pvk, double radius, String keyword,
                                            ChainListCallback callback) {
        // account is a long here, so it goes out as a JSON number, unlike the string accounts of
        // most calls.
        post(dbDomain, "searchGroupByKeyword", pvk, list(callback), "contract", contract, "account", account, "radius", radius,
                "keyword", keyword);
    }

    public static void getGroupItemComments(String contract, String fid, String cid, boolean force, String cacheSeconds, int limit,
                                            ChainListCallback callback) {
        // No pvk, so the request is unsigned. The cache key spans action, contract, fid, cid and
        // limit, so a different limit is cached apart.
        cachedList(null, "getGroupItemComments", null, force, cacheSeconds, null, callback, "contract", contract, "fid", fid, "cid", cid,
                "limit", limit);
    }

    public static void sendGroupItemComment(String contract, String fid, String cid, String account, String message, String pvk,
                                            StateCallback callback) {
        post(null, "sendGroupItemComment", pvk, state(callback), "contract", contract, "fid", fid, "cid", cid, "account", account,
                "message", message);
    }

    public static void deleteGroupComment(String contract, String account, String fid, String cid, String messageId, String pvk,
                                          StateCallback callback) {
        post(null, "deleteGroupComment", pvk, state(callback), "contract", contract, "account", account, "fid", fid, "cid", cid,
                "messageId", messageId);
    }

    // ---- bot rooms ----

    public static void createBot(String contract, String account, String pvk, String name, int style, int type, String description,
                                 String cover, double lat, double lng, IDCallback callback) {
        post(null, "createBot", pvk, id(callback), "contract", contract, "account", account, "name", name, "style", style, "type", type,
                "description", description, "cover", cover, "lat", lat, "lng", lng);
    }

    /**
     * Also keeps the bot object under botId in the "bot_item" preferences, where the bot screens read it.
     */
    public static void getBotItemApi(String contract, String dbDomain, String account, final String botId, String pvk, final ChainListCallback callback) {
        // Wraps the caller's callback in a second ChainListCallback. It first stores the first
        // item's Message under botId, but only for a good, non-empty answer; a failure still
        // reaches the caller with an empty list.
        post(dbDomain, "getBotItemApi", pvk, list((success, chats) -> {
            if (success && chats.size() > 0) {
                ApplicationContext.getApplication().getSharedPreferences("bot_item", Context.MODE_PRIVATE).edit()
                        .putString(botId, chats.get(0).Message).apply();
            }
            callback.callback(success, chats);
        }), "contract", contract, "account", account, "botId", botId);
    }

    public static void getBotMembers(String contract, String dbDomain, String botId, String pvk, ChainListCallback callback) {
        post(dbDomain, "getBotMembers", pvk, list(callback), "contract", contract, "botId", botId);
    }

    public static void BotJoinApi(String contract, String account, String botId, String pvk, StateCallback callback) {
        // Join and leave take only account and botId, and report through state.
        post(null, "BotJoinApi", pvk, state(callback), "contract", contract, "account", account, "botId", botId);
    }

    public static void leaveBotChatRoom(String contract, String account, String botId, String pvk, StateCallback callback) {
        post(null, "leaveBotChatRoom", pvk, state(callback), "contract", contract, "account", account, "botId", botId);
    }

    public static void addBotStaff(String contract, String account, String member, String botId, String pvk, StateCallback callback) {
        // Adding and removing staff share one shape; member is the account acted on.
        post(null, "addBotStaff", pvk, state(callback), "contract", contract, "account", account, "member", member, "botId", botId);
    }

    public static void removeBotStaff(String contract, String account, String member, String botId, String pvk, StateCallback callback) {
        post(null, "removeBotStaff", pvk, state(callback), "contract", contract, "account", account, "member", member, "botId", botId);
    }

    public static void transferBotOwner(String contract, String account, String newOwner, String botId, String pvk, StateCallback callback) {
        post(null, "transferBotOwner", pvk, state(callback), "contract", contract, "account", account, "newOwner", newOwner, "botId", botId);
    }

    public static void editBotChatRoom(String contract, String name, String account, String botId, String pvk, IDCallback callback) {
        post(null, "editBotChatRoom", pvk, id(callback), "contract", contract, "name", name, "account", account, "botId", botId);
    }

    public static void updatebotRoomRecommend(String contract, String account, String botId, boolean recommend, String pvk, IDCallback callback) {
        // recommend is sent as a JSON boolean.
        post(null, "updatebotRoomRecommend", pvk, id(callback), "contract", contract, "account", account, "botId", botId,
                "recommend", recommend);
    }

    public static void changeBotLocationInfo(String contract, String account, double lat, double lng, String botId, String pvk,
                                             IDCallback callback) {
        post(null, "changeBotLocationInfo", pvk, id(callback), "contract", contract, "account", account, "lat", lat, "lng", lng,
                "botId", botId);
    }

    public static void changebotliveUrlRoom(String contract, String account, String url, String message, String botId, String pvk,
                                            IDCallback callback) {
        post(null, "changebotliveUrlRoom", pvk, id(callback), "contract", contract, "account", account, "url", url, "message", message,
                "botId", botId);
    }

    public static void sendBotChatComment(String contract, String account, String botId, int type, String message, String pvk,
                                          String hostId, boolean isHost, IDCallback callback) {
        // Host variant: hostId and isHost go in the body. The overload below sends forward ids
        // instead.
        post(null, "sendBotChatComment", pvk, id(callback), "contract", contract, "account", account, "botId", botId, "type", type,
                "message", message, "hostId", hostId, "isHost", isHost);
    }

    public static void sendBotChatComment(String contract, String account, String botId, String message, String pvk, Long fromId,
                                          Long originalId, String address, IDCallback callback) {
        // fromId and originalId are boxed, so a null is sent as JSON null and not as 0.
        post(null, "sendBotChatComment", pvk, id(callback), "contract", contract, "account", account, "botId", botId,
                "message", message, "fromId", fromId, "originalId", originalId, "address", address);
    }

    public static void sendBotLiveComment(String contract, String account, String botId, String message, String pvk, IDCallback callback) {
        post(null, "sendBotLiveComment", pvk, id(callback), "contract", contract, "account", account, "botId", botId, "message", message);
    }

    public static void deleteBotRoomMessage(String contract, String account, String botId, String messageId, String pvk, StateCallback callback) {
        post(null, "deleteBotRoomMessage", pvk, state(callback), "contract", contract, "account", account, "botId", botId,
                "messageId", messageId);
    }

    public static void getBotChatMessageList(String contract, String account, String dbDomain, String botId, String pvk, int limit,
                                             boolean useCache, ChainListCallback callback) {
        // Type 17 with botId forms the room key that loadLocalFromBotMessage reads.
        String key = useCache ? roomKey("get_ChatBotMessageList", 17, contract, account, botId) : null;
        post(dbDomain, "get_ChatBotMessageList", pvk, list(callback, key), "contract", contract, "account", account, "botId", botId,
                "limit", limit);
    }

    public static void loadLocalFromBotMessage(String contract, String account, String botId, String pvk, ChainListCallback callback) {
        loadLocalList(roomKey("get_ChatBotMessageList", 17, contract, account, botId), callback);
    }

    public static void searchBotByKeyword(String contract, long account, String dbDomain, String pvk, double radius, String keyword,
                                          ChainListCallback callback) {
        // account is a long, sent as a number, as in searchGroupByKeyword.
        post(dbDomain, "searchBotByKeyword", pvk, list(callback), "contract", contract, "account", account, "radius", radius,
                "keyword", keyword);
    }

    public static void getBotsByNearby(String contract, String account, String pvk, double lat, double lng, double radius,
                                       ChainListCallback callback) {
        // Always goes to the default chain host; there is no dbDomain parameter.
        post(null, "getBotsByNearby", pvk, list(callback), "contract", contract, "account", account, "lat", lat, "lng", lng,
                "radius", radius);
    }

    public static void getBotItemComments(String contract, String fid, String cid, boolean force, String cacheSeconds, int limit,
                                          ChainListCallback callback) {
        // Same cache rule as getGroupItemComments, under its own action name.
        cachedList(null, "getBotItemComments", null, force, cacheSeconds, null, callback, "contract", contract, "fid", fid, "cid", cid,
                "limit", limit);
    }

    public static void sendBotItemComment(String contract, String fid, String cid, String account, String message, String pvk,
                                          StateCallback callback) {
        post(null, "sendBotItemComment", pvk, state(callback), "contract", contract, "fid", fid, "cid", cid, "account", account,
                "message", message);
    }

    public static void deleteBotComment(String contract, String account, String fid, String cid, String messageId, String pvk,
                                        StateCallback callback) {
        post(null, "deleteBotComment", pvk, state(callback), "contract", contract, "account", account, "fid", fid, "cid", cid,
                "messageId", messageId);
    }

    // ---- stories, comments, posts ----

    /**
     * The list of a chain section. A call without force is answered from the local copy while it
     * is younger than cacheSeconds; the last list loaded for an account is what searchLocalStory
     * reads.
     */
    public static void getList(long accountId, long viewedUserId, boolean botHost, String accountName, Long eventId, String eventAccountId,
                               String accounts, String pvk, String contract, int startUp, double radius, int rank, String style,
                               boolean force, String cacheSeconds, String bound, int limit, ChainListCallback callback) {
        // Every good answer is written twice: under the full parameter key that cachedList reads,
        // and under a per-account key that searchLocalStory reads. A null eventId is sent as JSON
        // null and left out of the cache key.
        cachedList(null, "getList", pvk, force, cacheSeconds, localKey("getList", String.valueOf(accountId)), callback,
                "accountId", accountId, "viewedUserId", viewedUserId, "botHost", botHost, "accountName", accountName, "eventId", eventId,
                "eventAccountId", eventAccountId, "accounts", accounts, "contract", contract, "startUp", startUp, "radius", radius,
                "rank", rank, "style", style, "bound", bound, "limit", limit);
    }

    public static void searchLocalStory(String account, CommandCallback callback) {
        // Reads the per-account copy with no age check and reports success. Nothing stored gives
        // ret 1 with no chats, and a stored list Gson can't read gives ret 0. account must be the
        // decimal form getList used, for example "42" for accountId 42.
        fill(callback, true, PersistStorage.getStorage(Util.md5(localKey("getList", account))).getString("list", null), null);
    }

    public static void getMeZodic(String contract, String accountName, String filter, String pvk, boolean force, String cacheSeconds,
                                  int limit, double bound, ChainListCallback callback) {
        // Same two-key write as getList, with accountName as the per-account part.
        cachedList(null, "getMeZodic", pvk, force, cacheSeconds, localKey("getMeZodic", accountName), callback, "contract", contract,
                "accountName", accountName, "filter", filter, "limit", limit, "bound", bound);
    }

    public static void searchlocalConstellation(String accountName, CommandCallback callback) {
        // Reads, at once, what the last getMeZodic for accountName stored.
        fill(callback, true, PersistStorage.getStorage(Util.md5(localKey("getMeZodic", accountName))).getString("list", null), null);
    }

    public static void claimConstellation(String accountName, String contract, String pvk, int symbol, boolean claim, StateCallback callback) {
        // symbol is an int and claim a boolean; the call is signed with pvk.
        post(null, "claimConstellation", pvk, state(callback), "contract", contract, "accountName", accountName, "symbol", symbol,
                "claim", claim);
    }

    public static void getContacts(long account, String contract, int rank, double radius, boolean force, String cacheSeconds,
                                   ChainListCallback callback) {
        // Unsigned, with no per-account copy. rank and radius are part of the cache key, so each
        // combination is cached apart.
        cachedList(null, "getContacts", null, force, cacheSeconds, null, callback, "contract", contract, "account", account, "rank", rank,
                "radius", radius);
    }

    public static void sendStory(String contract, String account, String story, String media, String pvk, StateCallback callback) {
        post(null, "sendStory", pvk, state(callback), "contract", contract, "account", account, "story", story, "media", media);
    }

    public static void deleteStory(String contract, String account, String storyId, String pvk, StateCallback callback) {
        post(null, "deleteStory", pvk, state(callback), "contract", contract, "account", account, "storyId", storyId);
    }

    public static void getStoryItem(String contract, String storyId, String pvk, ChainListCallback callback) {
        // A single story still comes back through the list adapter, with no local copy.
        post(null, "getStoryItem", pvk, list(callback), "contract", contract, "storyId", storyId);
    }

    public static void getComments(String contract, String id, boolean force, String cacheSeconds, int limit, ChainListCallback callback) {
        // The cache key is action, contract, id and limit; the call is unsigned.
        cachedList(null, "getComments", null, force, cacheSeconds, null, callback, "contract", contract, "id", id, "limit", limit);
    }

    public static void sendComment(String contract, String parentId, String cid, String account, String content, String extra, String pvk,
                                   StateCallback callback) {
        post(null, "sendComment", pvk, state(callback), "contract", contract, "parentId", parentId, "cid", cid, "account", account,
                "content", content, "extra", extra);
    }

    public static void getPostsbyLocation(String contract, String method, String pvk, boolean force, String cacheSeconds, double lat,
                                          double lng, double radius, ChainListCallback callback) {
        // method becomes the action and part of the cache key, so two methods with the same
        // location never share a copy.
        cachedList(null, method, pvk, force, cacheSeconds, null, callback, "contract", contract, "lat", lat, "lng", lng, "radius", radius);
    }

    public static void getAdsbyLocation(String contract, String method, String pvk, boolean force, String cacheSeconds, double lat,
                                        double lng, double radius, ChainListCallback callback) {
        // Same request path as getPostsbyLocation; only the caller's method names the action.
        cachedList(null, method, pvk, force, cacheSeconds, null, callback, "contract", contract, "lat", lat, "lng", lng, "radius", radius);
    }

    public static void getPromoPosts(String contract, String areaCode, String promoId, String pvk, boolean force, String cacheSeconds,
                                     ChainListCallback callback) {
        // areaCode and promoId are part of the cache key.
        cachedList(null, "getPromoPosts", pvk, force, cacheSeconds, null, callback, "contract", contract, "areaCode", areaCode,
                "promoId", promoId);
    }

    public static void favoriteAds(String contract, String pvk, String accountName, Long itemId, StateCallback callback) {
        // itemId is boxed; a null id is sent as JSON null.
        post(null, "favoriteAds", pvk, state(callback), "contract", contract, "accountName", accountName, "itemId", itemId);
    }

    public static void setLikeApi(String contract, String accountName, String id, String pvk, boolean like, String extra, StateCallback callback) {
        post(null, "setLikeApi", pvk, state(callback), "contract", contract, "accountName", accountName, "id", id, "like", like,
                "extra", extra);
    }

    /**
     * Answers true only when the chain says the account likes the item.
     */
    public static void isLiked(String contract, String accountName, String pvk, String id, final StateCallback callback) {
        // A failed call and a not-liked answer both give false, so the callback can't tell them
        // apart; a missing result counts as false.
        post(null, "isLiked", pvk, (success, json) -> callback.callback(success && json.optBoolean("result")),
                "contract", contract, "accountName", accountName, "id", id);
    }

    public static void deleteMessage(String contract, String messageId, String accountName, double radius, String pvk, StateCallback callback) {
        post(null, "deleteMessage", pvk, state(callback), "contract", contract, "messageId", messageId, "accountName", accountName,
                "radius", radius);
    }

    public static void sendMessage(String contract, String sender, String receivers, String message, String pvk, boolean encrypt,
                                   StateCallback callback) {
        // encrypt is only a flag in the body; this method encrypts nothing.
        post(null, "sendMessage", pvk, state(callback), "contract", contract, "sender", sender, "receivers", receivers, "message", message,
                "encrypt", encrypt);
    }

    public static void forwardCombine(String contract, String account, String pvk, String target, String messageIds, boolean combine,
                                      IDCallback callback) {
        // messageIds is one string, and combine is a JSON boolean.
        post(null, "forwardCombine", pvk, id(callback), "contract", contract, "account", account, "target", target,
                "messageIds", messageIds, "combine", combine);
    }

    // ---- friends, invites, users ----

    public static void apply(String contract, String account, String target, String pvk, StateCallback callback) {
        // apply, accept, reject, cancel and delete share one shape and differ only in the action;
        // each is signed with pvk and reports through state.
        post(null, "apply", pvk, state(callback), "contract", contract, "account", account, "target", target);
    }

    public static void accept(String contract, String account, String target, String pvk, StateCallback callback) {
        post(null, "accept", pvk, state(callback), "contract", contract, "account", account, "target", target);
    }

    public static void reject(String contract, String account, String target, String pvk, StateCallback callback) {
        post(null, "reject", pvk, state(callback), "contract", contract, "account", account, "target", target);
    }

    public static void cancel(String contract, String account, String target, String pvk, StateCallback callback) {
        post(null, "cancel", pvk, state(callback), "contract", contract, "account", account, "target", target);
    }

    public static void delete(String contract, String account, String target, String pvk, StateCallback callback) {
        post(null, "delete", pvk, state(callback), "contract", contract, "account", account, "target", target);
    }

    public static void allowInstant(String contract, long account, int lifeTime, String pvk, StateCallback callback) {
        // lifeTime is sent as an int, exactly as given.
        post(null, "allowInstant", pvk, state(callback), "contract", contract, "account", account, "lifeTime", lifeTime);
    }

    public static void instantApply(String contract, long account, long target, String pvk, StateCallback callback) {
        // account and target are longs here, sent as numbers.
        post(null, "instantApply", pvk, state(callback), "contract", contract, "account", account, "target", target);
    }

    public static void updateUserInfo(String contract, String account, String target, String name, String pvk, StateCallback callback) {
        post(null, "updateUserInfo", pvk, state(callback), "contract", contract, "account", account, "target", target, "name", name);
    }

    public static void updateContactAlias(String contract, String account, String target, String alias, String pvk, final ChatCallback callback) {
        post(null, "updateContactAlias", pvk, (success, json) -> {
            JSONObject result = json.optJSONObject("result");
            // Unlike getGroupInfo, the result object maps straight onto Chat by its own keys, and
            // only the two-argument ChatCallback form is called; a missing result gives null.
            callback.callback(success, result == null ? null : gson.fromJson(result.toString(), Chat.class));
        }, "contract", contract, "account", account, "target", target, "alias", alias);
    }

    public static void searchUserByKeyword(String contract, String dbDomain, String pvk, String keyword, ChainListCallback callback) {
        post(dbDomain, "searchUserByKeyword", pvk, list(callback), "contract", contract, "keyword", keyword);
    }

    public static void searchUser(String id, String accountName, String pvk, String text, String script, final CommandCallback callback) {
        // command fills the CommandCallback's chats and events and sets ret; the request is
        // unsigned only when pvk is empty.
        post(null, "searchUser", pvk, command(callback), "id", id, "accountName", accountName, "text", text, "script", script);
    }

    public static void searchApi(String contract, String account, String pvk, String bound, int limit, String script,
                                 final CommandCallback callback) {
        post(null, "searchApi", pvk, command(callback), "contract", contract, "account", account, "bound", bound, "limit", limit,
                "script", script);
    }

    public static void loadLocal(long accountId, String accountName, String keyword, String accounts, boolean followOnly,
                                 final CommandCallback callback) {
        // An unsigned network POST like the others; its answer arrives on the main thread through
        // command.
        post(null, "loadLocal", null, command(callback), "accountId", accountId, "accountName", accountName, "keyword", keyword,
                "accounts", accounts, "followOnly", followOnly);
    }

    public static void subscribeTopic(String topic, String account) {
        // Fire-and-forget: unsigned and with no Answer, so neither success nor failure is
        // reported.
        post(null, "subscribeTopic", null, null, "topic", topic, "account", account);
    }

    // ---- request path ----

    private static void post(String domain, String action, String pvk, final Answer answer, Object... params) {
        final JSONObject body = new JSONObject();
        Request request;
        try {
            body.put("action", action);
            // Params come in name/value pairs, and a trailing unpaired item is ignored. Null
            // values become JSON null, so the key is still sent.
            for (int i = 0; i + 1 < params.length; i += 2) {
                body.put((String) params[i], params[i + 1] == null ? JSONObject.NULL : params[i + 1]);
            }
            // time is written last, so a parameter named time can't override it.
            body.put("time", System.currentTimeMillis());
            // The exact text sent is the text that gets signed. Rebuilding or reformatting the
            // body after this point would break the signature.
            String text = body.toString();
            Request.Builder builder = new Request.Builder()
                    .url(AppConfiguration.get().getProtocol() + host(domain) + CHAIN_API)
                    .post(RequestBody.create(JSON, text));
            // A null or empty pvk sends the request unsigned. A bad pvk throws here and ends in a
            // failed answer with no network call.
            if (!TextUtils.isEmpty(pvk)) {
                builder.addHeader("X-Chain-Key", publicKey(privateKey(pvk)))
                        .addHeader("X-Chain-Signature", signText(text, pvk));
            }
            request = builder.build();
        } catch (Exception e) {
            // Any error while building (a bad key, or a value JSONObject.put rejects) still
            // reaches the Answer, as a failure on the main thread.
            deliver(answer, false, new JSONObject());
            return;
        }
        // enqueue runs the request on OkHttp's threads; both outcomes return through deliver.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers network errors and timeouts.
                deliver(answer, false, new JSONObject());
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json;
                try {
                    // A body that is not a JSON object becomes an empty object, so success below
                    // is false.
                    json = new JSONObject(response.body().string());
                } catch (JSONException | IOException e) {
                    json = new JSONObject();
                } finally {
                    // Closed in finally, so the connection is released even when reading fails.
                    response.close();
                }
                // Success needs both an HTTP 2xx and a true success field. An HTTP 200 with
                // success false or missing counts as failure, but the json still reaches the
                // adapter.
                deliver(answer, response.isSuccessful() && json.optBoolean("success"), json);
            }
        });
    }

    private static void deliver(final Answer answer, final boolean success, final JSONObject json) {
        if (answer != null) {
            // Runs every answer on the main thread, even when post failed before sending; a null
            // answer is dropped.
            handler.post(() -> answer.onAnswer(success, json));
        }
    }

    private static String host(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            return domain;
        }
        // After the caller's domain, chainDomain and then cybchainapiDomain, the configuration's
        // own chainDbDomain is the last fallback, and it may be empty too.
        String chain = !TextUtils.isEmpty(AppConfiguration.get().chainDomain) ? AppConfiguration.get().chainDomain : AppConfiguration.get().cybchainapiDomain;
        return TextUtils.isEmpty(chain) ? AppConfiguration.get().chainDbDomain : chain;
    }

    private static Answer state(final StateCallback callback) {
        // Drops the json; a null callback is allowed.
        return (success, json) -> {
            if (callback != null)
                callback.callback(success);
        };
    }

    private static Answer id(final IDCallback callback) {
        // optString gives "" and optInt gives 0 for missing keys, so a failed call reaches the
        // callback as false, "", "", 0.
        return (success, json) -> callback.callback(success, json.optString("id"), json.optString("info"), json.optInt("type"));
    }

    /**
     * Hands the "result" list to the callback; a good answer is also kept under each local key.
     */
    private static Answer list(final ChainListCallback callback, final String... localKeys) {
        return (success, json) -> {
            JSONArray result = json.optJSONArray("result");
            // A missing result is treated as an empty array. A good answer without a result still
            // succeeds with no items and overwrites any local copy with [].
            String text = result == null ? "[]" : result.toString();
            // On failure nothing is parsed or stored, and chats stays null.
            List<Chat> chats = success ? chats(text) : null;
            for (int i = 0; chats != null && i < localKeys.length; i++) {
                // Null keys are skipped, so list(callback) and cachedList without a localKey write
                // only under the keys that exist.
                if (localKeys[i] != null) {
                    PersistStorage storage = PersistStorage.getStorage(Util.md5(localKeys[i]));
                    // Stores the server's raw array text, not a re-serialization, together with
                    // the write time that cachedList ages.
                    storage.putString("list", text);
                    storage.putLong("time", System.currentTimeMillis());
                    storage.commit();
                }
            }
            // A result Gson can't map turns a good answer into false; the list passed on is never
            // null.
            callback.callback(chats != null, chats != null ? chats : new ArrayList<Chat>());
        };
    }

    private static Answer command(final CommandCallback callback) {
        return (success, json) -> {
            JSONArray result = json.optJSONArray("result");
            JSONArray events = json.optJSONArray("events");
            fill(callback, success, result == null ? null : result.toString(), events == null ? null : events.toString());
        };
    }

    private static void fill(CommandCallback callback, boolean success, String chats, String events) {
        // Null chat text gives an empty list, not a failure; only unreadable text gives null.
        List<Chat> chatList = chats(chats);
        List<Event> eventList = null;
        try {
            eventList = events == null ? null : gson.<List<Event>>fromJson(events, new TypeToken<List<Event>>() {}.getType());
        } catch (RuntimeException e) {
            // Unreadable events fail the whole answer, though chats already parsed are still added
            // below.
            success = false;
        }
        // addAll appends, so a reused CommandCallback keeps its earlier items.
        if (chatList != null)
            callback.chats.addAll(chatList);
        if (eventList != null)
            callback.events.addAll(eventList);
        // ret is 1 only when success holds and the chats parsed; otherwise it is 0.
        callback.ret = success && chatList != null ? 1 : 0;
        callback.callback();
    }

    private static List<Chat> chats(String json) {
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            List<Chat> chats = gson.fromJson(json, new TypeToken<List<Chat>>() {}.getType());
            // Gson returns null for empty text, which becomes an empty list.
            return chats == null ? new ArrayList<Chat>() : chats;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A list call with a local copy: served from it while younger than cacheSeconds unless force.
     */
    private static void cachedList(String domain, String action, String pvk, boolean force, String cacheSeconds, String localKey,
                                   final ChainListCallback callback, Object... params) {
        // The key starts with the action and then the params in call order, skipping nulls, so the
        // same call with the same arguments always finds the same copy.
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("action", action));
        for (int i = 0; i + 1 < params.length; i += 2) {
            values.add(new NameValue((String) params[i], params[i + 1]));
        }
        final String key = getCacheKey(values);
        // Storage is named by the md5 of the key, as list() names it when writing, so the copy the
        // network path writes is the one read here.
        PersistStorage storage = PersistStorage.getStorage(Util.md5(key));
        String list = storage.getString("list", null);
        // Storage never written gives time 0, so age is huge and the check below fails.
        long age = System.currentTimeMillis() - storage.getLong("time", 0);
        // With cacheSeconds "60" and a copy written 30 s ago, 30000 < 60000, so the copy is
        // served; at 61 s it is fetched again. A cacheSeconds that is not numeric, or force,
        // always fetches.
        if (!force && list != null && Util.isLong(cacheSeconds) && age < Long.parseLong(cacheSeconds.trim()) * 1000L) {
            List<Chat> chats = chats(list);
            // A cache hit answers at once on the caller's thread, not through the handler.
            callback.callback(chats != null, chats != null ? chats : new ArrayList<Chat>());
            return;
        }
        // force skips only the read: the fresh answer still rewrites the copy under key and, if
        // given, under localKey.
        post(domain, action, pvk, list(callback, key, localKey), params);
    }

    private static void loadLocalList(String key, ChainListCallback callback) {
        // No age check: the stored copy is returned however old it is. Missing storage gives
        // success with an empty list.
        List<Chat> chats = chats(PersistStorage.getStorage(Util.md5(key)).getString("list", null));
        callback.callback(chats != null, chats != null ? chats : new ArrayList<Chat>());
    }

    private static String roomKey(String action, int type, String contract, String account, String room) {
        // ("get_ChatGroupMessageList", 16, "c", "a", "g") gives
        // "&action=get_ChatGroupMessageList&type=16&contract=c&account=a&room=g"; a null contract
        // or account drops out of the key.
        List<NameValue> values = NameValue.list();
        values.add(new NameValue("action", action));
        values.add(new NameValue("type", type));
        values.add(new NameValue("contract", contract));
        values.add(new NameValue("account", account));
        values.add(new NameValue("room", room));
        return getCacheKey(values);
    }

    private static String localKey(String action, String account) {
        List<NameValue> values = NameValue.list();
        // The name is local instead of action, so these keys never equal a cachedList key; getList
        // with accountId 42 gives "&local=getList&account=42".
        values.add(new NameValue("local", action));
        values.add(new NameValue("account", account));
        return getCacheKey(values);
    }

    // ---- secp256k1 keys, EOS style ----

    private static BigInteger privateKey(String pvk) {
        // trim ignores surrounding spaces. A null pvk throws here, and every caller treats that as
        // a failure.
        String text = pvk.trim();
        byte[] raw;
        // Exactly 64 hex digits are read as the raw 32-byte key; anything else must be a base58
        // WIF.
        if (text.matches("[0-9a-fA-F]{64}")) {
            raw = Hex.decode(text);
        } else {
            byte[] wif = unbase58(text);
            // Only the 37-byte form is accepted: 0x80, 32 key bytes, and a 4-byte double-SHA-256
            // checksum over the first 33. A wrong length, prefix or checksum throws.
            if (wif.length != 37 || wif[0] != (byte) 0x80
                    || !Arrays.equals(Arrays.copyOf(sha256(sha256(Arrays.copyOf(wif, 33))), 4), Arrays.copyOfRange(wif, 33, 37))) {
                throw new IllegalArgumentException("bad private key");
            }
            raw = Arrays.copyOfRange(wif, 1, 33);
        }
        // Signum 1 reads the bytes as unsigned. Zero, or a value at or above the curve order n, is
        // not a valid scalar.
        BigInteger d = new BigInteger(1, raw);
        if (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0) {
            throw new IllegalArgumentException("bad private key");
        }
        return d;
    }

    private static String publicKey(BigInteger d) {
        // Compressed 33-byte encoding of d times G.
        byte[] point = DOMAIN.getG().multiply(d).normalize().getEncoded(true);
        // The checksum is the first 4 bytes of RIPEMD-160 over the point, not SHA-256 as in WIF;
        // the 33 + 4 = 37 bytes are base58-encoded after the EOS prefix.
        RIPEMD160Digest ripemd = new RIPEMD160Digest();
        ripemd.update(point, 0, point.length);
        byte[] check = new byte[20];
        ripemd.doFinal(check, 0);
        byte[] out = Arrays.copyOf(point, point.length + 4);
        System.arraycopy(check, 0, out, point.length, 4);
        return "EOS" + base58(out);
    }

    /**
     * Deterministic (RFC 6979) ECDSA over SHA-256 of the UTF-8 text, as hex r||s with low s.
     */
    private static String signText(String text, String pvk) throws Exception {
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(privateKey(pvk), DOMAIN));
        // generateSignature takes a digest, so the text is hashed here once, as UTF-8.
        BigInteger[] rs = signer.generateSignature(sha256(text.getBytes("UTF-8")));
        BigInteger s = rs[1];
        // An s above n/2 is replaced by n - s, which is still valid for the same r; the output
        // carries no recovery id.
        if (s.compareTo(DOMAIN.getN().shiftRight(1)) > 0) {
            s = DOMAIN.getN().subtract(s);
        }
        // to32 pads r and s to 32 bytes each, so the output is always 128 hex digits.
        return Hex.toHexString(to32(rs[0])) + Hex.toHexString(to32(s));
    }

    private static byte[] to32(BigInteger value) {
        // toByteArray is big-endian two's complement: it may add a leading 0 sign byte (33 bytes)
        // or return fewer than 32.
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(bytes.length, 32);
        // Copies the last min(length, 32) bytes, right-aligned. Value 1 gives 31 zero bytes and
        // then 0x01, and a 33-byte array loses only its sign byte; inputs here are below n, so
        // nothing larger is cut.
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    private static byte[] sha256(byte[] data) {
        try {
            // SHA-256 is a digest every Java platform must provide, so the wrapped exception is
            // not expected.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base58(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Read as unsigned; each remainder mod 58 is the next digit, least significant first.
        BigInteger n = new BigInteger(1, data);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(B58);
            sb.append(ALPHABET.charAt(qr[1].intValue()));
            n = qr[0];
        }
        // Each leading zero byte adds one '1', the zero digit, because the number itself loses
        // those bytes; the string is then reversed.
        for (int i = 0; i < data.length && data[i] == 0; i++) {
            sb.append('1');
        }
        // {0x00, 0x3A}: 58 gives the digits '1' then '2', plus one '1' for the zero byte, reversed
        // to "121". Empty input gives "".
        return sb.reverse().toString();
    }

    private static byte[] unbase58(String text) {
        BigInteger n = BigInteger.ZERO;
        int zeros = 0;
        // Leading '1' characters stand for leading zero bytes and are counted before the value is
        // built.
        while (zeros < text.length() && text.charAt(zeros) == '1') {
            zeros++;
        }
        for (int i = 0; i < text.length(); i++) {
            int digit = ALPHABET.indexOf(text.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("bad base58");
            }
            n = n.multiply(B58).add(BigInteger.valueOf(digit));
        }
        // A zero value gives no bytes, so a string of only '1's decodes to zeros only.
        byte[] bytes = n.signum() == 0 ? new byte[0] : n.toByteArray();
        // Drops the sign byte toByteArray adds when the top bit is set. "121" decodes to 58 (the
        // one byte 0x3A) after one zero, giving {0x00, 0x3A}.
        int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        byte[] out = new byte[zeros + bytes.length - skip];
        System.arraycopy(bytes, skip, out, zeros, bytes.length - skip);
        return out;
    }
}
