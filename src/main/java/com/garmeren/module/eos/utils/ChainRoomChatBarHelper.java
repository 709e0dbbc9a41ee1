/*
 * Runs the input bar of a chat room screen. initView finds the views under a parent view, wires
 * their listeners and builds the paged grid of extra actions, so it must run before any other
 * method that touches views. Typed text, voice recordings, recorded videos, call and live requests
 * and forward choices go to the host through the MessageCallback set with setCallback. Photo,
 * video, file and map picks are started as activities on the host Activity. setOnChain, setBot and
 * setIsSubscribed decide whether the input box, the block notice or the subscribe button shows,
 * and they store the room and bot ids that the listeners read later.
 */
package com.garmeren.module.eos.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.PickFileActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.PinMapActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.android.view.ShortVideoRecorder;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.FontEditText;
import com.garmeren.android.widget.GridPagerView;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ChainRoomChatBarHelper {
    public static final String TAG = "ChainRoomChatBarHelper";
    private Activity mActivity;
    private View mContentView;
    private View moreBtn;
    private View sendBtn;
    private HoldTextButton talkBtn;
    private ImageView talkIcon;
    private FontEditText messageEditBox;
    private GridPagerView moreActionLayout;

    /**
     * Action ids stored in each RoomActionItem and matched in ActionHolder's click handler. They
     * only need to be distinct, and getActionItems decides which of them get a tile.
     */
    private final int ACTION_PHOTO = 0;
    private final int ACTION_VIDEO = 1;
    private final int ACTION_LOCATION = 2;
    private final int ACTION_PAYMENT = 3;
    private final int ACTION_CALL = 7;
    private final int ACTION_CALL_VIDEO = 8;
    private final int ACTION_CALL_GROUP = 9;
    private final int ACTION_FILE = 10;
    private final int ACTION_LIVE = 11;
    private final int ACTION_LOCAL_VIDEO = 12;
    private final int ACTION_CALL_PREMium_IGROUP = 13;



    private List<RoomActionItem> actionItems;
    private MessageCallback mCallback;
    private Button btnSubscribe;
    private LinearLayout llBoxLayout;
    private LinearLayout blockLayout;
    private CardView botStoryLayout;
    private LinearLayout llForwardView;
    private LinearLayout cancelForward;
    private LinearLayout forwardMultiBtn;
    /**
     * Room kind, fixed at construction. The code treats 1 as plain text with no mentions, gives 2
     * and 4 a live tile, and keeps the input box hidden for 4 after subscribing.
     */
    private final int type;

    /**
     * Written by both setOnChain and setBot, so whichever runs last wins. It is the fallback
     * sender for the subscribe request and the room id passed to the member picker.
     */
    private String onChain;
    private String botID;
    /**
     * Must be set through setBot before setIsSubscribed runs, because equals is called on it
     * there.
     */
    private String hostAccountId;
    /**
     * The default of -1 means no call tiles. It is read only in getActionItems, which runs during
     * initView.
     */
    private Double roomType = -1D;
    /**
     * Token from setOnChain. It is also the key for the room's cached JSON in the "room_item"
     * preferences, and the member picker opens only when both it and onChain are non-empty.
     */
    private String gk;
    /**
     * Set just before rtcCallback(false) by the two group-call tiles: false for the plain one,
     * true for the premium one, so the host can tell them apart. Other call tiles leave it
     * unchanged.
     */
    public boolean isPremium = false;

    /**
     * Leaves roomType at -1, so the action grid gets no call tiles.
     */
    public ChainRoomChatBarHelper(Activity context, int type) {
        this.mActivity = context;
        this.type = type;
    }

    /**
     * roomType has to be given here rather than later, because the action list is built only once,
     * in initView. A value of 11 gives one-to-one audio and video call tiles, and any other value
     * except -1 gives the two group-call tiles.
     */
    public ChainRoomChatBarHelper(Activity context, int type,Double roomType) {
        this.mActivity = context;
        this.type = type;
        this.roomType = roomType;

    }

    /**
     * Call this once before setOnChain, setIsSubscribed, setMessage, initForwardView or the
     * mention setters, since they all use the views found here. It returns this so that
     * construction and setup can be chained.
     */
    public ChainRoomChatBarHelper initView(View parentView) {
        mContentView = parentView;
        moreBtn = mContentView.findViewById(R.id.more_btn);
        talkIcon = (ImageView) mContentView.findViewById(R.id.talk_icon);

        talkBtn = (HoldTextButton) mContentView.findViewById(R.id.talk_button);
        blockLayout = (LinearLayout) mContentView.findViewById(R.id.block_layout);
        talkBtn.setTimeout(60 * 1000L);
        moreActionLayout = (GridPagerView) mContentView.findViewById(R.id.more_action_layout);
        sendBtn = mContentView.findViewById(R.id.send_btn);
        messageEditBox = (FontEditText) mContentView.findViewById(R.id.message_edit_box);
        btnSubscribe = (Button) mContentView.findViewById(R.id.btn_subscribe);
        llBoxLayout = (LinearLayout) mContentView.findViewById(R.id.ll_box_layout);
        botStoryLayout = (CardView) mContentView.findViewById(R.id.bot_story_layout);
        llForwardView = (LinearLayout) mContentView.findViewById(R.id.ll_forward_view);
        cancelForward = (LinearLayout) mContentView.findViewById(R.id.cancel_forward);
        forwardMultiBtn = (LinearLayout) mContentView.findViewById(R.id.forward_multi_btn);
        // Both forward buttons report through MessageCallback.forward: false from the cancel
        // button and true from the multi-forward button. Nothing happens until a callback has been
        // set.
        cancelForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.forward(false);
                }
            }
        });
        forwardMultiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.forward(true);
                }
            }
        });

        // Toggles the action grid. If voice mode is on, it also switches back to the text box so
        // the grid never sits beside the hold-to-talk button. The keyboard is hidden and focus
        // cleared in every case.
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreActionLayout.getVisibility() == View.VISIBLE) {
                    moreActionLayout.setVisibility(View.GONE);
                } else {
                    moreActionLayout.setVisibility(View.VISIBLE);
                }
                if (talkBtn.getVisibility() == View.VISIBLE) {
                    talkBtn.setVisibility(View.GONE);
                    messageEditBox.setVisibility(View.VISIBLE);
                }
                SystemUtil.hideSoftKeyboard(messageEditBox);
                messageEditBox.clearFocus();
            }
        });

        // Switches between voice and text input. Leaving voice mode restores the edit box, forces
        // focus onto it and opens the soft keyboard, and that focus also closes the grid through
        // the focus listener. Entering voice mode shows the keyboard icon as the way back to text.
        talkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreActionLayout.setVisibility(View.GONE);
                if (talkBtn.getVisibility() == View.VISIBLE) {
                    talkBtn.setVisibility(View.GONE);
                    talkIcon.setImageResource(R.mipmap.voice_icon_view);
                    messageEditBox.setVisibility(View.VISIBLE);
                    messageEditBox.setFocusable(true);
                    messageEditBox.setFocusableInTouchMode(true);
                    messageEditBox.requestFocus();
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(messageEditBox, 0);
                } else {
                    talkIcon.setImageResource(R.mipmap.room_keyboard);
                    talkBtn.setVisibility(View.VISIBLE);
                    messageEditBox.setVisibility(View.GONE);
                    SystemUtil.hideSoftKeyboard(messageEditBox);
                    messageEditBox.clearFocus();
                }
            }
        });




        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A modal progress dialog that cannot be cancelled, shown until BotJoinApi
                // answers. The callback dismisses it on both success and failure.
                final ProgressDialog progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.please_wait), false, false);

                // The stored private key is read from a preference file named with the MD5 of
                // "eos_keys_" plus the app id, under the key "_user_pvk" plus the current account
                // id. If the key is absent the value is an empty string, and that empty string is
                // still passed on.
                String prefName = Util.md5("eos_keys_" + AppConfiguration.get().APP);

                SharedPreferences preferences = PersistStorage.getStorage(prefName);

                String mAccountPK = AppConfiguration.get().ACCOUNT_ID + "";
                String pvk = preferences.getString("_user_pvk" + mAccountPK, "");

                // The join request is sent from the profile bot id when one is configured.
                // Otherwise it is sent from onChain, as last set by setOnChain or setBot.
                String fromId = !TextUtils.isEmpty(AppConfiguration.get().profileBotId) ? AppConfiguration.get().profileBotId : onChain;
                ChainUtil.BotJoinApi(fromId, String.valueOf(AppConfiguration.get().ACCOUNT_ID), botID, pvk, new StateCallback() {
                    @Override
                    public void callback(boolean state) {
                        progress.dismiss();
                        if (state) {
                            btnSubscribe.setVisibility(View.GONE);
                            // Type 4 rooms keep the input box hidden even after a successful join,
                            // which matches the subscribed case in setIsSubscribed.
                            if (type == 4) {
                                llBoxLayout.setVisibility(View.GONE);
                            } else {
                                llBoxLayout.setVisibility(View.VISIBLE);
                            }
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_success), Toast.LENGTH_SHORT).show();
                        } else {
                            // On failure the subscribe button stays available for another try and
                            // the input box stays hidden.
                            btnSubscribe.setVisibility(View.VISIBLE);
                            llBoxLayout.setVisibility(View.GONE);
                            Toast.makeText(mActivity, mActivity.getString(R.string.tip_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        messageEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    moreActionLayout.setVisibility(View.GONE);
                }
            }
        });

        messageEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the send button instead of the more button whenever the box holds text.
                // Clearing the box after a send fires this again and brings the more button back.
                if ((!TextUtils.isEmpty(s))) {
                    sendBtn.setVisibility(View.VISIBLE);
                    moreBtn.setVisibility(View.GONE);
                } else {
                    sendBtn.setVisibility(View.GONE);
                    moreBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mentions apply only outside type 1 rooms, and only once setOnChain has supplied
                // both the room id and the token.
                if (type != 1) {
                    if (!TextUtils.isEmpty(onChain)&&!TextUtils.isEmpty(gk)) {
                        String str = s.toString();
                        if (TextUtils.isEmpty(str)) return;
                        // Only the character just before the cursor is checked. An '@' just typed
                        // opens the picker, but a text that merely holds an earlier '@' does not.
                        // setAtMembers pairs with this: it inserts only the nick and starts its
                        // span one character earlier so that the typed '@' is covered.
                        int cursorPos = messageEditBox.getSelectionStart();
                        // typing "@" opens the member picker
                        if (cursorPos > 0 && "@".equals(String.valueOf(str.charAt(cursorPos - 1)))) {
                            ContainerActivity.goForAtResult(mActivity, 57, 56,
                                    mActivity.getString(R.string.select_member),onChain,gk);
                        }
                    }
                }
            }
        });

        messageEditBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On delete, this widens the selection so that any AtSpan the cursor or selection
                // touches is removed whole. Returning false lets the widget still perform the
                // deletion on the widened selection. Example: in "@Bob hi" with span 0..4 and the
                // cursor at 4, selectionStart 4 lies in (0, 4], so the selection becomes 0..4 and
                // one press deletes "@Bob".
                if (event.getAction() == KeyEvent.ACTION_DOWN && type != 1) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        int selectionStart = messageEditBox.getSelectionStart();// 获取光标的位置
                        int selectionEnd = messageEditBox.getSelectionEnd();// 获取光标的位置
                        AtSpan[] spans = messageEditBox.getText().getSpans(0, messageEditBox.length(), AtSpan.class);
                        for (AtSpan span : spans) {
                            int spanStart = messageEditBox.getText().getSpanStart(span);
                            int spanEnd = messageEditBox.getText().getSpanEnd(span);
                            // A start strictly inside a span, or at its end, moves back to the
                            // span start. A start equal to spanStart is outside the mention and is
                            // left alone.
                            if (selectionStart > spanStart && selectionStart <= spanEnd) {
                                messageEditBox.setSelection(spanStart, selectionEnd);
                                selectionStart = spanStart;
                            }
                            // An end strictly inside a span moves forward to the span end. The
                            // local variables are updated so that later spans in the loop see the
                            // widened range.
                            if (selectionEnd > spanStart && selectionEnd < spanEnd) {
                                messageEditBox.setSelection(selectionStart, spanEnd);
                                selectionEnd = spanEnd;
                            }
                        }
                    }
                }
                return false;
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With empty text or no callback, nothing is sent and the text stays in the box.
                if (!TextUtils.isEmpty(messageEditBox.getText()) && mCallback != null) {
                    if (type != 1) {
                        // Rooms other than type 1 pass the Editable, spans included, to
                        // ChainCommonUtil.parseData. Type 1 rooms send the plain string.
                        mCallback.textCallback(ChainCommonUtil.parseData(messageEditBox.getText()));
                    } else {
                        mCallback.textCallback(messageEditBox.getText().toString());
                    }
                    // Replacing the text also drops every AtSpan along with the old content.
                    messageEditBox.setText("");
                }
            }
        });

        talkBtn.setOnHoldListener(new OnHoldListener() {
            private boolean cancelFlag = false;

            @Override
            public void onHoldStart(View v) {
                // Holding the button opens a VoiceRecordPopup anchored on it. The recording's path
                // and duration reach voiceCallback with an empty text.
                talkBtn.setText(R.string.tip_rekease_send);
                VoiceRecordPopup.show(mActivity, talkBtn, new VoiceRecordPopup.VoiceCallback() {
                    @Override
                    public void callback(String path, long duration) {
                        if (mCallback != null) {
                            mCallback.voiceCallback(path, "", duration);
                        }
                    }
                });
            }

            @Override
            public void onHoldEnd(View v) {
                talkBtn.setText(R.string.hold_to_talk);
                VoiceRecordPopup.dismiss();
            }

            @Override
            public void onHoldMove(View v, float dy) {
                // A drag beyond 80 dp, converted through Util.dip2px, marks the popup inactive.
                // Moving back within that distance makes it active again.
                if (dy > Util.dip2px(mActivity, 80)) {
                    cancelFlag = true;
                    VoiceRecordPopup.setActive(false);
                } else {
                    cancelFlag = false;
                    VoiceRecordPopup.setActive(true);
                }
            }

            @Override
            public void onClick(View v) {

            }
        });

        setActionItems();

        return this;
    }

    /**
     * Collapses the bottom area by hiding the keyboard, dropping focus and closing the grid. The
     * null check makes it do nothing before initView has run.
     */
    public void closeBottomUp() {
        if (messageEditBox != null && moreActionLayout != null) {
            SystemUtil.hideSoftKeyboard(messageEditBox);
            messageEditBox.clearFocus();
            moreActionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the tile for each grid index. Indexes past the end of actionItems get a BlankHolder,
     * so a page that is not full is padded with empty tiles. Example: with 5 items, index 5 and
     * above get blanks.
     */
    private GridPagerView.TileFactory mTileFactory = new GridPagerView.TileFactory() {
        @Override
        public GridPagerView.TileHolder createTile(int index) {
            if (index < actionItems.size()) {
                RoomActionItem actionItem = actionItems.get(index);
                return new ActionHolder(actionItem);
            }
            return new BlankHolder();
        }
    };

    private void setActionItems() {
        actionItems = getActionItems();
        // The factory reads actionItems, so the list must be assigned before the adapter is built
        // from its size, the numbers 4 and 2, and the factory.
        GridPagerView.GridPagerAdapter pagerAdapter = new GridPagerView.GridPagerAdapter(mActivity, actionItems.size(), 4, 2, mTileFactory);
        moreActionLayout.setAdapter(pagerAdapter);
    }

    public void setCallback(MessageCallback callback) {
        mCallback = callback;
    }

    /**
     * Carries the bar's output to its host: text and voice from the input modes, video from the
     * recorder, call and live requests from the action tiles, and forward choices from the forward
     * bar.
     */
    public interface MessageCallback {
        void textCallback(String text);

        void videoCallback(String path, long duration);

        void voiceCallback(String path, String text, long duration);

        void rtcCallback(boolean video);

        void liveCallback(boolean show);

        void stickerCallback(String name);

        void forward(boolean multi);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden bar also gives up its layout space.
     */
    public void setVisible(boolean visible) {
        mContentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the room id and token, then reads the room's cached JSON from the "room_item"
     * preferences under that token to decide whether the current account may type. In a silent
     * room everyone except the owner is blocked. Otherwise a non-empty ban list blocks only an
     * account listed in it, and the owner is never blocked. With no cached entry, the input box
     * stays open.
     */
    public void setOnChain(String accountId, String token) {
        this.onChain = accountId;
        this.gk = token;
        SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Context.MODE_PRIVATE);
        String chatGroupStr = preferences.getString(token,"");
        if(!TextUtils.isEmpty(chatGroupStr)) {
            GroupChatItem.ResultBean chatGroup = new Gson().fromJson(chatGroupStr, GroupChatItem.ResultBean.class);
            if (chatGroup.isSilent() && !String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(chatGroup.getOwner())) {
                blockLayout.setVisibility(View.VISIBLE);
                llBoxLayout.setVisibility(View.GONE);
            } else if (chatGroup.getBan_list() != null && chatGroup.getBan_list().size() > 0 && !String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(chatGroup.getOwner())) {
                blockLayout.setVisibility(View.GONE);
                llBoxLayout.setVisibility(View.VISIBLE);
                // The loop only ever turns blocking on, so one match is enough, and duplicate
                // entries change nothing.
                for (String muteData : chatGroup.getBan_list()) {
                    if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(muteData)) {
                        blockLayout.setVisibility(View.VISIBLE);
                        llBoxLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                blockLayout.setVisibility(View.GONE);
                llBoxLayout.setVisibility(View.VISIBLE);
            }
        }else{
            blockLayout.setVisibility(View.GONE);
            llBoxLayout.setVisibility(View.VISIBLE);
        }

    }

    public void setAtMembers(String id,String nick){
        int index = messageEditBox.getSelectionStart();
        messageEditBox.getText().insert(index, nick);
        AtSpan atSpan = new AtSpan(id, nick);
        messageEditBox.getText().setSpan(atSpan, index - 1, (index + nick.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setAtMember(String id,String nick){
        int index = messageEditBox.getSelectionStart();
        messageEditBox.getText().insert(index, "@" + nick);
        AtSpan atSpan = new AtSpan(id, nick);
        messageEditBox.getText().setSpan(atSpan, index, (index + 1 + nick.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Sets the subscription controls. The host account always gets the input box. Other accounts
     * see only the subscribe button until they subscribe; after that, type 4 shows neither the
     * button nor the box, while other types show the input box. The bot story card is hidden in
     * every branch.
     */
    public void setIsSubscribed(boolean isSubscribed) {
        if (type == 4) {
            if(hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))){
                btnSubscribe.setVisibility(View.GONE);
                botStoryLayout.setVisibility(View.GONE);
                llBoxLayout.setVisibility(View.VISIBLE);
            } else if (isSubscribed) {
                btnSubscribe.setVisibility(View.GONE);
                botStoryLayout.setVisibility(View.GONE);
                llBoxLayout.setVisibility(View.GONE);
            } else {
                btnSubscribe.setVisibility(View.VISIBLE);
                botStoryLayout.setVisibility(View.GONE);
                llBoxLayout.setVisibility(View.GONE);
            }
        } else {
            if(hostAccountId.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))){
                btnSubscribe.setVisibility(View.GONE);
                botStoryLayout.setVisibility(View.GONE);
                llBoxLayout.setVisibility(View.VISIBLE);
            } else if (isSubscribed) {
                btnSubscribe.setVisibility(View.GONE);
                botStoryLayout.setVisibility(View.GONE);
                llBoxLayout.setVisibility(View.VISIBLE);
            } else {
                btnSubscribe.setVisibility(View.VISIBLE);
                botStoryLayout.setVisibility(View.GONE);
                llBoxLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the ids that the subscribe button and setIsSubscribed use. fromId also replaces any
     * onChain value set earlier by setOnChain.
     */
    public void setBot(String fromId, String accountId, String chatId) {
        onChain = fromId;
        hostAccountId = accountId;
        botID = chatId;
    }

    /**
     * Replaces the box text with what ChainCommonUtil.analyseData builds from the message. This
     * fires the text watcher, so the send and more buttons follow the new content.
     */
    public void setMessage(String message) {
        messageEditBox.setText(ChainCommonUtil.analyseData(new SpannableStringBuilder(message), mActivity));
    }

    /**
     * Pairs an action id with the icon and label resources shown on its tile.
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
     * Tile for one action. Its view is inflated anew on each getView call, and its click listener
     * branches on the item's action id.
     */
    private class ActionHolder extends GridPagerView.TileHolder {
        private RoomActionItem item;
        private ImageView iconView;
        private TextView textView;

        ActionHolder(RoomActionItem item) {
            this.item = item;
        }

        @Override
        public View getView() {
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.room_action_tile, null, false);
            iconView = (ImageView) tileView.findViewById(R.id.icon_view);
            iconView.setImageResource(item.iconId);
            textView = (TextView) tileView.findViewById(R.id.text_view);
            textView.setText(item.textId);
            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.action == ACTION_PHOTO) {
                        messageEditBox.clearFocus();
                        PickPhotoActivity.pickPhoto(mActivity, 9);
                    } else if (item.action == ACTION_VIDEO) {
                        List<NameValue> items = NameValue.list();
                        String localVideo = mActivity.getString(R.string.local_video);
                        String recordVideo = mActivity.getString(R.string.record_video);
                        items.add(new NameValue(localVideo, 1));
                        items.add(new NameValue(recordVideo, 2));
                        // Casts the host to FragmentActivity, so this tile needs the bar to be
                        // hosted in one. Position 1 opens the video picker. Any other position
                        // records a video, but only when requestRecordPermission returns true.
                        OptionListDialog.show((FragmentActivity) mActivity, items, new OptionListDialog.OnOptionActionListener() {
                            @Override
                            public void onOptionSelected(int position) {
                                if (position == 1) {
                                    PickVideoActivity.pickVideo(mActivity);
                                } else {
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
                                }
                            }
                        });
                    } else if (item.action == ACTION_LOCATION) {
                        PinMapActivity.pinMap(mActivity);
                    } else if (item.action == ACTION_CALL) {
                        if (mCallback != null) {
                            mCallback.rtcCallback(false);
                        }
                    }else if (item.action == ACTION_CALL_GROUP) {
                        if (mCallback != null) {
                            isPremium = false;
                            mCallback.rtcCallback(false);
                        }
                    }else if (item.action == ACTION_CALL_PREMium_IGROUP) {
                        if (mCallback != null) {
                            isPremium = true;
                            mCallback.rtcCallback(false);
                        }
                    }else if (item.action == ACTION_CALL_VIDEO) {
                        if (mCallback != null) {
                            mCallback.rtcCallback(true);
                        }
                    }else if (item.action == ACTION_FILE) {
                        PickFileActivity.pickFile(mActivity, 1);
                    }else if (item.action == ACTION_LOCAL_VIDEO) {
                        PickVideoActivity.pickVideo(mActivity);
                    }else if (item.action == ACTION_PAYMENT) {
                        // 支付
                        Toast.makeText(mActivity, "暂无", Toast.LENGTH_SHORT).show();
                    }else if (item.action == ACTION_LIVE) {
                        mCallback.liveCallback(true);
                    }
                }
            });
            return tileView;
        }
    }

    /**
     * Fills empty grid cells with the same tile layout but no icon, text or click listener, so
     * every cell on a page has the same shape.
     */
    private class BlankHolder extends GridPagerView.TileHolder {
        @Override
        public View getView() {
            tileView = LayoutInflater.from(mActivity).inflate(R.layout.room_action_tile, null, false);
            return tileView;
        }
    }

    /**
     * true hides the forward bar and restores the input box. false shows the forward bar in place
     * of the input box.
     */
    public void initForwardView(boolean forward) {
        if (forward) {
            llForwardView.setVisibility(View.GONE);
            llBoxLayout.setVisibility(View.VISIBLE);
        } else {
            llForwardView.setVisibility(View.VISIBLE);
            llBoxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the action list, once, from initView: photo and short video always, then call tiles
     * chosen by roomType, file always, and live for types 2 and 4. Example: the default roomType
     * of -1 with type 4 gives photo, short video, file and live, four tiles. roomType 11 with type
     * 1 gives photo, short video, audio call, video call and file.
     */
    private List<RoomActionItem> getActionItems() {
        List<RoomActionItem> items = new ArrayList<>();
        items.add(new RoomActionItem(ACTION_PHOTO, R.mipmap.room_pic_icon, R.string.photo_album));
        items.add(new RoomActionItem(ACTION_VIDEO, R.mipmap.room_camera_icon, R.string.short_video));
        // roomType is a Double compared against int literals, so it is unboxed for the comparison.
        // A value of 11 selects the one-to-one call tiles.
        if(roomType == 11){
            items.add(new RoomActionItem(ACTION_CALL, R.mipmap.chat_premiu_call_icon, R.string.audio_call));
            items.add(new RoomActionItem(ACTION_CALL_VIDEO, R.mipmap.chat_premiu_video_call_icon, R.string.video_call));
        }else if(roomType != -1){
            items.add(new RoomActionItem(ACTION_CALL_GROUP, R.mipmap.room_call_icon, R.string.group_call));
            items.add(new RoomActionItem(ACTION_CALL_PREMium_IGROUP, R.mipmap.group_premium_call_icon, R.string.group_call));
        }

        items.add(new RoomActionItem(ACTION_FILE, R.mipmap.room_file_icon, R.string.file));
        if (type == 4 || type == 2) {
            items.add(new RoomActionItem(ACTION_LIVE, R.mipmap.room_live_icon, R.string.recording_live));
        }
        return items;
    }

}
