/*
 * Binds an Event to a tile with an icon, a name, an optional description and a follow button,
 * choosing the name and icon source by isUserProfile. bindData sets one click listener on both
 * icon and name. It also sets up a confirm dialog behind the follow button; confirming flips
 * mIsFollowed, restyles the button through configFollowBtn and sends the change with UserProxy.
 * setTileWidth sizes the tile by the style passed to the constructor. bindDates stores the entry
 * list that the click listener uses to build a playback list.
 */
package com.garmeren.android.view.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class EventPeopleHolder extends BaseViewHolder<Event>{
    private ImageView iconView, followIconView;
    private TextView nameView, descriptionView, followTextView;
    private Event mEvent;
    /**
     * A Handler built with no looper binds to the thread that creates the holder, so the follow
     * callback's posts run back on that thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Current follow state. configFollowBtn writes it, and the confirm dialog flips it.
     */
    private boolean mIsFollowed;
    private View followBtn;
    private int width, style;
    /**
     * Set by bindDates and null until then. The click listener skips the playback path while it is
     * null.
     */
    private List<Entry> entries;

    public EventPeopleHolder(View view, int style) {
        super(view);
        this.style = style;
        iconView = view.findViewById(R.id.icon);
        nameView = view.findViewById(R.id.name);
        descriptionView = view.findViewById(R.id.description);
        followTextView = view.findViewById(R.id.button_text);
        followBtn = view.findViewById(R.id.follow_button);
        followIconView = view.findViewById(R.id.button_icon);
        followBtn.setVisibility(View.GONE);
    }

    @Override
    public void bindData(final Event event){
        mEvent = event;
        // Profiles and events with "czAddress" transfer info show FirstName. Other events show
        // DeviceName.
        if (mEvent.isUserProfile() || mEvent.hasTransferInfo("czAddress")) {
            nameView.setText(event.FirstName);
        } else if (!mEvent.isUserProfile()) {
            nameView.setText(event.DeviceName);
        } else {
            nameView.setText(event.getAccountName());
        }
        // The description is hidden when empty and made visible again otherwise, because a
        // recycled tile may have hidden it earlier.
        if(TextUtils.isEmpty(event.Description)){
            descriptionView.setVisibility(View.GONE);
        }else{
            descriptionView.setText(event.Description);
            descriptionView.setVisibility(View.VISIBLE);
        }
        // Profiles always get the FaceLoader avatar. Other events use their signed cover,
        // center-cropped to a square whose sides both equal the icon width, and fall back to the
        // avatar when the cover URL is empty.
        if(mEvent.isUserProfile()){
            FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
        } else if(!TextUtils.isEmpty(mEvent.CoverUrl)){
            Picasso.with(mActivity)
                    .load(TransferMgr.signUrl(mEvent.CoverUrl)).resize(iconView.getLayoutParams().width,iconView.getLayoutParams().width).centerCrop()
                    .into(iconView);
        }else {
            FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
        }

        // A new listener is made on each bind. It reads mEvent at click time, but it also captures
        // this bind's event parameter for the StartUp check.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEvent.isUserProfile()) {
                    ActivityHelper.goProfile(mActivity, Math.abs(mEvent.AccountID));
                } else if (event.StartUp == 23 && entries != null) {
                    List<Event> playbackList = new ArrayList<>();
                    for (int i = 0; i < entries.size(); ++i) {
                        playbackList.add((Event) entries.get(i));
                    }
                    ActivityHelper.goEvent(mActivity, playbackList, mEvent);
                } else {
                    ActivityHelper.goEvent(mActivity, mEvent);
                }
            }
        };
        iconView.setOnClickListener(listener);
        nameView.setOnClickListener(listener);

        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title pairs "follow" or "unfollow", chosen from the current state, with the
                // account name for profiles or the DeviceName otherwise.
                new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                        .setTitle(followBtn.getContext().getResources().getString(mIsFollowed ? R.string.unfollow : R.string.follow) + " " + (mEvent.isUserProfile() ? mEvent.getAccountName() : mEvent.DeviceName))
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The state flips and the button restyles at once, before the
                                // server answers.
                                mIsFollowed = !mIsFollowed;
                                configFollowBtn(mIsFollowed);
                                UserProxy.getInstance().confirmFollow(mEvent.ID, mIsFollowed, new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        // ret comes from BaseCallback. Only a value of 1 posts a
                                        // restyle to the UI thread; any other value leaves the
                                        // already-flipped state in place.
                                        if (ret == 1) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    configFollowBtn(mIsFollowed);
                                                }
                                            });
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        // Events with "czKey" transfer info never show the button. For profiles, the signed-in
        // user's own account (compared by absolute AccountID) and a profileStyle of 99 also hide
        // it. An m_ConfirmFlag of 2 counts as followed.
        if(mEvent.hasTransferInfo("czKey")){
            followBtn.setVisibility(View.GONE);
        }else if(mEvent.isUserProfile()){
		    if(Math.abs(mEvent.AccountID) != AppConfiguration.get().ACCOUNT_ID){
                followBtn.setVisibility(View.VISIBLE);
                configFollowBtn(event.m_ConfirmFlag == 2);
            }else{
                followBtn.setVisibility(View.GONE);
			}
			if (AppConfiguration.get().profileStyle == 99) {
				followBtn.setVisibility(View.GONE);
			}
        }else{
            configFollowBtn(event.m_ConfirmFlag == 2);
        }
        followBtn.setVisibility(View.GONE);
    }

    /**
     * Both branches set the background, icon visibility, text color and label, so a recycled
     * button never keeps the other state's look.
     */
    private void configFollowBtn(boolean followed){
        mIsFollowed = followed;
        if(mIsFollowed){
            followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
            followIconView.setVisibility(View.VISIBLE);
            followTextView.setTextColor(Color.WHITE);
            followTextView.setText(R.string.followed);
        }else {
            followBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_border);
            followIconView.setVisibility(View.GONE);
            followTextView.setTextColor(followTextView.getContext().getResources().getColor(R.color.action_blue));
            followTextView.setText(R.string.follow);
        }
    }

    /**
     * The width is always applied. The height depends on style: 1 is square, 2 is square plus
     * 10dp, and 0 is two thirds of the width (300 gives 200). Any other style wraps its content.
     * Styles 0 and 1 also get a random background color on each call.
     */
    @Override
    public void setTileWidth(int tileWidth){
        itemView.getLayoutParams().width = tileWidth;
        width = tileWidth;
        if(style == 1){
            itemView.getLayoutParams().height = tileWidth;
            itemView.setBackgroundColor(Util.getRandomColor());
        } else if (style == 2) {
            itemView.getLayoutParams().height = tileWidth + Util.dip2px(itemView.getContext(), 10);
        }else if(style == 0){
            itemView.getLayoutParams().height = tileWidth*2/3;
            itemView.setBackgroundColor(Util.getRandomColor());
        }else{
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Keeps a reference to the caller's list, which is read later at click time.
     */
    @Override
    public void bindDates(List<Entry> entries) {
        this.entries = entries;
    }

}
