/*
 * Recycler row for one chat member. bindData reads the member id from the Chat's extra info, loads
 * an avatar and shows only the name, hiding the message, time and alert views. Tapping a row opens
 * the member's profile. A long press lets the channel owner confirm and remove the member through
 * EventProxy, which posts KickOutMemberEvent on success. setSelectMode swaps tapping for a
 * caller's listener and adds a hidden check mark that switchSelected toggles.
 */
package com.garmeren.module.team;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ChatMemberHolder extends BaseViewHolder<Chat> {

    private RelativeLayout itemContainer;
    private ImageView iconView;
    public TextView nameView;
    private TextView messageView;
    private TextView timeView;
    private ImageView alertView;
    /**
     * Set by bindData and read by the long-press dialog, both for its title and for the id to
     * delete.
     */
    public Chat member;
    /**
     * Parsed from the memberId extra; null until a bind supplies a numeric value.
     */
    public Long memberId;
    /**
     * Created by setSelectMode and null before that, so switchSelected needs setSelectMode to have
     * run first.
     */
    public View checkbox;

    public ChatMemberHolder(View itemView) {
        super(itemView);

        itemContainer = (RelativeLayout) itemView.findViewById(R.id.item_container);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        alertView = (ImageView) itemView.findViewById(R.id.alert_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows without a positive member id do nothing when tapped.
                if (memberId != null && memberId > 0) {
                    ActivityHelper.goProfile(mActivity, memberId);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the channel owner may remove members
                if (channel.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle("Warning").setMessage("Do you want to Remove " + member.Title + "?")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes by the Chat's own ID, not by memberId, with the code
                                    // 6. Only ret 1 announces the removal; any other result leaves
                                    // the list as it is, with no message.
                                    EventProxy.getInstance().deleteItem(member.ID, 6, new BaseCallback() {
                                        @Override
                                        public void callback() {
                                            if (ret == 1) {
                                                EventBus.getBus().post(new KickOutMemberEvent());
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    // Returning true consumes the long press; non-owners return false so the event
                    // passes on.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void bindData(Chat bean) {
        member = bean;
        // memberId is assigned only when the extra exists and parses as a long, so otherwise a
        // reused holder keeps the previous row's id.
        if (member.hasExtraInfo("memberId")) {
            String id = member.getExtraInfo("memberId");
            if (Util.isLong(id)) {
                memberId = Long.parseLong(id);
            }
        }
        // The avatar placeholder letter is the first character of the title, or P for an empty
        // title; memberId may still be null here.
        FaceLoader.load(mActivity, memberId, !TextUtils.isEmpty(member.Title) ? member.Title.substring(0, 1) : "P", Util.getBackgroundColor(memberId), iconView.getLayoutParams().width, iconView);
        nameView.setText(member.Title);
        messageView.setVisibility(View.GONE);
        timeView.setVisibility(View.GONE);
        alertView.setVisibility(View.GONE);
    }

    @Override
    public void setTileWidth(int width) {
    }

    /**
     * Replaces the profile-opening click listener, so rows in selection mode no longer navigate.
     * The check mark is 24 dp square with 6 dp padding, right-aligned 20 dp from the edge and
     * vertically centred, and it starts hidden. Each call adds another image and points checkbox
     * at the newest one.
     */
    public void setSelectMode(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);

        int padding = Util.dip2px(mActivity, 6);
        int size = Util.dip2px(mActivity, 24);
        ImageView image = new ImageView(mActivity);
        image.setImageResource(R.mipmap.check_mark);
        image.setBackgroundResource(R.drawable.rounder_accent_solid_4);
        image.setPadding(padding, padding, padding, padding);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = Util.dip2px(mActivity, 20);
        itemContainer.addView(image, lp);
        this.checkbox = image;

        image.setVisibility(View.GONE);
    }

    /**
     * Flips the check mark and returns the new state: true when it became visible, false when it
     * was hidden.
     */
    public boolean switchSelected() {
        if (checkbox.getVisibility() == View.VISIBLE) {
            checkbox.setVisibility(View.GONE);
            return false;
        } else {
            checkbox.setVisibility(View.VISIBLE);
            return true;
        }

    }
}
