/*
 * Binds one market listing, held as a Chat, into a list row. The row shows the listing's title and
 * rich-text message, an image pager, the poster's avatar, their distance, the comment count and
 * the price, plus a small map and the linked event fetched from EventProxy. The constructor looks
 * up the views, copies the given comment list once, wires the click handlers and, when MapProxy
 * yields a controller, embeds its map view. bindData stores the chat, which the map callback and
 * the map-row dialog read later and skip while it is null. The event fetch then fills mEvent on
 * the UI thread, and the event row's click reads it.
 */
package com.garmeren.module.market;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.forum.TopForumViewPager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

class ItemMarketViewHolder extends BaseViewHolder<Chat> {


    private final LinearLayout eventItem;
    private final RoundedImageView eventIcon;
    private final RoundedImageView userIcon;
    private final TextView eventName;
    private final TextView userName;
    private final TextView userLocation;
    private final RelativeLayout imageContainerView;
    private final FrameLayout mapContainer;
    private final MapController mMapController;
    private final TextView viewerCountView;
    private final TextView tvPriceView;
    /**
     * Set by bindData and read by the click handlers and the map callback; it is null until the
     * first bind.
     */
    public Chat chat;
    private TextView messageContentView, msgTitleView;
    /**
     * Filled once in the constructor, so comments added to the caller's list later are not seen by
     * bindData.
     */
    private final  List<Comment> comments = new ArrayList<>();
    /**
     * Event linked through the chat's following id; bindData fills it asynchronously, and the
     * event row click passes whatever it holds at click time.
     */
    private Event mEvent;


    ItemMarketViewHolder(final View itemView, List<Comment> list, Bundle savedInstanceState) {
        super(itemView);
        if (list.size() != 0) {
            comments.addAll(list);
        }
        messageContentView = (TextView) itemView.findViewById(R.id.description_view);
        msgTitleView = (TextView) itemView.findViewById(R.id.msg_title_view);
        tvPriceView = (TextView) itemView.findViewById(R.id.tv_price_view);
        viewerCountView = (TextView) itemView.findViewById(R.id.viewer_count_view);
        mapContainer = (FrameLayout) itemView.findViewById(R.id.item_map_container);
        eventIcon= (RoundedImageView) itemView.findViewById(R.id.event_icon);
        eventName = (TextView) itemView.findViewById(R.id.text);
        userName = (TextView) itemView.findViewById(R.id.user_name);
        userLocation = (TextView) itemView.findViewById(R.id.user_location);
        imageContainerView = (RelativeLayout) itemView.findViewById(R.id.image_container_view);
        final View mapItem = itemView.findViewById(R.id.map_item);
        userIcon = (RoundedImageView) itemView.findViewById(R.id.icon);
        eventItem = (LinearLayout) itemView.findViewById(R.id.event_item);

        eventItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });

        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The absolute value of the account id is used, so a negative id opens the same
                // profile as its positive counterpart.
                ActivityHelper.goProfile(v.getContext(), Math.abs(chat.getAccountId()));
            }
        });
        mMapController = MapProxy.generateController(itemView.getContext());
        // When MapProxy gives no controller, no map view is added and the map row gets no click
        // handler.
        if (null != mMapController) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void callback(MapPoint mapPoint) {

                }

                @Override
                public void callback(List<MapPoint> mapPoints) {

                }

                @Override
                public void onLocationChanged(double lat, double lng, double altitude, float accuracy) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> mapPoints) {

                }

                @Override
                public void onInitComplete() {
                    // The map can finish initialising before any chat is bound; in that case no
                    // point is set.
                    if (null == chat)
                        return;

                    final MapPoint mapPoint = getMapPoint();
                    // A point with either coordinate equal to 0 counts as having no location and
                    // hides the map; for example, lat 0 and lng 12.5 hides it.
                    if (mapPoint.lat != 0 && mapPoint.lng != 0) {
                        mapContainer.setVisibility(View.VISIBLE);
                        mapItem.setVisibility(View.VISIBLE);
                    } else {
                        mapContainer.setVisibility(View.GONE);
                        mapItem.setVisibility(View.GONE);
                    }
                    // The point is passed to the controller even when the map is hidden.
                    mMapController.setPoint(mapPoint);
                }
            });
            mapContainer.addView(mMapController.getMapView(itemView.getContext(),savedInstanceState, ThemeUtils.getColortabForeValue(mapContainer.getContext()), false));
            mapItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != chat) {
                        AlertDialog dialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.map_app)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Builds a geo URI from the raw coordinates, so lat 51.5
                                        // and lng -0.12 give geo:51.5,-0.12, for any installed app
                                        // that handles ACTION_VIEW on it.
                                        Uri uri = Uri.parse("geo:" + chat.getLat() + "," + chat.getLng());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        mActivity.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                }
            });
        }
    }

    @Override
    public void bindData(Chat item) {
        // Holders are reused across listings, so the text and image views are set in one branch
        // and hidden or replaced in the other, which clears the previous chat's content.
        this.chat=item;
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(chat.Title)) {
            msgTitleView.setText(chat.Title);
            msgTitleView.setVisibility(View.VISIBLE);
        } else {
            msgTitleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.Message)) {
            Util.setRichText(messageContentView, chat.Message);
            messageContentView.setVisibility(View.VISIBLE);
        } else {
            messageContentView.setVisibility(View.GONE);
        }

        // The pager's first page is the chat's file URL if it has one, otherwise its page URL when
        // that ends in .vod or .mp4. Each type-48 comment with a page URL then adds one more page,
        // and every URL is signed by TransferMgr.
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            list.add(TransferMgr.signUrl(chat.FileUrl));
        } else if (!TextUtils.isEmpty(chat.PageUrl) && (chat.PageUrl.endsWith(".vod") || chat.PageUrl.endsWith(".mp4"))) {
            list.add(TransferMgr.signUrl(chat.PageUrl));
        }
        for (int j = 0; j < comments.size(); j++) {
            Comment commentItem = comments.get(j);
            if (commentItem.CommentType == 48 && !TextUtils.isEmpty(commentItem.PageUrl)) {
                list.add(TransferMgr.signUrl(commentItem.PageUrl));
            }
        }
        if (list.size() > 0) {
            imageContainerView.setVisibility(View.VISIBLE);
            // A new pager is built on each bind and sized by the shorter screen side; the old
            // child is removed before the new one is added.
            TopForumViewPager  topForumViewPager = new TopForumViewPager(mActivity, Math.min(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenHeight(mActivity)));
            topForumViewPager.getContentView();
            View view = topForumViewPager.getContentView();
            topForumViewPager.setData(list);
            imageContainerView.removeAllViews();
            imageContainerView.addView(view);
        } else {
            imageContainerView.setVisibility(View.GONE);
        }
        userName.setText(item.getAccountName());

        // With a page URL, the avatar is loaded from it and cropped square to the icon's layout
        // width; otherwise FaceLoader draws it from the account id and the short name.
        if (!TextUtils.isEmpty(chat.PageUrl))
            Picasso.with(mActivity).load(chat.PageUrl).resize(userIcon.getLayoutParams().width, userIcon.getLayoutParams().width).centerCrop().into(userIcon);
        else {
            FaceLoader.load(userIcon.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), userIcon.getLayoutParams().width, userIcon);
        }
        // Shows the distance from the app's stored location to the chat's Lat/Log through
        // convertDistance, or the unknown-planet text when the coordinates do not validate.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, this.chat.Lat, this.chat.Log);
            userLocation.setText(Util.convertDistance(mActivity, distance));
        } else {
            userLocation.setText(mActivity.getString(R.string.unknow_planet));
        }
        // The label is set only when CommentCount is above 0, so 3 shows as 3 followed by the
        // watched text; otherwise the view is emptied.
        viewerCountView.setText(chat.CommentCount > 0 && chat.CommentCount.toString() != null ? chat.CommentCount + itemView.getContext().getString(R.string.people_watched) : "");
        if (chat.CashPoints > 0) {
            // CashPoints is divided by 100 and formatted with two decimals, so 1999 becomes 19.99
            // and is shown as $19.99.
            float price_f = (float) chat.CashPoints / 100;
            DecimalFormat decimalFormat=new DecimalFormat(".00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
            String price =decimalFormat.format(price_f);
            tvPriceView.setText("$"+price);
        }
        // The result is handled on the UI thread; a null event shows a snackbar on the row and
        // finishes the hosting activity.
        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEvent = event;
                        if (null != mEvent) {
                            if (!TextUtils.isEmpty(event.HostPhotoUrl))
                                Picasso.with(mActivity).load(event.HostPhotoUrl).resize(eventIcon.getLayoutParams().width, eventIcon.getLayoutParams().width).centerCrop().into(eventIcon);
                            // The event row's name comes from the event's DeviceName field.
                            eventName.setText(event.DeviceName);
                        } else {
                            Snackbar.make(msgTitleView, R.string.null_message, Snackbar.LENGTH_SHORT).show();
                            mActivity.finish();
                        }
                    }
                });

            }
        });
    }




    /**
     * Builds the map point from the bound chat with a radius of 0; onInitComplete calls it only
     * after its null check on chat.
     */
    private MapPoint getMapPoint() {
        MapPoint point = new MapPoint();
        point.id = this.chat.ID;
        point.lat = this.chat.getLat();
        point.lng = this.chat.getLng();
        point.radius = 0.0;
        point.title = this.chat.Title;
        point.descripteion = this.chat.getContent();
        point.type = this.chat.getItemType();
        return point;
    }

    @Override
    public void setTileWidth(int width) {

    }
}
