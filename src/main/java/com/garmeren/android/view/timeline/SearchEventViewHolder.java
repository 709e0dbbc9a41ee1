/*
 * Renders an Event as a search result tile whose size, background and image source depend on the
 * style number given at construction. setTileWidth sizes the item and icon for that style and
 * stores the width. bindData then fills in the name and icon, and falls back to that stored width
 * when the icon's layout size is not positive, so the width should be set before binding. An Event
 * with ID 0 becomes a fixed new-friends entry, profile events get a letter face, and the others
 * load a cover or host photo. A tap either posts a selection and closes the screen, or opens the
 * event.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectStyleEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class SearchEventViewHolder extends BaseViewHolder<Event>{

    private ImageView iconView;
    private TextView nameView;
    private View maskView;
    private View seperatorView;
    private Event event;
    /**
     * Style code chosen by the caller; it picks both the sizing branch in setTileWidth and the
     * image source in bindData.
     */
    private int style;
    /**
     * Last width passed to setTileWidth, 0 until then; used as the icon size when the layout
     * params hold MATCH_PARENT, WRAP_CONTENT or 0.
     */
    private int width;

    public SearchEventViewHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = itemView.findViewById(R.id.icon);
        nameView = itemView.findViewById(R.id.text);
        maskView = itemView.findViewById(R.id.mask_view);
        seperatorView = itemView.findViewById(R.id.separator);
    }

    @Override
    public void bindData(Event ev) {
        this.event = ev;
        // ID 0 is shown as the fixed new-friends entry, with a bundled icon and string instead of
        // event data.
        if(event.ID==0){
            nameView.setText(nameView.getContext().getString(R.string.new_friends));
            iconView.setImageResource(R.mipmap.new_friends);
        }
        else{
            // Positive layout sizes win; MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall back to the
            // tile width, so a 300 px tile with a WRAP_CONTENT icon height resizes to 300 on that
            // side.
            int iconWidth = iconView.getLayoutParams().width > 0 ? iconView.getLayoutParams().width : width;
            int iconHeight = iconView.getLayoutParams().height > 0 ? iconView.getLayoutParams().height : width;

            // Style -1 tints the name strip with a color computed from the event ID.
            if(style == -1) nameView.setBackgroundColor(Util.getBackgroundColor(event.ID));

            if(event.isUserProfile()){
                // The face uses the absolute account ID for both the loader and the color, plus
                // the first letter of device name and account name joined; the fixed fallback name
                // keeps substring(0,1) from throwing on an empty string.
                FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), (TextUtils.isEmpty(event.DeviceName + event.getAccountName()) ?
                                "Augustine" :
                                event.DeviceName + event.getAccountName()).substring(0,1),
                        Util.getBackgroundColor(Math.abs(event.AccountID)), iconWidth, iconView);
                iconView.setVisibility(View.VISIBLE);

                // With a "czAddress" transfer entry, the first name is shown instead of the account
                // or device name.
                if(event.hasTransferInfo("czAddress")) {
                    nameView.setText(event.FirstName);
                }else nameView.setText(TextUtils.isEmpty(event.getAccountName()) ? event.DeviceName : event.getAccountName());
            }
            else {
                nameView.setText(TextUtils.isEmpty(event.getAccountName()) ? event.DeviceName : event.getAccountName());
                // pick the image source depending on the tile style
                String url;
                // Styles -1 and 0 use only the cover, and 1, 2, 20 and -2 use only the host photo;
                // any other style prefers the cover and falls back to the host photo.
                switch (style){
                    case -1:
                    case 0:
                        url = event.CoverUrl;
                        break;
                    case 1:
                    case 2:
                    case 20:
                    case -2:
                        url = event.HostPhotoUrl;
                        break;
                    default:
                        if(!TextUtils.isEmpty(event.CoverUrl))
                            url = event.CoverUrl;
                        else url = event.HostPhotoUrl;
                        break;
                }
                if (!TextUtils.isEmpty(url)) {
                    // The URL goes through TransferMgr.signUrl before loading; centerInside with
                    // resize fits the image inside the computed icon box without cropping.
                    Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(url)).centerInside().resize(iconWidth,
                            iconHeight).into(iconView);
                    iconView.setVisibility(View.VISIBLE);
                }else if(iconView instanceof RoundedImageView){
                    iconView.setVisibility(View.VISIBLE);
                    // The fixed fallback name keeps substring(0,1) from failing when DeviceName
                    // plus FirstName is empty.
                    Bitmap bitmap=Util.drawDefaultFace(((TextUtils.isEmpty(event.DeviceName + event.FirstName) ?
                            "Augustine" : event.DeviceName + event.FirstName).substring(0,1)),Util.getRandomColor());
                    iconView.setImageBitmap(bitmap);
                }else iconView.setVisibility(View.GONE);
            }
        }
        // The listener is rebuilt on every bind, so a recycled view does not keep the click target
        // of an earlier event.
        View.OnClickListener clickListener= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode the chosen event goes out on the bus and the hosting activity
                // finishes; otherwise the event screen opens.
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectStyleEvent(ev));
                    mActivity.finish();
                } else
                    ActivityHelper.goEvent(mActivity, event);
            }
        };
        itemView.setOnClickListener(clickListener);
    }

    @Override
    public void setTileWidth(int width) {
        // The item width is set first, then each style may override it or derive heights from the
        // same value; integer math truncates, so 100 px at 9/16 gives 56.
        itemView.getLayoutParams().width = width;
        this.width = width;
        switch (style){
            // Style -2 stretches to the parent, but the given width is still stored for bindData.
            case -2:
                itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            case -1:
                // Banner ratio: a 440 px tile gets 440 * 9 / 22 = 180 px of height for both the
                // item and the icon.
                itemView.getLayoutParams().height = width * 9 / 22;
                iconView.getLayoutParams().width = width;
                iconView.getLayoutParams().height = width * 9 / 22;
                break;
            case 1:
            case 17:
            case 15:
                itemView.getLayoutParams().height = width;
                iconView.getLayoutParams().width = width;
                iconView.getLayoutParams().height = width;
                // Style 1 gets a random background; 17 and 15 force the name visible instead.
                if(style == 1) itemView.setBackgroundColor(Util.getRandomColor());
                else nameView.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 20: {
                // The row height follows its content, on a white background.
                itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                itemView.setBackgroundColor(Color.WHITE);
                break;
            }
            case 0:
                // A 320 px tile becomes 320 * 9 / 16 = 180 px high; the icon size is left to the
                // layout.
                itemView.getLayoutParams().height = width * 9 / 16;
                itemView.setBackgroundColor(Util.getRandomColor());
                break;
            case 4:
                // Portrait tile: 300 px wide gives 400 px high for the item and the icon.
                itemView.getLayoutParams().height = width * 4 / 3;
                iconView.getLayoutParams().width = width;
                iconView.getLayoutParams().height = width * 4 / 3;
                itemView.setBackgroundColor(Util.getRandomColor());
                break;
            case 16:
                iconView.getLayoutParams().width = width;
                // The mask view is found only in some layouts, so it is sized and shown only when
                // present.
                if (maskView != null) {
                    maskView.getLayoutParams().height = width / 3;
                    maskView.setVisibility(View.VISIBLE);
                }
                // The chained assignment gives the item and the icon the same height, e.g. 300 / 3
                // = 100 px.
                itemView.getLayoutParams().height = iconView.getLayoutParams().height = width / 3;
                itemView.setBackgroundColor(Util.getRandomColor());
                break;
            default:
                // Any other style hides the name and shows only a 16:9 image, with the item
                // exactly as tall as the icon.
                nameView.setVisibility(View.GONE);
                iconView.getLayoutParams().width = width;
                iconView.getLayoutParams().height = width * 9 / 16;
                itemView.getLayoutParams().height = iconView.getLayoutParams().height;
                break;
        }
    }

}
