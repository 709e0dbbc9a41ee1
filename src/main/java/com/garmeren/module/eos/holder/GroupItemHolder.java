package com.garmeren.module.eos.holder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.GroupChatItem;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.StringUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.JoinLayout;
import com.garmeren.module.eos.utils.ChainCommonUtil;
import com.garmeren.module.eos.utils.OnGroupItemClickListener;
import com.google.gson.Gson;

import java.util.List;

public class GroupItemHolder extends BaseViewHolder<Chat> {
    private ImageView iconView;
    public TextView nameView;
    private TextView messageView;
    private TextView timeView;
    private ImageView alertView;
    private Chat mChat;
    private int width;
    private int loadIndex;

    public GroupItemHolder(View itemView, boolean landscape, OnGroupItemClickListener listener) {
        super(itemView);

        iconView = itemView.findViewById(R.id.icon_view);

        nameView = itemView.findViewById(R.id.name_view);
        messageView = itemView.findViewById(R.id.message_view);
        timeView = itemView.findViewById(R.id.time_view);
        alertView = itemView.findViewById(R.id.alert_view);
        alertView.setVisibility(View.GONE);


        itemView.setOnClickListener(v -> {
            if (listener != null && mChat != null) {
                listener.click(mChat);
            }
        });
    }

    @Override
    public void bindData(Chat item) {
        mChat = item;
        iconView.setImageBitmap(null);

        Gson gson = new Gson();

        if (mChat.SubType != 11) {
            nameView.setText(mChat.Title + " ("+ mChat.CommentCount+")");
        }

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("room_item", Activity.MODE_PRIVATE);
        String groupItemResult = sharedPreferences.getString(mChat.tag_Action, "");
        if (TextUtils.isEmpty(groupItemResult)) {
            FaceLoader.load(iconView.getContext(), AppConfiguration.get().ACCOUNT_ID, mChat.Title, Util.getBackgroundColor(Math.abs(AppConfiguration.get().ACCOUNT_ID)), iconView.getLayoutParams().width, iconView);
        } else {
            List<GroupChatItem.ResultBean.MembersBean> members = gson.fromJson(groupItemResult, GroupChatItem.ResultBean.class).getMembers();
            if (mChat.SubType == 11){
                // One-to-one chat: show the other member's name and face
                for (GroupChatItem.ResultBean.MembersBean m : members){
                    if (!m.getAccount().equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID))){
                        UserProxy.getInstance().getProfile(Long.valueOf(m.getAccount()), new EventCallback() {

                            @Override
                            public void callback(Event event) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (event != null){
                                            nameView.setText(event.FirstName);
                                            FaceLoader.load(mActivity, event.getAccountId(), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.getAccountId()), iconView.getLayoutParams().width, iconView);
                                        }
                                    }
                                });
                            }
                        });
                        break;
                    }
                }

            }else {
                final Long[] ids = new Long[Math.min(members.size(), JoinLayout.max())];
                final String[] names = new String[Math.min(members.size(), JoinLayout.max())];
                loadIndex = 0;
                for (int i = 0; i < Math.min(members.size(), JoinLayout.max()); i++) {
                    ids[i] = AppConfiguration.get().ACCOUNT_ID;
                    names[i] = AppConfiguration.get().EOS_ACCOUNT_NAME;
                    final int finalPosition = i;
                    UserProxy.getInstance().getProfile(Long.valueOf(members.get(i).getAccount()), new EventCallback() {

                        @Override
                        public void callback(Event event) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadIndex++;
                                    if (ret == 1 && event != null) {
                                        ids[finalPosition] = event.getAccountId();
                                        names[finalPosition] = event.FirstName;
                                        if (!TextUtils.isEmpty(names[finalPosition])) {
                                            names[finalPosition] = names[finalPosition].substring(0, 1);
                                        } else {
                                            names[finalPosition] = "U";
                                        }

                                        if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552L, ids, names, iconView.getLayoutParams().width, (Bitmap bitmap) -> iconView.setImageBitmap(bitmap));
                                        }
                                    } else {
                                        ids[finalPosition] = AppConfiguration.get().ACCOUNT_ID;
                                        names[finalPosition] = "U";
                                        if (loadIndex == Math.min(members.size(), JoinLayout.max())) {
                                            FaceLoader.loadMulti(ApplicationContext.getApplication(), 2046552L, ids, names, iconView.getLayoutParams().width, (Bitmap bitmap) -> iconView.setImageBitmap(bitmap));
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }

        String message = "";
        if (!TextUtils.isEmpty(mChat.Message) && mChat.Message.contains("\"")) {
            message = StringUtil.jsonString(mChat.Message);
        } else {
            message = mChat.Message;
        }

        if (!TextUtils.isEmpty(message) && ChainUtil.isJson(message)) {
            EosHotNewsBean eosHotNewsBean = gson.fromJson(message, EosHotNewsBean.class);
            if (!TextUtils.isEmpty(eosHotNewsBean.getDescription())) {
                String description = eosHotNewsBean.getDescription();
                if (description.contains("\\u003c")) {
                    description = description.replace("\\u003c", "<");
                }
                if (description.contains("\\u003e")) {
                    description = description.replace("\\u003e", ">");
                }
                messageView.setText(ChainCommonUtil.analyseData(new SpannableStringBuilder(description), mActivity));
            } else {
                if (!TextUtils.isEmpty(eosHotNewsBean.getImage_url())) {
                    messageView.setText(R.string.tip_pic);
                } else {
                    if (!TextUtils.isEmpty(eosHotNewsBean.getAudio_url())) {
                        messageView.setText(R.string.tip_audio);
                    } else {
                        if (!TextUtils.isEmpty(eosHotNewsBean.getVideo_url())) {
                            messageView.setText(R.string.tip_video);
                        } else {
                            if (!TextUtils.isEmpty(eosHotNewsBean.getLink_url())) {
                                messageView.setText(R.string.tip_link);
                            } else {
                                if (!TextUtils.isEmpty(eosHotNewsBean.getFileUrl())) {
                                    messageView.setText(R.string.tip_file);
                                } else {
                                    messageView.setText(null);
                                }
                            }
                        }
                    }
                }
            }
            if (eosHotNewsBean.getCreate_time() > 0L) {
                timeView.setText(DateUtil.getDateTimeAgo24(mActivity, eosHotNewsBean.getCreate_time() * 1000L));
            } else {
                timeView.setText(null);
            }

            SharedPreferences groupDataPreferences = PersistStorage.getStorage(Util.md5("group_data" + mChat.tag_Action));
            String id = groupDataPreferences.getString("id", "-1");

            if (!TextUtils.isEmpty(mChat.Address) && !id.equals(mChat.Address)) {
                alertView.setVisibility(View.VISIBLE);
            } else {
                alertView.setVisibility(View.GONE);
            }
        } else {
            alertView.setVisibility(View.GONE);
            messageView.setText(null);
            timeView.setText(null);
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
