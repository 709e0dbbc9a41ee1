/*
 * Runs a chat room's input bar, wiring views found by id inside a given content view: a text box
 * with a send button, a hold-to-talk voice button, a sticker panel and a paged grid of extra
 * actions. initView must run first: it registers with the event bus, attaches the listeners and
 * starts loading the sticker album list. setRoom then restores the room's unsent draft and builds
 * the action grid, whose items depend on the room's type. Text, sticker, voice, video and call
 * results leave through the MessageCallback given to setCallback, while other actions start
 * activities directly. The two panels share the space under the bar, and every handler that shows
 * one hides the other.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.PickFileActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.AiteUserInChatRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.ShortVideoRecorder;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.GridPagerView;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.gram.Gram2Event;
import com.ocrlibrary.OcrCaptureActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RoomChatBarHelper {
    public static final String TAG = RoomChatBarHelper.class.getSimpleName();
    /**
     * Action codes stored in RoomActionItem.action and matched in ActionHolder's click handler.
     * They only need to be distinct; tile order comes from getActionItems, not from these values.
     */
    private final int ACTION_PHOTO = 0;
    private final int ACTION_VIDEO = 1;
    private final int ACTION_LOCATION = 2;
    private final int ACTION_FAVORITE = 3;
    private final int ACTION_NAMECARD = 4;
    private final int ACTION_LIVEVIDEO = 5;
    private final int ACTION_LIVEAUDIO = 6;
    private final int ACTION_CALL = 7;
    private final int ACTION_FILE = 8;
    private final int ACTION_OCR = 9;
    private Activity mActivity;
    private View mContentView;
    private View switchBtn;
    private View emotionBtn;
    private View moreBtn;
    private HoldTextButton talkBtn;
    private EditText messageEditBox;
    private View sendBtn;

    //sticker
    private View stickerLayout;
    private GridPagerView stickerPagerView;
    private PagerFlipperBar flipperBar;
    private RecyclerView albumListView;
    private AlbumAdapter albumAdapter;
    private List<Chat> stickers;

    //action
    private GridPagerView moreActionLayout;
    private List<RoomActionItem> actionItems;

    /**
     * Current room, set by setRoom. The draft cache, the action list and several actions read it,
     * and each skips or changes its work while it is null.
     */
    private Like mRoom;
    private MessageCallback mCallback;

    /**
     * Offer amount in hundredths. When it is non-zero, initView prefills the text box; for
     * example, 1250 becomes 12.5 and is shown as "12.50".
     */
    private int mCashPoints;

    /**
     * Leaves mCashPoints at 0, so initView adds no offer text.
     */
    public RoomChatBarHelper(Activity activity) {
        this.mActivity = activity;
    }

    public RoomChatBarHelper(Activity activity, int cashPoints) {
        this.mActivity = activity;

        this.mCashPoints = cashPoints;
    }


    /**
     * Returns this so setup can be chained. Listeners below refer to fields such as stickerLayout
     * and moreActionLayout only when they fire, so those fields may be assigned further down.
     */
    public RoomChatBarHelper initView(View contentView) {
        EventBus.getBus().register(this);

        this.mContentView = contentView;
        switchBtn = mContentView.findViewById(R.id.switch_btn);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the configured postStyle parses to 1, the switch button only posts a
                // Gram2Event and leaves the bar as it is.
                if(!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1) {
                    EventBus.getBus().post(new Gram2Event(false));
                }else {

                    // Permission is requested only when turning voice mode on. If the request
                    // returns false, the handler returns before the selected state changes, so the
                    // bar stays in text mode.
                    if (!switchBtn.isSelected()) {
                        if (!SystemUtil.requestRecordAudioPermission(mActivity)) {
                            return;
                        }
                    }
                    // Selected means voice mode: the keyboard and text box are hidden and the talk
                    // button is shown. Deselecting reverses this and gives the text box focus.
                    switchBtn.setSelected(!switchBtn.isSelected());
                    if (switchBtn.isSelected()) {
                        SystemUtil.hideSoftKeyboard(messageEditBox);
                        messageEditBox.setVisibility(View.GONE);
                        talkBtn.setVisibility(View.VISIBLE);
                        messageEditBox.clearFocus();
                    } else {
                        messageEditBox.setVisibility(View.VISIBLE);
                        talkBtn.setVisibility(View.GONE);
                        messageEditBox.requestFocus();
                        SystemUtil.showSoftKeyboard(messageEditBox);
                    }
                    stickerLayout.setVisibility(View.GONE);
                    moreActionLayout.setVisibility(View.GONE);
                }
            }
        });
        emotionBtn = mContentView.findViewById(R.id.emotion_btn);
        emotionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickerLayout.setVisibility(View.VISIBLE);
                moreActionLayout.setVisibility(View.GONE);
                SystemUtil.hideSoftKeyboard(messageEditBox);
                messageEditBox.clearFocus();
                // stickers stays null until a loadSticker call succeeds. Until then, each opening
                // of the panel retries with the first album; if the album list has not arrived,
                // getItem returns null and nothing loads.
                if (stickers == null) {
                    Event event = albumAdapter.getItem(0);
                    if (event != null) {
                        loadSticker(event);
                    }
                }
            }
        });
        moreBtn = mContentView.findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.hideSoftKeyboard(messageEditBox);
                stickerLayout.setVisibility(View.GONE);
                moreActionLayout.setVisibility(View.VISIBLE);
                messageEditBox.clearFocus();
            }
        });
        messageEditBox = mContentView.findViewById(R.id.message_edit_box);
        talkBtn = mContentView.findViewById(R.id.talk_button);
        talkBtn.setOnHoldListener(new OnHoldListener() {
            private boolean cancelFlag = false;

            @Override
            public void onHoldMove(View view, float y) {
                // Dragging beyond the distance returned by Util.dip2px(mActivity, 80) puts the
                // popup into its inactive state, and dragging back makes it active again.
                if (y > Util.dip2px(mActivity, 80)) {
                    cancelFlag = true;
                    VoiceRecordPopup.setActive(false);
                } else {
                    cancelFlag = false;
                    VoiceRecordPopup.setActive(true);
                }
            }

            @Override
            public void onHoldStart(View view) {
                talkBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_sblack_grey);
                talkBtn.setText(R.string.release_to_send);
                // The popup reports the recorded file path and duration, which are forwarded only
                // if a callback is set; otherwise the recording is dropped.
                VoiceRecordPopup.show(mActivity, talkBtn, new VoiceRecordPopup.VoiceCallback() {
                    @Override
                    public void callback(String filePath, long duration) {
                        if (mCallback != null) {
                            mCallback.voiceCallback(filePath, duration);
                        }
                    }
                });
            }

            @Override
            public void onHoldEnd(View view) {
                talkBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_sblack_white);
                talkBtn.setText(R.string.hold_to_talk);
                VoiceRecordPopup.dismiss();
            }

            @Override
            public void onClick(View view) {

            }
        });
        // Gaining focus hides both panels, and so does the switch button. Only the emotion and
        // more buttons open a panel.
        messageEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    stickerLayout.setVisibility(View.GONE);
                    moreActionLayout.setVisibility(View.GONE);
                }
            }
        });
        sendBtn = mContentView.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text or a missing callback sends nothing and keeps the text. Clearing the
                // box after a send fires the TextWatcher, which empties the saved draft and brings
                // back the more and emotion buttons.
                if (!TextUtils.isEmpty(messageEditBox.getText()) && mCallback != null) {
                    mCallback.textCallback(messageEditBox.getText().toString());
                    messageEditBox.setText("");
                }
            }
        });

        // The offer text is set before the TextWatcher is attached, so the watcher never sees it.
        // The button swap is therefore done by hand here, and no draft is saved for it.
        if(mCashPoints != 0){
            sendBtn.setVisibility(View.VISIBLE);
            moreBtn.setVisibility(View.GONE);
            emotionBtn.setVisibility(View.GONE);

            // Divides the integer points by 100.00f to get a float with two decimal places.
            float buyAmount = mCashPoints / 100.00f;
        /* Display 2 values beyond decimal */
            DecimalFormat df = new DecimalFormat(".00");


            String amount = df.format(buyAmount);
            messageEditBox.setText(mActivity.getString(R.string.offer_for_job) + amount);
        }

        messageEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Saves the draft per room on every change, keyed by mRoom.ID. Before setRoom
                // nothing is saved, and clearing the box stores an empty string.
                if(mRoom != null) {
                    CacheMap.setWaitSendMessage(mActivity, mRoom.ID, s.toString());
                }
                // Non-empty text replaces the more and emotion buttons with send; empty text
                // reverses this.
                if (!TextUtils.isEmpty(s)) {
                    sendBtn.setVisibility(View.VISIBLE);
                    moreBtn.setVisibility(View.GONE);
                    emotionBtn.setVisibility(View.GONE);
                } else {
                    sendBtn.setVisibility(View.GONE);
                    moreBtn.setVisibility(View.VISIBLE);
                    emotionBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        stickerLayout = mContentView.findViewById(R.id.sticker_layout);
        moreActionLayout = mContentView.findViewById(R.id.more_action_layout);
        stickerPagerView = mContentView.findViewById(R.id.sticker_pager);
        flipperBar = mContentView.findViewById(R.id.flipper_bar);
        // Sets the page indicator's dot sizing and its two point colours from resources.
        flipperBar.setSize(mActivity.getResources().getDimensionPixelSize(R.dimen.view_pager_flipper_radius), mActivity.getResources().getDimensionPixelSize(R.dimen.content_margin));
        flipperBar.setPointColor(mActivity.getResources().getColor(R.color.black_black_small), mActivity.getResources().getColor(R.color.grey));
        albumListView = mContentView.findViewById(R.id.album_view);
        albumListView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        // The adapter must exist before loadStickerAlbum, whose callback fills it.
        albumAdapter = new AlbumAdapter();
        albumListView.setAdapter(albumAdapter);
        loadStickerAlbum();

        return this;
    }

    private void loadStickerAlbum() {
        // Results are accepted only when ret is 1 and at least one event came back; otherwise the
        // adapter keeps its empty list. The update is posted with runOnUiThread because a
        // RecyclerView adapter must change on the main thread.
        EventProxy.getInstance().command(135853L, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && events.size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            albumAdapter.setDatas(events);
                        }
                    });
                }
            }
        });
    }

    private void loadSticker(Event event) {
        // Loads the stickers of one album, keyed by its event ID. Each success replaces stickers
        // with a fresh list and installs a new pager adapter. The indicator is then rebuilt with
        // the adapter's page count and starts at page 0.
        EventProxy.getInstance().command(event.ID, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1 && chats.size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stickers = new ArrayList<>();
                            stickers.addAll(chats);
                            // Built with the same 4 and 2 as the action grid. Cells are filled by
                            // mStickerFactory, and page changes reach stickerPageLisnter.
                            GridPagerView.GridPagerAdapter pagerAdapter = new GridPagerView.GridPagerAdapter(mActivity, stickers.size(), 4, 2, mStickerFactory, stickerPageLisnter);
                            stickerPagerView.setAdapter(pagerAdapter);
                            stickerPagerView.addOnPageChangeListener(pagerAdapter);
                            flipperBar.removeAllViews();
                            flipperBar.reset(pagerAdapter.getCount(), 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * True while either panel is open. Pairs with closeBottomUp, which shuts both and drops the
     * keyboard.
     */
    public boolean isExtendUp() {
        return stickerLayout.getVisibility() == View.VISIBLE || moreActionLayout.getVisibility() == View.VISIBLE;
    }

    public void closeBottomUp() {
        SystemUtil.hideSoftKeyboard(messageEditBox);
        messageEditBox.clearFocus();
        stickerLayout.setVisibility(View.GONE);
        moreActionLayout.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null room, because room.ID is read at once, and must run after initView, because
     * it uses messageEditBox. A restored draft goes through the TextWatcher, which shows the send
     * button. The action list is rebuilt on every call because its contents depend on mRoom.Type.
     */
    public void setRoom(Like room) {
        this.mRoom = room;
        String text = CacheMap.getWaitSendMessage(mActivity, room.ID);
        if(!TextUtils.isEmpty(text)) {
            messageEditBox.setText(text);
        }
        actionItems = getActionItems();
        GridPagerView.GridPagerAdapter pagerAdapter = new GridPagerView.GridPagerAdapter(mActivity, actionItems.size(), 4, 2, mTileFactory);
        moreActionLayout.setAdapter(pagerAdapter);
    }

    /**
     * The callback may be null; every forwarding site checks for null before calling it.
     */
    public void setCallback(MessageCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Shows or removes the whole bar view.
     */
    public void setVisible(boolean visible) {
        mContentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    public void whenAiteUserInChatRoom(AiteUserInChatRoomEvent event) {
        int selction = messageEditBox.getSelectionStart();
        messageEditBox.getText().insert(selction, " @" + event.userName + " ");
    }

    /**
     * Undoes the registration made in initView, so call it once after initView.
     */
    public void onDestory() {
        EventBus.getBus().unregister(this);
    }

    /**
     * Keeps the indicator dot in step with the sticker pager's current page.
     */
    private GridPagerView.PagerLisnter stickerPageLisnter = new GridPagerView.PagerLisnter() {

        @Override
        public void onPageChanged(int index) {
            flipperBar.setIndex(index);
        }
    };

    /**
     * Index values past the end of stickers get blank tiles, which fill the unused cells of the
     * last page.
     */
    private GridPagerView.TileFactory mStickerFactory = new GridPagerView.TileFactory() {
        @Override
        public GridPagerView.TileHolder createTile(int index) {
            if (index < stickers.size()) {
                return new StickerHolder(stickers.get(index));
            } else {
                return new BlankHolder();
            }
        }
    };

    /**
     * Same as mStickerFactory but for actionItems. Indices past the end get blank tiles.
     */
    private GridPagerView.TileFactory mTileFactory = new GridPagerView.TileFactory() {
        @Override
        public GridPagerView.TileHolder createTile(int index) {
            if (index < actionItems.size()) {
                RoomActionItem item = actionItems.get(index);
                return new ActionHolder(item);
            } else {
                return new BlankHolder();
            }
        }
    };

    /**
     * Horizontal list of sticker albums. Tapping an album loads its stickers into the pager.
     */
    private class AlbumAdapter extends RecyclerView.Adapter {
        private List<Event> albums = new ArrayList<>();

        /**
         * Keeps the given list itself rather than a copy, then redraws every row.
         */
        private void setDatas(List<Event> data) {
            albums = data;
            notifyDataSetChanged();
        }

        /**
         * Returns null when the list is null or the index is past its end, which lets the emotion
         * button skip loading before albums arrive.
         */
        public Event getItem(int index) {
            if (albums != null && index < albums.size()) {
                return albums.get(index);
            } else {
                return null;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.album_tile, null, false);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {
                @Override
                public String toString() {
                    return super.toString();
                }
            };
            // The album is read from the view's tag, which onBindViewHolder sets. A recycled view
            // therefore loads the album it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Event event = (Event) v.getTag();
                    loadSticker(event);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Event event = albums.get(position);
            ImageView iconView = holder.itemView.findViewById(R.id.album_icon_view);
            holder.itemView.setTag(event);
            // The image is resized to the icon view's layout width and height, so those sizes come
            // from the album_tile layout.
            Picasso.with(mActivity)
                    .load(event.HostPhotoUrl)
                    .centerInside()
                    .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
                    .into(iconView);
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }
    }

    /**
     * Each getView call inflates a new tile. The image loads from the URL signed by
     * TransferMgr.signUrl, while a tap passes the unsigned FileUrl to the callback.
     */
    private class StickerHolder extends GridPagerView.TileHolder {
        private Chat sticker;

        private StickerHolder(Chat sticker) {
            this.sticker = sticker;
        }

        @Override
        public View getView() {
            View tileView = LayoutInflater.from(mActivity).inflate(R.layout.sticker_tile, null, false);
            ImageView iconView = tileView.findViewById(R.id.icon_view);
            Picasso.with(mActivity)
                    .load(TransferMgr.signUrl(sticker.FileUrl))
                    .centerInside()
                    .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
                    .into(iconView);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CLog.i("Sticker", sticker.FileUrl);
                    if (mCallback != null) {
                        mCallback.stickerCallback(sticker.FileUrl);
                    }
                }
            });
            return tileView;
        }
    }

    /**
     * Builds one action tile and sends a tap to the matching action by comparing item.action with
     * the ACTION_ codes.
     */
    private class ActionHolder extends GridPagerView.TileHolder {
        private ImageView iconView;
        private TextView textView;
        private RoomActionItem item;

        ActionHolder(RoomActionItem item) {
            this.item = item;
        }

        @Override
        public View getView() {
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.room_action_tile, null, false);
            iconView = tileView.findViewById(R.id.icon_view);
            iconView.setImageResource(item.iconId);
            textView = tileView.findViewById(R.id.text_view);
            textView.setText(item.textId);
            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.action == ACTION_PHOTO) {
                        messageEditBox.clearFocus();
                        PickPhotoActivity.pickPhoto(mActivity, 9);
                    } else if (item.action == ACTION_VIDEO) {
                        // The recorder opens only if the permission check returns true at tap
                        // time. Its result is passed to videoCallback.
                        if (SystemUtil.requestRecordPermission(mActivity)) {
                            ShortVideoRecorder.show(mActivity, new ShortVideoRecorder.RecordCallback() {
                                @Override
                                public void onRecord(String path, long duration) {
                                    if (mCallback != null) {
                                        mCallback.videoCallback(path, duration);
                                    }
                                }
                            });
                        }
                    } else if (item.action == ACTION_LOCATION) {
                        PinMapActivity.pinMap(mActivity);
                    } else if (item.action == ACTION_FAVORITE) {
                        // Opens the content list with fixed arguments; the result is handled
                        // outside this class.
                        ContentListActivity.goActivity(mActivity,null,138529L,null,":@",true);

                    } else if (item.action == ACTION_NAMECARD) {
                        SelectRoomActivity.pickRoom(mActivity, 17, 1);
                    } else if (item.action == ACTION_LIVEVIDEO) {
                        // Live video and audio need a room. On API 23 and above, permissions are
                        // granted at runtime, so the check runs first; older versions go straight
                        // to the recorder. The last argument is 0 here and 1 for the audio item.
                        if (mRoom != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (SystemUtil.requestRecordPermission(mActivity)) {
                                    HLSRecorderActivity.goActivity(mActivity, mRoom.FollowingID, mRoom.ID, 0);
                                }
                            } else {
                                HLSRecorderActivity.goActivity(mActivity, mRoom.FollowingID, mRoom.ID, 0);
                            }
                        }
                    } else if (item.action == ACTION_LIVEAUDIO) {
                        if (mRoom != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (SystemUtil.requestRecordPermission(mActivity)) {
                                    HLSRecorderActivity.goActivity(mActivity, mRoom.FollowingID, mRoom.ID, 1);
                                }
                            } else {
                                HLSRecorderActivity.goActivity(mActivity, mRoom.FollowingID, mRoom.ID, 1);
                            }
                        }
                    } else if (item.action == ACTION_FILE) {
                        // Needs a room, though the picker itself is not given the room.
                        if (mRoom != null) {
                            PickFileActivity.pickFile(mActivity,1);
                        }
                    } else if (item.action == ACTION_CALL) {
                        // Both the float-window and record checks must return true before the
                        // choice dialog appears. Option index 0 is the video call, so rtcCallback
                        // receives true for video and false for audio.
                        if (SystemUtil.requestFloatWindowPermission(mActivity)) {
                            if (SystemUtil.requestRecordPermission(mActivity)) {
                                List<NameValue> actions = new ArrayList<>();
                                actions.add(new NameValue(mActivity.getString(R.string.video_call),0));
                                actions.add(new NameValue(mActivity.getString(R.string.audio_call),1));
                                // The host activity must be a FragmentActivity, or this cast
                                // throws.
                                OptionListDialog.show((FragmentActivity) mActivity, actions, new OptionListDialog.OnOptionActionListener() {
                                    @Override
                                    public void onOptionSelected(int index) {
                                        if (mCallback != null) {
                                            mCallback.rtcCallback(index == 0);
                                        }
                                    }
                                });
                            }
                        }
                    } else if (item.action == ACTION_OCR) {
                        OcrCaptureActivity.goActivity(mActivity,mRoom.ID,mRoom.FollowingID);
                    }
                }
            });
            return tileView;
        }
    }

    /**
     * Inflates the action tile layout with no icon, text or listener, to pad the grid.
     */
    private class BlankHolder extends GridPagerView.TileHolder {
        @Override
        public View getView() {
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.room_action_tile, null, false);
            return tileView;
        }
    }

    /**
     * Builds the tiles in a fixed order: eight items, then the call item only when mRoom.Type is
     * 66 or 67, then file. The result is 9 or 10 items. The call check reads mRoom, so setRoom
     * assigns the room before calling this.
     */
    private List<RoomActionItem> getActionItems() {
        List<RoomActionItem> items = new ArrayList<>();
        items.add(new RoomActionItem(ACTION_PHOTO, R.mipmap.room_add_album, R.string.picture));
        items.add(new RoomActionItem(ACTION_VIDEO, R.mipmap.room_add_camera, R.string.short_video));
        items.add(new RoomActionItem(ACTION_LOCATION, R.mipmap.room_add_address, R.string.location));
        items.add(new RoomActionItem(ACTION_FAVORITE, R.mipmap.room_add_myfav, R.string.favorite));
        items.add(new RoomActionItem(ACTION_NAMECARD, R.mipmap.room_add_namecard, R.string.card));
        items.add(new RoomActionItem(ACTION_LIVEVIDEO, R.mipmap.room_add_livevideo, R.string.live_video));
        items.add(new RoomActionItem(ACTION_LIVEAUDIO, R.mipmap.room_add_liveaudio, R.string.live_audio));
        items.add(new RoomActionItem(ACTION_OCR, R.mipmap.ocr_icon_android, R.string.optical_character_recognition));
        if (mRoom != null && (mRoom.Type == 66 || mRoom.Type == 67)) {
            items.add(new RoomActionItem(ACTION_CALL, R.mipmap.add_screenrecord, R.string.call));
        }
        items.add(new RoomActionItem(ACTION_FILE, R.mipmap.room_add_file, R.string.file));
        return items;
    }

    /**
     * Links an action code to the drawable and string resources shown on its tile.
     */
    private class RoomActionItem {
        private int action;
        private int iconId;
        private int textId;

        RoomActionItem(int action, int iconId, int textId) {
            this.action = action;
            this.iconId = iconId;
            this.textId = textId;
        }
    }

    /**
     * Implemented by the host to receive the bar's outputs. Nothing is delivered while no callback
     * is set.
     */
    public interface MessageCallback {
        void textCallback(String text);

        void stickerCallback(String stickerUrl);

        void voiceCallback(String voicePath, long duration);

        void videoCallback(String videoPath, long duration);

        /**
         * True when the user chose the video-call option, false for audio.
         */
        void rtcCallback(boolean videoFirst);
    }
}
