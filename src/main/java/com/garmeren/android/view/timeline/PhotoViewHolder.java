/*
 * Shows one Photo as a timeline row: a center-cropped thumbnail loaded from the signed photo URL,
 * plus its title and address. bindData stores the photo for the click handler. The handler acts
 * only when FromID is negative: it fetches the event whose ID is the absolute value and opens it
 * once the fetch reports success.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Photo;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class PhotoViewHolder extends BaseViewHolder<Photo> {
    private ImageView iconView;
    public TextView nameView;
    private TextView addressView;
    private Photo photo;

    public PhotoViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        addressView = (TextView) itemView.findViewById(R.id.address_view);


        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-negative FromID makes the click do nothing; for example, FromID -42
                // requests event 42.
                if(photo.FromID < 0) {
                    EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            // Only ret equal to 1 opens the event, and runOnUiThread makes the
                            // navigation run on the main thread whichever thread delivers the
                            // callback.
                            if (ret == 1) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityHelper.goEvent(mActivity, event);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void bindData(Photo photo) {
        this.photo = photo;
        // With an empty Url no request is made, and the icon keeps whatever it last showed.
        if (!TextUtils.isEmpty(this.photo.Url)) {
            String url = TransferMgr.signUrl(this.photo.Url);
            // Util.resize derives the decode size from the icon's declared layout width and
            // height, and the photo is then cropped to fill that size.
            int[] size = Util.resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height);
            Picasso.with(iconView.getContext()).load(url).resize(size[0], size[1]).centerCrop().into(iconView);
        }
        nameView.setText(photo.Title);
        addressView.setText(photo.Address);
    }

    @Override
    public void setTileWidth(int width) {

    }
}
