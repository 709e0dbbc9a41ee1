/*
 * Binds an Event as a restaurant row: distance from the app's stored location, name, an address
 * line, a star rating and a cover image. The cover loads through a Picasso Target kept in
 * coverTarget. A click either hands the event back to a picker or opens the event.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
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
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class EventRestaurantViewHolder extends BaseViewHolder<Event> {

    private TextView textLocation;
    private ImageView imageCover;
    private TextView textDeviceName;
    private TextView textAddress;
    private TextView textNum;
    private MaterialRatingBar ratingBar;
    /**
     * Kept in a field because Picasso holds targets only weakly. The field also lets the next bind
     * cancel this request.
     */
    private Target coverTarget;

    public EventRestaurantViewHolder(View view) {
        super(view);
        textLocation = view.findViewById(R.id.text_address_distance);
        imageCover = view.findViewById(R.id.image_cover);
        textDeviceName = view.findViewById(R.id.text_deviceName);
        textAddress = view.findViewById(R.id.text_address);
        textNum = view.findViewById(R.id.text_numofgrade);
        ratingBar = view.findViewById(R.id.star_grade);
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(final Event data) {
        // When Lat and Log pass validation, the distance from the configured lat and lng is shown
        // as text. Otherwise the row shows the unknown-location string.
        if (Util.validateLocation(data.Lat, data.Log)) {
            Double d = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, data.Lat, data.Log);
            textLocation.setText(Util.convertDistance(mActivity, d));
        } else {
            textLocation.setText(mActivity.getString(R.string.unknow_planet));
        }
        textDeviceName.setText(data.DeviceName);
        // OriginalID values 1, 2 and 4 show Description, and 3 shows Address. Any other value
        // leaves the address text unchanged.
        if (data.OriginalID == 1 || data.OriginalID == 2 || data.OriginalID == 4) {
            textAddress.setText(data.Description);
        } else if (data.OriginalID == 3) {
            textAddress.setText(data.Address);
        }
        // Points are scaled by a tenth. For example, 37 becomes 3.7f, is formatted as "3.70", and
        // parses back to 3.7f. Points of 0 format as ".00", which parses to 0.0.
        float oneDecimal = getTwoDecimal(data.Points / 10f);
        ratingBar.setRating(oneDecimal);
        // Cancelling the earlier request stops a slow load from a previous bind from overwriting
        // this row's cover.
        if (coverTarget != null) {
            Picasso.with(mActivity).cancelRequest(coverTarget);
        }
        if (!TextUtils.isEmpty(data.CoverUrl)) {
            // A Target held by this row loads the image. Failures show the default cover, and a
            // request from an earlier bind is cancelled before a new one starts.
            coverTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageCover.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    imageCover.setImageResource(R.mipmap.photo_album);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    imageCover.setImageDrawable(placeHolderDrawable);
                }
            };
            Picasso.with(mActivity).load(TransferMgr.signUrl(data.CoverUrl)).into(coverTarget);

        } else {
            // With no URL, the default cover is set directly, and the earlier request was already
            // cancelled above.
            imageCover.setImageResource(R.mipmap.photo_album);
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode, the event goes back over the app's EventBus and the activity
                // closes, without opening anything.
                if (isSelectFunction()) {

                    EventBus.getBus().post(new SelectStyleEvent(data));
                    mActivity.finish();
                    return;
                }

                // Events with StartUp 45 open ContainerActivity with their ID and Info. All other
                // events open the event page.
                if (data.StartUp == 45) {
                ContainerActivity.go(mActivity, 33, data.ID, data.Info);
                } else {
                ActivityHelper.goEvent(mActivity, data);
                }
            }
        };
        itemView.setOnClickListener(listener);
    }

    /**
     * US symbols make the decimal separator a dot, which Float.valueOf needs. A comma separator
     * from another locale would not parse.
     */
    private float getTwoDecimal(float f) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));//构造方法的字符格式这里如果小数不足2位,会以0补足.
        return Float.valueOf(decimalFormat.format(f));
    }
}
