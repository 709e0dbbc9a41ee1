/*
 * Binds a Chat photo poll into a card. It picks one of four image layouts from SubType: one image,
 * two side by side, two half tiles above one wide tile, or a 2x2 grid. Each image URL comes from
 * the chat's extra info and is loaded with Picasso at a size derived from the screen, and the
 * poster's name is filled in by an async profile lookup. For SubTypes 2 to 4, and for SubType 1
 * when extra key 1 exists, isAnswer fetches comments. When the current account has a type-50
 * comment, its parsed Message goes into selectLocation and clickFlag, which setImageCover reads to
 * write vote percentages onto overlay TextViews and mark tiles. Every network callback posts back
 * to the UI thread through mActivity before touching views, so bindData relies on mActivity
 * already being set.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.cupid.util.DataUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance per item view. The mutable fields below persist between bindData calls, so values
 * such as clickFlag, selectLocation or a view's visibility stay until something overwrites them.
 */
public class ItemPhotoViewHolder extends BaseViewHolder<Chat> {
    private Activity mContext;
    private FontTextView userNameTv, questionTv, descriptionTv, descriptionTv1;
    private LinearLayout photoStyle1, photoStyle3, photoStyle4;
    private RelativeLayout photoStyle2;
    private RoundedImageView imageView1Style1;
    private RoundedImageView imageView1Style2, imageView2Style2;
    private RoundedImageView imageView1Style3, imageView2Style3, imageView3Style3;
    private RoundedImageView imageView1Style4, imageView2Style4, imageView3Style4, imageView4Style4;
    private RoundedImageView likeBtn, chatBtn, saveBtn, shareBtn;
    /**
     * Overlay labels for the percentages: 1 and 2 belong to SubType 2, 3 to 5 to SubType 3, and 6
     * to 9 to SubType 4. bindData sizes each one to the tile it covers.
     */
    private TextView imagePrecentTv1, imagePrecentTv2, imagePrecentTv3,
            imagePrecentTv4, imagePrecentTv5, imagePrecentTv6,
            imagePrecentTv7, imagePrecentTv8, imagePrecentTv9;
    private CardView cardView;


    /**
     * Looks up every child view once. The casts assume the layout declares these view types, and
     * an id absent from the layout leaves its field null.
     */
    public ItemPhotoViewHolder(View itemView) {
        super(itemView);
        userNameTv = (FontTextView) itemView.findViewById(R.id.username_text_photo_poll);
        questionTv = (FontTextView) itemView.findViewById(R.id.question_text_photo_poll);
        descriptionTv = (FontTextView) itemView.findViewById(R.id.description_text_photo_poll);
        descriptionTv1 = (FontTextView) itemView.findViewById(R.id.description_tv);
        photoStyle1 = (LinearLayout) itemView.findViewById(R.id.photo_style1);
        photoStyle2 = (RelativeLayout) itemView.findViewById(R.id.photo_style2);
        photoStyle3 = (LinearLayout) itemView.findViewById(R.id.photo_style3);
        photoStyle4 = (LinearLayout) itemView.findViewById(R.id.photo_style4);
        imageView1Style1 = itemView.findViewById(R.id.imageView1_photo_style1);
        imageView1Style2 = itemView.findViewById(R.id.image1_photo_style2);
        imageView2Style2 = itemView.findViewById(R.id.image2_photo_style2);
        imageView1Style3 = itemView.findViewById(R.id.image1_photo_style3);
        imageView2Style3 = itemView.findViewById(R.id.image2_photo_style3);
        imageView3Style3 = itemView.findViewById(R.id.image3_photo_style3);
        imageView1Style4 = itemView.findViewById(R.id.image1_photo_style4);
        imageView2Style4 = itemView.findViewById(R.id.image2_photo_style4);
        imageView3Style4 = itemView.findViewById(R.id.image3_photo_style4);
        imageView4Style4 = itemView.findViewById(R.id.image4_photo_style4);
        imagePrecentTv1 = itemView.findViewById(R.id.precentTv1);
        imagePrecentTv2 = itemView.findViewById(R.id.precentTv2);
        imagePrecentTv3 = itemView.findViewById(R.id.precentTv3);
        imagePrecentTv4 = itemView.findViewById(R.id.precentTv4);
        imagePrecentTv5 = itemView.findViewById(R.id.precentTv5);
        imagePrecentTv6 = itemView.findViewById(R.id.precentTv6);
        imagePrecentTv7 = itemView.findViewById(R.id.precentTv7);
        imagePrecentTv8 = itemView.findViewById(R.id.precentTv8);
        imagePrecentTv9 = itemView.findViewById(R.id.precentTv9);

        likeBtn = (RoundedImageView) itemView.findViewById(R.id.iv_like_photo_style1);
        chatBtn = (RoundedImageView) itemView.findViewById(R.id.iv_chat_photo_style1);
        saveBtn = (RoundedImageView) itemView.findViewById(R.id.iv_save_photo_style1);
        shareBtn = (RoundedImageView) itemView.findViewById(R.id.iv_share_photo_style1);
    }
    /**
     * Target sizes in pixels for the images and the SubType 1 description box, recomputed at the
     * start of each bindData.
     */
    private int screenHeight;
    private int screenWidth;
    private int descriptionWidth;
    private int descriptionHight;

    /**
     * Written by the isAnswer callback on the UI thread and read by setImageCover. clickFlag turns
     * true once the current account's pick is found, and selectLocation holds that pick as a
     * 1-based tile position.
     */
    private boolean clickFlag = false;
    private int selectLocation = 0;
    private int percentWidth5 = 0;
    private int percentWidth6 = 0;
    private double percent1 = 0;
    private double percent2 = 0;
    private double percent3 = 0;
    private double percent4 = 0;
    private double percent5 = 0;
    private double percent6 = 0;

    private Chat mChat;

    private String transinfo = "";
    private List<Bitmap> imageLists = new ArrayList<>();

    @Override
    public void bindData(final Chat chat) {
        // Keeps the chat and the activity for the async callbacks and for Picasso; mActivity comes
        // from the base class.
        mChat = chat;
        mContext = mActivity;
        if (DataUtils.isPad(mActivity)) {
            // On a pad the image height is taken from the screen height, so the area follows the
            // screen's shape. The description box is inset a further 38 dp in width and 50 dp in
            // height beyond the image area.
            screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 82);
            screenHeight = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 350);
            descriptionWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight =  SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 400);
        } else {
            screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 82);
            // On phones both dimensions come from the screen width, so the image area is square.
            // Example: if dip2px(82) gives 246 px on a 1080 px wide screen, screenWidth and
            // screenHeight are both 834, and a SubType 4 tile is resized to 417x417.
            screenHeight = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 82);
            descriptionWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight =  SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
        }

        // Fetches the poster's profile asynchronously and writes event.DeviceName into the name
        // field.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The profile callback is not assumed to run on the UI thread, so the text update
                // is posted to it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userNameTv.setText(event.DeviceName);
                    }
                });
            }
        });
         questionTv.setText(mChat.Title);

        // Only chats other than SubType 1 use descriptionTv; SubType 1 shows its message in
        // descriptionTv1 instead.
        if (!TextUtils.isEmpty(mChat.Message) && mChat.SubType != 1){
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(mChat.Message);
        }

        if (mChat.SubType == 1) {
            descriptionTv1.setVisibility(View.VISIBLE);
            // String concatenation turns a null Message into the text "null".
            descriptionTv1.setText(""+mChat.Message);
            // For SubType 1 the frame and the comment lookup happen only when extra key 1 exists.
            // Its value may still be empty, in which case the frame is shown without loading an
            // image.
            if (mChat.hasExtraInfo("1")){
                photoStyle1.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                    if (!TextUtils.isEmpty(mChat.Message)) {
                        // The description box gets its own size only when there is both an image
                        // URL and a message; the existing params object is changed in place.
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) descriptionTv1.getLayoutParams();
                        p.width = descriptionWidth;
                        p.height = descriptionHight;
                    }
                    // centerCrop after resize fills the exact target box and crops whatever
                    // overflows, so the tile has the computed size whatever the source aspect.
                    Picasso.with(mContext).load(mChat.getExtraInfo("1")).resize(screenWidth, screenHeight).centerCrop().into(imageView1Style1);
                }
                isAnswer(mChat);
            }

        } else if (mChat.SubType == 2) {
            photoStyle2.setVisibility(View.VISIBLE);
            // isAnswer only starts an async lookup. The overlays are sized right after it returns,
            // and the percentages are written later when its callback runs.
            isAnswer(mChat);
            // The two overlays each cover one half of the side-by-side pair: half the width and
            // the full height.
            RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) imagePrecentTv1.getLayoutParams();
            p1.width = screenWidth/2;
            p1.height = screenHeight;
            RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) imagePrecentTv2.getLayoutParams();
            p2.width = screenWidth/2;
            p2.height = screenHeight;

            // Each image loads only when its URL is non-empty; an empty slot keeps whatever
            // drawable the view already has.
            if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("1")).resize(screenWidth/2, screenHeight).centerCrop().into(imageView1Style2);
            }
            if (!TextUtils.isEmpty(mChat.getExtraInfo("2"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("2")).resize(screenWidth/2, screenHeight).centerCrop().into(imageView2Style2);
            }

        } else if (mChat.SubType == 3) {
            photoStyle3.setVisibility(View.VISIBLE);
            isAnswer(mChat);
            // Overlays 3 and 4 share the top half, and overlay 5 spans the full width for the wide
            // third image, matching the resize sizes used below.
            RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) imagePrecentTv3.getLayoutParams();
            p3.width = screenWidth/2;
            p3.height = screenHeight/2;
            RelativeLayout.LayoutParams p4 = (RelativeLayout.LayoutParams) imagePrecentTv4.getLayoutParams();
            p4.width = screenWidth/2;
            p4.height = screenHeight/2;
            RelativeLayout.LayoutParams p5 = (RelativeLayout.LayoutParams) imagePrecentTv5.getLayoutParams();
            p5.width = screenWidth;
            p5.height = screenHeight/2;

            if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))){
                Picasso.with(mContext).load(mChat.getExtraInfo("1")).resize(screenWidth/2, screenHeight/2).centerCrop().into(imageView1Style3);
            }
            if (!TextUtils.isEmpty(mChat.getExtraInfo("2"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("2")).resize(screenWidth/2, screenHeight/2).centerCrop().into(imageView2Style3);
            }
            if (!TextUtils.isEmpty(mChat.getExtraInfo("3"))) {
                Picasso.with(mContext).load(mChat.getExtraInfo("3")).resize(screenWidth, screenHeight/2).centerCrop().into(imageView3Style3);
            }
        } else if (mChat.SubType == 4) {
            photoStyle4.setVisibility(View.VISIBLE);
            isAnswer(mChat);
            // Four equal quarter tiles, each screenWidth/2 by screenHeight/2. Integer division
            // drops an odd pixel, so 835 gives 417.
            RelativeLayout.LayoutParams p6 = (RelativeLayout.LayoutParams) imagePrecentTv6.getLayoutParams();
            p6.width = screenWidth/2;
            p6.height = screenHeight/2;
            RelativeLayout.LayoutParams p7 = (RelativeLayout.LayoutParams) imagePrecentTv7.getLayoutParams();
            p7.width = screenWidth/2;
            p7.height = screenHeight/2;
            RelativeLayout.LayoutParams p8 = (RelativeLayout.LayoutParams) imagePrecentTv8.getLayoutParams();
            p8.width = screenWidth/2;
            p8.height = screenHeight/2;
            RelativeLayout.LayoutParams p9 = (RelativeLayout.LayoutParams) imagePrecentTv9.getLayoutParams();
            p9.width = screenWidth/2;
            p9.height = screenHeight/2;

            if(!TextUtils.isEmpty(mChat.getExtraInfo("1"))){
                Picasso.with(mContext).load(mChat.getExtraInfo("1")).resize(screenWidth/2, screenHeight/2).centerCrop().into(imageView1Style4);
            }
            if(!TextUtils.isEmpty(mChat.getExtraInfo("2"))){
                Picasso.with(mContext).load(mChat.getExtraInfo("2")).resize(screenWidth/2, screenHeight/2).centerCrop().into(imageView2Style4);
            }
            if(!TextUtils.isEmpty(mChat.getExtraInfo("3"))){
                Picasso.with(mContext).load(mChat.getExtraInfo("3")).resize(screenWidth/2, screenHeight/2).centerCrop().into(imageView3Style4);
            }
            if(!TextUtils.isEmpty(mChat.getExtraInfo("4"))){
                Picasso.with(mContext).load(mChat.getExtraInfo("4")).resize(screenWidth/2, screenHeight/2).centerCrop().into(imageView4Style4);
            }
        }

    }


    @Override
    public void setTileWidth(int tileWidth) {

    }


    /**
     * Turns the four counters into shares of their sum and writes them onto the overlays of the
     * current SubType, then marks tiles from PhotoID and the current account's pick. The counters
     * map to tiles in this order: VoteNumber to tile 1, ShareCount to tile 2, LiveCount to tile 3
     * and TimeCount to tile 4. A zero sum leaves every overlay untouched.
     */
    private void setImageCover(Chat chat){
        if ((chat.VoteNumber + chat.LiveCount+chat.ShareCount+chat.TimeCount) != 0){
            // Example: VoteNumber 3, ShareCount 0, LiveCount 1 and TimeCount 0 give a sum of 4, so
            // percent1 is 0.75 and percent3 is 0.25. Multiplying by 1.0 forces double division;
            // plain int division would make 3/4 equal 0.
            percent1 = (chat.VoteNumber) * 1.0 / (chat.VoteNumber + chat.LiveCount+chat.ShareCount+chat.TimeCount);
            percent2 = (chat.ShareCount) * 1.0/ (chat.VoteNumber + chat.LiveCount+chat.ShareCount+chat.TimeCount);
            percent3 = (chat.LiveCount) * 1.0/ (chat.VoteNumber + chat.LiveCount+chat.ShareCount+chat.TimeCount);
            percent4 = (chat.TimeCount) * 1.0/ (chat.VoteNumber + chat.LiveCount+chat.ShareCount+chat.TimeCount);
            // The pattern #.0 keeps one decimal and drops a leading zero: 75.0 prints as 75.0 and
            // 0.4 as .4. An exact zero would print as .0, which is why zero is mapped to 0%
            // separately.
            DecimalFormat df = new DecimalFormat("#.0");

            if (chat.SubType == 2){
                imagePrecentTv1.setText(percent1 != 0.00 ? df.format(percent1*100) + "%" : "0%");
                imagePrecentTv2.setText(percent2 != 0.00 ? df.format(percent2*100) + "%" : "0%");
                // Overlays get a plain color first, so the marking below replaces the background
                // only on the chosen tiles.
                imagePrecentTv1.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv2.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
            }
            else if (chat.SubType == 3){
                imagePrecentTv3.setText(percent1 != 0.00 ? df.format(percent1*100) + "%" : "0%");
                imagePrecentTv4.setText(percent2 != 0.00 ? df.format(percent2*100) + "%" : "0%");
                imagePrecentTv5.setText(percent3 != 0.00 ? df.format(percent3*100) + "%" : "0%");
                imagePrecentTv3.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv4.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv5.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
            }
            else if (chat.SubType == 4){
                imagePrecentTv6.setText(percent1 != 0.00 ? df.format(percent1*100) + "%" : "0%");
                imagePrecentTv7.setText(percent2 != 0.00 ? df.format(percent2*100) + "%" : "0%");
                imagePrecentTv8.setText(percent3 != 0.00 ? df.format(percent3*100) + "%" : "0%");
                imagePrecentTv9.setText(percent4 != 0.00 ? df.format(percent4*100) + "%" : "0%");
                imagePrecentTv6.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv7.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv8.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv9.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
            }

            // Marking needs both a positive PhotoID and a pick found by isAnswer. PhotoID is
            // boxed, so == against the int selectLocation compares numeric values after unboxing.
            if (chat.PhotoID > 0 && clickFlag){
                // When the pick equals PhotoID, only that tile gets a bg_sure drawable. The
                // _vertical variants go on the tall SubType 2 overlays and _across on the wide
                // SubType 3 overlay 5.
                if (chat.PhotoID == selectLocation) {
                    switch (chat.PhotoID.intValue()){
                        case 1:
                            if (chat.SubType == 2){
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3){
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4){
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if (chat.SubType == 2){
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3){
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4){
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if (chat.SubType == 3){
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (chat.SubType == 4){
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            // Position 4 exists only in the 2x2 layout, so overlay 9 is set
                            // without checking SubType.
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }
                } else {
                    switch (chat.PhotoID.intValue()){
                        case 1:
                            if (chat.SubType == 2){
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3){
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4){
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if (chat.SubType == 2){
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3){
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            } else if (chat.SubType == 4){
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if (chat.SubType == 3){
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (chat.SubType == 4){
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }

                    // A pick outside 1 to 4, or position 3 under SubType 2, matches no case and
                    // marks nothing.
                    switch (selectLocation){
                        case 1:
                            if (chat.SubType == 2){
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (chat.SubType == 3){
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_error_photo);
                            }  else if (chat.SubType == 4){
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 2:
                            if (chat.SubType == 2){
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (chat.SubType == 3){
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_error_photo);
                            }  else if (chat.SubType == 4){
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 3:
                            if (chat.SubType == 3){
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_error_photo_across);
                            } else if (chat.SubType == 4){
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 4:
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks CommentProxy for the chat's comments and passes a flag that is true when chat.AccountID
     * equals the configured ACCOUNT_ID. It then looks for the current account's pick among the
     * comments; on a match it records the pick and, for SubTypes other than 1, redraws the
     * overlays.
     */
    private void isAnswer(final Chat chat){
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, chat.AccountID == AppConfiguration.get().ACCOUNT_ID.intValue(), null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // Processing continues only when ret is 1 and at least one comment came back;
                // otherwise selectLocation and clickFlag keep their previous values.
                if (ret == 1){
                    if (comments.size() > 0){
                        // The views and the shared pick fields are touched only inside this
                        // runnable, on the UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // the current user's comment of type 50 holds the position they picked
                                for (int i = 0; i < comments.size(); i++ ){
                                    // The comment's AccountID is compared by absolute value, so a
                                    // negated id matches the same account. Only the first matching
                                    // comment counts.
                                    if ((Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID.longValue()) && comments.get(i).CommentType == 50 ){
                                        // Message must be a decimal int; anything else makes
                                        // Integer.parseInt throw NumberFormatException inside the
                                        // runnable.
                                        selectLocation = Integer.parseInt(comments.get(i).Message);
                                        clickFlag = true;
                                        // SubType 1 has no overlays, so its pick is recorded but
                                        // nothing is redrawn.
                                        if (chat.SubType != 1){
                                            setImageCover(chat);
                                        }
                                        break;
                                    }
                                }
                            }
                        });

                    }
                }
            }
        });
    }

}
