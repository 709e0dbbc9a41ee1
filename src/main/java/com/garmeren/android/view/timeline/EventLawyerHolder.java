/*
 * Binds one Event as a banner card with an avatar, a name and a background image, and gives it
 * three click targets. The listeners are set once in the constructor and read mEvent when clicked,
 * so they act on the event from the latest bindData. The card height follows the tile width passed
 * to setTileWidth.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.ama.AmaActivity;
import com.squareup.picasso.Picasso;

public class EventLawyerHolder extends BaseViewHolder<Event> {
    private ImageView iconView;
    private ImageView backgroundView;
    private TextView nameView;
    private View askBtn;
    /**
     * Last bound event, which the constructor's click listeners read at click time.
     */
    private Event mEvent;
    private int width;
    private int style;

    public EventLawyerHolder(View view, int style) {
        super(view);
        this.style = style;
        iconView = view.findViewById(R.id.head_icon_view);
        backgroundView = (ImageView) view.findViewById(R.id.background_view);
        nameView = view.findViewById(R.id.user_name_view);
        askBtn = view.findViewById(R.id.ask_button);
        askBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses getAccountId(), while the icon click below reads the AccountID field
                // directly.
                AmaActivity.goActivity(itemView.getContext(), 16L, mEvent.getAccountId());
            }
        });
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.goProfile(itemView.getContext(), mEvent.AccountID);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mActivity is inherited from the base holder.
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });
    }

    @Override
    public void bindData(Event event) {
        mEvent = event;
        nameView.setText(mEvent.DeviceName);
        // The avatar is keyed by the absolute value of AccountID. It is drawn from the initials
        // and a color derived from AccountID, at the icon's declared width.
        FaceLoader.load(iconView.getContext(), Math.abs(mEvent.AccountID), Util.getShortName(mEvent.FirstName, mEvent.LastName), Util.getBackgroundColor(mEvent.AccountID), iconView.getLayoutParams().width, iconView);
        // With no cover, the background reuses the face drawing at size 300. Otherwise the signed
        // cover is center-cropped to 512 by 209, which is close to the card's 22:9 shape.
        if (TextUtils.isEmpty(mEvent.CoverUrl)) {
            FaceLoader.load(backgroundView.getContext(), Math.abs(mEvent.AccountID), Util.getShortName(mEvent.FirstName, mEvent.LastName), Util.getBackgroundColor(mEvent.AccountID), 300, backgroundView);
        } else {
            Picasso.with(mActivity)
                    .load(TransferMgr.signUrl(mEvent.CoverUrl))
                    .resize(512, 209).centerCrop().into(backgroundView);
        }
    }

    @Override
    public void setTileWidth(int tileWidth){
        width = tileWidth;
        // Integer math rounds down. For example, a width of 1080 gives 9720 / 22 = 441. The new
        // height applies at the next layout pass.
        itemView.getLayoutParams().height = (width*9/22);
    }
}
