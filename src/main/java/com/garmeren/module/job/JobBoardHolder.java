/*
 * Binds one Chat to a job-board list row: it fills the title, post time, poster name, avatar,
 * content, price or bid label, score bar, attachment icon and the two location labels, then wires
 * taps on the row and the avatar. bindData stores the item in the chat field, so the background
 * address lookup can tell whether the row still shows the same item when its result arrives, and
 * the row tap opens whatever item is bound at tap time. The place label comes from a reverse
 * geocode, while the distance label is computed at once from the position held in
 * AppConfiguration.
 */
package com.garmeren.module.job;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

import java.text.DecimalFormat;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class JobBoardHolder extends BaseViewHolder<Chat> {

    private final ImageView userIcon;
    private final TextView userName;
    private final TextView userLocation;
    private final TextView postTime;
    private final ImageView imageSmallIcon;
    private final TextView messageDetail;
    private final TextView jobTitle;
    private final TextView locationDetail;
    private final TextView tvJobPrice;
    private final TextView tvJobBid;
    private final MaterialRatingBar jobScore;
    /**
     * Item most recently passed to bindData. It is replaced on every rebind, so callbacks compare
     * it with their own captured item before touching the views.
     */
    private Chat chat;


    public JobBoardHolder(View itemView) {
        super(itemView);
        jobTitle = itemView.findViewById(R.id.job_title);
        // Lets links in the rich-text title set at bind time respond to taps.
        jobTitle.setMovementMethod(LinkMovementMethod.getInstance());
        locationDetail = itemView.findViewById(R.id.location_distance_view);
        tvJobPrice = itemView.findViewById(R.id.tv_job_price);
        tvJobBid = itemView.findViewById(R.id.tv_job_bid);
        userIcon = itemView.findViewById(R.id.icon);
        userName = itemView.findViewById(R.id.user_name);
        userLocation = itemView.findViewById(R.id.user_location);
        postTime = itemView.findViewById(R.id.post_time);
        imageSmallIcon = itemView.findViewById(R.id.iv_img_small_icon);
        messageDetail = itemView.findViewById(R.id.message_detail_view);
        jobScore = itemView.findViewById(R.id.job_score);
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        // Only SubType 3 shows the score bar; every other subtype hides it.
        if (chat.SubType == 3) {
            jobScore.setVisibility(View.VISIBLE);
            // PhotoID is used as the rating only inside 0..5 inclusive; any other value falls back
            // to 2.5, so 4 shows 4 stars and 7 or -1 shows 2.5.
            jobScore.setRating((chat.PhotoID <= 5 && chat.PhotoID >= 0) ? chat.PhotoID : 2.5f);
        } else
            jobScore.setVisibility(View.GONE);
        postTime.setText(DateUtil.getDateTimeAgo(postTime.getContext(), chat.ModifyTime) + postTime.getContext().getResources().getString(R.string.ago));
        Util.setRichText(jobTitle, chat.Title);
        // Without a valid coordinate pair no lookup runs, and the label shows the unknow_planet
        // text straight away.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            // A new proxy is built on each bind from the activity inherited from BaseViewHolder.
            final GeocoderProxy geocoderProxy = new GeocoderProxy(mActivity);
            // The lookup reports back through a callback, so the label is set on the UI thread. A
            // lookup that finishes after the row is rebound to another post is ignored.
            geocoderProxy.searchAddressByGeo(chat.Lat, chat.getLng(), new SearchAddressCallback() {
                @Override
                public void callback(final boolean b, final GpsLocation gpsLocation) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chat != data)
                                return;
                            if (b) {
                                // A successful lookup with an empty address still falls back to
                                // the unknow_planet text.
                                locationDetail.setText(TextUtils.isEmpty(gpsLocation.address) ? mActivity.getString(R.string.unknow_planet) : gpsLocation.address);
                            } else
                                locationDetail.setText(mActivity.getString(R.string.unknow_planet));
                        }
                    });
                }
            });
        } else
            locationDetail.setText(mActivity.getString(R.string.unknow_planet));
        // CashPoints is taken as hundredths: 1250 becomes 12.5 and formats as "12.50". The ".00"
        // pattern requires no integer digit, so 50 formats as ".50". Zero swaps the price label
        // for the bid label.
        if (data.CashPoints != 0) {
            float a = data.CashPoints / 100f;
            DecimalFormat dcmFormat = new DecimalFormat(".00");
            String price = dcmFormat.format(a);
            tvJobPrice.setText(mActivity.getString(R.string.estimated_price) + " " + price);
            tvJobPrice.setVisibility(View.VISIBLE);
            tvJobBid.setVisibility(View.GONE);
        } else {
            tvJobPrice.setVisibility(View.GONE);
            tvJobBid.setVisibility(View.VISIBLE);
        }
        // The small icon marks rows whose FileUrl is non-empty.
        imageSmallIcon.setVisibility(TextUtils.isEmpty(data.FileUrl) ? View.GONE : View.VISIBLE);
        if (Util.validateLocation(data.Lat, data.Log)) {
            // Distance runs from the configured current position to the item's coordinates and is
            // turned into display text by Util.convertDistance.
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            userLocation.setText(Util.convertDistance(mActivity, distance));
        } else
            userLocation.setText(mActivity.getString(R.string.unknow_planet));
        userName.setText(data.getAccountName());
        // The avatar is keyed by the absolute account id, but the background colour uses the
        // signed id.
        FaceLoader.load(userIcon.getContext(), Math.abs(data.AccountID), Util.getShortName(data.m_FirstName, data.m_LastName),
                Util.getBackgroundColor(data.AccountID), userIcon.getLayoutParams().width, userIcon);
        messageDetail.setText(data.getContent());
        // Listeners are replaced on every bind. The row tap reads the chat field when it fires, so
        // it opens the item bound at that moment.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemActivity.goActivity(mActivity, chat.getFollowingId(), chat.ID);
            }
        });
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile tap uses the account id of the item captured for this bind, made
                // non-negative.
                ActivityHelper.goProfile(view.getContext(), Math.abs(data.getAccountId()));
            }
        });
    }
}
