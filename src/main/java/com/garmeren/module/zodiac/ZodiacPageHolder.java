/*
 * Builds and fills one card in a paged list of Chat items: the constructor inflates the card and
 * wires the favourite, share and open-item clicks, and bind fills the views for a given Chat. bind
 * stores that Chat in mChat, which every click handler reads, so bind must run before the user can
 * tap anything. Each network request goes through ChatProxy or UserProxy with a callback that
 * checks the callback's ret status for 1 and moves UI work onto the UI thread with runOnUiThread.
 * The call field keeps the latest profile request so that a later bind can cancel it.
 */
package com.garmeren.module.zodiac;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.design.widget.Snackbar;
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
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.module.zodiac.utils.ZodiacUtils;

import java.text.DecimalFormat;
import java.util.List;

import okhttp3.Call;

public class ZodiacPageHolder extends BasePageHolder<Chat> {

    private CardView cardView;
    private View favBtn, shareBtn;
    private AnimZodiacBgView zodiacView;
    private TextView nameView, genView, pointView, titleView;
    private ImageView actionView;
    private ImageView headView;
    private Chat mChat;
    private Call call;
    /**
     * Fills the inherited mActivity, mContainer and mChannelId fields, and tags the card with this
     * holder so code that has only the view can get back to it.
     */
    public ZodiacPageHolder(Activity activity, ViewGroup parent, Long channelId) {
        mActivity = activity;
        mContainer = parent;
        mChannelId = channelId;
        View itemView = LayoutInflater.from(activity).inflate(R.layout.zodiac_page_item_view, parent, false);
        cardView = itemView.findViewById(R.id.card_container);
        cardView.setTag(this);
        favBtn = itemView.findViewById(R.id.fav_btn);
        shareBtn = itemView.findViewById(R.id.share_btn);
        zodiacView = itemView.findViewById(R.id.anim_zodiac_view);
        zodiacView.show(false, true, true);
        headView = itemView.findViewById(R.id.head_icon_view);
        titleView = itemView.findViewById(R.id.title_view);
        nameView = itemView.findViewById(R.id.user_name_view);
        pointView = itemView.findViewById(R.id.point_text_view);
        genView = itemView.findViewById(R.id.generation_view);
        actionView = itemView.findViewById(R.id.action_view);
        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the favourite request by copying the current mChat's fields into form
                // params, with the original item's ID sent as referenceid.
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("address", mChat.Address));
                params.add(new NameValue("points", mChat.Points));
                params.add(new NameValue("radius", mChat.Radius));
                params.add(new NameValue("audiourl", mChat.AudioUrl));
                params.add(new NameValue("fileurl", mChat.FileUrl));
                // Latitude, longitude and radius are packed comma-joined into one value, for
                // example Lat 1.5, Log 2.5 and Radius 10 give "1.5,2.5,10".
                params.add(new NameValue("geocode", mChat.Lat + "," + mChat.Log + "," + mChat.Radius));
                params.add(new NameValue("message", mChat.Message));
                params.add(new NameValue("pageurl", mChat.PageUrl));
                params.add(new NameValue("photoid", mChat.PhotoID));
                params.add(new NameValue("referenceid", mChat.ID));
                params.add(new NameValue("subtype", mChat.SubType));
                params.add(new NameValue("title", mChat.Title));
                params.add(new NameValue("extrainfo", mChat.ExtraInfo));
                // Type 14 is sent as 14 and any other type as 11, so an item of type 3 is saved as
                // type 11.
                params.add(new NameValue("type", mChat.Type.intValue() != 14 ? 11 : 14));
                ChatProxy.getInstance().chatApi(138529L, null, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat) {
                        // The favourite id is cached only after the request succeeds, and the
                        // snackbar must be shown on the UI thread because the callback may not run
                        // there.
                        if (ret != 1) {
                            return;
                        }
                        CacheMap.saveFavItemId(mActivity, mChat.ID);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(favBtn, R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server to create a share item for the current chat, and the reply
                // supplies the account name and share URL for the share entry.
                ChatProxy.getInstance().newShareItem(1470426L, mChat.ID, mChat.Title, mChat.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> list) {
                        if(ret != 1)
                            return;
                        if(chat == null)
                            return;
                        // The title falls back to the message when it is empty, the file URL is
                        // signed only when present and otherwise passed as null, and the launcher
                        // icon is decoded as the entry's bitmap.
                        ShareEntry entry = new ShareEntry(5,
                                "From " + chat.getAccountName() + " (" + shareBtn.getContext().getResources().getString(R.string.app_name) + ")",
                                TextUtils.isEmpty(mChat.Title) ? mChat.Message : mChat.Title, chat.getShareUrl(),
                                TextUtils.isEmpty(mChat.FileUrl) ? null : TransferMgr.signUrl(mChat.FileUrl), chat.getAccountName(), "",
                                mChat, BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher));
                        // sendShare opens UI, so it is posted to the UI thread because the proxy
                        // callback may not run there.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShareHelper.sendShare(mActivity, entry);
                            }
                        });
                    }
                });
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the card opens the detail view for the chat last bound.
                ActivityHelper.goItem(mActivity, null, mChat);
            }
        });
    }
    @Override
    public void pause() {

    }

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void bind(Chat entity, int position, int size) {
        EventBus.getBus().register(this);
        mChat = entity;
        // A ribbon mark is added when the item is less than seven days old: an item created three
        // days ago gives "Title🎀 ", an older one gives "Title ". CreateTime is compared against
        // currentTimeMillis, so it is expected in milliseconds.
        titleView.setText(mChat.Title + (System.currentTimeMillis() - mChat.CreateTime < Constant.TIME_ONE_DAY * 7 ? "🎀"+ " " : " "));
        // Items of type 11 show their ReferenceID after the title, all others their own ID.
        if(mChat.Type == 11)
            titleView.append(" " + mChat.ReferenceID);
        else
            titleView.append(" " + mChat.ID);
        // The avatar is looked up by the absolute value of AccountID and sized to the head view's
        // layout height.
        FaceLoader.load(mActivity, Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName),
                Util.getBackgroundColor(mChat.AccountID),
                headView.getLayoutParams().height, headView);
        String gene = mChat.getExtraInfo("gene");
        if(!TextUtils.isEmpty(gene)){
            // The gene string must have at least four characters, because its fourth character is
            // parsed as one hex digit; for example 'b' gives 11, and a non-hex character makes
            // Integer.valueOf throw NumberFormatException.
            String mon = gene.charAt(3)+"";
            ((View) zodiacView.getParent()).setBackgroundColor(ImageUtil.getZodiacBgColor(mChat.SubType, Integer.valueOf(mon,16)));
            // The picture is composed from SubType, whether Radius is 0, and the gene and xgene
            // extras.
            Bitmap bm = ImageUtil.composeZodiac(mActivity, mChat.SubType, mChat.Radius == 0, mChat.getExtraInfo("gene"), mChat.getExtraInfo("xgene"), false);
            zodiacView.setContentImage(bm);
            genView.setText(mActivity.getResources().getString(R.string.generation)+" ");
            // DecimalFormat("0") prints Radius as a whole number, so 2.0 shows as "2".
            genView.append(new DecimalFormat("0").format(mChat.Radius));
            pointView.setText("🏷"+" "+mChat.Points);
            // When gene is present, a profile request left over from an earlier bind is cancelled
            // before the request below replaces the call field.
            if(call != null && call.isExecuted()){
                call.cancel();
            }
        }
        // Fetches the owner's profile, and the callback copies the first and last name into mChat
        // and sets the owner line on the UI thread, skipping this when the activity is already
        // destroyed.
        call = UserProxy.getInstance().getProfile(mChat.AccountID, new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret != 1)
                    return;
                if(event == null)
                    return;
                if(!mActivity.isDestroyed())
                    mActivity.runOnUiThread(() -> {
                        mChat.m_FirstName = event.FirstName;
                        mChat.m_LastName = event.LastName;
                        nameView.setText(mActivity.getString(R.string.possessor)+": "+event.getAccountName());
                    });
               }
        });
        // The action icon is set only when the signed-in account owns this chat:
        // ZodiacUtils.singleFlag picks the cooldown, single or default icon, and only the cooldown
        // icon gets a click that opens its dialog.
        if(AppConfiguration.get().ACCOUNT_ID.longValue() == mChat.AccountID.longValue()){
            int flag = ZodiacUtils.singleFlag(mChat);
            if(flag == ZodiacUtils.FLAG_COOLDOWN){
                actionView.setImageResource(R.mipmap.cooldown);
                actionView.setOnClickListener(v -> ZodiacUtils.showDialag(mChat, mActivity));
            }else if(flag == ZodiacUtils.FLAG_SINGLE){
                actionView.setImageResource(R.mipmap.zodic_single);
            }else{
                actionView.setImageResource(R.mipmap.zodic_bread);
            }
        }

    }


}
