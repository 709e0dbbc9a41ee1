/*
 * Shows one bot Chat as a row with an icon, a title, a message and a relative edit time, and opens
 * the bot chat room when tapped. The icon comes from the chat's file URL. When there is no file
 * URL, the account profile is fetched through UserProxy and drawn as an initials face instead.
 * bindData also caches a per-account value from PersistStorage in pvk.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.squareup.picasso.Picasso;

public class EosBotItemViewHolder extends BaseViewHolder<Chat> {
    private Chat mChat;
    private ImageView iconView;
    public TextView nameView;
    private TextView messageView;
    private TextView timeView;
    private String pvk;
    private int width;

    public EosBotItemViewHolder(View view) {
        super(view);
        iconView = (ImageView) view.findViewById(R.id.icon_view);
        nameView = (TextView) view.findViewById(R.id.name_view);
        messageView = view.findViewById(R.id.message_view);
        timeView = view.findViewById(R.id.time_view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room type argument is 4 when SubType is 0 and 3 otherwise; the "onChain"
                // extra, tag_Action, the account ID as text and the title are passed along with
                // it.
                ChainChatRoomActivity.goBotChatRoom(mActivity, mChat.SubType == 0 ? 4 : 3, mChat.getExtraInfo("onChain"), mChat.tag_Action, String.valueOf(mChat.getAccountId()), mChat.Title);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        mChat = chat;

        // pvk is read from storage only while it is empty. The store is named by the MD5 of
        // "eos_keys_" plus the app name, the entry is "_user_pvk" plus the signed-in account ID,
        // and the default is "", so a missing entry is looked up again on every bind.
        if (TextUtils.isEmpty(pvk)) {
            String app = AppConfiguration.get().APP;
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + app));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        // editTime holds seconds; multiplying by 1000L gives milliseconds in long arithmetic.
        long editTime = mChat.editTime * 1000L;
        timeView.setText(DateUtil.getDateTimeAgo24(mActivity, editTime));

        nameView.setText(chat.getTitle());
        messageView.setText(chat.Message);

        // A file URL that is empty or is the literal text "null" counts as having no icon.
        if (TextUtils.isEmpty(chat.FileUrl) || chat.FileUrl.equals("null")) {
            UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
                @Override
                public void callback(Event event) {
                    // The profile callback moves to the UI thread before touching iconView, and
                    // the face is drawn only when ret is 1 and the event is non-null.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && event != null) {
                                FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName),
                                        Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                            }
                        }
                    });
                }
            });
        } else {
            // Picasso decodes the image at the icon's layout size; success plays a scale animation
            // and failure shows the shadow placeholder.
            Picasso.with(mActivity).load(mChat.FileUrl).resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height).centerCrop().into(iconView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    new ImageScaleAnimation(iconView).start();
                }

                @Override
                public void onError() {
                    iconView.setImageResource(R.mipmap.shadow);
                }
            });
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
