/*
 * Shows one team member, held as an Event, in a list row: an avatar, and a name whose colour
 * depends on the member's confirm flag, while the message, time and alert views stay hidden. A tap
 * opens the member's profile. A long press lets only the channel's owner confirm a removal, and
 * success posts a KickOutMemberEvent on the bus. setSelectMode swaps the tap for a caller's
 * listener and adds a hidden check mark, which switchSelected then toggles. setSelectMode must run
 * first, because checkbox stays null until then.
 */
package com.garmeren.module.team;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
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
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class EventMemberHolder extends BaseViewHolder<Event> {
    /**
     * Set by each bindData call, and read by the listeners when they fire, so a recycled row
     * always acts on the member it currently shows.
     */
    public Event profile;
    public TextView nameView;
    private ImageView iconView;
    private TextView messageView;
    private TextView timeView;
    private ImageView alertView;

    private RelativeLayout itemContainer;

    /**
     * Null until setSelectMode runs, and then the check mark whose visibility is the selection
     * state.
     */
    public View checkbox;

    public EventMemberHolder(View itemView) {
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
                ActivityHelper.goProfile(mActivity, profile.AccountID);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // only the channel owner may remove members
                if(channel.AccountID.longValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    // Returning false leaves the long press unconsumed, so a non-owner gets no
                    // dialog.
                    return false;
                }
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                        .setTitle("Warning")
                        .setMessage("Do you want to Remove "+profile.getAccountName()+"?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The removal goes through shareToFriend with the member's event
                                // ID and the channel ID negated.
                                EventProxy.getInstance().shareToFriend(profile.ID, -channel.ID, 0, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        // The result is read on the UI thread; only ret == 1 posts
                                        // the event, so a failed removal gives no feedback here.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ret == 1) {
                                                    EventBus.getBus().post(new KickOutMemberEvent());
                                                }
                                            }
                                        });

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
                // Consuming the long press keeps it from also counting as a tap that would open
                // the profile.
                return true;
            }
        });
    }

    @Override
    public void bindData(Event event) {
        profile = event;

        // Initials come from first and last name, and the background colour is keyed by AccountID,
        // so one account always gets the same colour; the size is the icon's layout width.
        FaceLoader.load(mActivity, profile.AccountID, Util.getShortName(profile.FirstName, profile.LastName), Util.getBackgroundColor(profile.AccountID), iconView.getLayoutParams().width, iconView);

        nameView.setText(profile.getAccountName());
        // A confirm flag of 0 draws the name in foreLight; any other value uses fore.
        nameView.setTextColor(profile.m_ConfirmFlag == 0?mActivity.getResources().getColor(R.color.foreLight):mActivity.getResources().getColor(R.color.fore));

        // These row views are unused for members and stay hidden on every bind, so recycled rows
        // never keep old content.
        messageView.setVisibility(View.GONE);
        timeView.setVisibility(View.GONE);
        alertView.setVisibility(View.GONE);
    }

    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Replaces the profile-opening tap; each call adds another 24dp check mark with 6dp padding
     * and a 20dp right margin, pinned to the right and centred vertically, and checkbox keeps the
     * newest.
     */
    public void setSelectMode(View.OnClickListener clickListener) {
        itemView.setOnClickListener(clickListener);
        int padding = Util.dip2px(mActivity, 6);
        int w = Util.dip2px(mActivity, 24);
        ImageView selectView = new ImageView(mActivity);
        selectView.setImageResource(R.mipmap.check_mark);
        selectView.setBackgroundResource(R.drawable.rounder_accent_solid_4);
        selectView.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = Util.dip2px(mActivity, 20);
        itemContainer.addView(selectView, params);
        checkbox = selectView;
        // Starts hidden, so every row begins unselected.
        selectView.setVisibility(View.GONE);
    }

    /**
     * Flips the check mark and returns the new state: true when it became visible, false when
     * hidden.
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
