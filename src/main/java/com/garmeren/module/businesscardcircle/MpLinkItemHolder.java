/*
 * Binds one Chat row in a list: the author's avatar and name, the title, a relative time, an
 * optional image, and buttons to save the item as a favourite, share it or open it. A row with
 * Type 11 hides its action bar and instead shows the Chat named by its ReferenceID, which is
 * loaded asynchronously. Favouriting posts a copy of the Chat with type 11 and referenceid set to
 * the original ID, so the saved copy is later resolved by that same branch. It also records the ID
 * in CacheMap, which bindMpData reads to tint the icon and remove its listener. Sharing first
 * creates a share item on the server, then passes a ShareEntry to ShareHelper through mainHandler.
 */
package com.garmeren.module.businesscardcircle;

import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MpLinkItemHolder extends BaseViewHolder<Chat> {
    private View view;
    private RoundedImageView headView;
    private ImageView actionComment;
    private ImageView actionTransfer;
    private ImageView actionLike;
    private ImageView actionEnshrine;
    private ImageView actionShare;
    private RoundedImageView imageView;
    private FontTextView massageView;
    private FontTextView timeView;
    private FontTextView nameView;
    private LinearLayout actionLayout;
    /**
     * Created with no arguments, so it posts to the Looper of the thread that builds the holder.
     */
    private Handler mainHandler;

    public MpLinkItemHolder(View itemView) {
        super(itemView);
        view = itemView;
        mainHandler = new Handler();
        timeView = this.view.findViewById(R.id.time_mplink);
        massageView = view.findViewById(R.id.title_mplink);
        imageView = view.findViewById(R.id.image_mplink);
        headView = view.findViewById(R.id.head_icon);
        nameView = view.findViewById(R.id.name_mplink);
        actionComment = view.findViewById(R.id.action_comment);
        actionTransfer = view.findViewById(R.id.action_transmit);
        actionLike = view.findViewById(R.id.action_like);
        actionEnshrine = view.findViewById(R.id.action_enshrine);
        actionShare = view.findViewById(R.id.action_share);
        actionLayout = view.findViewById(R.id.action_layout);
    }

    @Override
    public void bindData(Chat data) {
        if (data != null) {
            // For Type 11 rows the shown content is the referenced Chat, bound only when getChat
            // returns ret 1 and a chat. Otherwise the views keep whatever they held before.
            if (data.Type == 11) {
                actionLayout.setVisibility(View.GONE);
                ChatProxy.getInstance().getChat(data.ReferenceID, true, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        super.callback(chat);
                        if (ret == 1 && chat != null) {
                            mActivity.runOnUiThread(() -> bindMpData(chat));
                        }
                    }
                });
            } else {
                // Needed because the Type 11 branch sets this layout to GONE on the same views.
                actionLayout.setVisibility(View.VISIBLE);
                bindMpData(data);
            }
        }
    }

    private void bindMpData(Chat data) {
        // Name and avatar arrive later from an async profile lookup; the title, time, image and
        // actions below are set at once.
        UserProxy.getInstance().getProfile(data.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                super.callback(event);
                if (ret == 1 && event != null) {
                    mActivity.runOnUiThread(() -> {
                        FaceLoader.load(headView.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), headView.getLayoutParams().width, headView);
                        nameView.setText(event.FirstName);
                    });
                }
            }
        });
        massageView.setText(data.Title);
        timeView.setText(DateUtil.getDateTimeAgo24(mActivity, data.CreateTime));
        // The image is hidden for rows without a FileUrl and shown again for rows that have one.
        if (TextUtils.isEmpty(data.FileUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // Picasso falls back to the head mipmap if the image fails to load.
            Picasso.with(mActivity).load(data.FileUrl).error(R.mipmap.head).into(imageView);
        }
        // Favourite state is keyed by data.ID in CacheMap. Both branches set the tint and the
        // listener because the same views are bound again for other rows; below API 21 the tint is
        // left unchanged. A favourited row gets no listener, so it cannot be saved twice.
        if (CacheMap.hasFavItemId(mActivity, data.ID)) {
            if (Build.VERSION.SDK_INT >= 21) {
                actionEnshrine.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mActivity, R.color.red)));
            }
            actionEnshrine.setOnClickListener(null);
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                actionEnshrine.setImageTintList(null);
            }
            actionEnshrine.setOnClickListener(view -> enshrineMp(data));
        }
        actionShare.setOnClickListener(view -> shareMp(data));

        // Opens the bound Chat, which for Type 11 rows is the referenced one, using this holder's
        // channel.
        itemView.setOnClickListener(view -> ActivityHelper.goItem(mActivity, channel, data));
    }

    private void enshrineMp(Chat data) {
        // Copies the row into a new chat. The geocode joins latitude, longitude and radius, e.g.
        // Lat 31.2, Log 121.5, Radius 100 gives "31.2,121.5,100".
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("address", data.Address));
        nvs.add(new NameValue("radius", data.Radius));
        nvs.add(new NameValue("points", data.Points));
        nvs.add(new NameValue("audiourl", data.AudioUrl));
        nvs.add(new NameValue("fileurl", data.FileUrl));
        nvs.add(new NameValue("geocode", data.Lat + "," + data.Log + "," + data.Radius));
        nvs.add(new NameValue("message", data.Message));
        nvs.add(new NameValue("pageurl", data.PageUrl));

        nvs.add(new NameValue("photoid", data.PhotoID));
        nvs.add(new NameValue("referenceid", data.ID));
        nvs.add(new NameValue("subtype", data.SubType));
        nvs.add(new NameValue("title", data.Title));
        nvs.add(new NameValue("extrainfo", data.ExtraInfo));
        nvs.add(new NameValue("type", 11));
        // On ret 1 the ID is written to CacheMap before the UI update. The listener is then
        // removed so the row cannot post again, and a success Snackbar is shown on the window's
        // decor view.
        ChatProxy.getInstance().chatApi(138529L, null, nvs, new ChatCallback() {
            @Override
            public void callback(final Chat event) {
                if (ret == 1) {
                    CacheMap.saveFavItemId(mActivity, data.ID);
                    mActivity.runOnUiThread(() -> {
                        actionEnshrine.setBackgroundResource(R.drawable.oval_red_simple);
                        actionEnshrine.setOnClickListener(null);
                        Snackbar.make(mActivity.getWindow().getDecorView(),
                                R.string.tip_operation_success, Snackbar.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    private void shareMp(Chat data) {
        // A null Chat is ignored before any request is made.
        if (data == null) {
            return;
        }
        // The share sheet opens only after the server returns ret 1 and a chat, whose share URL
        // and account name go into the entry.
        ChatProxy.getInstance().newShareItem(1470426L, data.ID, data.Title, data.Message, 6, new ChatCallback() {
            @Override
            public void callback(final Chat chat, final List<Comment> list) {
                if (ret == 1 && chat != null) {
                    final ShareEntry entry;
                    // The title falls back to the message when blank. The image URL is signed
                    // through TransferMgr only when FileUrl is set, otherwise it is null; the
                    // launcher icon is decoded on every share.
                    entry = new ShareEntry(5,
                            "From " + chat.getAccountName() + " (" + actionShare.getContext().getResources().getString(R.string.app_name) + ")",
                            TextUtils.isEmpty(data.Title) ? data.Message : data.Title, chat.getShareUrl(), TextUtils.isEmpty(data.FileUrl) ? null : TransferMgr.signUrl(data.FileUrl), data.getAccountName(), "", data, BitmapFactory.decodeResource(itemView.getResources(), R.mipmap.ic_launcher));
                    // Posted through mainHandler, so sendShare runs on the holder's Looper thread
                    // rather than on the callback's thread.
                    mainHandler.post(() -> ShareHelper.sendShare(mActivity, entry));
                }
            }

        });
    }

    /**
     * Tile width has no effect on this row.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
