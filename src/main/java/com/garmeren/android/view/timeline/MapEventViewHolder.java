/*
 * Binds an Event to a tile. setTileWidth sizes the tile and its icon according to the style passed
 * at construction, and bindData fills in the name, an optional extra label and the icon, then
 * installs a click handler. bindData uses the width stored by setTileWidth as the image size when
 * the icon has no fixed layout size, so setTileWidth should run first. The style integer drives
 * both the sizing switch and the choice of image URL. A click does one of three things: posts the
 * event as a selection and closes the activity, opens a container screen, or opens the event page.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectStyleEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class MapEventViewHolder extends BaseViewHolder<Event> {
    private ImageView iconView;
    private TextView nameView;
    private View maskView;
    private TextView moreView;
    /**
     * Last tile width passed to setTileWidth. It stays 0 until that call.
     */
    private int width;
    private int style;
    private Event event;

    public MapEventViewHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = itemView.findViewById(R.id.icon);
        nameView = itemView.findViewById(R.id.text);
        maskView = itemView.findViewById(R.id.mask_view);
        moreView = itemView.findViewById(R.id.tv_more);
    }

    @Override
    public void bindData(final Event ev) {
        this.event = ev;
        // An event with ID 0 is drawn as the new-friends entry from local resources, and none of
        // its fields are shown.
        if (this.event != null && this.event.ID != null && this.event.ID == 0) {
            this.nameView.setText(nameView.getContext().getString(R.string.new_friends));
            this.iconView.setImageResource(R.mipmap.new_friends);
        } else {
            // Only positive layout sizes are used. MATCH_PARENT and WRAP_CONTENT are negative, so
            // they fall back to the stored width. Height also falls back to the width, which gives
            // a square request.
            int imageWidth = iconView.getLayoutParams().width > 0?iconView.getLayoutParams().width:width;
            int imageHeight = iconView.getLayoutParams().height > 0?iconView.getLayoutParams().height:width;
            String imageUrl = null;

            if(style == -1){
                nameView.setBackgroundColor(Util.getBackgroundColor(event.ID));
            }

            // With no cybchainapiDomain configured, the name is the device name or else the
            // account name. Otherwise only the first name is shown.
            if (TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                nameView.setText(!TextUtils.isEmpty(event.DeviceName) ? event.DeviceName : event.getAccountName());
            } else {
                nameView.setText(event.FirstName);
            }

            // For StartUp 45, Info is shown in the extra label, and a click opens
            // ContainerActivity with code 33 instead of the event page.
            if(event.StartUp == 45){
                moreView.setVisibility(View.VISIBLE);
                moreView.setText(event.Info);
            }else{
                moreView.setVisibility(View.GONE);
            }

            if(event.isUserProfile()){
                String name;
                if (TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)) {
                    name = event.DeviceName + event.FirstName + event.LastName;
                } else {
                    name = event.FirstName;
                }
                // The face is keyed by the absolute account ID, with a color derived from the same
                // ID. The first character of the name is the fallback letter, or "U" when the name
                // is empty.
                FaceLoader.load(iconView.getContext(),Math.abs(event.AccountID), !TextUtils.isEmpty(name) ? name.substring(0, 1) : "U", Util.getBackgroundColor(Math.abs(event.AccountID)), imageWidth, iconView);
                iconView.setVisibility(View.VISIBLE);
            }else{
                // Styles -1 and 0 use the cover image, and styles 1, 2, 20 and -2 use the host
                // photo. Any other style prefers the cover and falls back to the host photo.
                switch (style){
                    case -1:
                    case 0:
                        imageUrl = event.CoverUrl;
                        break;
                    case 1:
                    case 2:
                    case 20:
                    case -2:
                        imageUrl = event.HostPhotoUrl;
                        break;
                    default:
                        if (!TextUtils.isEmpty(event.CoverUrl)) {
                            imageUrl = event.CoverUrl;
                        } else {
                            imageUrl = event.HostPhotoUrl;
                        }
                        break;
                }

                if (!TextUtils.isEmpty(imageUrl)) {
                    // The URL is signed by TransferMgr before loading. Example: with a 300 px tile
                    // and no fixed icon size, Picasso resizes to 300 x 300.
                    Picasso.with(iconView.getContext()).load(TransferMgr.signUrl(imageUrl)).centerInside().resize(imageWidth, imageHeight).into(iconView);
                    iconView.setVisibility(View.VISIBLE);
                } else if(iconView instanceof RoundedImageView){
                    iconView.setVisibility(View.VISIBLE);
                    String name = "";
                    name += (!TextUtils.isEmpty((event.DeviceName + event.FirstName)) ? (event.DeviceName + event.FirstName).substring(0, 1) : "People");
                    Bitmap bitmap = Util.drawDefaultFace(name.substring(0, 1), Util.getRandomColor());
                    iconView.setImageBitmap(bitmap);
                }else{
                    iconView.setVisibility(View.GONE);
                }

            }
        }


        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode the bound event is posted as a SelectStyleEvent and the hosting
                // activity is finished. Otherwise the StartUp value picks the destination.
                if(isSelectFunction()){
                    EventBus.getBus().post(new SelectStyleEvent(ev));
                    mActivity.finish();
                }else if (MapEventViewHolder.this.event.StartUp == 45) {
                    ContainerActivity.go(mActivity, 33, MapEventViewHolder.this.event.ID, MapEventViewHolder.this.event.Info);
                } else{
                    ActivityHelper.goEvent(mActivity,MapEventViewHolder.this.event);
                }
            }
        };
        itemView.setOnClickListener(listener);
    }

    @Override
    public void setTileWidth(int tileWidth) {
        itemView.getLayoutParams().width = tileWidth;
        // The stored width stays numeric even when style -2 replaces the tile width with
        // MATCH_PARENT.
        width = tileWidth;
        switch (style){
            case -2:
                itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            case -1:
                // Banner of 9:22, for example a tileWidth of 440 gives 440*9/22 = 180 px high, and
                // the icon fills the whole tile.
                int th = itemView.getLayoutParams().height = tileWidth * 9 / 22;
                iconView.getLayoutParams().width = width;
                iconView.getLayoutParams().height = th;
                break;
            case 1:
            case 17:
            case 15:
                itemView.getLayoutParams().height = tileWidth;
                iconView.getLayoutParams().width = tileWidth;
                iconView.getLayoutParams().height = tileWidth;
                // Styles 1, 15 and 17 are square. Only style 1 gets a random background; the
                // others force the name visible.
                if(style == 1){
                    itemView.setBackgroundColor(Util.getRandomColor());
                }else{
                    nameView.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
            case 20:
                itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                itemView.setBackgroundColor(Color.WHITE);
                break;
            case 0:
                // 16:9 tile, for example 440 gives 3960/16 = 247 after truncation.
                itemView.getLayoutParams().height = tileWidth * 9 / 16;
                itemView.setBackgroundColor(Util.getRandomColor());
                break;
            case 4:
                // Portrait 3:4 tile, for example 300 gives 400 px high, with the icon matching the
                // tile.
                th = itemView.getLayoutParams().height = tileWidth * 4 / 3;
                iconView.getLayoutParams().width = width;
                iconView.getLayoutParams().height = th;
                itemView.setBackgroundColor(Util.getRandomColor());
                break;
            case 16:
                // mask_view may be missing from the layout. When it is present, it covers the icon
                // height, for example 100 px for a 300 px tile.
                if(maskView != null){
                    maskView.getLayoutParams().height = tileWidth / 3;
                    maskView.setVisibility(View.VISIBLE);
                }
                iconView.getLayoutParams().width = tileWidth;
                iconView.getLayoutParams().height = tileWidth / 3;
                itemView.getLayoutParams().height = iconView.getLayoutParams().height;
                itemView.setBackgroundColor(Util.getRandomColor());
                break;
            default:
                // Any other style hides the name, and the tile height follows a 16:9 icon.
                nameView.setVisibility(View.GONE);
                iconView.getLayoutParams().width = tileWidth;
                iconView.getLayoutParams().height = tileWidth * 9 / 16;
                itemView.getLayoutParams().height = iconView.getLayoutParams().height;
                break;
        }
    }
}
