/*
 * Renders a photo poll card and runs a single vote on it. bindData takes a Chat, sizes a grid of
 * one to four photo cells from the screen size, the orientation and the chat's SubType, and loads
 * the photo URLs from its extra info with Picasso. It then calls onClick, which wires the buttons
 * and asks the server whether the current account has already answered. A vote, made by tapping a
 * photo label or the yes or no text, goes out through ChatProxy and is recorded as a comment by
 * answer(); the reply fills in percentages, bar widths and marks for the correct and chosen
 * options, and a MoveToNextEvent is posted. The fields clickFlag, selectLocation and correctAnswer
 * carry the vote state between these steps, and mContext must be set before bindData because most
 * steps read its resources or post to its UI thread.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.RoundedGridLayout;
import com.garmeren.module.cupid.util.DataUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Card holder for photo polls. SubType selects the layout: 1 is a single photo answered by the
 * yes/no row or a message label, and 2, 3 and 4 are grids with that many photos, each with its own
 * percentage label that doubles as the vote button.
 */
public class VotePhotoHolder extends CardDeforeHolder {

    /**
     * Root view of the card, returned by getView and tagged with this holder in initView.
     */
    private CardView cardView;
    private RoundedGridLayout cardGardLayout;
    /**
     * The four grid cells. setPhotoStyle makes the ones the SubType needs visible and sets their
     * sizes and margins.
     */
    private RelativeLayout photoStyle1,photoStyle2,photoStyle3,photoStyle4;
    private LinearLayout yesOrNoLayout,photoActionLayout;
    /**
     * percentageTv1 to percentageTv4 sit over the photo cells. Before a vote they are tap targets;
     * after a vote setImageCover writes the share of votes into them and sets a correct or wrong
     * background. For SubType 1, percentageTv1 shows the chat message instead.
     */
    private FontTextView userNameTv,questionTv,descriptionTv,percentageTv1,percentageTv2,percentageTv3,percentageTv4;
    private FontTextView yesTv,noTv;
    /**
     * Percentage texts of the yes and no bars shown for single-photo polls; setText1Percent fills
     * them.
     */
    private FontTextView percentTvY,percentTvN;
    private RoundedImageView imageView1,imageView2,imageView3,imageView4;
    private RoundedImageView likeBtn,chatBtn,saveBtn,shareBtn;
    /**
     * Bars behind the yes and no results. setText1Percent sets their width in proportion to the
     * votes and swaps in the correct or error image.
     */
    private RoundedImageView bgImageY,bgImageN;
    /**
     * Activity used for inflating, resources, orientation and runOnUiThread. Set by the first
     * constructor or by setActivity; the View constructor leaves it unset.
     */
    private Activity mContext;

    /**
     * Size in pixels of the photo grid, computed by getScreenSize and read by bindData and
     * setPhotoStyle, so getScreenSize must run before both.
     */
    private int screenWidth, screenHeight;
    private int descriptionWidth, descriptionHight;
    /**
     * Fractions from 0 to 1 of the total vote count. percent1 to percent4 belong to the photo
     * options in setImageCover, percent5 and percent6 to the yes and no bars in setText1Percent.
     */
    private double percent1 = 0;
    private double percent2 = 0;
    private double percent3 = 0;
    private double percent4 = 0;
    private double percent5 = 0;
    private double percent6 = 0;

    private Chat mChat;
    /**
     * True once this card has a vote, either sent by a tap or found by isAnswer. While set, taps
     * do not vote again and the photo labels open the detail screen instead. bindData clears it.
     */
    private boolean clickFlag = false;
    /**
     * Option the user chose: 1 to 4 for photos, 2 for yes and 3 for no, 0 while there is none. It
     * is compared with the chat's PhotoID to decide the marks and is sent as photoid by addChat.
     */
    private int selectLocation = 0;
    /**
     * Pixel widths of the yes and no bars, width times percent5 or percent6.
     */
    private int percentWidth5 = 0;
    private int percentWidth6 = 0;
    /**
     * Photo URLs of the bound chat, in extra-info key order 1 to 4 whatever cell shows them. The
     * save buttons download from this list.
     */
    private List<String> imagePathLists = new ArrayList<>();
    /**
     * TransferInfo of the last channel event fetched after a vote; an empty value means no addQuiz
     * copy is made.
     */
    private String transinfo = "";
    /**
     * Whether the chosen option matched the chat's PhotoID. Set by setImageCover or
     * setText1Percent, then read into the MoveToNextEvent, so those calls must come first.
     */
    private boolean correctAnswer = false;


    /**
     * Registers this holder on the app EventBus, keeps the activity and inflates the card layout
     * without attaching it to parent, then looks up its child views.
     */
    public VotePhotoHolder(Activity mContext, ViewGroup parent, Long channelId, Chat chat) {
        EventBus.getBus().register(this);
        this.mContext = mContext;
        View view = LayoutInflater.from(mContext).inflate(R.layout.vote_photo_card_view, parent, false);
        initView(view);
    }

    /**
     * Builds the holder around an already inflated view. mContext stays unset here, so setActivity
     * has to be called before bindData.
     */
    public VotePhotoHolder(View itemView) {
        super();
        initView(itemView);
    }

    /**
     * Defers the countdown to CardDeforeHolder unchanged.
     */
    @Override
    public void setCountdown(boolean onoff, long timeout, int warntime) {
        super.setCountdown(onoff, timeout, warntime);
    }

    /**
     * Looks up every child view of the card by id. It must run before bindData, since all binding
     * and listeners use these fields.
     */
    public void initView(View itemView) {
        cardView = (CardView) (itemView.findViewById(R.id.vote_card_view));
        // The tag lets code that only holds the CardView get back to this holder.
        cardView.setTag(this);
        cardGardLayout = (RoundedGridLayout) itemView.findViewById(R.id.gridlayout_card);
        photoStyle1 = (RelativeLayout) itemView.findViewById(R.id.photo_style1);
        photoStyle2 = (RelativeLayout) itemView.findViewById(R.id.photo_style2);
        photoStyle3 = (RelativeLayout) itemView.findViewById(R.id.photo_style3);
        photoStyle4 = (RelativeLayout) itemView.findViewById(R.id.photo_style4);
        yesOrNoLayout = (LinearLayout) itemView.findViewById(R.id.ll_yes_or_no);
        photoActionLayout = (LinearLayout) itemView.findViewById(R.id.action_layout_photo_style1);
        userNameTv = (FontTextView) itemView.findViewById(R.id.username_text_photo_poll);
        questionTv = (FontTextView) itemView.findViewById(R.id.question_text_photo_poll);
        descriptionTv = (FontTextView) itemView.findViewById(R.id.description_text_photo_poll);
        imageView1 = (RoundedImageView) itemView.findViewById(R.id.image1_photo_style);
        imageView2 = (RoundedImageView) itemView.findViewById(R.id.image2_photo_style);
        imageView3 = (RoundedImageView) itemView.findViewById(R.id.image3_photo_style);
        imageView4 = (RoundedImageView) itemView.findViewById(R.id.image4_photo_style);
        percentageTv1 = (FontTextView) itemView.findViewById(R.id.precentTv1);
        percentageTv2 = (FontTextView) itemView.findViewById(R.id.precentTv2);
        percentageTv3 = (FontTextView) itemView.findViewById(R.id.precentTv3);
        percentageTv4 = (FontTextView) itemView.findViewById(R.id.precentTv4);
        yesTv = (FontTextView) itemView.findViewById(R.id.yes_edit);
        noTv = (FontTextView) itemView.findViewById(R.id.no_edit);
        percentTvY = (FontTextView) itemView.findViewById(R.id.percent_option5);
        percentTvN = (FontTextView) itemView.findViewById(R.id.percent_option6);
        bgImageY = (RoundedImageView) itemView.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) itemView.findViewById(R.id.percentage_option6);
        likeBtn = (RoundedImageView) itemView.findViewById(R.id.iv_like_photo_style1);
        chatBtn = (RoundedImageView) itemView.findViewById(R.id.iv_chat_photo_style1);
        saveBtn = (RoundedImageView) itemView.findViewById(R.id.iv_save_photo_style1);
        shareBtn = (RoundedImageView) itemView.findViewById(R.id.iv_share_photo_style1);

    }

    /**
     * Supplies the activity when the holder was built from a view; bindData and every callback
     * depend on it.
     */
    public void setActivity(Activity activity){
        this.mContext = activity;
    }

    /**
     * Binds one poll: resets the vote state, computes the grid size, fills the texts, sizes the
     * grid and cells, loads the photos, then wires listeners and checks for an earlier vote. A
     * null chat leaves the card as it was.
     */
    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        if(chat != null){
            this.mChat = chat;
            // The holder can be bound to another chat, so the previous card's vote state is
            // cleared before isAnswer may set it again.
            clickFlag = false;
            selectLocation = 0;
            // Must run before the layout params and setPhotoStyle below, which read screenWidth
            // and screenHeight.
            getScreenSize(mContext, this.mChat);

            // The account name arrives asynchronously, so the text is set through runOnUiThread
            // once the profile callback fires.
            UserProxy.getInstance().getProfile(this.mChat.AccountID, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userNameTv.setText(event.DeviceName);
                        }
                    });
                }
            });
            questionTv.setText(this.mChat.Title);
            // For SubType 1 the message goes into percentageTv1 in setPhotoStyle, so the
            // description view only shows it for grid polls.
            if (!TextUtils.isEmpty(this.mChat.Message)) {
                if(this.mChat.SubType != 1){
                    descriptionTv.setVisibility(View.VISIBLE);
                    descriptionTv.setText(this.mChat.Message);
                }
            }
            // The grid gets 2 extra pixels each way for the 2-pixel gaps setPhotoStyle puts
            // between cells. With screenWidth 1000, two 500-pixel cells plus a 2-pixel margin fill
            // 1002.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardGardLayout.getLayoutParams();
            layoutParams.width = screenWidth + 2;
            layoutParams.height = screenHeight + 2;

            setPhotoStyle(this.mChat);

            // Cleared so the save buttons only download this chat's photos.
            imagePathLists.clear();
            // A single-photo poll uses only the first extra-info entry and cell 1.
            if(this.mChat.SubType == 1){
                if(this.mChat.hasExtraInfo("1")){
                    Picasso.with(mContext).load(this.mChat.getExtraInfo("1")).into(imageView1);
                    imagePathLists.add(this.mChat.getExtraInfo("1"));
                }
            }else {
                if(this.mChat.hasExtraInfo("1")){
                    Picasso.with(mContext).load(this.mChat.getExtraInfo("1")).into(imageView1);
                    imagePathLists.add(this.mChat.getExtraInfo("1"));
                }
                // In landscape photos 2 and 3 go to imageView2 and imageView3; in portrait they
                // swap, because a portrait two-photo poll shows cells 1 and 3 stacked. The path
                // list still records them in key order.
                if(this.mChat.hasExtraInfo("2")){
                    if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        Picasso.with(mContext).load(this.mChat.getExtraInfo("2")).into(imageView2);
                    }else {
                        Picasso.with(mContext).load(this.mChat.getExtraInfo("2")).into(imageView3);
                    }
                    imagePathLists.add(this.mChat.getExtraInfo("2"));
                }
                if(this.mChat.hasExtraInfo("3")){
                    if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        Picasso.with(mContext).load(this.mChat.getExtraInfo("3")).into(imageView3);
                    }else {
                        Picasso.with(mContext).load(this.mChat.getExtraInfo("3")).into(imageView2);
                    }
                    imagePathLists.add(this.mChat.getExtraInfo("3"));
                }
                if(this.mChat.hasExtraInfo("4")){
                    Picasso.with(mContext).load(this.mChat.getExtraInfo("4")).into(imageView4);
                    imagePathLists.add(this.mChat.getExtraInfo("4"));
                }

            }

            // Wires the listeners for this chat and starts the check for an earlier vote.
            onClick(this.mChat);
        }
    }

    /**
     * Sets up every button on the card for the given chat and starts isAnswer. Vote handlers all
     * follow one path: set clickFlag and selectLocation, send the vote, then on a non-null reply
     * record the answer, draw results, post MoveToNextEvent and look for an addQuiz channel.
     */
    private void onClick(final Chat chat) {
        // Usable width for the result row: screen width minus 86dp, halved for each yes or no bar.
        // On a 1080-pixel screen at density 3, 86dp is 258 pixels, leaving 822, so each bar can be
        // up to 411 pixels wide.
        final int width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 86);
        isAnswer(chat, width);

        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Opens the detail screen for this chat.
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(mContext, chat.ID);
            }
        });
        // Downloads the bound photo URLs into a Vote folder on external storage through
        // downLoadPhoto, which runs its work on its own thread.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i < imagePathLists.size(); i++){
                    for(int j=0; j < imagePathLists.size(); j++){
                        downLoadPhoto(imagePathLists.get(j), Environment.getExternalStorageDirectory().getPath() + "/Vote");
                    }
                }
            }
        });
        // Shares the poll with type 5, a "From name (app name)" title, the chat title or, when
        // that is empty, its message, the share URL, and a signed file URL only when the chat has
        // a file. The share is posted to the UI thread.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ShareEntry entry = new ShareEntry(5, "From " + chat.getAccountName() + " (" + Cache.getContext().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message, chat.getShareUrl(), !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null, chat.getAccountName(), "", chat);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareHelper.sendShare(mContext, entry);
                    }
                });
            }
        });

        // Yes vote for single-photo polls, sent as option 2. clickFlag is set before the request,
        // so further taps send nothing while it is pending; it stays set even if the reply is
        // null, so the card takes no further vote until it is bound again.
        yesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clickFlag){
                    clickFlag = true;
                    selectLocation = 2;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "2"));
                    params.add(new NameValue("type", 50));
                    // Sends the vote with pf set to the option number and type 50 for this chat in
                    // its channel.
                    ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(final Chat newChat, java.util.List<Comment> list) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Every follow-up uses the chat returned by the server, whose
                                    // counters already include this vote.
                                    if(newChat != null){
                                        answer(newChat, "2");
                                        // Draws the yes/no bars at half the usable width and sets
                                        // correctAnswer, which the event on the next line carries.
                                        setText1Percent(newChat, width / 2);
                                        EventBus.getBus().post(new MoveToNextEvent(newChat.getId(), selectLocation, correctAnswer, null));
                                        EventProxy.getInstance().getEvent(newChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                // Only a callback with ret equal to 1 leads on to
                                                // the addQuiz step.
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                // getChannelId gives 0 when the addQuiz entry is
                                                                // empty, and then no copy of the poll is made.
                                                                if(getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                    addChat(newChat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        // No vote for single-photo polls, sent as option 3; otherwise the same steps as the yes
        // handler.
        noTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clickFlag){
                    clickFlag = true;
                    selectLocation = 3;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "3"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(final Chat newChat, java.util.List<Comment> list) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(newChat != null){
                                        answer(newChat, "3");
                                        setText1Percent(newChat, width / 2);
                                        EventBus.getBus().post(new MoveToNextEvent(newChat.getId(), selectLocation, correctAnswer, null));
                                        EventProxy.getInstance().getEvent(newChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                if(getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                    addChat(newChat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        // Label of the first photo. For a single-photo poll it only opens the detail screen. In a
        // grid it votes for option 1 the first time and opens the detail screen once a vote
        // exists.
        percentageTv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chat.SubType == 1){
                    ItemActivity.goActivity(mContext, chat.ID);
                }else {
                    if (!clickFlag) {
                        clickFlag = true;
                        selectLocation = 1;
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("pf", "1"));
                        params.add(new NameValue("type", 50));
                        ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat newChat, java.util.List<Comment> list) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (newChat != null) {
                                            answer(newChat, "1");
                                            // Grid polls show their results through setImageCover,
                                            // which also sets correctAnswer before the event below
                                            // is posted.
                                            setImageCover(newChat);
                                            EventBus.getBus().post(new MoveToNextEvent(newChat.getId(), selectLocation, correctAnswer, null));
                                            EventProxy.getInstance().getEvent(newChat.getFollowingId(), true, new EventCallback() {
                                                @Override
                                                public void callback(final Event event) {
                                                    if (ret == 1) {
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                transinfo = event.TransferInfo;
                                                                if (!TextUtils.isEmpty(transinfo)) {
                                                                    if(getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                        addChat(newChat, getChannelId(event.getTransferInfo("addQuiz")), "1");
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Once a vote is in, a tap on a label opens the detail screen for this
                        // chat.
                        ItemActivity.goActivity(mContext, chat.ID);
                    }
                }
            }
        });

        // In portrait, bindData draws photo 2 in cell 3 and photo 3 in cell 2, so those labels
        // take each other's listener and a tap votes for the photo shown in its cell.
        (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? percentageTv2 : percentageTv3).setOnClickListener(new View.OnClickListener() {
            // Votes for photo 2, on the label of the cell that shows photo 2 in the current
            // orientation; otherwise the same steps as the option 1 handler.
            @Override
            public void onClick(View v) {
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 2;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "2"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(final Chat newChat, java.util.List<Comment> list) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (newChat != null) {
                                        answer(newChat, "2");
                                        setImageCover(newChat);
                                        EventBus.getBus().post(new MoveToNextEvent(newChat.getId(), selectLocation, correctAnswer, null));
                                        EventProxy.getInstance().getEvent(newChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                if(getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                    addChat(newChat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                } else {
                    ItemActivity.goActivity(mContext, chat.ID);
                }
            }
        });

        (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? percentageTv3 : percentageTv2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Votes for photo 3, on the label of the cell that shows photo 3 in the current
                // orientation.
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 3;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "3"));
                    params.add(new NameValue("type", 50));
                    // The request, answer and addQuiz steps match the other grid handlers, with 3
                    // as the option number.
                    ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(final Chat newChat, java.util.List<Comment> list) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (newChat != null) {
                                        answer(newChat, "3");
                                        setImageCover(newChat);
                                        EventBus.getBus().post(new MoveToNextEvent(newChat.getId(), selectLocation, correctAnswer, null));
                                        EventProxy.getInstance().getEvent(newChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                if(getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                    addChat(newChat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                } else {
                    ItemActivity.goActivity(mContext, chat.ID);
                }
            }
        });

        // Votes for photo 4, which keeps cell 4 in both orientations; otherwise the same steps as
        // the option 1 handler.
        percentageTv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 4;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "4"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(chat.getFollowingId(), chat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(final Chat newChat, java.util.List<Comment> list) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (newChat != null) {
                                        answer(newChat, "4");
                                        setImageCover(newChat);
                                        EventBus.getBus().post(new MoveToNextEvent(newChat.getId(), selectLocation, correctAnswer, null));
                                        EventProxy.getInstance().getEvent(newChat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo)) {
                                                                if(getChannelId(event.getTransferInfo("addQuiz")) != 0){
                                                                    addChat(newChat, getChannelId(event.getTransferInfo("addQuiz")), "4");
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                } else {
                    ItemActivity.goActivity(mContext, chat.ID);
                }
            }
        });

        // A long press on any of the four labels opens the action dialog for this chat, whether or
        // not a vote has been made.
        percentageTv1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(chat);
                // Returning true consumes the long press, so the click handler does not also run
                // on release.
                return true;
            }
        });
        percentageTv2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(chat);
                return true;
            }
        });
        percentageTv3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(chat);
                return true;
            }
        });
        percentageTv4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(chat);
                return true;
            }
        });
    }

    /**
     * Sets the grid size in pixels from the screen size minus fixed dp insets that depend on
     * tablet or phone, SubType and orientation. In phone portrait a single photo gets a height
     * taken from the screen width, so the card is close to square: at 1080 pixels and density 3 it
     * is 1080 minus 186, or 894, wide and 1080 minus 276, or 804, tall.
     */
    private void getScreenSize(Activity mContext, Chat chat){
        if (DataUtils.isPad(mContext)) {
            if(chat.SubType == 1){
                // On tablets, SubType 1 leaves 370dp of the height for the rest of the card, and
                // grid polls leave 310dp.
                screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 60);
                screenHeight = SystemUtil.getScreenHeight(mContext) - Util.dip2px(Cache.getContext(), 370);
            }else {
                screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 60);
                screenHeight = SystemUtil.getScreenHeight(mContext) - Util.dip2px(Cache.getContext(), 310);
            }

            descriptionWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenHeight(mContext) - Util.dip2px(Cache.getContext(), 420);
        } else {

            // In phone landscape both sides come from the screen width, the height being 20dp
            // smaller than the width.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 60);
                screenHeight = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 80);
            } else{
                if(chat.SubType == 1){
                    screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 62);
                    screenHeight = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 92);
                }else {
                    // A grid poll in phone portrait uses the screen height minus 310dp, leaving
                    // space for the texts and buttons around the grid.
                    screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 60);
                    screenHeight = SystemUtil.getScreenHeight(mContext) - Util.dip2px(Cache.getContext(), 310);
                }
            }

            // The description size follows the screen width on phones for both sides.
            descriptionWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 120);
        }
    }

    /**
     * Shows and sizes the cells for the chat's SubType from screenWidth and screenHeight, with
     * 2-pixel margins as gaps between cells. SubType values other than 1 to 4 leave the cells as
     * they are.
     */
    private void setPhotoStyle(Chat chat){

        // With a message, the single-photo poll shows the action row with the message in
        // percentageTv1; without one it shows the yes/no row.
        if (chat.SubType == 1){
            if (!TextUtils.isEmpty(chat.Message)) {
                photoActionLayout.setVisibility(View.VISIBLE);
                percentageTv1.setText(chat.Message);
            }else {
                yesOrNoLayout.setVisibility(View.VISIBLE);
            }
            photoStyle1.setVisibility(View.VISIBLE);
            GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
            layoutParams1.width = screenWidth + 2;
            layoutParams1.height = screenHeight + 2;
        }else if(chat.SubType == 2){
            // Two photos sit side by side in landscape, cells 1 and 2 each half as wide and full
            // height. In portrait they stack in cells 1 and 3, full width and half height: a 1000
            // by 800 grid gives two 500 by 800 cells or two 1000 by 400 cells.
            if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                photoStyle1.setVisibility(View.VISIBLE);
                photoStyle2.setVisibility(View.VISIBLE);
                GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
                layoutParams1.width = screenWidth / 2;
                layoutParams1.height = screenHeight;
                GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams) photoStyle2.getLayoutParams();
                layoutParams2.width = screenWidth / 2;
                layoutParams2.height = screenHeight;
                layoutParams2.topMargin = 2;
            }else {
                photoStyle1.setVisibility(View.VISIBLE);
                photoStyle3.setVisibility(View.VISIBLE);
                GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
                layoutParams1.width = screenWidth;
                layoutParams1.height = screenHeight / 2;
                GridLayout.LayoutParams layoutParams3 = (GridLayout.LayoutParams) photoStyle3.getLayoutParams();
                layoutParams3.width = screenWidth;
                layoutParams3.height = screenHeight / 2;
                layoutParams3.topMargin = 2;
            }


        }else if(chat.SubType == 3){
            photoStyle1.setVisibility(View.VISIBLE);
            photoStyle2.setVisibility(View.VISIBLE);
            photoStyle3.setVisibility(View.VISIBLE);
            GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
            layoutParams1.width = screenWidth / 2;
            layoutParams1.height = screenHeight / 2;
            GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams) photoStyle2.getLayoutParams();
            layoutParams2.width = screenWidth / 2;
            layoutParams2.height = screenHeight / 2;
            layoutParams2.leftMargin = 2;
            // third photo spans both columns of the grid
            GridLayout.Spec rowSpec = RoundedGridLayout.spec(GridLayout.UNDEFINED);
            GridLayout.Spec columnSpec = RoundedGridLayout.spec(GridLayout.UNDEFINED, 2);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, columnSpec);
            // The extra 2 pixels cover the gap between the two top cells, so with a 1000 width the
            // bottom cell is 1002 wide, matching 500 plus 2 plus 500.
            params.width = screenWidth + 2;
            params.height = screenHeight / 2;
            params.topMargin = 2;
            photoStyle3.setLayoutParams(params);
        }else if(chat.SubType == 4){
            photoStyle1.setVisibility(View.VISIBLE);
            photoStyle2.setVisibility(View.VISIBLE);
            photoStyle3.setVisibility(View.VISIBLE);
            photoStyle4.setVisibility(View.VISIBLE);
            GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
            layoutParams1.width = screenWidth / 2;
            layoutParams1.height = screenHeight / 2;
            GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams) photoStyle2.getLayoutParams();
            layoutParams2.width = screenWidth / 2;
            layoutParams2.height = screenHeight / 2;
            layoutParams2.leftMargin = 2;
            GridLayout.LayoutParams layoutParams3 = (GridLayout.LayoutParams) photoStyle3.getLayoutParams();
            layoutParams3.width = screenWidth / 2;
            layoutParams3.height = screenHeight / 2;
            layoutParams3.topMargin = 2;
            GridLayout.LayoutParams layoutParams4 = (GridLayout.LayoutParams) photoStyle4.getLayoutParams();
            layoutParams4.width = screenWidth / 2;
            layoutParams4.height = screenHeight / 2;
            layoutParams4.leftMargin = 2;
            layoutParams4.topMargin = 2;
        }
    }

    /**
     * Opens an action dialog with reply, like, share, save and cancel entries for the poll,
     * filling the width of the screen with its own animation style. Each entry that acts also
     * dismisses the dialog.
     */
    private void showDialog(final Chat nChat){
        final LayoutInflater dialogInflater = LayoutInflater.from(mContext);
        View dialogView = dialogInflater.inflate(R.layout.zorro_hold_dialog, null);
        final Dialog dialog = new Dialog(mContext, R.style.dialog_background);
        TextView replyBtn = (TextView) dialogView.findViewById(R.id.reply_btn);
        TextView likeDialogBtn = (TextView) dialogView.findViewById(R.id.like_btn);
        TextView shareDialogBtn = (TextView) dialogView.findViewById(R.id.share_btn);
        final TextView saveBtn = (TextView) dialogView.findViewById(R.id.save_btn);
        TextView abolishBtn = (TextView) dialogView.findViewById(R.id.select_abolish_poollive);

        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);
        // The window attributes take the full width, wrap the content height and set y to the
        // display height, and are applied before show.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = mContext.getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        // A touch outside the dialog closes it without any action.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Reply opens the detail screen for this poll, then closes the dialog.
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(mContext, nChat.ID);
                dialog.dismiss();
            }
        });
        likeDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        shareDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing from the dialog uses the poll's share URL as the link. When there is no
                // file, the first photo from the extra info is used as the image.
                final ShareEntry entry = new ShareEntry(5, "From " + nChat.getAccountName() + " (" + Cache.getContext().getResources().getString(R.string.app_name) + ")", !TextUtils.isEmpty(nChat.Title) ? nChat.Title : nChat.Message, nChat.getShareUrl(), !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(nChat.FileUrl) : mChat.getExtraInfo("1"), nChat.getAccountName(), "", mChat);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareHelper.sendShare(mContext, entry);
                    }
                });
                dialog.dismiss();
            }
        });
        // Schedules downloads of the bound photo URLs, each posted 50ms later on the save button,
        // then closes the dialog at once without waiting for them.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i < imagePathLists.size(); i++){
                    for(int j=0; j < imagePathLists.size(); j++){
                        final int finalJ = j;
                        saveBtn.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downLoadPhoto(imagePathLists.get(finalJ), Environment.getExternalStorageDirectory().getPath() + "/Vote");
                            }
                        }, 50);
                    }
                }
                dialog.dismiss();
            }
        });
        abolishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Downloads one image URL into the folder given by path on a new background thread, so the UI
     * thread is never blocked. Any failure is printed and dropped, and nothing reports success or
     * failure back to the caller.
     */
    private void downLoadPhoto(String imagePath, String path){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(imagePath);

                    //打开连接
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    // The connection gets a 6-second connect timeout and skips caches, so the
                    // photo is fetched from the server.
                    conn.setConnectTimeout(6000);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    InputStream is = conn.getInputStream();//获得图片的数据流

                    // decodeStream returns null when the data is not a decodable image; the write
                    // below then fails inside the inner try.
                    Bitmap mBitmap = BitmapFactory.decodeStream(is);
                    File dir = new File(path);
                    // mkdir creates only the last level of the path, which is enough for a folder
                    // directly under external storage.
                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    try {
                        // The file name is the current time in milliseconds, so successive saves
                        // do not overwrite each other.
                        FileOutputStream out = new FileOutputStream(path + "/" + System.currentTimeMillis() + ".png");
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The input stream is closed after the inner try, so a failed write still
                    // releases it.
                    is.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Fills the grid labels with each option's share of the total of four counters and, once the
     * user has voted, marks the correct photo and a wrong choice. Counters map to options as
     * VoteNumber to 1, ShareCount to 2, LiveCount to 3 and TimeCount to 4. With VoteNumber 3,
     * LiveCount 1, ShareCount 4 and TimeCount 2, the total is 10 and the labels read 30.0%, 40.0%,
     * 10.0% and 20.0%.
     */
    private void setImageCover(Chat chat) {
        // A total of zero would divide by zero, so in that case nothing is changed and the labels
        // keep their earlier text.
        if(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount != 0){
            percent1 = chat.VoteNumber / (double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            this.percent2 = chat.ShareCount / (double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            this.percent3 = chat.LiveCount / (double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            this.percent4 = chat.TimeCount / (double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);

            // The "#.0" pattern keeps one decimal and drops a leading zero, so 0.4 percent shows
            // as ".4%". Zero is written as "0%" directly because the pattern would give ".0".
            DecimalFormat decimalFormat = new DecimalFormat("#.0");

            // SubType 1 keeps the message in percentageTv1, so percentages are only written for
            // grid polls.
            if(chat.SubType != 1){
                percentageTv1.setText(this.percent1 != 0 ? decimalFormat.format(this.percent1 * 100) + "%" : "0%");
                percentageTv1.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));

                // In portrait the labels of cells 2 and 3 swap values, because those cells show
                // photos 3 and 2.
                if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    percentageTv2.setText(this.percent2 != 0 ? decimalFormat.format(this.percent2 * 100) + "%" : "0%");
                    percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));

                    percentageTv3.setText(this.percent3 != 0 ? decimalFormat.format(this.percent3 * 100) + "%" : "0%");
                    percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                }else {
                    percentageTv2.setText(this.percent3 != 0 ? decimalFormat.format(this.percent3 * 100) + "%" : "0%");
                    percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));

                    percentageTv3.setText(this.percent2 != 0 ? decimalFormat.format(this.percent2 * 100) + "%" : "0%");
                    percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                }

                percentageTv4.setText(this.percent4 != 0 ? decimalFormat.format(this.percent4 * 100) + "%" : "0%");
                percentageTv4.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
            }

            // Marks for options 2 and 3 go on the labels of the cells that show those photos.
            boolean landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            FontTextView mark2Tv = landscape ? percentageTv2 : percentageTv3;
            FontTextView mark3Tv = landscape ? percentageTv3 : percentageTv2;
            // Marks appear only when the chat names a correct photo and this card has a vote. A
            // right choice gets only the correct mark; a wrong one gets the correct mark on the
            // right photo and the error mark on the chosen photo.
            if (chat.PhotoID > 0 && clickFlag) {
                if (chat.PhotoID == selectLocation) {
                    correctAnswer = true;
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            // Vertical backgrounds fit the cells of a two-photo poll, and the
                            // across variant fits cell 3 of a three-photo poll, which spans both
                            // columns.
                            if(chat.SubType == 2){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if(chat.SubType == 2){
                                mark2Tv.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                mark2Tv.setBackgroundResource(chat.SubType == 3 && mark2Tv == percentageTv3 ? R.mipmap.bg_sure_photo_across : R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if(chat.SubType == 3){
                                mark3Tv.setBackgroundResource(mark3Tv == percentageTv3 ? R.mipmap.bg_sure_photo_across : R.mipmap.bg_sure_photo);
                            }else if(chat.SubType == 4){
                                mark3Tv.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            percentageTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }
                } else {
                    // The correct photo is marked first, then the chosen one; they never share a
                    // label here since the two options differ.
                    correctAnswer = false;
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            if(chat.SubType == 2){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if(chat.SubType == 2){
                                mark2Tv.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                mark2Tv.setBackgroundResource(chat.SubType == 3 && mark2Tv == percentageTv3 ? R.mipmap.bg_sure_photo_across : R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if(chat.SubType == 3){
                                mark3Tv.setBackgroundResource(mark3Tv == percentageTv3 ? R.mipmap.bg_sure_photo_across : R.mipmap.bg_sure_photo);
                            }else if(chat.SubType == 4){
                                mark3Tv.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            percentageTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }
                    switch (selectLocation) {
                        case 1:
                            if(chat.SubType == 2){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                percentageTv1.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 2:
                            if(chat.SubType == 2){
                                mark2Tv.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            }else if(chat.SubType == 3 || chat.SubType == 4){
                                mark2Tv.setBackgroundResource(chat.SubType == 3 && mark2Tv == percentageTv3 ? R.mipmap.bg_error_photo_across : R.mipmap.bg_error_photo);
                            }
                            break;
                        case 3:
                            if(chat.SubType == 3){
                                mark3Tv.setBackgroundResource(mark3Tv == percentageTv3 ? R.mipmap.bg_error_photo_across : R.mipmap.bg_error_photo);
                            }else if(chat.SubType == 4){
                                mark3Tv.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 4:
                            percentageTv4.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                    }
                }
            }
        }

    }

    /**
     * Fills the yes/no result row for single-photo polls: yes shows ShareCount and no shows
     * LiveCount as shares of the total of all four counters, each bar sized by its share. With
     * width 411, ShareCount 3, LiveCount 1 and the rest 0, yes is 75.0% at 308 pixels and no is
     * 25.0% at 102 pixels.
     */
    private void setText1Percent(Chat chat, int width) {
        // With no votes at all the division is skipped and the bars keep their width.
        if(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount != 0){
            this.percent5 = chat.ShareCount / (double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            this.percentWidth5 = (int)(width * this.percent5);
            this.percent6 = chat.LiveCount / (double)(chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            this.percentWidth6 = (int)(width * this.percent6);

            DecimalFormat decimalFormat = new DecimalFormat("#.0");

            RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams)bgImageY.getLayoutParams();
            layoutParams5.width = percentWidth5;
            percentTvY.setText(this.percent5 != 0 ? decimalFormat.format(this.percent5 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams layoutParams6 = (RelativeLayout.LayoutParams)bgImageN.getLayoutParams();
            layoutParams6.width = percentWidth6;
            percentTvN.setText(this.percent6 != 0 ? decimalFormat.format(this.percent6 * 100) + "%" : "0%");

            // Options 2 and 3 are the yes and no bars; option 1 has no bar, so its cases change
            // nothing.
            if (chat.PhotoID > 0 && clickFlag) {
                if (chat.PhotoID == selectLocation) {
                    correctAnswer = true;
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                    }

                } else {
                    correctAnswer = false;
                    switch (chat.PhotoID.intValue()) {
                        case 1:
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                    switch (selectLocation) {
                        case 1:
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_error);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the chosen option as a comment whose message is the option number, sent with 6 and
     * 50. isAnswer reads such comments back, parsing that message, to restore the vote when the
     * card is bound again.
     */
    private void answer(Chat chat, String point) {
        java.util.List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", point));
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 50, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == 1) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        });
    }

    /**
     * Looks for an earlier vote by the current account among the chat's comments fetched with 6.
     * On a match it restores selectLocation and clickFlag, so taps open the detail screen, and
     * draws the results with the counters of the bound chat.
     */
    private void isAnswer(final Chat chat, final int width){
        // The boolean argument says whether the poll belongs to the current account.
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, chat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
            @Override
            public void callback(final java.util.List<Comment> comments) {
                if (ret == 1) {
                    // An empty list or a ret other than 1 leaves the card in its not-voted state.
                    if (comments.size() > 0) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boolean answer = false;
                                for (int i = 0; i < comments.size(); i++) {
                                    // A match needs the comment's account id, taken as an absolute
                                    // value, to equal the current account and its CommentType to
                                    // be 50; the first match wins.
                                    if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 50) {
                                        // The message is the option number answer() sent, so "3"
                                        // restores selectLocation 3. A non-numeric message would
                                        // throw NumberFormatException here.
                                        selectLocation = Integer.parseInt(comments.get(i).Message);
                                        answer = true;
                                        clickFlag = true;
                                        break;
                                    }
                                }
                                if (answer) {
                                    // Single-photo polls get the yes/no bars, grid polls the photo
                                    // labels, as in the vote handlers.
                                    if(chat.SubType == 1){
                                        setText1Percent(chat, width / 2);
                                    }else {
                                        setImageCover(chat);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Posts a copy of the poll into the channel channelId as a new chat, keeping title, message,
     * type, subtype and extra info. photoid is set to this user's choice, so the copy treats the
     * chosen option as its correct photo.
     */
    private void addChat(Chat chat, Long channelId, String answer) {
        // The geocode's last field is 0 when the chat has no radius and 1 otherwise.
        String geocode = "0,0,1";
        if (chat.Radius == 0) {
            geocode = "0,0,0";
        }
        java.util.List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", chat.Title));
        params.add(new NameValue("message", chat.Message));
        params.add(new NameValue("type", chat.Type));
        params.add(new NameValue("photoid", selectLocation));
        params.add(new NameValue("subtype", chat.SubType));
        params.add(new NameValue("extrainfo", chat.ExtraInfo));
        params.add(new NameValue("geocode", geocode));

        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat newChat, java.util.List<Comment> list) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int ret1 = ret;
                    }
                });
            }
        });
    }

    /**
     * Parses the channel id from the addQuiz entry, returning 0 for null or empty input, which
     * callers treat as no channel. "42" gives 42, and text that is not a number throws
     * NumberFormatException.
     */
    public static long getChannelId(String message) {
        long ret = 0;
        if(!TextUtils.isEmpty(message)) {
            ret = Long.parseLong(message);
        }
        return ret;
    }

    /**
     * The lifecycle overrides below defer to CardDeforeHolder without adding behavior.
     */
    @Override
    public void start() {
        super.start();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Returns the card root found in initView; before initView runs it is null.
     */
    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void setTextSize() {
        super.setTextSize();
    }

    /**
     * The no-argument initView only runs the base class version; view lookup happens in
     * initView(View).
     */
    @Override
    public void initView() {
        super.initView();
    }
}
