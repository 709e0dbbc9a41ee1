/*
 * Sends like and chat requests to the server and keeps their results in local ActiveAndroid tables
 * so later reads can skip the network. Likes are stored as Item rows of type 5 keyed by id.
 * likeApi writes them, getLike and getLikeInCache read them, resetLikeUnread edits them and
 * removeCache deletes them. Chats fetched by getChatsFromServer become ChatMessage rows per room,
 * which getLocalChatsInRoom reads back, while getSpecialChats caches Relation items under a Cache
 * key that loadCache reads. Network results arrive on OkHttp's callback thread, and the ret,
 * result and error fields are set on the callback object before its callback method runs.
 */
package com.garmeren.android.httpproxy;

import com.activeandroid.query.Select;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Relation;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeProxy extends BaseProxy {
    private static final String TAG = "LikeProxy";
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static LikeProxy instance = null;

    public static final String CASHPOINTS = "cashpoints";

    public static final String POINTS = "points";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String SUBTYPE = "subtype";
    public static final String Content = "content";
    public static final String EXTRAINFO = "extrainfo";
    public static final String TAKENTIME = "takentime";
    public static final String AUDIOURL = "audiourl";
    public static final String ADDRESS = "address";

    public static final String REFERENCEID = "referenceid";

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public static synchronized LikeProxy getInstance() {
        if (instance == null) {
            instance = new LikeProxy();
        }
        return instance;
    }

    private LikeProxy() {

    }

    /**
     * Appends action, id and lid to the caller's own list, so reusing that list adds the entries
     * twice. The request is enqueued and the Call is returned at once for cancelling. The callback
     * gets ret 1 and the parsed Like on success; on a network failure, a false "ret" or bad JSON
     * it gets ret 0 and null.
     */
    public Call likeApi(final Long userId, final Long likeId, List<NameValue> nvs, final LikeCallback likeCallback) {
        nvs.add(new NameValue("action", "addLike"));
        nvs.add(new NameValue("id", userId));
        nvs.add(new NameValue("lid", likeId));
        Request request = getNormalRequest(0, nvs);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                likeCallback.ret = 0;
                likeCallback.callback(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody inputStream = response.body();
                // The raw body is stored on the callback before parsing, so callers can inspect it
                // even when parsing fails.
                String result = inputStream.string();
                likeCallback.result = result;

                try {
                    Like like = null;
                    JSONObject data = new JSONObject(result);
                    // getBoolean throws JSONException when "ret" is missing or not a boolean, and
                    // the catch below turns that into ret 0.
                    if (data.getBoolean("ret")) {
                        JSONObject item = data.getJSONObject("item");
                        // The cache lookup and the rewritten row both use the server item's "ID",
                        // so the cached copy of this like is refreshed in place.
                        Item temp = new Select().from(Item.class).where("id=? and type=?", item.getLong("ID"), 5).executeSingle();
                        // The first like seen for this id gets a new row; later ones overwrite the
                        // existing row.
                        if (temp == null) {
                            temp = new Item();
                        }
                        temp.id = item.getLong("ID");
                        // The server's item JSON is stored as is, and the cache readers turn it
                        // back into a Like with gson.
                        temp.content = item.toString();
                        temp.createTime = System.currentTimeMillis();
                        // getLike serves this row without a request until expiredTime passes,
                        // counted from this save.
                        temp.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                        // Every like lookup in this class filters on type 5, so the row would
                        // become invisible to them under any other value.
                        temp.type = 5;
                        temp.save();
                        like = gson.fromJson(item.toString(), Like.class);
                        likeCallback.ret = 1;
                        likeCallback.callback(like);
                        // Returning here skips the ret 0 fallback below, while the finally block
                        // still closes the body.
                        return;
                    }
                    likeCallback.ret = 0;
                    likeCallback.callback(null);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    likeCallback.ret = 0;
                    likeCallback.callback(null);
                } finally {
                    // Runs whether parsing succeeded or threw JSONException.
                    inputStream.close();
                }
            }
        });
        return call;
    }

    /**
     * After deletion the next getLike for this id cannot use the cache and sends a command
     * instead.
     */
    public void removeCache(Long likeId) {
        Item temp = new Select().from(Item.class).where("id=? and type=?", likeId, 5).executeSingle();
        if (temp != null) {
            temp.delete();
        }
    }


    /**
     * These two overloads pass their likeId as the photoId of the full overload, with the fixed
     * first id 1037556l and subtype ":?".
     */
    public Call getLike(Long likeId, LikeCallback likeCallback) {
        return getLike(1037556l, likeId, ":?", false, likeCallback);
    }

    public Call getLike(Long likeId, boolean needPremiumService, LikeCallback likeCallback) {
        return getLike(1037556l, likeId, ":?", needPremiumService, likeCallback);
    }

    public Call getLike(Long likeId, Long photoId, LikeCallback likeCallback) {
        return getLike(likeId, photoId, ":?", false, likeCallback);
    }

    public Call getLike(Long likeId, Long photoId, String subType, LikeCallback likeCallback) {
        return getLike(likeId, photoId, subType, false, likeCallback);
    }

    /**
     * Answers from the Item cache when possible; otherwise it sends a command through EventProxy
     * whose message is subType followed by photoId, so ":?" and 42 give ":?42".
     */
    public Call getLike(Long likeId, Long photoId, String subType, boolean needPremiumService, final LikeCallback likeCallback) {
        // The cache is keyed by photoId, the same id used in the command message.
        Item temp =new Select().from(Item.class).where("id=? and type=?", photoId, 5).executeSingle();
        // The cache is used only when premium service is not required and a row exists that is
        // either still fresh or there is no internet. An expired row is therefore still served
        // while offline.
        if(!needPremiumService&&temp!=null&&(temp.expiredTime>System.currentTimeMillis()||!SystemUtil.hasInternet(mContext))){
            likeCallback.ret = 1;
            likeCallback.callback(gson.fromJson(temp.content, Like.class));
            // Here the callback has already run on the calling thread and no request exists, so
            // callers must accept a null Call.
            return null;
        }
        Call call = EventProxy.getInstance().command(likeId,subType+photoId,  null, null, needPremiumService, new CommandCallback() {

            @Override
            public void callback() {
                // Copies the command's error text and raw result onto the like callback before
                // reporting.
                likeCallback.error = error;
                likeCallback.result = result;
                // Only the first like is delivered, and a successful command that returns no likes
                // counts as a failure.
                if (ret == 1 && likes.size() > 0) {
                    likeCallback.ret=1;
                    likeCallback.callback(likes.get(0));
                } else {
                    likeCallback.ret=0;
                    likeCallback.callback(null);
                }
            }
        });
        return call;
    }


    /**
     * Uses subtype 7 and passes the request on to CommentProxy.getList.
     */
    public Call getMembers(Long likeId,Long photoId,boolean needPremiumService,final CommentListCallback callback){
        return getMembers(likeId,photoId, 7,needPremiumService,callback);
    }

    public Call getMembers(Long likeId,Long photoId,Integer subType,boolean needPremiumService,final CommentListCallback callback){
        return CommentProxy.getInstance().getList(likeId,photoId, subType, null, needPremiumService, null, null,callback);
    }

    /**
     * Ignores expiredTime, so stale data is returned. The result is null only when no row exists.
     */
    public Like getLikeInCache(Long likeId) {
        Item temp =new Select().from(Item.class).where("id=? and type=?", likeId, 5).executeSingle();
        if (temp != null) {
            return gson.fromJson(temp.content, Like.class);
        }
        return null;
    }

    /**
     * Zeroes VoteNumber only in the cached JSON. No request is sent and the expiry time is left
     * unchanged.
     */
    public void resetLikeUnread(Long likeId) {
        Item temp =new Select().from(Item.class).where("id=? and type=?", likeId, 5).executeSingle();
        if (temp != null) {
            Like like = gson.fromJson(temp.content, Like.class);
            like.VoteNumber = 0;
            temp.content = gson.toJson(like);
            temp.save();
        }
    }

    public ChatMessage getLocalChatMessage(Long messageId) {
        return new Select().from(ChatMessage.class).where("id=?", messageId).executeSingle();
    }

    /**
     * Rows come back oldest first by their stored time and are parsed from their saved JSON. A
     * room with no rows gives an empty list.
     */
    public List<Chat> getLocalChatsInRoom(Long roomId) {
        List<Chat> result = new ArrayList<>();
        List<ChatMessage> chatMessages = new Select().from(ChatMessage.class).where("roomid=?", roomId).orderBy("time asc").execute();
        if (chatMessages != null && chatMessages.size() > 0) {
            for (ChatMessage chatMessage : chatMessages) {
                Chat chat = gson.fromJson(chatMessage.content, Chat.class);
                result.add(chat);
            }
        }
        return result;
    }
    /**
     * Builds chats from Temp rows matching both this like and this room, using the host user for
     * parsing, and marks each one with state 2.
     */
    public List<Chat> getTempChatsInRoom(Long likeid,Long roomId) {
        List<Temp> temps = new Select().from(Temp.class).where("eventid=? and roomid=?", likeid,roomId).execute();
        List<Chat> result = new ArrayList<>();
        if (temps != null && temps.size() > 0) {
            User user = UserProxy.getInstance().getHostUser();
            for (Temp temp : temps) {
                Chat chat = temp.parseChat(user);
                chat.state = 2;
                result.add(chat);
            }
        }
        return result;
    }

    /**
     * Uses type 1; the other two wrappers also add photoid or subtype.
     */
    public Call getChatsFromServer(Long likeId, final Long roomId, Long lastMessageTime, final ChatListCallback chatCallback) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("type", 1));
        return getChatsFromServer(likeId,roomId,lastMessageTime,nvs, chatCallback);
    }
    public Call getChatsFromServerByPhotoId(Long likeId, final Long roomId,int type, Long lastMessageTime,int photoId, final ChatListCallback chatCallback) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("type", type));
        nvs.add(new NameValue("photoid", photoId));
        return getChatsFromServer(likeId,roomId,lastMessageTime,nvs, chatCallback);
    }

    public Call getChatsFromServerBySubtype(Long likeId, Long roomId,int type, Long lastMessageTime,int subtype,  ChatListCallback chatCallback) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("type", type));
        nvs.add(new NameValue("subtype", subtype));
        return getChatsFromServer(likeId,roomId,lastMessageTime,nvs, chatCallback);
    }

    /**
     * Adds action iCMD, the id, a message built from the room id (room 12 gives ":?12?"), at most
     * 20 items and the last item time. The nvs list passed in is modified. Only chats not stored
     * before are saved and handed to the callback, on OkHttp's thread.
     */
    public Call getChatsFromServer(Long likeId, final Long roomId, Long lastMessageTime, List<NameValue> nvs, final ChatListCallback chatCallback) {
        nvs.add(new NameValue("action", "iCMD"));
        nvs.add(new NameValue("id", likeId));
        nvs.add(new NameValue("message", ":?" + roomId + "?"));
        nvs.add(new NameValue("maxcount", 20));
        nvs.add(new NameValue("lastitemtime", lastMessageTime));
        Request request = getNormalRequest(0, nvs);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                chatCallback.ret = 0;
                // Failures deliver an empty list rather than null, so callers can iterate without
                // a check.
                chatCallback.error = "network error";
                chatCallback.callback(new ArrayList<Chat>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody inputStream = response.body();
                String result = inputStream.string();
                chatCallback.result = result;
                List<Chat> chatList = new ArrayList<>();
                try {
                    JSONObject data = new JSONObject(result);
                    if (data.getBoolean("ret")) {
                        // A successful reply without "auto" or "chat" still ends with ret 1 and an
                        // empty list.
                        if (data.has("auto")) {
                            JSONObject autoData = data.getJSONObject("auto");
                            if (autoData.has("chat")) {
                                JSONArray chats = autoData.getJSONArray("chat");
                                // Only the ids of this room's stored messages are loaded, to build
                                // the set used to skip duplicates.
                                List<ChatMessage> chatMessages = new Select("id").from(ChatMessage.class).where("roomid=?", roomId).orderBy("time asc").execute();
                                Set<Long> savedId = new HashSet<>();
                                for (ChatMessage chatMessage : chatMessages) {
                                    savedId.add(chatMessage.id);
                                }
                                for (int i = 0; i < chats.length(); i++) {
                                    JSONObject chatJsonObj = chats.getJSONObject(i);
                                    Chat chat = gson.fromJson(chatJsonObj.toString(), Chat.class);
                                    // With ids {1, 2} stored and server chats 2 and 3, only chat 3
                                    // is saved and returned.
                                    if (savedId.contains(chat.getId())) {
                                        // A chat already stored is skipped; the rest still come.
                                        continue;
                                    }
                                    ChatMessage chatMessage = new ChatMessage();
                                    chatMessage.id = chat.ID;
                                    chatMessage.roomId = roomId;
                                    chatMessage.content = chatJsonObj.toString();
                                    // ModifyTime becomes the sort key used by getLocalChatsInRoom.
                                    chatMessage.time = chat.ModifyTime;
                                    chatMessage.save();
                                    chatList.add(chat);
                                }
                            }
                        }
                        chatCallback.ret = 1;
                    } else {
                        chatCallback.ret = 0;
                        // If "error" is missing, getString throws and the catch replaces the
                        // message with "data error".
                        chatCallback.error = data.getString("error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    chatCallback.ret = 0;
                    chatCallback.error = "data error";
                } finally {
                    inputStream.close();
                }
                // Called once after the body is closed. If the JSON fails midway, the chats
                // already saved are still passed along, but with ret 0.
                chatCallback.callback(chatList);
            }
        });
        return call;
    }

    /**
     * The cache key comes from the request parameters, so each type, subtype and room combination
     * has its own Cache row. If no request is needed, the callback runs synchronously from the
     * cache and null is returned.
     */
    public Call getSpecialChats(Long photoId,int type,int subtype,final ChatCallback chatCallback){
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "addChat"));
        nvs.add(new NameValue("type", type));
        nvs.add(new NameValue("subtype", subtype));
        nvs.add(new NameValue("room", photoId));
        String key = getCacheKey(nvs);
        Cache oldCache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        final Call call;
        // A request is sent only when no cache exists, or when it has expired and the device is
        // online. An expired cache is reused while offline.
        if(oldCache==null||(oldCache.expiredTime<=System.currentTimeMillis()&&SystemUtil.hasInternet(mContext))){
            Request request = getNormalRequest(0, nvs);
            call = client.newCall(request);
            call.enqueue(new Callback() {
                             @Override
                             public void onFailure(Call call, IOException e) {
                                 e.printStackTrace();
                                 // A failed request falls back to the stale cache and reports ret
                                 // 1 instead of an error.
                                 if(oldCache!=null){
                                     chatCallback.ret=1;
                                     loadCache(oldCache,chatCallback);
                                 }else {
                                     chatCallback.ret = 0;
                                     chatCallback.error = "network error";
                                     chatCallback.callback(null, null);
                                 }
                             }

                             @Override
                             public void onResponse(Call call, Response response) throws IOException {
                                 ResponseBody inputStream = response.body();
                                 String result = inputStream.string();
                                 chatCallback.result = result;
                                 List<Chat> chatList = new ArrayList<>();
                                 try {
                                     JSONObject data = new JSONObject(result);
                                     List<Relation> relationList = new ArrayList<>();
                                     Long expired = Constant.EXPIRE_TIME_DISCOVER;
                                     if (data.has("exptime")) {
                                         // exptime is given in seconds, so 60 becomes 60000 ms and
                                         // replaces the default expiry.
                                         expired = data.getLong("exptime") * 1000;
                                     }
                                     if (data.has("items")) {
                                         JSONArray items = data.getJSONArray("items");
                                         for (int i = 0; i < items.length(); i++) {
                                             String itemStr = items.get(i).toString();
                                             // Each item is used twice: stored as a type 2
                                             // Relation for the cache, which matches the filter in
                                             // loadCache, and parsed into a Chat for this reply.
                                             Relation relation = DaoCore.parseRelation(2, itemStr, expired);
                                             relationList.add(relation);
                                             chatList.add(gson.fromJson(itemStr, Chat.class));
                                         }
                                     }
                                     chatCallback.ret = 1;
                                     // The cache is written only after every item has parsed, so a
                                     // JSON error leaves the previous cache row as it was.
                                     DaoCore.saveCacheItem(key, oldCache, relationList, expired);
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                     chatCallback.ret = 0;
                                     chatCallback.error = "data error";
                                 } finally {
                                     inputStream.close();
                                 }
                                 // Success and data errors both report through the one-argument
                                 // callback; only a network failure without a cache uses the
                                 // two-argument form.
                                 chatCallback.callback(chatList);
                             }
                         });
        }else {
            call=null;
            chatCallback.ret=1;
            loadCache(oldCache,chatCallback);
        }
        return call;
    }

    /**
     * Keeps only items of type 2 and passes them to the callback on the calling thread. It leaves
     * ret untouched, so callers set it first.
     */
    public void loadCache(Cache cache,ChatCallback chatCallback){
        List<Item> items = DaoCore.getCacheItem(cache, null);
        List<Chat> result=new ArrayList<>();
        for(Item item:items){
            if(item.type.intValue()==2){
                result.add(gson.fromJson(item.content,Chat.class));
            }
        }
        chatCallback.callback(result);
    }
}
