/*
 * Base for the live-broadcast overlay fragments. It sends the viewer's comments, likes, tips and
 * uploaded media to the comment server and the IM channel, and it handles IM traffic and player
 * events that arrive on the event bus through EventBusReceiver. Each incoming message calls
 * refreshData; after the first three calls, each call has a one-in-three chance of fetching a
 * monster through EventProxy and showing a drop or trap popup. The popup callbacks move state from
 * STATE_VIDEO to STATE_CAPTURE, then STATE_RESULT, then back to STATE_VIDEO. Gift and emoji
 * comments are batched by the SendCommentCache thread and flushed every four seconds. setData must
 * run before comments are sent or monsters dropped, since those paths read mEvent, mChat and irc.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.common.player.ClickCloseEventFromPlayerUI;
import com.garmeren.android.common.player.ClickShareEventFromPlayerUI;
import com.garmeren.android.common.player.FullScreenEventFromPlayerUI;
import com.garmeren.android.common.player.SwitchCommentEventFromPlayerUI;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.IMJoinPartEvent;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.LikeBroadcastEvent;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.GiftResultPopup;
import com.garmeren.android.view.MonsterDropPopup;
import com.garmeren.android.view.MonsterResultPopup;
import com.garmeren.android.view.MonsterTrapPopup;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for broadcast UI related stuff, for Landscape and Portrait
 * mode.
 */
public abstract class AbstractBroadcastUIFragment extends Fragment {
    protected Long chatId;
    /**
     * mEvent and mChat come from setData, and each refreshData call replaces mChat; mChat supplies
     * the IDs that every comment is sent under.
     */
    protected Event mEvent;
    protected Chat mChat;
    /**
     * Host activity, set in both onAttach and onCreate; the popups, CacheMap calls and the
     * join/part message use it.
     */
    public Activity realActivity;
    /**
     * Photo ID attached to every comment this class sends; subclasses set it through setPhotoId.
     */
    protected int photoid = 0;
    /**
     * Set first in onDestroy so that late activity results and result-popup callbacks can bail
     * out.
     */
    protected boolean isDestroy = false;

    private View closeBtn, buyBtn;
    /**
     * Counts the refreshData calls that are swallowed before monster drops are considered; the
     * first three are skipped.
     */
    private int triggerCount = 0;
    /**
     * Monster flow state: STATE_VIDEO allows a new drop, STATE_CAPTURE holds while a popup is up,
     * and STATE_RESULT follows a catch; onResume, failed catches and the result popups return it
     * to STATE_VIDEO.
     */
    private int state = STATE_VIDEO;
    protected static final int STATE_VIDEO = 0;
    protected static final int STATE_CAPTURE = 1;
    protected static final int STATE_RESULT = 2;
    protected static final int STATE_LEAVE = 3;
    /**
     * Decides whether a drop happens and which monster chats are shown.
     */
    private Random random = new Random(System.currentTimeMillis());
    // if target user doesn't have geo-coordinate, we use IRC channel as backup
    private Long irc = 0L;
    /**
     * Batches type 17 and 18 comments; it is null after onDestroy, and sendIRCMessage then drops
     * such comments.
     */
    protected SendCommentCache sendCache;
    /**
     * Set only between goPay and its pay callback, which destroys and clears it; while it is set,
     * onActivityResult forwards request code 22 results to it.
     */
    protected PayProxy mPayProxy;
    /**
     * Created lazily by the first uploadComment call and reused afterwards.
     */
    private TransferMgr transferMgr;

    /**
     * Created only for OrientBroadcastUIFragment and disabled in onDestroy.
     */
    private OrientationEventListener orientationEventListener;
    private int mSystemUiVisibility;

    private int mID;

    /**
     * True after a button forced an orientation; the sensor listener then holds that orientation
     * until the device physically matches it, and mClickPort and mClickLand record which direction
     * of that match last completed.
     */
    private boolean mClick = false;
    /**
     * Orientation last requested: 0 is portrait, 1 is landscape and 2 is reverse landscape.
     */
    private int mIsLand = 0;
    private boolean mClickPort = false;
    private boolean mClickLand = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CLog.e("BroadcastUI", "------- onCreate --------");
        super.onCreate(savedInstanceState);

        // Captured here for the popups; onAttach also sets it.
        realActivity = getActivity();
        mReceiver = new EventBusReceiver();
        // Registers every @Subscribe handler in EventBusReceiver; onDestroy unregisters it.
        EventBus.getBus().register(mReceiver);

        // SendCommentCache calls getActivity() in its field initializer, so it can only be built
        // while the fragment is attached, which holds in onCreate.
        sendCache = new SendCommentCache();
        sendCache.start();

        mSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();

        // Only the orientation-following subclass tracks the device sensor.
        if (this instanceof OrientBroadcastUIFragment) {
            enableOrientListener();
        }
    }

    private void enableOrientListener() {
        orientationEventListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Nothing happens while the system auto-rotate setting is off, so the user's
                // rotation lock wins.
                boolean mEnableAutoRotate = Settings.System.getInt(getActivity().getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                if (!mEnableAutoRotate) {
                    return;
                }
                // Angles from 0 to 30 and from 330 up count as upright. Angles between 95 and 230
                // and between 310 and 330 match no branch, so small wobbles near a boundary don't
                // flip the screen.
                if ((orientation >= 0 && orientation <= 30) ||
                        (orientation >= 330)) {
                    // While a button-forced orientation is pending, reaching upright only clears
                    // the hold when portrait was the forced target (mIsLand 0) or mClickLand is
                    // set; otherwise the forced landscape stays.
                    if (mClick) {
                        if (mIsLand <= 0 || mClickLand) {
                            mClickPort = true;
                            mClick = false;
                            mIsLand = 0;
                        }
                    } else {
                        // Without a pending hold, portrait is requested only when another
                        // orientation is current, so repeated sensor events at the same angle
                        // don't re-request it.
                        if (mIsLand > 0) {
                            getActivity().setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            mIsLand = 0;
                            mClick = false;
                        }
                    }
                } else if (orientation >= 230 && orientation <= 310) {
                    // Landscape range (230–310). For example, after whenFullScreenFromPlayerUI
                    // sets mIsLand 1 with mClick true, an angle of 270 sets mClickLand and clears
                    // mClick, while an angle of 10 leaves the hold in place.
                    if (mClick) {
                        if (mIsLand == 1 || mClickPort) {
                            mClickLand = true;
                            mClick = false;
                            mIsLand = 1;
                        }
                    } else {
                        // The test is mIsLand != 1 rather than > 0, so turning from reverse
                        // landscape (2) still requests landscape.
                        if (mIsLand != 1) {
                            getActivity().setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            mIsLand = 1;
                            mClick = false;
                        }
                    }
                } else if (orientation > 30 && orientation < 95) {
                    // Range 31–94 maps to reverse landscape, tracked as mIsLand 2, so switching
                    // between the two landscapes is requested too.
                    if (mClick) {
                        if (mIsLand == 2 || mClickPort) {
                            mClickLand = true;
                            mClick = false;
                            mIsLand = 2;
                        }
                    } else {
                        if (mIsLand != 2) {
                            getActivity().setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            mIsLand = 2;
                            mClick = false;
                        }
                    }
                }
            }
        };
        orientationEventListener.enable();
    }

    /**
     * The buy button is wired only when mChat is already set, so this must follow setData for the
     * button to work.
     */
    public void configView(View view) {
        buyBtn = view.findViewById(R.id.buy_it_btn);
        if (buyBtn != null && mChat != null) {
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mChat is read at click time, so a chat replaced by refreshData supplies the
                    // current link.
                    BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now), mChat.getExtraInfo("shopurl"));
                }
            });
            // Visible only when the chat has a shop URL; refreshData repeats this check when the
            // chat changes.
            if (!TextUtils.isEmpty(mChat.getExtraInfo("shopurl"))) {
                buyBtn.setVisibility(View.VISIBLE);
            } else {
                buyBtn.setVisibility(View.GONE);
            }
        }

        closeBtn = view.findViewById(R.id.close_btn);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In the orientation-following fragment, closing from landscape first returns
                    // to portrait instead of closing; mClick makes the sensor listener hold
                    // portrait until the device is upright.
                    if (AbstractBroadcastUIFragment.this instanceof OrientBroadcastUIFragment) {
                        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            mIsLand = 0;
                            mClick = true;
                            mClickPort = false;
                        } else {
                            EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
                        }
                    } else {
                        EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Flagged first so that callbacks arriving during teardown see the fragment as gone.
        isDestroy = true;
        dropPopup = null;
        trapPopup = null;

        // The batching thread leaves its loop at the next check, after its current four-second
        // sleep and flush.
        if (sendCache != null) {
            sendCache.running = false;
            sendCache = null;
        }

        // -1 becomes ReferenceID 2 in sendJoinPartMessage, which whenLiveComment on the receiving
        // side turns into a live-count change of -1.
        sendJoinPartMessage(-1, AppConfiguration.get().ACCOUNT_ID);

        if (mReceiver != null) {
            EventBus.getBus().unregister(mReceiver);
        }

        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        super.onDestroy();

    }

    public void setChatId(Context context, Long chatId) {
        this.chatId = chatId;
    }

    /**
     * Types 17 and 18 go through the batching thread; every other type is serialized with Gson and
     * sent to IM at once. Once sendCache is gone after onDestroy, type 17 and 18 comments are not
     * relayed.
     */
    protected void sendIRCMessage(Comment comment) {
        if (comment.CommentType != 17 && comment.CommentType != 18) {
            Gson gson = new Gson();
            String message = gson.toJson(comment);
            IMService.sendMessage(getContext(), message);
        }else if (sendCache != null) {
            sendCache.send(comment);
        }

    }

    /**
     * irc keeps its previous value (0 at first) when the event's "irc" transfer info is missing or
     * not a whole number; for example, "12345" gives 12345. A positive irc enables the
     * channel-based monster path in refreshData.
     */
    public void setData(final Event event, final Chat chat) {
        mEvent = event;
        mChat = chat;
        if (mEvent != null) {
            String string = mEvent.getTransferInfo("irc");
            if (Util.isLong(string)) {
                irc = Long.parseLong(string);
            }
        }
    }

    /**
     * Called for each incoming IM message. Besides syncing the buy button with the new chat, it is
     * what starts the monster flow.
     */
    public void refreshData(Chat chat, List<Comment> list) {
        mChat = chat;
        if (mChat != null && buyBtn != null) {
            if (!TextUtils.isEmpty(mChat.getExtraInfo("shopurl"))) {
                buyBtn.setVisibility(View.VISIBLE);
            } else {
                buyBtn.setVisibility(View.GONE);
            }
        }
        // Without an event there is no irc or transfer info to drop from.
        if (mEvent == null) {
            return;
        }
        // don't refresh data while shown inside the recorder
        if (getActivity() != null && isVisible() && getActivity() instanceof HLSRecorderActivity) {
            return;
        }
        // skip first few msg
        if (triggerCount < 3) {
            // For example, calls one to three only bump the counter; the fourth call is the first
            // that can drop a monster.
            ++triggerCount;
            return;
        }
        // A monster time saved in CacheMap by a successful catch for this chat stops further drops
        // here.
        if (CacheMap.hasMonster(realActivity, mChat.ID)) {
            return;
        }

        // Drops happen only from STATE_VIDEO, and nextInt(3) == 0 gives about one chance in three
        // per message.
        if (state == STATE_VIDEO && random.nextInt(3) == 0) {
            // A positive geoId with valid chat coordinates is preferred. Otherwise a positive irc
            // is used: events with "gg" transfer info get the trap popup and others a channel
            // drop.
            if (AppConfiguration.get().geoId != null && AppConfiguration.get().geoId > 0L && Util.validateLocation(mChat.Lat, mChat.Log)) {
                dropMonster(AppConfiguration.get().geoId, mChat.Lat, mChat.Log);
            } else if (irc != null && irc > 0L) {
                if (mEvent.hasTransferInfo("gg")) {
                    trapMonster();  // event using trap
                } else {
                    dropMonster(irc, null, null);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Activity results delivered after onDestroy are ignored.
        if (isDestroy)
            return;

        if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 24)  {
				// A missing extra reads as 0, which skips payment entirely.
				final Float amount = intent.getFloatExtra("cash_amount", 0);
				if (amount > 0) {
					PayProxy payProxy = new PayProxy();
					// When plugin 1 is not installed, the only route is plugin 0 in USD. Otherwise
					// the user picks, and the list index doubles as the plugin index (0 → USD, 1 →
					// CNY).
					if (!payProxy.beInstalled(1, getActivity())) {
                        goPay(0, amount, "USD");
					} else {
						CharSequence[] choice = {"PayPal", getString(R.string.wechat)};
						final int[] plugins = {0, 1};
						new AlertDialog.Builder(getContext(), R.style.GarmerenDialog).setTitle("Choose appreicate method").setItems(choice, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goPay(plugins[which],amount, which == 0 ? "USD" : "CNY");
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
					}
				}
			} else if (requestCode == 22) {
                // Request code 22 results reach the pay proxy only while a goPay payment is in
                // flight.
                if (mPayProxy != null)
                    mPayProxy.onActivityResult(requestCode, resultCode, intent);

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the screen re-enables drops even if onPause interrupted a popup flow.
        state = STATE_VIDEO;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Popups are closed while paused, and onResume then resets state.
        if (dropPopup != null)
            dropPopup.dismiss();

        if (trapPopup != null)
            trapPopup.dismiss();
    }

    private MonsterTrapPopup trapPopup;
    /**
     * Handles the trap popup outcome. On success it opens the shop link when the chat has one;
     * otherwise it submits a catch for each selected chat and shows the result popup. Either way
     * the catch time is saved in CacheMap, which refreshData checks through hasMonster. It then
     * posts OpenFullScreenEvent(false), undoing trapMonster's full-screen request, and shows the
     * close button again.
     */
    private MonsterTrapPopup.MonsterCallback trapCallback = new MonsterTrapPopup.MonsterCallback() {
        @Override
        public void callback(boolean success, List<Long> select, List<Chat> chats) {
            if (success) {
                String lnk = mChat.getExtraInfo("shopurl");
                if (!TextUtils.isEmpty(lnk)) {
                    BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now), lnk);
                } else {
                    for (Chat chat : chats) {
                        // select holds chat IDs, so only the chats the user picked are submitted.
                        if (select.contains(chat.ID)) {
                            submitCatchResult(chat);
                        }
                    }
                    new MonsterResultPopup(realActivity, select, chats, resultCallback).config().show();
                }
                state = STATE_RESULT;
                CacheMap.saveMonster(getActivity(), mChat.ID, System.currentTimeMillis());
            } else {
                state = STATE_VIDEO;
            }
            EventBus.getBus().post(new OpenFullScreenEvent(false));
            closeBtn.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Asks EventProxy for candidate chats on the irc channel and shows up to three of them in the
     * trap popup.
     */
    private void trapMonster() {
        EventProxy.getInstance().command(irc, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                // ret and chats belong to the CommandCallback that EventProxy fills in; ret 1 with
                // a non-empty list is treated as success.
                if (ret == 1 && chats.size() > 0) {
                    final List<Chat> tempList = new ArrayList<>();
                    // Removing each pick keeps the three distinct. For example, with five chats
                    // three different ones are taken; with two, both are taken and the loop stops.
                    for (int i = 0; i < 3 && chats.size() > 0; ++i) {
                        int pos = random.nextInt(chats.size());
                        tempList.add(chats.remove(pos));
                    }

                    // Set before the UI post, so a refreshData call that checks state in the
                    // meantime already sees STATE_CAPTURE.
                    state = STATE_CAPTURE;
                    if (getActivity() != null) {
                        // Views and popups are touched only on the UI thread, and nothing is shown
                        // if the fragment has lost its activity.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The close button stays hidden until a popup callback restores
                                // it.
                                closeBtn.setVisibility(View.GONE);
                                EventBus.getBus().post(new OpenFullScreenEvent(true));
                                trapPopup = new MonsterTrapPopup(realActivity, mEvent.HostPhotoUrl, tempList, trapCallback).config().show();
                            }
                        });
                    }
                }
            }
        });
    }

    private MonsterDropPopup dropPopup;
    /**
     * Unlike the trap path, a success submits the catch even when the shop link opens instead of
     * the gift result popup. No full-screen event is posted here because dropMonster does not
     * request one.
     */
    private MonsterDropPopup.MonsterCallback dropCallback = new MonsterDropPopup.MonsterCallback() {
        @Override
        public void callback(boolean success, Chat chat) {
            if (success) {
                String lnk = mChat.getExtraInfo("shopurl");
                if (!TextUtils.isEmpty(lnk)) {
                    BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now), lnk);
                } else {
                    new GiftResultPopup(realActivity, chat, resultCallback2).config().show();
                }
                state = STATE_RESULT;
                submitCatchResult(chat);
                CacheMap.saveMonster(getActivity(), mChat.ID, System.currentTimeMillis());
            } else {
                state = STATE_VIDEO;
            }
            closeBtn.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The latitude and longitude are sent as one command parameter; for example, 1.5 and 2.25 give
     * "1.5,2.25". The channel path passes nulls, which concatenate as "null,null".
     */
    private void dropMonster(Long irc, Double lat, Double lgn) {
        String param = lat + "" + "," + lgn;
        EventProxy.getInstance().command(irc, ":", param, null, new CommandCallback() {
            @Override
            public void callback() {
                // One chat is picked at random. A pick without a FileUrl ends the attempt and
                // leaves state at STATE_VIDEO, so a later message can try again.
                if (ret == 1 && chats.size() > 0) {
                    int pos = random.nextInt(chats.size());
                    final Chat monster = chats.get(pos);
                    if (TextUtils.isEmpty(monster.FileUrl)) {
                        return;
                    }
                    state = STATE_CAPTURE;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeBtn.setVisibility(View.GONE);
                                dropPopup = new MonsterDropPopup(realActivity, monster, dropCallback).config().show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs when the result popup closes. State resets before the isDestroy check, so it is
     * consistent even after teardown, but the view is touched only while the fragment is alive.
     */
    private MonsterResultPopup.ResultCallback resultCallback = new MonsterResultPopup.ResultCallback() {
        @Override
        public void callback(List<Chat> array) {
            state = STATE_VIDEO;
            if (isDestroy)
                return;
            closeBtn.setVisibility(View.VISIBLE);
        }
    };

    private GiftResultPopup.ResultCallback resultCallback2 = new GiftResultPopup.ResultCallback() {
        @Override
        public void callback(Chat chat) {
            state = STATE_VIDEO;
            if (isDestroy)
                return;
            closeBtn.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posts a type 23 comment on the current chat, with the caught chat's ID as referenceid and
     * addressed to that chat's FollowingID; the server response is not inspected.
     */
    public void submitCatchResult(Chat chat) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("referenceid", chat.ID));
        CommentProxy.getInstance().sendComment(chat.FollowingID, mChat.ID, 6, 23, list, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
            }
        });
    }

    public abstract void setParams(boolean showMessage, boolean showVolume, int top, int leftMargin);

    public abstract List<Comment> getShownCommentList();

    public abstract void clearForSwitch();

    protected void setPhotoId(int id) {
        this.photoid = id;
    }

    /**
     * Builds a one-off PayEntry and keeps the proxy in mPayProxy so onActivityResult can forward
     * request code 22 results. The order ID joins the account ID and the current milliseconds, for
     * example "42_5000". On status 1, a type 24 comment is sent whose text is the currency
     * followed by the amount, for example "USD5.0"; any other status shows the returned message.
     */
    private void goPay(final int plugin, final float amount, final String currency) {
        mPayProxy = new PayProxy();
        final PayEntry payEntry = new PayEntry();
        payEntry.description = getString(R.string.app_name) + " appreicate";
        payEntry.amount = amount;
        payEntry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();

        payEntry.currency = currency;
        payEntry.productID = "temporder";
        mPayProxy.pay(plugin, getActivity(), payEntry, new PayCallback() {
            @Override
            public void payCallback(int status, String message, Bundle bundle) {
                if (status == 1) {
                    sendComment(24, null, photoid, payEntry.currency+payEntry.amount, null, null);
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
                // The proxy is released after one payment, so later code 22 results are no longer
                // forwarded.
                if (mPayProxy != null) {
                    mPayProxy.destroy();
                    mPayProxy = null;
                }
            }
        });
    }

    /**
     * Uploads a local photo or video and posts it as a type 1 comment. The storage key uses
     * absolute account IDs: AccountID -7, chat 99 and file a.jpg give "flash/7/99/7-99-a.jpg". The
     * local file is deleted after success or failure, so callers should pass a file they no longer
     * need.
     */
    public void uploadComment(final String path) {
        if (transferMgr == null) {
            transferMgr = new TransferMgr(getContext());
        }
        final File file = new File(path);
        String key = "flash/" + Math.abs(mChat.AccountID) + "/" + mChat.ID + "/" + Math.abs(mChat.AccountID) + "-" + mChat.ID + "-" + file.getName();
        transferMgr.upload(key, path, new TransferUploadListener() {
            @Override
            public void onSuccess(Long taskid, String url, String key) {
                // The returned URL's extension only picks the comment text; the link sent is built
                // from the key.
                boolean isVideo = url.endsWith(".vod") || url.endsWith(".mp4");
                sendComment(1, null, photoid, isVideo ? getString(R.string.video_comment) : getString(R.string.photo_comment),
                        transferMgr.getDownloadUrl(key), null);
                if (file.exists()) {
                    file.delete();
                }
            }
            @Override
            public void onFailure(Long taskid) {
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Sends a comment on the current chat. On ret 1 it applies the result on the UI thread: the
     * subclass displays it, it is relayed to IM, and a like (type 2) is recorded in CacheMap. When
     * the server returns no comment for an unlike (type 13), a bare type 13 comment goes to
     * afterSendComment and the unlike is recorded.
     */
    public void sendComment(int commentType, Long referenceId, int photoId, String content, String pageUrl, Integer lastPoint ) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("message", content));
        list.add(new NameValue("photoid", Integer.valueOf(photoId)));
        list.add(new NameValue("referenceid", referenceId));
        list.add(new NameValue("pageurl", pageUrl));
        CommentProxy.getInstance().sendComment(mChat.FollowingID, mChat.ID, 6, commentType, list, new CommentCallback() {
            @Override
            public void callback(final Comment comment) {
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (comment != null) {
                                afterSendComment(comment);
                                sendIRCMessage(comment);
                                comment.t_CashPoint = lastPoint;
                                if (commentType == 2) {
                                    CacheMap.saveLikeItemId(getActivity(), mChat.getId());
                                }
                            } else {
                                if (commentType == 13) {
                                    Comment temp = new Comment();
                                    temp.CommentType = 13;
                                    afterSendComment(temp);
                                    CacheMap.dislikeItemId(getActivity(), mChat.getId());
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public abstract void refreshTime(final int second, final int current);

    /**
     * Announces this viewer on IM as type 62. Action 1 gives ReferenceID 1 and every other value
     * gives 2, which whenLiveComment turns into +1 or -1 on the live count; a JSON error is only
     * logged.
     */
    private void sendJoinPartMessage(int action, final Long accountId) {
        try {
            User current = UserProxy.getInstance().getHostUser();
            JSONObject json = new JSONObject();
            json.put("AccountID", accountId);
            json.put("CommentType", 62);
            json.put("m_FirstName", current.FirstName);
            json.put("m_LastName", current.LastName);
            json.put("ReferenceID", action == 1 ? 1 : 2);
            IMService.sendMessage(realActivity, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onActivityTouched() {
    }


    /**
     * Receives a change rather than a total: whenLiveComment passes +1 or -1.
     */
    public abstract void updateLiveCount(int count);


    // collects gift and emoji comments and sends them to IM in batches every few seconds
    protected class SendCommentCache extends Thread {
        /**
         * The sender's name and account come from the first queued comment that has them and are
         * reused for every batch.
         */
        String firstName;
        String lastName;
        Long accountId;
        boolean running = true;
        /**
         * giftIds and emojiIds hold ReferenceIDs per type, while itemIds holds the comment IDs of
         * both types together.
         */
        List<String> giftIds = new ArrayList<>();
        List<String> itemIds = new ArrayList<>();
        List<String> emojiIds = new ArrayList<>();
        Gson gson = new Gson();
        /**
         * Taken once at construction and used for every IM send from this thread.
         */
        Context baseContext = getActivity().getApplicationContext();

        /**
         * Synchronized with executeSend, so comments added from the UI thread don't interleave
         * with a flush on this thread.
         */
        public synchronized void send(Comment comment) {
            if (TextUtils.isEmpty(firstName)) {
                firstName = comment.m_FirstName;
            }
            if (TextUtils.isEmpty(lastName)) {
                lastName = comment.m_LastName;
            }
            if (accountId == null) {
                accountId = comment.AccountID;
            }
            if (comment.CommentType == 17) {
                giftIds.add(comment.ReferenceID+"");
            }
            if (comment.CommentType == 18) {
                emojiIds.add(comment.ReferenceID+"");
            }
            itemIds.add(comment.ID+"");
        }

        @Override
        public void run() {
            // Both lists are flushed every four seconds; an interrupt is logged and the loop
            // continues.
            while (running) {
                try {
                    Thread.sleep(4000L);
                    executeSend(17, giftIds);
                    executeSend(18, emojiIds);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds one IM message per type: ReferenceID and Message both hold the queued IDs, and ID
         * holds the comment IDs. Because itemIds is shared, the first non-empty flush in a cycle
         * carries and clears the IDs of both types. For example, with one gift and one emoji
         * queued, the gift message lists both comment IDs and the emoji message has an empty ID
         * array.
         */
        protected synchronized void executeSend(int type, List<String> idList) {

            if (idList.size() > 0) {
                try {
                    final JSONObject json = new JSONObject();
                    json.put("CommentType", type + "");
                    json.put("m_FirstName", firstName);
                    json.put("m_LastName", lastName);
                    json.put("AccountID", accountId + "");
                    JSONArray array = new JSONArray();
                    for (String id : idList) {
                        array.put(id);
                    }
                    json.put("ReferenceID", array);
                    json.put("Message", array);
                    array = new JSONArray();
                    for (String id : itemIds) {
                        array.put(id);
                    }
                    json.put("ID", array);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                IMService.sendMessage(baseContext, json.toString());
                            }
                        });
                    }
                    itemIds.clear();
                    idList.clear();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called on the UI thread after a successful send, or with a bare type 13 comment when an
     * unlike returns none.
     */
    public abstract void afterSendComment(Comment comment);

    private EventBusReceiver mReceiver;
    /**
     * Last local ID given out in whenLiveComment; for example, three comments built within
     * millisecond 1000 get 1000, 1001 and 1002.
     */
    private long lastLocalId;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if(context instanceof Activity){
            realActivity = (Activity) context;
        }
    }

    /**
     * A separate subscriber object, so onCreate can register it and onDestroy can unregister it.
     */
    public class EventBusReceiver {
        @Subscribe
        public void whenSwitchCommentFromPlayerUI(SwitchCommentEventFromPlayerUI e){
            // The full-screen flag posted is the inverse of switchFlag.
            EventBus.getBus().post(new OpenFullScreenEvent(!e.switchFlag));
        }

        @Subscribe
        public void whenClickShareFromPlayerUI(ClickShareEventFromPlayerUI e){
            // Creates a share item for the current chat, then builds the entry. The title is the
            // chat's Title, or its Message when Title is empty, and a signed file URL is added
            // when the chat has a FileUrl.
            ChatProxy.getInstance().newShareItem(1470426L,mChat.ID,mChat.Title, mChat.Message,6, new ChatCallback() {
                @Override
                public void callback(Chat shareItem, List<Comment> comments) {
                    final Activity activity = getActivity();
                    if(ret == 1 && shareItem != null && activity != null){
                        final ShareEntry entry = new ShareEntry(5, "From "+ shareItem.getAccountName() + " (" + activity.getResources().getString(R.string.app_name) +")" ,
                                (!TextUtils.isEmpty(mChat.Title) ? mChat.Title : mChat.Message),
                                shareItem.getShareUrl(), (!TextUtils.isEmpty(mChat.FileUrl) ?  TransferMgr.signUrl(mChat.FileUrl) : null), shareItem.getAccountName(), "", mChat);
                        // The activity is captured once and null-checked above.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShareHelper.sendShare(activity, entry);
                            }
                        });

                    }
                }
            });
        }

        @Subscribe
        public void whenClickCloseFromPlayerUI(ClickCloseEventFromPlayerUI e) {
            // Mirrors the close button: from landscape it returns to portrait and holds it there;
            // otherwise it asks to close.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mIsLand = 0;
                mClick = true;
                mClickPort = false;
            } else {
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        }

        @Subscribe
        public void whenFullScreenFromPlayerUI(FullScreenEventFromPlayerUI e) {

            // Acts only from portrait. Resetting both click flags makes the sensor listener hold
            // landscape until the device reaches the 230–310 range.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                realActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mIsLand = 1;
                mClick = true;
                mClickPort = false;
                mClickLand = false;
            }

        }

        @Subscribe
        public void whenLike(LikeBroadcastEvent event) {
            // A like is sent as type 2 and an unlike as type 13, both with the same like text.
            sendComment(event.liked ? 2 : 13, null, photoid, getString(R.string.like_it), null, null);
        }

        @Subscribe
        public void whenLiveJoinPart(IMJoinPartEvent event) {
            // Only this account's own join (action 1) is announced here; all other join/part
            // events are ignored.
            if (event.accountId.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() && event.action ==1) {
                sendJoinPartMessage(event.action, event.accountId);
            }
        }

        @Subscribe
        public void whenLiveComment(IMMessageEvent event) {
            JSONObject json;
            try {
                json = new JSONObject(event.text);
                // A ReferenceID array marks a batch in the SendCommentCache format, and it is
                // expanded into one Comment per ID.
                if (json.has("ReferenceID") && json.getString("ReferenceID").startsWith("[")) {
                    JSONArray array = json.getJSONArray("ReferenceID");
                    List<Comment> comments = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Long referenceId = array.getLong(i);
                        Comment comment = new Comment();
                        // These comments are built locally, so they get a local timestamp ID
                        // rather than a server ID, one of its own even in the same millisecond
                        // (the list drops a comment whose ID it holds).
                        comment.ID = lastLocalId = Math.max(System.currentTimeMillis(), lastLocalId + 1);
                        comment.ReferenceID = referenceId;
                        if (json.has("m_FirstName")) {
                            comment.m_FirstName = json.getString("m_FirstName");
                        }
                        if (json.has("m_LastName")) {
                            comment.m_LastName = json.getString("m_LastName");
                        }
                        // Type and account are required; a message missing them throws and is only
                        // logged by the catch below.
                        comment.CommentType = json.getInt("CommentType");
                        comment.AccountID = json.getLong("AccountID");
                        comments.add(comment);
                    }
                    refreshData(mChat, comments);
                } else {
                    Gson gson = new Gson();
                    Comment msgComment = gson.fromJson(event.text, Comment.class);

                    // Type 62 carries join/part: ReferenceID 1 adds one viewer, 2 removes one, and
                    // any other value drops the message.
                    if (msgComment.CommentType == 62) {
                        int plus = 0;
                        if (msgComment.ReferenceID == 1) {
                            plus = 1;
                        } else if (msgComment.ReferenceID == 2) {
                            plus = -1;
                        } else {
                            return;
                        }
                        updateLiveCount(plus);
                    } else {
                        // Any other single message goes through refreshData, the same as a batch.
                        List<Comment> comments = new ArrayList<>();
                        comments.add(msgComment);
                        refreshData(mChat, comments);
                    }
                }
            } catch (Exception e) {
                // Malformed messages are logged and ignored, so one bad message doesn't stop the
                // subscriber.
                e.printStackTrace();
            }
        }
    }
}
