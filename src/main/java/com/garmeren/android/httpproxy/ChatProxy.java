/*
 * Loads chat threads and single chats with their comments from the web service, and stores the
 * results in the local database cache that is keyed by BaseProxy.getCacheKey. Each request first
 * looks up a Cache row by that key. A network call is made only when the row is missing or has
 * expired while online, or when the caller forces a refresh; otherwise the callback is fed from
 * cached Items. Network results are filtered against the block list and saved back through
 * DaoCore. Chats are stored as Items of type 2 and comments as type 6, and both loadCache and
 * getLocalChat rely on that split.
 */
package com.garmeren.android.httpproxy;

import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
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

public class ChatProxy extends BaseProxy {
	private static final String TAG = "ChatProxy";
	/**
	 * Request parameter names for callers to use. chatApi itself inspects PAGEURL and PHOTOID.
	 */
	public static final String EXTRAINFO = "extrainfo";
	public static final String ACCOUNTID = "accountid";
	public static final String PHOTOID = "photoid";
	public static final String MESSAGE = "message";
	@Deprecated
	public static final String POINTS = "points";
	public static final String CASHPOINTS = "cashpoints";
	public static final String REFERENCEID = "referenceid";
	public static final String LASTVISITTIME = "LastVisitTime";
	public static final String FOLLOWINGID = "followingid";
	public static final String FROMID = "fromid";
	public static final String TO = "to";
	public static final String TITLE = "title";
	public static final String FILEURL = "fileurl";
	public static final String AUDIOURL = "audiourl";
	public static final String TYPE = "type";
	public static final String SUBTYPE = "subtype";
	public static final String RADIUS = "radius";
	public static final String GEOCODE = "geocode";
	public static final String PAGEURL = "pageurl";
	public static final String VOTENUMBER = "votenumber";
	public static final String ADDRESS = "address";
	public static final String TIMECOUNT = "timecount";
	public static final String TAKENTIME = "takentime";
	public static final String PF = "pf";
	public static final String OriginalId = "originalid";
	public static final String ROOM = "room";
	private static ChatProxy instance;

	private ChatProxy() {
	}

	/**
	 * Lazily creates the single shared instance. The method is synchronized so that concurrent
	 * first calls still create only one.
	 */
	public static synchronized ChatProxy getInstance() {
		if (null == instance) {
			instance = new ChatProxy();
		}
		return instance;
	}

	/**
	 * Returns the enqueued Call, or null when the result came straight from the cache. The
	 * callback's ret is 1 on success or when it falls back to the cache, and 0 on failure with no
	 * cache. Its error field holds the reason.
	 */
	public Call getList(Long id, Long room, Long lastItemTime, boolean local, ChatListCallback chatListCallback) {
		List<NameValue> parameters = NameValue.list();
		parameters.add(new NameValue("action", "getChatList"));
		parameters.add(new NameValue("type", "1"));
		parameters.add(new NameValue("id", id));
		parameters.add(new NameValue("room", room));
		parameters.add(new NameValue("lastitemtime", lastItemTime));
		final String cacheKey = this.getCacheKey(parameters);

		final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
		Call call = null;
		// A network fetch happens when there is no cache row, when the row has expired and the
		// device is online, or when local is true. In that sense local forces a refresh rather
		// than a cache read.
		if (oldcache == null ||
				(oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(mContext)) ||
					local) {
			Request request = getNormalRequest(METHOD_GET, parameters);
			call = client.newCall(request);
			// enqueue runs the callbacks below on an OkHttp worker thread, not on the caller's
			// thread.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
					// If the network fails, the previously cached list is served, even if it has
					// expired.
					if (oldcache != null) {
						chatListCallback.ret = 1;
						List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
						List<Chat> chatList = new ArrayList<>();
						for (Item item : itemList) {
							Chat chat = gson.fromJson(item.content, Chat.class);
							// Entries whose absolute AccountID is blocked for the current account
							// are dropped. The same filter is applied on the network path and on
							// the cache path.
							if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(chat.AccountID)))
								chatList.add(chat);
						}
						chatListCallback.callback(chatList);
					} else {
						chatListCallback.ret = 0;
						chatListCallback.error = "network error";
						chatListCallback.callback(null);
					}
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					okhttp3.ResponseBody body = response.body();
					// string() reads the whole body once, so the body is closed in the finally
					// block after parsing.
					String strResponse = body.string();
					chatListCallback.result = strResponse;
					List<Chat> chatList = new ArrayList<>();
					try {
						JSONObject jsonObject = new JSONObject(strResponse);
						List<Relation> relationList = new ArrayList<>();
						if (jsonObject.has("follow")) {
							JSONArray jsonArray = jsonObject.getJSONArray("follow");
							for (int i = 0; i < jsonArray.length(); i++) {
								String chatJson = jsonArray.get(i).toString();
								// Each thread entry is stored as a type-2 Relation for the cache,
								// whether or not the blocked filter later hides it from the list.
								Relation relation = DaoCore.parseRelation(2, chatJson, Constant.EXPIRE_TIME_DISCOVER);
								relationList.add(relation);
								Chat chat = gson.fromJson(chatJson, Chat.class);
								if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(chat.AccountID)))
									chatList.add(chat);
							}
						}
						chatListCallback.ret = 1;
						// The cache is saved only after the whole array parsed. On a JSONException
						// nothing is saved.
						DaoCore.saveCacheItem(cacheKey, oldcache, relationList, Constant.EXPIRE_TIME_DISCOVER);
					} catch (JSONException e) {
						e.printStackTrace();
						chatListCallback.ret = 0;
						chatListCallback.error = "data error";
					} finally {
						body.close();
					}
					// The callback always fires, with an empty list when parsing failed. Callers
					// tell the cases apart by ret and error.
					chatListCallback.callback(chatList);
				}
			});
		} else {
			// This cache hit runs synchronously on the caller's thread, and null is returned as
			// the Call.
			chatListCallback.ret = 1;
			List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
			List<Chat> chatList = new ArrayList<>();
			for (Item item : itemList) {
				Chat chat = gson.fromJson(item.content, Chat.class);
				if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(chat.AccountID)))
					chatList.add(chat);
			}
			chatListCallback.callback(chatList);
		}
		return call;
	}

	/**
	 * Writes a chat into the cache under the same kind of key an iCMD request would use. Because
	 * the null geocode and np values are skipped, the key is "&action=iCMD&id=…&message=…&type=1",
	 * with message URL-encoded.
	 */
	public void cacheChat(Long id, String message, Chat chat) {
		List<NameValue> parameters = NameValue.list();
		parameters.add(new NameValue("action", "iCMD"));
		parameters.add(new NameValue("id", id));
		parameters.add(new NameValue("message", message));
		parameters.add(new NameValue("geocode", null));
		parameters.add(new NameValue("type", 1));
		parameters.add(new NameValue("np", null));
		String cacheKey = this.getCacheKey(parameters);
		Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
		// A missing Cache row is created with the default expiry, so that the new Item can be
		// linked to it.
		if (oldcache == null) {
			oldcache = new Cache();
			oldcache.key = cacheKey;
			oldcache.createTime = System.currentTimeMillis();
			oldcache.expiredTime = oldcache.createTime + Constant.EXPIRE_TIME_DISCOVER;
			oldcache.save();
		}
		Item item = new Item();
		// Type 2 marks a chat. getLocalChat and loadCache read items back by this type.
		item.type = 2;
		item.id = chat.ID;
		item.content = new Gson().toJson(chat);
		item.createTime = System.currentTimeMillis();
		item.expiredTime = item.createTime + Constant.EXPIRE_TIME_DISCOVER;
		item.save();
		// The Relation row is what connects the Item to the Cache, and DaoCore.getCacheItem later
		// returns the Item through it.
		Relation relation = new Relation();
		relation.cacheId = oldcache.getDbId();
		relation.itemId = item.getDbId();
		relation.save();
	}

	public Call getChat(Long id, ChatCallback callback) {
		// The id here is passed as cid, with a null id.
		return chatApi(null, id, new ArrayList<NameValue>(), callback);
	}

	public Call getChat(Long id, boolean local, ChatCallback callback) {
		if (local) {
			List<NameValue> parameters = NameValue.list();
			// The tmp parameter carries the current time, so the cache key is new on every call.
			// The lookup then misses and a network fetch always happens.
			parameters.add(new NameValue("tmp", System.currentTimeMillis()));
			return chatApi(null, id, parameters, callback);
		} else {
			// When a stored chat exists, the callback runs synchronously and no Call is returned.
			Chat localChat = getLocalChat(id);
			if (localChat != null) {
				callback.callback(localChat);
				return null;
			} else {
				return chatApi(null, id, new ArrayList<NameValue>(), callback);
			}
		}
	}

	public Chat getLocalChat(Long id) {
		// Returns the first type-2 Item with this id, parsed as a Chat, or null if there is none.
		Item item = new Select().from(Item.class).where("id=? and type=?", id, 2).executeSingle();
		if (item != null) {
			return gson.fromJson(item.content, Chat.class);
		}
		return null;
	}

	public void removeLocalChat(Long id) {
		new Delete().from(Item.class).where("id=? and type=?", id, 2).execute();
	}

	public Call newShareItem(Long accountId, Long productId, String title, String message, Integer subType, ChatCallback callback) {
		List<NameValue> parameters = NameValue.list();
		parameters.add(new NameValue(REFERENCEID, productId));
		parameters.add(new NameValue(TITLE, title));
		parameters.add(new NameValue(MESSAGE, message));
		// A share is sent through chatApi as a type-11 item, with the target accountId as id and
		// no cid.
		parameters.add(new NameValue(TYPE, 11));
		parameters.add(new NameValue(SUBTYPE, subType));
		parameters.add(new NameValue(POINTS, "48"));
		return chatApi(accountId, null, parameters, callback);
	}

	/**
	 * parameters must be a mutable list and must not be null, because action, id and cid are added
	 * to it in place. A PAGEURL entry must have a non-null value.
	 */
	public Call chatApi(Long id, Long cid, List<NameValue> parameters, final ChatCallback chatCallback) {
		final StringBuffer pageUrl = new StringBuffer();
		boolean isUseCDN = false;
		if (parameters != null) {
			for (NameValue nameValue : parameters) {
				if (nameValue.name.equals(ChatProxy.PAGEURL)) {
					pageUrl.append(nameValue.value.toString());
				}
				if (nameValue.name.equals(ChatProxy.PHOTOID)) {
					// A PHOTOID value starting with "-" sends the request to the CDN host and uses
					// the CDN identifiers.
					if (nameValue.value != null && nameValue.value.toString().startsWith("-")) {
						isUseCDN = true;
					}
				}
			}
		}
		// These are added after the scan, so they also become part of the cache key. A null id or
		// cid is left out of the key.
		parameters.add(new NameValue("action", "addChat"));
		parameters.add(new NameValue("id", id));
		parameters.add(new NameValue("cid", cid));
		final String cacheKey = this.getCacheKey(parameters);

		final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
		// Unlike getList, there is no flag here to force a refresh. Only a missing row, or an
		// expired row while online, triggers the request.
		if (oldcache == null ||
				(oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(mContext))) {
			Request request = isUseCDN ? getCDNRequest(METHOD_GET, parameters) : getNormalRequest(METHOD_GET, parameters);
			Call call = client.newCall(request);
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
					if (oldcache != null) {
						chatCallback.ret = 1;
						// On network failure the cached chat and comments are served, whatever
						// their age.
						loadCache(oldcache, chatCallback);
					} else {
						chatCallback.ret = 0;
						chatCallback.error = "network error";
						chatCallback.callback(null, null);
						// On failure both callback forms receive nulls. The cast selects the
						// single-Chat overload.
						chatCallback.callback((Chat)null);
					}
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					okhttp3.ResponseBody body = response.body();
					String strResponse = body.string();
					chatCallback.result = strResponse;
					Chat chat = null;
					List<Comment> commentList = new ArrayList<>();
					try {
						JSONObject jsonObject = new JSONObject(strResponse);
						// A false "ret" in the response sets ret 0 and "Data error", saves
						// nothing, and still calls both callbacks with a null chat and empty
						// comments.
						if (jsonObject.getBoolean("ret")) {
							List<Relation> relationList = new ArrayList<Relation>();
							Long expiredTime = Constant.EXPIRE_TIME_DISCOVER;
							if (jsonObject.has("exptime")) {
								// exptime arrives in seconds and is converted to milliseconds,
								// replacing the default. For example, 600 becomes 600000.
								expiredTime = jsonObject.getLong("exptime") * 1000;
							}
							if (jsonObject.has("item")) {
								String itemJson = jsonObject.get("item").toString();
								if (!TextUtils.isEmpty(itemJson)) {
									Relation relation = DaoCore.parseRelation(2, itemJson, expiredTime);
									if (relation != null) {
										relationList.add(relation);
										chat = gson.fromJson(itemJson, Chat.class);
										// When the request carried a page URL,
										// CommonProxy.analyzeLegal is called with it, the chat's
										// absolute FollowingID and the chat ID.
										if (!TextUtils.isEmpty(pageUrl.toString())) {
											CommonProxy.getInstance().analyzeLegal(pageUrl.toString(), "itemcovers",
													Math.abs(chat.FollowingID), chat.ID);
										}
									}
								}
							}
							if (jsonObject.has("follow")) {
								JSONArray jsonArray = jsonObject.getJSONArray("follow");
								for (int i = 0; i < jsonArray.length(); i++) {
									String commentJson = jsonArray.get(i).toString();
									// Comments are cached as type-6 Relations, including those
									// hidden by the blocked filter below.
									Relation relation = DaoCore.parseRelation(6, commentJson, expiredTime);
									relationList.add(relation);
									Comment comment = gson.fromJson(commentJson, Comment.class);
									if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(comment.AccountID)))
										commentList.add(comment);
								}
							}
							chatCallback.ret = 1;
							// The chat and its comments are saved together under one key, with the
							// expiry worked out above.
							DaoCore.saveCacheItem(cacheKey, oldcache, relationList, expiredTime);
						} else {
							chatCallback.ret = 0;
							chatCallback.error = "Data error";
						}
					} catch (JSONException e) {
						e.printStackTrace();
						chatCallback.ret = 0;
						chatCallback.error = "data error";
					} finally {
						body.close();
					}
					// Both callback forms fire on every response, successful or not.
					chatCallback.callback(chat, commentList);
					chatCallback.callback(chat);
				}
			});
			return call;
		} else {
			// On a fresh cache hit the callback runs synchronously and null is returned as the
			// Call.
			chatCallback.ret = 1;
			loadCache(oldcache, chatCallback);
			return null;
		}
	}

	/**
	 * Rebuilds the chat and its comments from a cache row. Type-2 items become the chat, and if
	 * there are several, the last one wins. Type-6 items become comments, with blocked authors
	 * dropped. Items of other types are ignored.
	 */
	public void loadCache(Cache oldcache, ChatCallback callback) {
		Chat chat = null;
		List<Comment> commentList = new ArrayList<>();
		List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
		for (Item item : itemList) {
			if (item.type == 2) {
				chat = gson.fromJson(item.content, Chat.class);
			} else if (item.type == 6) {
				Comment comment =gson.fromJson(item.content, Comment.class);
				if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(comment.AccountID)))
					commentList.add(comment);
			}
		}
		callback.callback(chat, commentList);
		callback.callback(chat);
	}
}
