/*
 * Binds one Event into a list card showing a title, address, star rating, rich-text description, a
 * cover and photo pager, a horizontal strip of the owner's photo comments and an embedded map,
 * plus buttons for a video room, dialing the listed phone and writing a comment. The constructor
 * wires the views, the photo adapter and the map callback once. bindData stores the event in
 * mEvent and starts two asynchronous requests: a comment list that refills mList, and an event
 * fetch that may replace mEvent. Both replies move back to the UI thread through mActivity before
 * touching views. Every click handler reads mEvent at click time, so each acts on whichever event
 * was bound or fetched last.
 */
package com.garmeren.module.market;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ReplyEventActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.baseadapter.BaseRcvAdapter;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.ThemeUtils;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.forum.TopForumViewPager;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class ItemRestaurantViewHolder extends BaseViewHolder<Event> {
    private TextView msgTitleView;
    private TextView messageContentView;
    private TextView textNum;
    private TextView eventAddress;
    private MaterialRatingBar ratingBar;
    private RecyclerView recyclerView;
    private final RoundedImageView eventIcon;
    private final TextView eventName;
    /**
     * Holds the event currently shown. It is null until the first bindData, which is why the map
     * callbacks check it, and the event fetch in bindData may replace it.
     */
    private Event mEvent;
    private final List<Comment> comments = new ArrayList<>();
    private Context context;
    private final FrameLayout mapContainer;
    private final LinearLayout eventItem;
    private ImageAdapter photoAdapter;
    /**
     * Holds the photo comments shown in the strip. When the viewer owns the event, one trailing
     * empty Comment is added as the add-photo slot. getcommentList rebuilds it on each reply.
     */
    private List<Comment> mList = new ArrayList<>();

    private TextView offerButton;
    private TextView chatButton;
    private TextView commnetButton;

    private final MapController mMapController;
    private final RelativeLayout imageContainerView;
    private int mTotle;

    /**
     * Must be set through setHolderClick before the user can tap the photo strip, because the
     * strip's click listener calls it without a null check.
     */
    public HolderClick holderClick;

    public void setHolderClick(HolderClick holderClick) {
        this.holderClick = holderClick;
    }

    /**
     * Receives 0 when the owner taps the add-photo slot, and 1 after a photo has been opened.
     */
    public interface HolderClick {
        void click(int type);
    }

    /**
     * The Bundle is only passed on to the map view created here. The context builds the strip's
     * layout manager and the photo adapter.
     */
    public ItemRestaurantViewHolder(final View item, Bundle state, Context context) {
        super(item);
        this.context = context;
        messageContentView = (TextView) item.findViewById(R.id.description_view);
        msgTitleView = (TextView) item.findViewById(R.id.msg_title_view);
        eventAddress = (TextView) item.findViewById(R.id.text_address);
        ratingBar = item.findViewById(R.id.star_grade);
        recyclerView = item.findViewById(R.id.recycle_photo_h);
        offerButton = item.findViewById(R.id.offer_button);
        chatButton = item.findViewById(R.id.chat_button);
        commnetButton = item.findViewById(R.id.comment_button);

        // The horizontal layout lays the photo comments out in one row that scrolls sideways.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        photoAdapter = new ImageAdapter(this.context, mList);
        recyclerView.setAdapter(photoAdapter);
        photoAdapter.setOnItemClickListener(new BaseRcvAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // The trailing empty entry is the owner's "add photo" slot
                if (mList.size() - 1 == position && TextUtils.isEmpty(mList.get(position).PageUrl) && mEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    // All three conditions must hold (last position, no PageUrl, and the bound
                    // event's account equals the signed-in account), matching the placeholder test
                    // in ImageAdapter.convert.
                    holderClick.click(0);
                } else {
                    // Any other cell opens ContainerActivity in mode 4 with that photo's URL, then
                    // reports 1 to holderClick.
                    ContainerActivity.go(ItemRestaurantViewHolder.this.context, 4, mList.get(position).PageUrl);
                    holderClick.click(1);
                }
            }
        });

        textNum = (TextView) item.findViewById(R.id.text_numofgrade);
        mapContainer = (FrameLayout) item.findViewById(R.id.item_map_container);
        eventIcon = item.findViewById(R.id.event_icon);
        eventName = item.findViewById(R.id.text);
        imageContainerView = (RelativeLayout) item.findViewById(R.id.image_container_view);

        View mapItem = item.findViewById(R.id.map_item);
        this.eventItem = item.findViewById(R.id.event_item);
        eventItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the event header opens the event screen for whatever event mEvent holds
                // at that moment.
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });
        mMapController = MapProxy.generateController(item.getContext());
        // The map view is created and added right away, but its position is applied only later, in
        // onInitComplete.
        this.mapContainer.addView(this.mMapController.getMapView(item.getContext(), state, ThemeUtils.getColortabForeValue(this.context), false));
        if (null != mMapController) {
            mMapController.setMapEventCallback(new MapEventCallback() {

                @Override
                public void onInitComplete() {
                    // Map init can finish before bindData has run. In that case nothing is
                    // positioned.
                    if (null != mEvent) {
                        MapPoint point = getMapPoint();
                        // A zero latitude or longitude counts as having no location. For example,
                        // lat 0.0 with lng 121.5 hides both the map and its tappable row.
                        if (point.lat.doubleValue() != 0.0 && point.lng.doubleValue() != 0.0) {
                            mapContainer.setVisibility(View.VISIBLE);
                            mapItem.setVisibility(View.VISIBLE);
                        } else {
                            mapContainer.setVisibility(View.GONE);
                            mapItem.setVisibility(View.GONE);
                        }
                        // The camera and marker are still set even when the map has just been
                        // hidden.
                        mMapController.lookAt(point.lat, point.lng, 20.0);
                        mMapController.setInitialRange(10);
                        mMapController.setPoint(point);
                    }
                }

                @Override
                public void onLocationChanged(double lat, double lng, double alt, float acc) {
                }

                @Override
                public void callback(MapPoint point) {

                }

                @Override
                public void callback(List<MapPoint> points) {

                }

                @Override
                public void onLocationChanged(List<MapPoint> points) {
                }

            });
            mapItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mEvent) {
                        // Asks for confirmation before leaving the app. Cancel or a tap outside
                        // only dismisses the dialog.
                        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setTitle(R.string.tips).setMessage(R.string.map_app).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Builds a geo URI from the event's coordinates, e.g.
                                // geo:31.2,121.5, and hands it to whatever app handles ACTION_VIEW
                                // for it.
                                Uri uri = Uri.parse("geo:" + mEvent.getLat() + "," + mEvent.getLng());
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                mActivity.startActivity(it);
                                dialog.dismiss();
                            }
                        }).create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();

                    }
                }
            });
        }
    }

    @Override
    public void bindData(Event event) {
        // Stored first because the later steps and all the click handlers read mEvent rather than
        // the parameter.
        mEvent = event;
        List<String> pictures = new ArrayList<>();
        // This call is asynchronous, so the photo strip updates only when the reply arrives, not
        // within bindData.
        getcommentList(mEvent);

        if (!TextUtils.isEmpty(event.DeviceName)) {
            msgTitleView.setText(event.DeviceName);
            msgTitleView.setVisibility(View.VISIBLE);
        } else {
            msgTitleView.setVisibility(View.GONE);
        }
        eventAddress.setText(mEvent.Address);

        // Points holds tenths of a star. For example, 45 becomes 4.5f, getTwoDecimal formats it as
        // 4.50, and parsing gives 4.5 back for the rating bar.
        float oneDecimal = getTwoDecimal(event.Points.intValue() / 10.0F);

        ratingBar.setRating(oneDecimal);
        if (!TextUtils.isEmpty(event.Description)) {
            Util.setRichText(messageContentView, event.Description);
            messageContentView.setVisibility(View.VISIBLE);
        } else {
            messageContentView.setVisibility(View.GONE);
        }
        // When a cover exists, it becomes the pager's first page, passed through
        // TransferMgr.signUrl before loading.
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            pictures.add(TransferMgr.signUrl(event.CoverUrl));
        } else if (!TextUtils.isEmpty(event.CoverUrl) && (event.CoverUrl.endsWith(".vod") || event.CoverUrl.endsWith(".mp4"))) {
            pictures.add(TransferMgr.signUrl(event.CoverUrl));
        }
        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            if (comment.CommentType.intValue() == 48 && !TextUtils.isEmpty(comment.PageUrl)) {
                pictures.add(TransferMgr.signUrl(comment.PageUrl));
            }
        }
        // With no pictures, the whole container is hidden instead of showing an empty pager.
        if (pictures.size() > 0) {
            imageContainerView.setVisibility(View.VISIBLE);
            // The pager is sized to the shorter screen side, e.g. 1080 on a 1080 by 1920 screen.
            final TopForumViewPager topForumViewPager = new TopForumViewPager(mActivity, Math.min(SystemUtil.getScreenWidth(mActivity), SystemUtil.getScreenHeight(mActivity)));
            View view = topForumViewPager.getContentView();
            topForumViewPager.setData(pictures);
            // Clearing first keeps a rebound holder from stacking a new pager on top of the
            // previous one.
            imageContainerView.removeAllViews();
            imageContainerView.addView(view);
        } else {
            imageContainerView.setVisibility(View.GONE);
        }

        // The reply replaces mEvent with the followed event, here a fresh copy of the same event
        // (an Event follows its own ID); a null reply leaves mEvent as it is.
        EventProxy.getInstance().getEvent(event.getFollowingId(), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The reply is applied on the UI thread because it updates views.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != event) {
                            mEvent = event;
                            // The host photo is resized to a square of the icon's layout width and
                            // center-cropped. With no URL, the icon keeps its current image.
                            if (!TextUtils.isEmpty(event.HostPhotoUrl))
                                Picasso.with(mActivity).load(event.HostPhotoUrl).resize(eventIcon.getLayoutParams().width, eventIcon.getLayoutParams().width).centerCrop().into(eventIcon);
                            eventName.setText(event.DeviceName);
                        } else {
                            // A null reply shows a short notice and finishes the hosting activity.
                            Snackbar.make(msgTitleView, R.string.null_message, Snackbar.LENGTH_SHORT).show();
                            mActivity.finish();
                        }
                    }
                });
            }
        });
        // Listeners are reassigned on every bind, replacing the previous ones, so each button acts
        // on the current mEvent.
        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Chat> chatList = new ArrayList<>();
                // Requests the chat list for the configured vchatid. The callback reads its own
                // ret and chats fields once the reply arrives.
                long vchatid = AppConfiguration.get().vchatid;
                EventProxy.getInstance().command(Long.valueOf(vchatid), ":", null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        super.callback();
                        // Only a reply with ret 1 is handled, and only while the holder still has
                        // an activity.
                        if (ret == 1) {
                            if (mActivity == null) {
                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Collects type-26 chats whose trID extra equals the event ID,
                                    // a dash and the account ID. For example, event 12 of account
                                    // 7 matches trID 12-7.
                                    for (int i = 0; i < chats.size(); i++) {
                                        if (chats.get(i).Type == 26) {
                                            if (chats.get(i).hasExtraInfo("trID")) {
                                                if ((mEvent.ID + "-" + mEvent.getAccountId()).equals(chats.get(i).getExtraInfo("trID"))) {
                                                    chatList.add(chats.get(i));
                                                }
                                            }
                                        }
                                    }
                                    // The event's owner opens their own room through goActivity,
                                    // whatever chats came back.
                                    if (mEvent.getAccountId().longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                        TwilioRoomActivity.goActivity(mActivity, mEvent, 1);
                                    } else if (mEvent.getAccountId().longValue() != AppConfiguration.get().ACCOUNT_ID.longValue() && chatList.size() > 0) {
                                        // A non-owner joins the room of the first matching chat,
                                        // using that chat's trID.
                                        TwilioRoomActivity.go(mActivity, chatList.get(0), chatList.get(0).getExtraInfo("trID"));
                                    } else if (mEvent.getAccountId().longValue() != AppConfiguration.get().ACCOUNT_ID.longValue() && chatList.size() <= 0) {
                                        // A non-owner with no matching chat gets a try-later
                                        // dialog and stays on the screen.
                                        new android.app.AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                                                .setTitle(mActivity.getResources().getString(R.string.vroom_try_later))
                                                .setPositiveButton(mActivity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }

                                    chatList.clear();
                                }
                            });
                        }
                    }
                });
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL, used by diallPhone, only opens the dialer with the number filled
                // in. An empty phone shows a toast instead.
                if (!TextUtils.isEmpty(mEvent.Phone)) {
                    diallPhone(mEvent.Phone);
                } else {
                    Toast.makeText(mActivity, "The store didn't provide a phone", Toast.LENGTH_SHORT).show();
                }
            }
        });

        commnetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reply screen for this event ID in mode 2, with the other arguments
                // left null.
                ReplyEventActivity.goEvent(mActivity, null, null, null, mEvent.ID, 2);
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }

    /**
     * Builds the map marker from mEvent's position, name, content and item type, with a radius of
     * zero. Callers must ensure mEvent is set, as onInitComplete does.
     */
    private MapPoint getMapPoint() {
        MapPoint point = new MapPoint();
        point.id = mEvent.ID;
        point.lat = mEvent.getLat();
        point.lng = mEvent.getLng();
        point.radius = 0.0;
        point.title = mEvent.DeviceName;
        point.descripteion = mEvent.getContent();
        point.type = mEvent.getItemType();
        return point;
    }


    /**
     * Rounds the input to two decimals. The US symbols keep a dot as the separator so
     * Float.valueOf can parse the text in any locale. For example, 3.456 gives 3.46, and 0 formats
     * as .00 and parses to 0.0.
     */
    private float getTwoDecimal(float num) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
        return Float.valueOf(decimalFormat.format(num));
    }

    /**
     * Fetches the event's comments, passing 1 and 48 in the positions shown. The same type 48
     * picks the photo comments kept from the reply.
     */
    private void getcommentList(Event event) {
        CommentProxy.getInstance().getList(event.ID, null, Integer.valueOf(1), Integer.valueOf(48), null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // Only a reply with ret 1 is handled, and only while the holder still has an
                // activity to post to.
                if (ret == 1) {
                    if (mActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null list leaves mList and the strip unchanged.
                            if (null != comments) {
                                // mList is rebuilt from scratch so repeated replies do not pile up
                                // photos. Only type-48 comments written by the event's own account
                                // are kept.
                                mList.clear();
                                for (int i = 0; i < comments.size(); i++) {
                                    if (comments.get(i).AccountID.longValue() == mEvent.AccountID.longValue() && comments.get(i).CommentType.intValue() == 48)
                                        mList.add(comments.get(i));
                                }
                                // For the owner, an empty Comment is appended last. It has no
                                // PageUrl, which is how the adapter and the click listener
                                // recognize the add-photo slot.
                                if (mEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                    mList.add(new Comment());
                                }
                                // Notifying after the rebuild makes the strip redraw from the new
                                // mList contents.
                                photoAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    public void diallPhone(String phone) {
        // ACTION_DIAL opens the dialer prefilled with the tel: URI, leaving the call to the user.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        mActivity.startActivity(intent);
    }

    /**
     * This is an inner class so convert can read mList and mEvent to recognize the add-photo slot.
     */
    public class ImageAdapter extends BaseRcvAdapter<Comment> {
        public ImageAdapter(Context context, List<Comment> list) {
            super(context, R.layout.item_backroll_image, list);
        }

        @Override
        public void convert(com.garmeren.android.baseadapter.BaseViewHolder holder, final int postion, Comment item) {
            ImageView maskImg = (ImageView) holder.getView(R.id.imageview_roll);
            // The placeholder test mirrors the click listener: last cell, empty PageUrl, and the
            // viewer owns the event.
            if (mList.size() - 1 == postion && TextUtils.isEmpty(item.PageUrl) && mEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                maskImg.setImageResource(R.mipmap.bg_photo_vote);
            } else {
                // Photo URLs load here as stored, whereas the pager passes its URLs through
                // TransferMgr.signUrl.
                if (!TextUtils.isEmpty(item.PageUrl))
                    Picasso.with(context).load(item.PageUrl).into(maskImg);
            }
        }
    }
}
