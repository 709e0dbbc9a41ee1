/*
 * Builds a live-broadcast overlay from a chat id and link id held in the fragment arguments, and
 * fetches that chat when the view is set up. Once the chat arrives, setData fills in the
 * broadcaster's avatar, name and count icon, then fetches the profile to set up a follow button
 * that toggles through a confirm dialog. Otto bus events from the player UI show or hide the
 * comment list, or open the item screen. mChat and mUser are filled by async callbacks and read by
 * later handlers, so those handlers do nothing until the fetches have answered.
 */
package com.garmeren.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.common.player.ClickMoreEventFromPlayerUI;
import com.garmeren.android.common.player.SwitchCommentEventFromPlayerUI;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvanceRecyclerView;
import com.garmeren.android.widget.EmojiLayout;
import com.squareup.otto.Subscribe;

import java.util.List;

public class OrientBroadcastUIFragment extends MainBroadcastUIFragment {
    private AdvanceRecyclerView commentListView;
    private EmojiLayout emojiLayout;

    //user-info
    private ImageView headIconView;
    private TextView userNameView;
    private ImageView liveCountImage;
    private TextView viewerCountView;
    private TextView followBtn;
    /**
     * Set only by the getChat callback and read by the More handler, so it stays null until the
     * server answers.
     */
    private Chat mChat;
    /**
     * Set only when the profile call returns ret 1; the follow click is ignored while it is null,
     * and its m_ConfirmFlag is flipped locally after each successful toggle.
     */
    private Event mUser;
    private long linkId;

    /**
     * chatId is boxed, and putLong unboxes it, so a null chatId throws NullPointerException here.
     */
    public static OrientBroadcastUIFragment newInstance(Long chatId,long linkId) {
        OrientBroadcastUIFragment fragment = new OrientBroadcastUIFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("chatId", chatId);
        bundle.putLong("linkId", linkId);
        fragment.setArguments(bundle);
        return fragment;
    }
    private Long chatId;

    @Override
    public void initActionInfoView(LayoutInflater inflater, ViewGroup container) {
        // The arguments must come from newInstance, since getArguments() is null otherwise;
        // getLong returns 0 for an absent key.
        chatId = getArguments().getLong("chatId");
        linkId = getArguments().getLong("linkId");
        contentView = (RelativeLayout) inflater.inflate(R.layout.fragment_broadcast_orient_ui, container, false);
        commentListView = (AdvanceRecyclerView) contentView.findViewById(R.id.comment_list_view);
        emojiLayout = contentView.findViewById(R.id.emojiLayout);
        View cardView = contentView.findViewById(R.id.card_info_layout);
        if (cardView != null){
            RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams)cardView.getLayoutParams();
            // Puts the card at the height of a 16:9 frame as wide as the screen; with a 1080 px
            // width, 1080*9 = 9720, and 9720/16 = 607 after integer division.
            cardLayoutParams.topMargin = (SystemUtil.getScreenWidth(mActivity)*9)/16;
        }
        View buttonlayoutContainer = contentView.findViewById(R.id.button_layout_container);
        if (buttonlayoutContainer != null){
            // Takes the same 9/16-of-width value as the card's top margin, so both follow the
            // screen width together.
            buttonlayoutContainer.getLayoutParams().height = (SystemUtil.getScreenWidth(mActivity)*9)/16;
        }
        headIconView = contentView.findViewById(R.id.head_icon_view);
        userNameView = contentView.findViewById(R.id.name_tv);
        viewerCountView = contentView.findViewById(R.id.live_info_view);
        liveCountImage = contentView.findViewById(R.id.viewer_icon_view);
        followBtn = contentView.findViewById(R.id.follow_button);
        // The callback may fire off the UI thread, so setData posts its view work through
        // runOnUiThread; chat is passed as the callback delivers it, and setData returns early
        // when it is null.
        ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> commentList) {
                mChat = chat;
                setData(mChat);
            }
        });
    }

    @Subscribe
    public void whenSwitchCommentFromPlayerUI(SwitchCommentEventFromPlayerUI switchFlag) {
        // Only the hide path posts OpenFullScreenEvent; showing the comments again posts no
        // matching event.
        if (switchFlag.switchFlag) {
            commentListView.setVisibility(View.VISIBLE);
            emojiLayout.setVisibility(View.VISIBLE);
            showCommentActionBar(true);
        } else {
            commentListView.setVisibility(View.GONE);
            emojiLayout.setVisibility(View.GONE);
            showCommentActionBar(false);
            EventBus.getBus().post(new OpenFullScreenEvent(true));
        }

    }

    @Override
    public void refreshData(Chat chat, List<Comment> commentList) {
        // Adds nothing to the parent's behaviour; it is kept as an override only.
        super.refreshData(chat, commentList);
    }

    @Override
    public void upDateLiveCount(final Chat chat) {
        // View changes must run on the UI thread, and this may be called from a network callback.
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewerCountView != null) {
                    // SubType 21 shows LiveCount, matching the friends icon that setData picks for
                    // that subtype; any other subtype shows ViewerCount. Adding the number to an
                    // empty string makes text, rather than passing a number to setText.
                    if (chat != null && chat.SubType == 21){
                        viewerCountView.setText(""+chat.LiveCount);
                    }else {
                        viewerCountView.setText(""+chat.ViewerCount);
                    }
                }
            }
        });
    }

    /**
     * Work happens in three steps: the header fill is posted to the UI thread, the profile request
     * is sent, and the click listener is attached, with each step reading the same mChat.
     */
    private void setData(final Chat mChat) {
        if (mChat == null) {
            return;
        }
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (headIconView != null) {
                    String shortName = Util.getShortName(mChat.m_FirstName, mChat.m_LastName);
                    // The absolute AccountID is used both as the face key and as the colour seed,
                    // so IDs -5 and 5 get the same avatar; the size comes from the view's layout
                    // width.
                    FaceLoader.load(getContext(), Long.valueOf(Math.abs(mChat.AccountID)), shortName,
                            Util.getBackgroundColor(Math.abs(mChat.AccountID)),
                            headIconView.getLayoutParams().width, headIconView);
                }
                userNameView.setText(mChat.getAccountName());
               // mChat is already known non-null here, since setData returns early when it is
               // null.
               if (mChat != null && mChat.SubType == 21){
                   liveCountImage.setImageResource(R.mipmap.poollive_friends);
               }else {
                   liveCountImage.setImageResource(R.mipmap.poollive_viewer);//观看人数
               }

            }
        });
        // Sent at once, not after the header fill, so the two can finish in either order; ret is
        // the callback's status, and only 1 with a non-null user counts as success.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(Event user) {
                if (ret == 1 && user != null) {
                    mUser = user;
                    realActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button is shown only when the broadcaster is not the signed-in
                            // account, compared by absolute value; otherwise it keeps its layout
                            // visibility.
                            if (Math.abs(mChat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID) {
                                followBtn.setVisibility(View.VISIBLE);
                                // m_ConfirmFlag 2 means already followed, shown as the ordered
                                // label on a grey background; any other value shows the follow
                                // label on red.
                                if (mUser.m_ConfirmFlag == 2) {
                                    followBtn.setText(realActivity.getString(R.string.poollive_ordered));
                                    followBtn.setBackgroundResource(R.drawable.rounder_light_grey);//背景
                                } else {
                                    followBtn.setText(realActivity.getString(R.string.follow));
                                    followBtn.setBackgroundResource(R.drawable.rounder_light_red_1);//背景
                                }
                            }
                        }
                    });

                }

            }
        });
        // Clicks do nothing until the profile callback has set mUser.
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    // The follow state is captured when the dialog opens, and the confirm handler
                    // uses that captured value rather than re-reading mUser.
                    final boolean mIsFollowed = mUser.m_ConfirmFlag == 2;
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
                    builder.setMessage(mActivity.getString(mIsFollowed ? R.string.unfollow : R.string.follow) + " " + mUser.getAccountName()).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            // Asks for the opposite of the captured state: a followed user is
                            // unfollowed, and otherwise followed.
                            UserProxy.getInstance().confirmFollow(mUser.ID, !mIsFollowed, new BaseCallback() {
                                @Override
                                public void callback() {
                                    // On failure the dialog stays open and neither the flag nor
                                    // the button changes.
                                    if (ret == 1) {
                                        dialog.dismiss();
                                        mActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Worked case: flag 2 gives mIsFollowed true, which
                                                // requests false; the new flag is 0, so the button
                                                // shows follow on red.
                                                mUser.m_ConfirmFlag = mIsFollowed ? 0 : 2;
                                                if (mUser.m_ConfirmFlag == 2) {
                                                    followBtn.setText(mActivity.getString(R.string.poollive_ordered));
                                                    followBtn.setBackgroundResource(R.drawable.rounder_light_grey);//背景
                                                } else {
                                                    followBtn.setText(mActivity.getString(R.string.follow));
                                                    followBtn.setBackgroundResource(R.drawable.rounder_light_red_1);//背景
                                                }
                                            }

                                        });
                                    }
                                }
                            });
                        }

                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

            }
        });
    }

    @Override
    public void showCommentActionBar(boolean flag) {
        super.showCommentActionBar(flag);
    }

    @Subscribe
    public void whenClickMoreFromPlayerUI(ClickMoreEventFromPlayerUI clickMoreFlag) {
        // Uses mChat, which is null until getChat answers, so a tap on More before then does nothing.
        if (mChat == null) {
            return;
        }
        // Opens the item screen with the chat's FollowingID and ID, plus the linkId taken from the
        // arguments.
        ItemActivity.goActivity(realActivity, mChat.FollowingID, mChat.ID, linkId);
    }

    @Override
    public void onDestroy() {
        // Adds no cleanup of its own; all teardown is left to the parent.
        super.onDestroy();
    }

}
