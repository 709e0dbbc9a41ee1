/*
 * Binds one radio station Chat into a list card and keeps track of which station is playing. Play
 * state is shared three ways: the chat's state field (-1 for playing, 0 otherwise), the
 * mradioStationIDList passed in by the owner, and AppConfiguration's isPlayingID. Tapping the card
 * posts an FmUpEvent and then flips all three together. bindData recomputes the state from them
 * each time, so a recycled holder does not keep a stale one. The overflow control lets the owner
 * of a station, or of a locally stored one, delete it. After a deletion a ChatChangedEvent is
 * posted for the list to react to. A separate dialog path can save a station to favorites or share
 * it through ShareHelper.
 */
package com.garmeren.module.ibaa.holder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FmUpEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ChatHistroyDBUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class RadioStationHolder extends BaseViewHolder<Chat> {
    private Chat mchat;
    /**
     * Always holds just the currently bound chat, rebuilt in bindData, so it can be sent in
     * FmUpEvent.
     */
    private List<Chat> chatList = new ArrayList<Chat>();
    /**
     * Shared with the owner and cleared on each play tap, so it holds at most the one station last
     * started from a holder.
     */
    public List<Long> mradioStationIDList;
    private RoundedImageView imageView;
    private ImageView moveActin;
    private TextView title;
    private TextView message;
    private TextView content;
    CardView cardView;


    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void switchSelectStyle() {

    }

    public RadioStationHolder(View itemView, List<Long> mradioStationIDList, Activity mActivity) {
        super(itemView);
        this.mActivity = mActivity;
        this.mradioStationIDList = mradioStationIDList;
        cardView = (CardView) itemView.findViewById(R.id.card_view);
        imageView = (RoundedImageView) itemView.findViewById(R.id.fileurl_image_view);
        title = (TextView) itemView.findViewById(R.id.tv_title);

        message = (TextView) itemView.findViewById(R.id.tv_message);
        content = (TextView) itemView.findViewById(R.id.tv_content);

        moveActin = (ImageView) itemView.findViewById(R.id.more_view);

        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Posted before the state flips below, so a subscriber that runs synchronously
                // still sees the state from before this tap.
                EventBus.getBus().post(new FmUpEvent(false, mchat, chatList, 0));

                // Toggle playback state of this station
                if (mchat.state == -1) {
                    mchat.state = 0;
                    AppConfiguration.get().isPlayingID = 0l;
                } else {
                    // Starting a station empties the shared list first, so only this ID remains
                    // and other holders reset to 0 when they next bind.
                    mradioStationIDList.clear();
                    mradioStationIDList.add(mchat.ID);
                    mchat.state = -1;
                    AppConfiguration.get().isPlayingID = mchat.ID;
                    Log.e("isPlayingID", "-->" + AppConfiguration.get().isPlayingID.longValue());
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {

        mchat = data;
        chatList.clear();
        chatList.add(mchat);

        // Example: if the list holds [7] and isPlayingID is 7, chat 7 keeps its state and is then
        // forced to -1, while chat 8 is reset to 0. isPlayingID must be non-null, because it is
        // unboxed here and in the log above.
        if (mradioStationIDList.contains(mchat.ID)) {

        } else {
            mchat.state = 0;
        }
        Log.e("isPlayingID", "-->" + AppConfiguration.get().isPlayingID.longValue());
        if (AppConfiguration.get().isPlayingID.longValue() == mchat.ID.longValue()) {
            mchat.state = -1;
        }
        title.setText(mchat.Title);
        message.setText(mchat.Message);
        content.setText(mchat.Address);
        // The overflow control appears only for the signed-in account's own stations or for local
        // items (m_ItemType 99). Both AccountID and ACCOUNT_ID are unboxed, so neither may be
        // null.
        if (mchat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() || mchat.m_ItemType == 99) {
            moveActin.setVisibility(View.VISIBLE);
        } else {
            moveActin.setVisibility(View.GONE);
        }

        moveActin.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                AlertDialog dialog = null;
                dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                        .setTitle(R.string.tips)
                        .setMessage(R.string.delete_this_item)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Locally stored items are removed from history, others on the server
                                if (mchat.m_ItemType == 99) {
                                    new ChatHistroyDBUtil().delItemHistory("localradiotype", mchat.ID);
                                    EventBus.getBus().post(new ChatChangedEvent(1, mchat));
                                    Toast.makeText(mActivity, mActivity.getString(R.string.null_message), Toast.LENGTH_SHORT).show();
                                } else {
                                    EventProxy.getInstance().deleteItem(mchat.ID, 6, new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            if (ret == 1) {
                                                if (mActivity != null) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            EventBus.getBus().post(new ChatChangedEvent(1, mchat));
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.null_message), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                }
                                            }

                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        // Only the first value of the computed size is used, as the width of the generated avatar.
        int[] resize = Util.resize(SystemUtil.getScreenWidth(mActivity), imageView.getLayoutParams().height);
        String mstationName = "";
        if (mchat.Title.contains(" ")) {
            mstationName = Util.getShortName(mchat.Title, mchat.Title.substring(mchat.Title.indexOf("") + 1));
        } else {
            // Titles without a space are cut to four characters for the avatar. For example,
            // "Radio" becomes "Radi", and a shorter title such as "FM" stays whole.
            if (mchat.Title.length() >= 4) {
                mstationName = mchat.Title.substring(0, 4);
            } else {
                mstationName = mchat.Title;
            }
        }
        // The avatar background color is chosen from the title's length, so titles of equal length
        // share a color.
        FaceLoader.load(mActivity, mchat.AccountID, mstationName, Util.getBackgroundColor(mchat.Title.length()), resize[0], imageView);
    }

    private void showImageSelectDialog() {
        final Dialog dialog = new Dialog(mActivity);
        View root;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        root = LayoutInflater.from(mActivity).inflate(R.layout.dialog_radiostation_item, null);

        final TextView save = (TextView) root.findViewById(R.id.text_save);
        TextView cancel = (TextView) root.findViewById(R.id.text_cancel);
        TextView share = (TextView) root.findViewById(R.id.text_share);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NameValue extra;
                List<NameValue> params;
                // Builds the form for saving the station into the favorites target given by
                // AppConfiguration.favoriteId. Missing extra info and message are sent as empty
                // strings.
                params = NameValue.list();
                extra = new NameValue("type", 14);
                params.add(extra);
                extra = new NameValue("followingid", AppConfiguration.get().favoriteId);
                params.add(extra);
                extra = new NameValue("extrainfo", mchat.ExtraInfo != null ? mchat.ExtraInfo : "");
                params.add(extra);
                extra = new NameValue("title", mchat.Title);
                params.add(extra);
                extra = new NameValue("message", mchat.Message != null ? mchat.Message : "");
                params.add(extra);
                extra = new NameValue("address", mchat.Address);
                params.add(extra);

                extra = new NameValue("fileurl", mchat.FileUrl);
                params.add(extra);
                // The request is sent only when the station has a page URL. The dialog closes
                // either way, and only a successful reply with a chat shows the toast.
                if (!TextUtils.isEmpty(mchat.PageUrl)) {
                    extra = new NameValue("pageurl", mchat.PageUrl);
                    params.add(extra);

                    ChatProxy.getInstance().chatApi(AppConfiguration.get().favoriteId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat obj) {
                            if (ret == 1 && obj != null) {

                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(mActivity, mActivity.getString(R.string.success_save), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                dialog.dismiss();


            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, and sharing is attempted only when there is a page URL
                // to link to.
                dialog.dismiss();
                if (!TextUtils.isEmpty(mchat.PageUrl)) {
                    shareAction(mchat);
                }
            }
        });
        dialog.setContentView(root);
        // The window's current attributes are copied first, so only the width and height change.
        // The dialog then spans the screen width and fits its content height.
        WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
        Window win = dialog.getWindow();
        attributes.copyFrom(win.getAttributes());
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.show();
        win.setAttributes(attributes);

    }


    /**
     * Registers the share with the server first. The share is sent only when the server answers
     * with ret 1 and a chat, and the activity is still set.
     */
    public void shareAction(Chat chat) {

        ChatProxy.getInstance().newShareItem(1470426L, chat.ID, chat.Title, chat.Message, 6, new ChatCallback() {
            @Override
            public void callback(Chat obj, List<Comment> comments) {
                if (ret == 1 && obj != null && mActivity != null) {
                    // The page URL and title are URL-encoded before being joined into the
                    // query string.
                    String sharedUrl = AppConfiguration.get().webDomain + "/share" + "?url=" + Uri.encode(chat.PageUrl) + "&title=" + Uri.encode(chat.Title) + "&uid=" + AppConfiguration.get().ACCOUNT_ID + "&a=" + AppConfiguration.get().APP + "&hid=" + chat.FollowingID;
                    // The title falls back to the message when empty. The picture URL is signed
                    // only when a file URL exists and is null otherwise. The sender label uses the
                    // account name returned by the server.
                    final ShareEntry entry = new ShareEntry(
                            5,
                            "From " + obj.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")",
                            !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message,
                            sharedUrl,
                            !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null,
                            obj.getAccountName(),
                            "",
                            chat
                    );

                    // Sent on the UI thread, as the other proxy callbacks in this holder are.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShareHelper.sendShare(mActivity, entry);
                        }
                    });

                }
            }
        });

    }

    public SaveActionClick saveActionClickLinster;


    /**
     * Listener type for a save action on a Chat; saveActionClickLinster holds one for the owner to
     * set.
     */
    public interface SaveActionClick {
        public void saveAction(Chat data);
    }
}
