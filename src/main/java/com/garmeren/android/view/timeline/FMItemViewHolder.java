/*
 * Binds a Chat to a timeline row that shows its image, title and message, and lets the user delete
 * it through a confirmation dialog. bindData stores the chat in mChat, which the row tap and the
 * delete dialog read later, so bindData must run before either is used. bindDates keeps the Chat
 * entries of the whole list, so that a row tap can post an FmUpEvent with that list and this
 * chat's index in it. Items of type 99 are deleted through ChatHistroyDBUtil and all others
 * through EventProxy.deleteItem; both paths post a ChatChangedEvent when they succeed.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FmUpEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.ChatHistroyDBUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FMItemViewHolder extends BaseViewHolder<Chat> {
    private ImageView imageView;
    private ImageView moreView;
    private TextView title;
    private TextView content;
    private Chat mChat;
    /**
     * Filled only by bindDates, so before that call indexOf returns -1 for every chat.
     */
    private List<Chat> chatList = new ArrayList<>();


    public FMItemViewHolder(View view) {
        super(view);
        imageView = (ImageView) view.findViewById(R.id.image_fm);
        title = (TextView) view.findViewById(R.id.text_title);
        content = (TextView) view.findViewById(R.id.text_content);
        moreView = (ImageView) view.findViewById(R.id.image_more);
        // bindData hides this button on rows the user may not delete, so the dialog opens only for
        // deletable rows.
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNormalDialog();
            }
        });
    }

    /**
     * mChat is read when the button is clicked, not when the dialog is built, so the chat deleted
     * is the one last bound to this holder.
     */
    private void showNormalDialog() {
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog);
        normalDialog.setTitle(mActivity.getResources().getString(R.string.delete_this_item));
        normalDialog.setPositiveButton(mActivity.getResources().getString(R.string.sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Type 99 items live only in the local history database
                        if (mChat.m_ItemType == 99) {
                            ChatHistroyDBUtil util = new ChatHistroyDBUtil();
                            util.delItemHistory("localvideotype", mChat.ID);
                            EventBus.getBus().post(new ChatChangedEvent(1, mChat));
                            Toast.makeText(mActivity, mActivity.getString(R.string.null_message),
                                Toast.LENGTH_SHORT).show();
                        } else {
                            // The second argument is passed as 6. The result is handled inside
                            // runOnUiThread so that the toast and the bus event are issued on the
                            // UI thread.
                            EventProxy.getInstance().deleteItem(mChat.ID, 6, new BaseCallback() {
                                @Override
                                public void callback() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // ret is set by BaseCallback. A ret of 1 shows a toast
                                            // and posts the change event, 0 shows only a toast,
                                            // and any other value does nothing.
                                            if (ret == 1) {
                                                Toast.makeText(mActivity, mActivity.getString(R.string.delecte_success), Toast.LENGTH_SHORT).show();
                                                EventBus.getBus().post(new ChatChangedEvent(1, mChat));
                                            } else if (ret == 0) {
                                                Toast.makeText(mActivity, mActivity.getString(R.string.delecte_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
        normalDialog.setNegativeButton(mActivity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // 显示
        normalDialog.show();
    }

    @Override
    public void bindData(final Chat chat) {
        mChat = chat;
        if (!TextUtils.isEmpty(mChat.FileUrl)) {
            Picasso.with(mActivity).load(mChat.FileUrl).into(imageView);
        }
        // With a URL, a successful load runs ImageScaleAnimation and a failed one shows
        // R.mipmap.shadow. Without a URL, a default face is drawn from the title, which is passed
        // to Util.getShortName as both arguments.
        if (mChat.FileUrl != null && mChat.FileUrl.length() > 0) {
            Picasso.with(imageView.getContext()).load(mChat.FileUrl).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    ImageScaleAnimation scaleAnimation = new ImageScaleAnimation(imageView);
                    scaleAnimation.start();
                }

                @Override
                public void onError() {
                    imageView.setImageResource(R.mipmap.shadow);
                }
            });
        } else {
            Bitmap bitmap = Util.drawDefaultFace(Util.getShortName(mChat.Title, mChat.Title), R.color.colorAccent);
            imageView.setImageBitmap(bitmap);
        }
        title.setText(mChat.Title);
        content.setText(mChat.Message);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new FmUpEvent(true, mChat, chatList, chatList.indexOf(mChat)));
            }
        });

        // longValue() compares the numbers themselves rather than two Long references. Local type
        // 99 items can be deleted whoever owns them.
        if (mChat.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue() || mChat.m_ItemType == 99) {
            moreView.setVisibility(View.VISIBLE);
        } else {
            moreView.setVisibility(View.GONE);
        }
    }


    @Override
    public void bindDates(List<Entry> entrys) {
        // The list is rebuilt on every call and keeps only Chat entries, in their original order.
        chatList.clear();
        for (int i = 0; i < entrys.size(); i++) {
            if (entrys.get(i) instanceof Chat) {
                chatList.add((Chat) entrys.get(i));
            }
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }
}
