/*
 * Binds one Chat into a square grid tile. Zodiac items (type 81, or a channel whose sourceType
 * transfer info is "81") get a composed bitmap and a state icon, while other items load their file
 * thumbnail with Picasso. Each bind sets the visibility, icons and listeners of the tile's views
 * again, because the holder is reused across items. setTileWidth stores the width that bindData
 * later passes to the thumbnail request, so it should run before binding. Taps either return the
 * item to a picker screen or go through the multi-click handling, and the owner of a type 11 item
 * gets a long-press delete.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zodiac.utils.ZodiacUtils;
import com.squareup.picasso.Picasso;

public class ChatSquareHolder extends BaseViewHolder<Chat> {

    public TextView nameView;
    public ImageView privateIconView;
    public TextView durationView;
    public ImageView themeView;
    public View actionLayout;
    /**
     * Tile size in pixels, set by setTileWidth. It stays 0 until that call, and bindData passes it
     * to Util.resize for the Picasso target size.
     */
    private int width;
    public ImageView actionView;
    public View pointLayout;
    public TextView pointView;
    /**
     * Item from the latest bindData; onSingleClicked hands it to forChat.
     */
    public Chat chat;

    public ChatSquareHolder(View itemView) {
        super(itemView);
        actionLayout = itemView.findViewById(R.id.action_layout);
        nameView = (TextView) itemView.findViewById(R.id.text);
        privateIconView = (ImageView) itemView.findViewById(R.id.private_icon_view);
        durationView = (TextView) itemView.findViewById(R.id.time);
        themeView = (ImageView) itemView.findViewById(R.id.icon);
        actionView = (ImageView) itemView.findViewById(R.id.action_view);
        pointLayout = itemView.findViewById(R.id.point_layout);
        pointView = (TextView) itemView.findViewById(R.id.point_view);
    }

    @Override
    public void bindData(final Chat chat) {
        this.chat = chat;
        // Zodiac items get a composed image instead of a file thumbnail
        if (this.chat.Type == 81 || channel != null && channel.hasTransferInfo("sourceType") && "81".equals(channel.getTransferInfo("sourceType"))) {
            // A Radius of 0 is passed as a boolean flag, and the gene and xgene extra info feed
            // the composed image.
            Bitmap bmp = ImageUtil.composeZodiac(mActivity, this.chat.SubType, this.chat.Radius == 0, this.chat.getExtraInfo("gene"), this.chat.getExtraInfo("xgene"), true);
            themeView.setImageBitmap(bmp);
            // SubType 25 and above gets a " # " suffix. Lower subtypes get a marker only while the
            // item is under seven days old, measured from CreateTime to now.
            if (this.chat.SubType >= 25) {
                nameView.setText(this.chat.Title + " # ");
            } else {
                nameView.setText(this.chat.Title + "" + (System.currentTimeMillis() - this.chat.CreateTime < Constant.TIME_ONE_DAY * 7 ? "\ud83c\udf80" : ""));
            }
            // Type 11 items show their ReferenceID after the title; all others show their own ID.
            if(this.chat.Type == 11)
                nameView.append(" " + this.chat.ReferenceID);
            else
                nameView.append(" " + this.chat.ID);

            // A freeClaimType of 100 in the app configuration hides the action icon on zodiac
            // tiles.
            if (AppConfiguration.get().freeClaimType == 100) {
                actionView.setVisibility(View.GONE);
            } else {
                actionView.setVisibility(View.VISIBLE);
            }

            // FLAG_COOLDOWN is the only state that gets a tap handler; FLAG_SINGLE and any other
            // value just pick an icon.
            int flag = ZodiacUtils.singleFlag(chat);
            actionView.setOnClickListener(null);
            if (flag == ZodiacUtils.FLAG_COOLDOWN) {
                actionView.setImageResource(R.mipmap.cooldown);
                // The listener is cleared before this, so only a cooldown item keeps a tap
                // handler.
                actionView.setOnClickListener(v -> {
                    ZodiacUtils.showDialag(chat, mActivity);
                });
            } else if (flag == ZodiacUtils.FLAG_SINGLE) {
                actionView.setImageResource(R.mipmap.zodic_single);
            } else {
                actionView.setImageResource(R.mipmap.zodic_bread);
            }
        } else {
            // A null or empty FileUrl falls back to a plain white tile instead of a network load.
            if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
                int[] resize = Util.resize(width, width);
                // TransferMgr signs the URL before loading. A successful load plays a scale
                // animation, and a failed load leaves the view as it was.
                Picasso.with(themeView.getContext()).
                        load(TransferMgr.signUrl(this.chat.FileUrl)).
                        resize(resize[0], resize[1]).
                        centerCrop().into(themeView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        new ImageScaleAnimation(themeView).start();
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
            }
            nameView.setText(this.chat.Title);
        }

        // A negative AccountID marks the item as restricted. Together with the passcode extra
        // info, it picks one of three icons.
        boolean auth = this.chat.AccountID < 0;
        boolean hasPasscode = this.chat.hasExtraInfo("passcode");
        // The cases below are exclusive, so at most one icon is set, and the icon is hidden when
        // neither flag holds.
        if (auth && hasPasscode) {
            privateIconView.setVisibility(View.VISIBLE);
            privateIconView.setImageResource(R.mipmap.privatepasscode);


        }
        if(auth && !hasPasscode){
            privateIconView.setVisibility(View.VISIBLE);
            privateIconView.setImageResource(R.mipmap.lock);

        }


        if(!auth && hasPasscode){
            privateIconView.setVisibility(View.VISIBLE);
            privateIconView.setImageResource(R.mipmap.icon_passcode);

        }
        if (!auth && !hasPasscode) {
            privateIconView.setVisibility(View.GONE);
        }

        if (this.chat.Type == 14) {
            durationView.setVisibility(View.VISIBLE);
            // Duration is (PhotoID + 1) * 10, so a PhotoID of 5 passes 60 to getDurationTime.
            durationView.setText(DateUtil.getDurationTime((chat.PhotoID + 1) * 10));
        } else {
            durationView.setVisibility(View.GONE);
        }
        // In select mode a tap posts SelectItemEvent with this chat and closes the activity.
        // Otherwise tap handling is left to setOnMultiClick.
        if (isSelectFunction()) {
            themeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(themeView);
        }
        // Hides the action layout for a file chat and shows it again for any other, so a recycled
        // holder does not keep it hidden.
        if (chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }

        // The point text is filled only for type 81, while the point layout is set to GONE for
        // every type.
        if (this.chat.Type == 81) {
            pointLayout.setVisibility(View.GONE);
            pointView.setText(""+this.chat.Points);
        }else {
            pointLayout.setVisibility(View.GONE);
        }

        // Math.abs lets the owner match even when the AccountID is negative, so -42 matches
        // account 42.
        if (this.chat.Type == 11 && Math.abs(this.chat.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
            themeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new AlertDialog.Builder(mActivity).setTitle(R.string.delete).setMessage(R.string.delete_this_item).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes with type code 6. A ret of 1 counts as success in the
                            // Snackbar, and on success a NewRoomEvent for the current channel is
                            // posted when a channel is set.
                            EventProxy.getInstance().deleteItem(chat.ID, 6, new BaseCallback() {
                                @Override
                                public void callback() {
                                    // The Snackbar and the event post are wrapped in
                                    // runOnUiThread, so they run on the main thread whichever
                                    // thread delivers the callback.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Snackbar.make(nameView, ret == 1 ? R.string.tip_operation_success : R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                                            if (ret == 1 && channel != null) {
                                                EventBus.getBus().post(new NewRoomEvent(channel.ID));
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    return true;
                }
            });
        } else {
            // Cleared so that a reused tile showing an item the user does not own keeps no delete
            // long-press.
            themeView.setOnLongClickListener(null);
        }
    }

    @Override
    public void onSingleClicked() {
        // A single tap opens the bound chat through forChat.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        // A double tap does not use the bound chat; it only calls forChatList.
        forChatList();
    }

    @Override
    public void setTileWidth(final int tileWidth) {
        this.width = tileWidth;
        // With homeStyle 302, a 10dp margin comes off the width only, so tiles are narrower than
        // tall. A 300 px tile at density 3 becomes 270 wide by 300 high.
        int marginWidth = AppConfiguration.get().homeStyle == 302 ? Util.dip2px(mActivity, 10) : 0;

        int cellWidth = tileWidth - marginWidth;
        itemView.getLayoutParams().width = cellWidth;
        itemView.getLayoutParams().height = width;
        themeView.getLayoutParams().width = cellWidth;
        themeView.getLayoutParams().height = width;
    }
}
