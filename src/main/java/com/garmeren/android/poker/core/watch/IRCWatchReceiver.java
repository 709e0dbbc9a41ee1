/*
 * Builds a watcher's view of a live game from stored chats plus live IRC messages. The constructor
 * registers on the event bus and init joins the room channel, so live commands can arrive while
 * load is still paging through stored ones; those are cached until history is replayed. load finds
 * the newest command photo id, then loadByPhotoId fetches its chats page by page, each request
 * starting at the previous page's last ModifyTime, until an empty page. At that point stored and
 * cached items are replayed in order on mHandler and historyReady flips, after which live messages
 * go straight to the callback.
 */
package com.garmeren.android.poker.core.watch;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.poker.core.event.PlayFinishEvent;
import com.garmeren.android.service.IMService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class IRCWatchReceiver extends WatchReceiver {

    /**
     * Live message texts received before historyReady, in arrival order.
     */
    private List<MessageItem> itemCache = new ArrayList<>();
    /**
     * Stored commands accumulated across pages; the replay appends itemCache here as well.
     */
    private List<MessageItem> itemHistory = new ArrayList<>();
    private Handler mHandler = new Handler();
    /**
     * Decides whether whenIMMessageComming delivers or caches; it is set by the replay, or by a
     * ResultCommand that arrives first.
     */
    private boolean historyReady = false;

    public IRCWatchReceiver(Context context, Like room) {
        super(context, room);
        EventBus.getBus().register(this);
    }

    @Override
    public void init() {
        IMService.joinChannel(context, "#pir" + room.ID);
    }

    @Override
    public void load(int photoId) {
        // The chats returned here are only scanned for their highest PhotoID, which picks the game
        // to load.
        LikeProxy.getInstance().getChatsFromServerBySubtype(room.FollowingID, room.ID, 101, null, 1, new ChatListCallback() {
            @Override
            public void callback(List<Chat> lst) {
                if (ret == 1) {
                    if (lst != null) {
                        int maxCommandID = 0;
                        for (Chat chat : lst) {
                            // Example: PhotoIDs 3, 7 and 5 give maxCommandID 7 and photoId 8; an
                            // empty list gives photoId 1.
                            if (chat.PhotoID > maxCommandID) {
                                maxCommandID = chat.PhotoID.intValue();
                            }
                        }
                        int photoId = maxCommandID + 1;
                        // Paging starts with no time bound.
                        IRCWatchReceiver.this.loadByPhotoId(photoId, null);
                    }

                }
            }
        });
    }

    private void loadByPhotoId(final int photoId, Long modifyTime) {
        LikeProxy.getInstance().getChatsFromServerByPhotoId(room.FollowingID, room.ID, 101,
                modifyTime, photoId, new ChatListCallback() {
                    @Override
                    public void callback(List<Chat> lst) {
                        if (ret == 1) {
                            if (lst != null) {
                                if (lst.size() > 0) {
                                    Long lastModifyTime = null;
                                    for (Chat chat : lst) {
                                        // Pages are appended as they arrive, so itemHistory keeps
                                        // server order across requests.
                                        itemHistory.add(new MessageItem(chat.Message, chat.ModifyTime));
                                        lastModifyTime = chat.ModifyTime;
                                    }
                                    // The next page starts at this page's last ModifyTime; the
                                    // recursion ends on the first empty page.
                                    IRCWatchReceiver.this.loadByPhotoId(photoId, lastModifyTime);
                                } else {
                                    // Once historyReady is already true, an empty page posts no
                                    // replay.
                                    if (!historyReady) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Cached live messages are appended after the stored
                                                // ones on the main thread, where they arrive, so none
                                                // comes between this and historyReady.
                                                itemHistory.addAll(itemCache);
                                                // Every item but the last goes to onLoad, and the
                                                // last goes to onReceive. Example: three stored
                                                // messages and one cached message give onLoad for
                                                // the three stored ones and onReceive for the cached
                                                // one; a single item goes only to onReceive, and an
                                                // empty history delivers nothing.
                                                for (int i = 0; i < itemHistory.size(); i++) {
                                                    MessageItem item = itemHistory.get(i);
                                                    if (i == itemHistory.size() - 1) {
                                                        mCallback.onReceive(BaseCommand.parseCommand(item.message));
                                                    } else {
                                                        mCallback.onLoad(BaseCommand.parseCommand(item.message));
                                                    }
                                                }
                                                historyReady = true;
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                });
    }

    @Subscribe
    public void whenIMMessageComming(IMMessageEvent event) {
        // Parsed before the check so that a ResultCommand can be recognized while history is still
        // loading.
        BaseCommand command = BaseCommand.parseCommand(event.text);
        if (historyReady) {
            // Each FinishCommand after history is ready shows its own dialog and is not passed to
            // mCallback.
            if (command instanceof FinishCommand) {
                new AlertDialog.Builder(context).setTitle("Tips").setMessage("Game over").setPositiveButton("Finish", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        EventBus.getBus().post(new PlayFinishEvent());
                        dialogInterface.dismiss();
                    }
                }).show();
            } else {
                mCallback.onReceive(command);
            }
        } else {
            // A ResultCommand before replay sets historyReady without being cached or delivered,
            // so later live messages skip the cache, and an empty page that arrives afterwards
            // posts no replay.
            if (command instanceof ResultCommand) {
                historyReady = true;
            } else {
                // The time is local receipt time, not the server's ModifyTime.
                itemCache.add(new MessageItem(event.text, System.currentTimeMillis()));
            }
        }
    }

    @Override
    public void destroy() {
        // Leaves the channel and unregisters, so no further events reach this instance.
        IMService.partChannel(context);
        EventBus.getBus().unregister(this);
    }

    /**
     * Holds a raw command text and a time; the text is parsed only when it is replayed.
     */
    class MessageItem {
        String message;
        Long time;

        MessageItem(String message, Long time) {
            this.message = message;
            this.time = time;
        }
    }
}
