/*
 * Replays a room's stored game commands for a watcher, fetched over HTTP by photo id. load resets
 * state and requests chats. A non-empty reply starts a PostThread that hands each parsed command
 * to mainHandler every three seconds, and an empty reply sends a FinishCommand instead. When a
 * thread runs out, it records lastitemtime and signals mainHandler to fetch again from that point,
 * so playback polls in rounds until the game ends or destroy clears running. running and
 * lastitemtime are shared between the main thread and the worker.
 */
package com.garmeren.android.poker.core.watch;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.ConnectCommand;
import com.garmeren.android.poker.core.command.FinishCommand;
import com.garmeren.android.poker.core.event.PlayFinishEvent;

import java.util.Iterator;
import java.util.List;

public class APIWatchReceiver extends WatchReceiver {
    /**
     * Cleared by destroy and by the first FinishCommand shown; the worker loop and the fetch
     * callback both check it.
     */
    public boolean running = true;
    /**
     * Lower time bound for the next fetch: null asks from the start, and after each round it is
     * one past the last chat's CreateTime.
     */
    public Long lastitemtime;
    private PostThread mThread = null;

    /**
     * Last requested photo id, reused by the refetch on message 1; stays null until the first
     * load.
     */
    private Integer photoId;

    /**
     * A message with what 0 carries a BaseCommand to deliver, and what 1 asks for the next round
     * of chats.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                BaseCommand command = (BaseCommand) msg.obj;
                // Only a FinishCommand that arrives while running shows the dialog; one that
                // arrives after running is false goes to mCallback like any other command.
                if (command instanceof FinishCommand && running) {
                    new AlertDialog.Builder(context).setTitle("Tips").setMessage("Game over").setPositiveButton("Finish", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EventBus.getBus().post(new PlayFinishEvent());
                            dialogInterface.dismiss();
                        }
                    }).show();
                    running = false;
                } else {
                    mCallback.onReceive(command);
                }
            } else if (msg.what == 1) {
                if (photoId != null) {
                    loadByPhotoId(photoId);
                }
            }
        }
    };

    public APIWatchReceiver(Context context, Like room) {
        super(context, room);
    }

    @Override
    public void init() {

    }

    @Override
    public void load(int photoId) {
        // Reset so a load after destroy or after a finished game plays again from the start with
        // no time bound.
        this.running = true;
        lastitemtime = null;
        loadByPhotoId(photoId);
    }

    private void loadByPhotoId(int photoId) {
        this.photoId = photoId;
        // A running PostThread is flagged rather than interrupted, so it finishes its current
        // sleep and then exits without posting.
        if (mThread != null) {
            mThread.stopped = true;
        }
        LikeProxy.getInstance().getChatsFromServerByPhotoId(room.FollowingID, room.ID, 101, lastitemtime, photoId, new ChatListCallback() {
            @Override
            public void callback(List<Chat> items) {
                if (ret == 1) {
                    if (items != null && running) {
                        int length = items.size();
                        if (length > 0) {
                            mThread = new PostThread(items);
                            mThread.start();
                        } else {
                            // An empty reply while running means nothing is left to replay, which
                            // ends the game on the handler's thread.
                            Message msg = mainHandler.obtainMessage(0, new FinishCommand(""));
                            mainHandler.sendMessage(msg);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void destroy() {
        running = false;
    }

    /**
     * Worker that posts one command every three seconds; its stopped flag lets loadByPhotoId
     * retire it when a newer fetch starts.
     */
    private class PostThread extends Thread {
        List<Chat> chats;
        public boolean stopped = false;

        private PostThread(List<Chat> chats) {
            this.chats = chats;
        }

        private Chat preChat;

        @Override
        public void run() {
            Chat post = null;
            // Items are removed as they are consumed, so the list shrinks to what has not been
            // posted yet.
            Iterator<Chat> i = chats.iterator();
            while (i.hasNext() && running && !stopped) {
                post = i.next();
                i.remove();
                BaseCommand command = BaseCommand.parseCommand(post.Message);

                // Connect commands are dropped without the three-second wait.
                if (command instanceof ConnectCommand) {
                    continue;
                }

                if (preChat != null) {
                    try {
                        post.ModifyTime.longValue();
                        preChat.ModifyTime.longValue();
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    }
                }
                preChat = post;
                try {
                    // Pacing between posted commands; an interrupt only cuts this wait short.
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Rechecked after the sleep so that no command is posted once destroy or a newer
                // load has happened during the wait.
                if (!running || stopped) {
                    return;
                }

                Message msg = mainHandler.obtainMessage(0, command);
                mainHandler.sendMessage(msg);
            }
            if (post != null) {//增加时间，不取到当前时间最后一条
                // Example: a last chat with CreateTime 5000 gives lastitemtime 5001 for the next
                // request; skipped connect chats count as the last one too.
                lastitemtime = post.CreateTime + 1;
            }

            // Triggers loadByPhotoId with the saved photoId to start the next round; that fetch's
            // callback does nothing once running is false.
            mainHandler.sendEmptyMessage(1);
        }
    }
}
