/*
 * Fills one timeline row for a group chat room from group data cached as JSON in the "room_item"
 * preferences under the chat's tag_Action key. With no usable cache it shows the chat title and
 * the chat account's face. With a cache it parses the group record and shows its name, description
 * and a time. Its icon is the cover image, else a face made from up to JoinLayout.max() member
 * profiles fetched one by one, else the owner's face. The members list set by bindData also drives
 * the click handler, which opens the chat room for members and the group profile for others.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.JoinLayout;
import com.garmeren.module.eos.activity.ChainChatRoomActivity;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EosGroupItemViewHolder extends BaseViewHolder<Chat> {

    public TextView nameView;
    private ImageView iconView;
    private TextView messageView;
    private TextView timeView;
    private Chat mChat;
    private String pvk;
    /**
     * Counts member profile lookups that have come back for the current bind; it is reset to 0
     * before each batch starts.
     */
    private int loadIndex;
    /**
     * Null when the row has no parsed group record; the click handler then does nothing and
     * pending member callbacks stop.
     */
    private List<GroupChatItem.ResultBean.MembersBean> members;
    private int width;

    public EosGroupItemViewHolder(View itemView) {
        super(itemView);

        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        itemView.findViewById(R.id.go_view).setVisibility(View.GONE);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row bound without cached group data has no members, so tapping it opens
                // nothing.
                if (members != null) {
                    boolean isJoined = false;
                    for (GroupChatItem.ResultBean.MembersBean item : members) {
                        // Membership is a string comparison between the current ACCOUNT_ID and
                        // each member's account field.
                        if (String.valueOf(AppConfiguration.get().ACCOUNT_ID).equals(item.getAccount())) {
                            isJoined = true;
                            break;
                        }
                    }
                    if (isJoined) {
                        // The displayed name is passed on, so the title comes from the cached
                        // group record when one was parsed.
                        ChainChatRoomActivity.goGroupChatRoom(mActivity, mChat.Style == 1 ? 2 : 5, mChat.getExtraInfo("onChain"), nameView.getText().toString(), mChat.tag_Action, false);
                    } else {
                        ContainerActivity.groupProfile(mActivity, mChat.getExtraInfo("onChain"), nameView.getText().toString(), mChat.tag_Action);
                    }
                }
            }
        });
    }

    @Override
    public void bindData(final Chat chat) {
        this.mChat = chat;
        // The key is read from storage only while pvk is empty, so one holder reuses it across
        // later binds.
        if (TextUtils.isEmpty(pvk)) {
            PersistStorage storage = PersistStorage.getStorage(Util.md5("eos_keys_" + AppConfiguration.get().APP));
            pvk = storage.getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");
        }

        SharedPreferences preferences = mActivity.getSharedPreferences("room_item", Activity.MODE_PRIVATE);
        String json = preferences.getString(mChat.tag_Action, "");
        // Missing or non-JSON cache falls back to the chat's own title and the chat account's
        // face.
        if (TextUtils.isEmpty(json) || !ChainUtil.isJson(json)) {
            nameView.setText(chat.getTitle());
            // Clearing members here turns off clicks and makes callbacks from an earlier member
            // batch fail their members != boundMembers check.
            members = null;
            UserProxy.getInstance().getProfile(mChat.getAccountId(), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mChat == chat drops a late answer meant for a chat this recycled row
                            // no longer shows.
                            if (event != null && mChat == chat) {
                                FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                            }
                        }
                    });
                }
            });
        } else {
            Gson gson = new Gson();
            GroupChatItem.ResultBean item = gson.fromJson(json, GroupChatItem.ResultBean.class);
            messageView.setText(item.getDescription());
            nameView.setText(item.getName());
            members = item.getMembers();

            // Modification time wins over creation time; both are in seconds and become
            // milliseconds, e.g. 1500000000 becomes 1500000000000.
            if (item.getMtime() > 0) {
                long millis = item.getMtime() * 1000L;
                timeView.setText(DateUtil.getDateTimeAgo24(mActivity, millis));
            } else if (item.getCtime() > 0) {
                long millis = item.getCtime() * 1000L;
                timeView.setText(DateUtil.getDateTimeAgo24(mActivity, millis));
            } else {
                timeView.setText(null);
            }

            // Icon order: cover image, then a face built from members, then the owner's face.
            if (!TextUtils.isEmpty(item.getCover())) {
                Picasso.with(mActivity).load(item.getCover())
                        .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width).centerCrop()
                        .into(iconView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                new ImageScaleAnimation(iconView).start();
                            }

                            @Override
                            public void onError() {
                                // A failed cover load shows the shadow image in place of the
                                // cover.
                                iconView.setImageResource(R.mipmap.shadow);
                            }
                        });
            } else if (members != null) {
                // Only the first min(members.size(), JoinLayout.max()) members are looked up; with
                // 6 members and a max of 4, both arrays hold 4 slots.
                Long[] ids = new Long[Math.min(members.size(), JoinLayout.max())];
                String[] names = new String[Math.min(members.size(), JoinLayout.max())];
                loadIndex = 0;
                // Callbacks compare against this list object to tell whether the row has been
                // rebound since the batch began.
                final List<GroupChatItem.ResultBean.MembersBean> boundMembers = members;
                for (int j = 0; j < Math.min(members.size(), JoinLayout.max()); j++) {
                    // Each slot starts with the current account's id and EOS name until its lookup
                    // returns.
                    ids[j] = AppConfiguration.get().ACCOUNT_ID;
                    names[j] = AppConfiguration.get().EOS_ACCOUNT_NAME;
                    int finalJ = j;
                    // The member account string is parsed as a long, so a non-numeric value throws
                    // NumberFormatException here.
                    UserProxy.getInstance().getProfile(Long.valueOf(members.get(j).getAccount()), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (members != boundMembers) {
                                        return;
                                    }
                                    // Both successful and failed lookups are counted, so the face
                                    // is drawn once, after the last of them returns, whatever
                                    // order they arrive in.
                                    loadIndex++;
                                    if (ret == 1 && event != null) {
                                        ids[finalJ] = event.getAccountId();
                                        names[finalJ] = event.FirstName;
                                        if (!TextUtils.isEmpty(names[finalJ])) {
                                            // Only the first letter of the first name is kept; an
                                            // empty name becomes "U".
                                            names[finalJ] = names[finalJ].substring(0, 1);
                                        } else {
                                            names[finalJ] = "U";
                                        }
                                        // With 4 slots, the composite face is built when loadIndex
                                        // reaches 4.
                                        if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552L, ids, names, iconView.getLayoutParams().width, bitmap -> iconView.setImageBitmap(bitmap));
                                        }
                                    } else {
                                        // A failed lookup leaves the current account in its slot
                                        // with the letter "U".
                                        ids[finalJ] = AppConfiguration.get().ACCOUNT_ID;
                                        names[finalJ] = "U";
                                        if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552L, ids, names, iconView.getLayoutParams().width, bitmap -> iconView.setImageBitmap(bitmap));
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // With no cover and no member list, the owner's profile gives the face; the owner
                // field must parse as a long.
                UserProxy.getInstance().getProfile(Long.valueOf(item.getOwner()), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (event != null && mChat == chat) {
                                    FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void setTileWidth(final int width) {
        // The width is stored only; icon sizes in this holder come from iconView's layout params.
        this.width = width;
    }
}
