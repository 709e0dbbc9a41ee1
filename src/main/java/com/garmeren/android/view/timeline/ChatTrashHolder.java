/*
 * Shows one trashed Chat with its thumbnail, title, private tag, and owner name with a relative
 * modify time, and offers recover and permanent-delete buttons. The button listeners are set once
 * in the constructor and read the chat field from the latest bindData. Recover calls chatApi with
 * the chat's followingid, and delete asks for confirmation before calling deleteItem. Both then
 * drop the item through toDeleteTile, which posts to uiHandler so the adapter changes on that
 * handler's thread.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatTrashHolder extends BaseViewHolder<Chat> {
    public Chat chat;
    public TextView nameView;
    public TextView titleView;
    public View privateView;
    public ImageView themeView;
    public View actionLayout;
    public View recoverBtn;
    public View deleteBtn;
    private int width;
    /**
     * Handler tied to the looper of the thread that builds the holder; toDeleteTile posts adapter
     * changes here.
     */
    private Handler uiHandler = new Handler();
    public Event event;

    public ChatTrashHolder(View itemView) {
        super(itemView);
        actionLayout = itemView.findViewById(R.id.action_layout);
        privateView = itemView.findViewById(R.id.private_tag_view);
        titleView = (TextView) itemView.findViewById(R.id.title);
        nameView = (TextView) itemView.findViewById(R.id.name);
        recoverBtn = itemView.findViewById(R.id.recover);
        deleteBtn = itemView.findViewById(R.id.delete);
        themeView = (ImageView) itemView.findViewById(R.id.icon);
        recoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps that come before the first bindData.
                if (chat == null) {
                    return;
                }
                // The item is captured at tap time, so if the holder is rebound while the request
                // runs, the tile removed is still the one that was tapped.
                final Chat target = chat;
                List<NameValue> nlList = NameValue.list();
                // The absolute FollowingID is used both as the followingid parameter and as the
                // first chatApi argument.
                nlList.add(new NameValue("followingid", Math.abs(chat.FollowingID)));
                ChatProxy.getInstance().chatApi(Math.abs(chat.FollowingID), chat.ID, nlList, new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        // Only a ret of 1 removes the tile, so a failed recover leaves the item in
                        // the trash list.
                        if (ret == 1) {
                            toDeleteTile(target);
                        }
                    }
                });
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat == null) {
                    return;
                }
                final Chat target = chat;
                        new AlertDialog.Builder(itemView.getContext(), R.style.GarmerenDialog).setMessage(R.string.tip_delete_item_forever).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        // Unlike recover, removal here does not depend on ret.
                                        toDeleteTile(target);
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    @Override
    public void bindData(final Chat chat) {
        this.chat = chat;
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            // width comes from setTileWidth and is 0 until that runs. A missing FileUrl falls back
            // to a gray tile.
            int[] resize = Util.resize(width, width);
            Picasso.with(themeView.getContext()).
                    load(TransferMgr.signUrl(this.chat.FileUrl)).
                    resize(resize[0], resize[1]).
                    centerCrop().into(themeView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
        } else {
            themeView.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
        titleView.setText(this.chat.Title);
        // A negative AccountID shows the private tag.
        privateView.setVisibility(chat.AccountID < 0 ? View.VISIBLE : View.GONE);
        // The name line reads "Name (time ago)", with the time taken from ModifyTime.
        nameView.setText(this.chat.getAccountName() + " (" + DateUtil.getDateTimeAgo(itemView.getContext(), this.chat.ModifyTime) + ")");
        // File chats hide the recover and delete actions. Other chats show them again, so a reused
        // row does not keep them hidden.
        if (chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the captured item from the adapter on the uiHandler thread. Nothing happens if the
     * adapter is not a MainListAdapter.
     */
    private void toDeleteTile(final Chat target) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter instanceof MainListAdapter) {
                    ((MainListAdapter) adapter).deleteItem(target);
                }
            }
        });
    }


    @Override
    public void setTileWidth(final int tileWidth) {
        this.width = tileWidth;
    }
}
