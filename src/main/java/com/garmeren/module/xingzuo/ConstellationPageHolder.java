/*
 * Builds one card page that shows a single Chat as a zodiac card. The constructor inflates the
 * layout once, finds the child views and attaches the share and card-tap listeners. bind later
 * fills the views from a chat and attaches the action and fav listeners. The constructor's
 * listeners read the mChat field when clicked, so they act on whichever chat was bound last, and
 * bind must have run before either is tapped. Sharing goes through ChatProxy.newShareItem, whose
 * callback builds a ShareEntry and hands it to ShareHelper on the UI thread; start reports false,
 * and pause and release do nothing.
 */
package com.garmeren.module.xingzuo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.module.zodiac.AnimZodiacBgView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import okhttp3.Call;

/**
 * getView hands out the CardView, which carries this holder as its tag, so code that holds only
 * the card can get back to the holder.
 */
public class ConstellationPageHolder extends BasePageHolder<Chat> {

    private CardView cardView;
    private View shareBtn;
    private View favBtn;
    private AnimZodiacBgView zodiacView;
    private ImageView headView;
    private TextView titleView,nameView,pointView,genView;
    /**
     * Set by bind and read at click time by the listeners built in the constructor.
     */
    Chat mChat;
    private ImageView actionView;

    public ConstellationPageHolder(Activity mActivity, ViewGroup mContainer, Long mChannelId) {
        this.mActivity = mActivity;
        this.mContainer = mContainer;
        this.mChannelId = mChannelId;
        // Passing mContainer with attachToRoot false gives the view layout params from the
        // container without adding it, so the caller adds getView() itself.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(mActivity).inflate(R.layout.constellation_page_item_view
                ,mContainer,false);
        cardView = view.findViewById(R.id.card_container);
        cardView.setTag(this);
        favBtn = view.findViewById(R.id.fav_btn);
        shareBtn = view.findViewById(R.id.share_btn);
        zodiacView = view.findViewById(R.id.anim_zodiac_view);
        zodiacView.show(false,true,true);
        headView = view.findViewById(R.id.head_icon_view);
        titleView = view.findViewById(R.id.title_view);
        nameView = view.findViewById(R.id.user_name_view);
        pointView = view.findViewById(R.id.point_text_view);
        genView = view.findViewById(R.id.generation_view);
        actionView = view.findViewById(R.id.action_view);

       shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the bound chat's ID, Title and Message to ChatProxy; the callback acts
                // only when ret equals 1 and a chat comes back.
                ChatProxy.getInstance().newShareItem(1470426L,
                        mChat.ID,mChat.Title,mChat.Message,6, new ChatCallback() {
                    @Override
                    public void callback(Chat mChat, List<Comment> comments) {
                        if (ret != 1) {
                            return;
                        }
                        // The callback parameter mChat hides the field, so the account name and
                        // share URL come from the returned chat, while title, message, file URL
                        // and the attached chat come from the holder's field through
                        // ConstellationPageHolder.this.
                        if (mChat != null) {
                            // The text falls back to Message when Title is empty, and the image
                            // URL is signed through TransferMgr only when FileUrl is non-empty,
                            // otherwise null; the launcher icon goes along as a bitmap.
                            final ShareEntry entry = new ShareEntry(5,
                                    "From " + mChat.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(ConstellationPageHolder.this.mChat.Title) ? ConstellationPageHolder.this.mChat.Title : ConstellationPageHolder.this.mChat.Message, mChat.getShareUrl(),
                                    !TextUtils.isEmpty(ConstellationPageHolder.this.mChat.FileUrl) ? TransferMgr.signUrl(ConstellationPageHolder.this.mChat.FileUrl) : null,
                                    mChat.getAccountName(), "", ConstellationPageHolder.this.mChat, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                            // The share is started through runOnUiThread so it runs on the UI
                            // thread whatever thread delivers the callback.
                            ConstellationPageHolder.this.mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    ShareHelper.sendShare(ConstellationPageHolder.this.mActivity, entry);
                                }
                            });
                        }
                    }
                });
            }
        });
       cardView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               ActivityHelper.goItem(mActivity,null,mChat);
           }
       });
    }

    private Call call;
    @SuppressLint("SetTextI18n")
    @Override
    public void bind(Chat chat, final int position, int total) {
        EventBus.getBus().register(this);

        this.mChat = chat;

        // DecimalFormat("0") writes Radius with no decimals and no grouping, so parseInt can read
        // it back; for example 4.0 becomes "4" and then 4.
        DecimalFormat decimalFormat=new DecimalFormat("0");
        int radius = Integer.parseInt(decimalFormat.format(mChat.Radius));

        if(!AppConfiguration.get().EOS_ACCOUNT_NAME.equals(mChat.m_LastName)){
            actionView.setVisibility(View.GONE);
        }

        // With an empty Title the text is "Horoscope"; Type 11 then appends the ReferenceID after
        // a space, any other type appends " # " and the ID, so Title "Aries" with ID 42 shows
        // "Aries # 42".
        titleView.setText(TextUtils.isEmpty(mChat.Title)?"Horoscope":mChat.Title);

        if(mChat.Type == 11){
            titleView.append(" "+mChat.ReferenceID);
        }else{
            titleView.append(" # "+mChat.ID);
        }

        // The avatar is keyed by the absolute AccountID, with initials from the first and last
        // names, a colour from the AccountID and the head view's height as its size.
        FaceLoader.load(mActivity, Math.abs(mChat.AccountID),
                Util.getShortName(mChat.m_FirstName, mChat.m_LastName),
                Util.getBackgroundColor(mChat.AccountID),
                headView.getLayoutParams().height, headView
        );
        String gen = mChat.getExtraInfo("gene");
        // Background, zodiac image, generation and points are set only when a gene is present;
        // otherwise these views keep what an earlier bind put there.
        if(!TextUtils.isEmpty(gen)){
            // the fourth hex digit of the gene picks the background colour
            String masterGen = gen.charAt(3)+"";
            View zodView = (View) zodiacView.getParent();
            // The gene needs at least four characters, and the fourth must be a hex digit or
            // valueOf throws; a gene starting "123b" gives 'b', which is 11.
            zodView.setBackgroundColor(ImageUtil.getZodiacBgColor(mChat.SubType,Integer.valueOf(masterGen,16)));
            // The zodiac is composed from SubType, whether Radius is zero, and the gene and xgene
            // extras; false here, where the detail header passes true.
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity,
                    mChat.SubType,mChat.Radius== 0,mChat.getExtraInfo("gene"),
                    mChat.getExtraInfo("xgene"),false);
            zodiacView.setContentImage(bitmap);

            // Generation label plus a space, then the rounded Radius.
            genView.setText(mActivity.getResources().getString(R.string.generation) + " ");
            genView.append(decimalFormat.format(mChat.Radius));

            pointView.setText("\uD83C\uDFF7 "+mChat.Points);

            if(call != null && call.isExecuted()){
                call.cancel();
            }
        }

        nameView.setText(mActivity.getString(R.string.possessor)+": "+mChat.m_LastName);

        // The planet icon is read from assets on every bind; on an IOException the trace is
        // printed and the previous image stays.
        try {
            actionView.setImageBitmap(BitmapFactory.decodeStream(mActivity.getAssets().open("icon_planet.png")));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Two-step lookup: the channel's event is fetched, and only when ret is 1 and the event is
        // non-null does the UI thread check for "explore" transfer info; that value must parse as
        // a long, and it names a second event to fetch before goSpace opens with that id, the
        // first event's DeviceName and SubType - 24.
        actionView.setOnClickListener(v -> EventProxy.getInstance().getEvent(mChannelId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(() -> {
                        if (event.hasTransferInfo("explore")) {
                            final String transferInfo = event.getTransferInfo("explore");
                            EventProxy.getInstance().getEvent(Long.parseLong(transferInfo), true, new EventCallback() {
                                @Override
                                public void callback(Event exploreEvent) {
                                    super.callback(exploreEvent);
                                    ContainerActivity.goSpace(mActivity,
                                            Long.parseLong(transferInfo),
                                            event.DeviceName,mChat.SubType - 24);
                                }
                            });
                        }
                    });
                }
            }
        }));

        // radius is a local captured at bind time, so this tap uses the value rounded for the chat
        // bound when the listener was set.
        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContainerActivity.goCalculate(mActivity,0L,null,0,0,
                        mChat.SubType - 24,1,radius);
            }
        });
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    /**
     * Returns false; this holder has nothing to start, and pause and release hold no work.
     */
    @Override
    public boolean start() {
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {

    }
}
