/*
 * Shows the full header of a Chat. Title, message, address and a sender tip are each shown only
 * when non-empty. The image area shows the chat's file (a remote URL, a local path, or a stored
 * StreamEntry id), a composed zodiac bitmap for type 81, or nothing. Tapping the image opens
 * PageUrl in BrowserActivity for web entries and for file entries ending in txt; otherwise it
 * opens the signed FileUrl in ContainerActivity. bindData stores the chat that the click listener
 * reads.
 */
package com.garmeren.android.view.item;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ItemFullHeadViewHolder extends BaseViewHolder<Entry> {
    public Chat chat;
    public TextView tipView;
    public TextView titleView;
    public TextView messageView;
    public TextView addressView;
    public ImageView imageView;

    public ItemFullHeadViewHolder(View itemView) {
        super(itemView);
        tipView = (TextView) itemView.findViewById(R.id.item_tip_view);
        titleView = (TextView) itemView.findViewById(R.id.item_title_view);
        messageView = (TextView) itemView.findViewById(R.id.item_message_view);
        addressView = (TextView) itemView.findViewById(R.id.item_address_view);
        imageView = (ImageView) itemView.findViewById(R.id.item_image_view);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: a web page wins over a text file, and both win over the
                // file image. With no PageUrl and no FileUrl, the tap does nothing.
                if (!TextUtils.isEmpty(chat.PageUrl) && chat.hasExtraInfo("web")) {
                    BrowserActivity.goActivity(mActivity, chat.getTitle(), TransferMgr.signUrl(chat.PageUrl));
                }else if(!TextUtils.isEmpty(chat.PageUrl)&&chat.hasExtraInfo("file")&&chat.PageUrl.endsWith("txt")){
                    BrowserActivity.goActivity(mActivity, chat.getTitle(),TransferMgr.signUrl(chat.PageUrl));
                }else if(!TextUtils.isEmpty(chat.FileUrl)){
                    ContainerActivity.go(imageView.getContext(), 4, TransferMgr.signUrl(chat.FileUrl));
                }
            }
        });
    }

    @Override
    public void bindData(Entry item) {
        // Precondition: item must be a Chat, or this cast throws ClassCastException.
        Chat chat = (Chat) item;
        this.chat = chat;
        String title = chat.Title, message = chat.Message, fileUrl = chat.FileUrl,address = chat.Address,
                tip = chat.getAccountName() + " " + tipView.getResources().getString(R.string.sent_in) + " " +
                        DateUtil.getDateTimeAgo12(tipView.getContext(), chat.TakenTime);
        // For a type 81 chat created less than seven times TIME_ONE_DAY ago, a marker string is
        // appended to the title. For older ones, "" is appended.
        if (chat.Type == 81) {
            title += System.currentTimeMillis() - chat.CreateTime < Constant.TIME_ONE_DAY * 7 ? "\ud83c\udf80" : "";
        }
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(address)) {
            addressView.setText(address);
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(tip)) {
            tipView.setText(tip);
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(fileUrl)) {
            Picasso picasso = Picasso.with(imageView.getContext());
            RequestCreator requestCreator;
            // Only http and https URLs are signed and fetched remotely; anything else is treated
            // as a local source.
            if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
                requestCreator = picasso.load(TransferMgr.signUrl(fileUrl));
            } else {
                // a numeric value is the id of a locally stored StreamEntry
                if (Util.validateNumber(fileUrl)) {
                    long id = Long.parseLong(fileUrl);
                    StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, id);
                    // If no StreamEntry is found, the placeholder drawable is loaded and fileUrl
                    // is cleared, so the size parsing below receives null instead of the id.
                    requestCreator = streamEntry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(streamEntry.path));
                    fileUrl = streamEntry == null ? null : streamEntry.path;
                } else {
                    requestCreator = picasso.load(new File(fileUrl));
                }
            }
            // The same placeholder is shown whenever any of these loads fails.
            requestCreator.error(R.mipmap.photolib_white);
            // Without an activity, the width cap falls back to 300 dp in pixels. The parsed size
            // bounds the resize, and onlyScaleDown leaves images that are already smaller at their
            // own size.
            int widthLimit = mActivity != null ? SystemUtil.getScreenWidth(mActivity) : Util.dip2px(imageView.getContext(), 300);
            int[] resolution = Util.parseImageUrlSize(fileUrl, widthLimit);
            requestCreator.resize(resolution[0], resolution[1]);
            requestCreator.onlyScaleDown();
            requestCreator.into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // On success the view wraps its content (-2 is WRAP_CONTENT). On failure it
                    // takes the fixed category tile dimensions, so the placeholder fills a known
                    // box.
                    imageView.getLayoutParams().width = -2;
                    imageView.getLayoutParams().height = -2;
                }

                @Override
                public void onError() {
                    imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
                    imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
                }
            });
            imageView.setVisibility(View.VISIBLE);
        } else if (chat.Type == 81) {
            // With no file, a type 81 chat draws a composed bitmap from SubType, whether Radius is
            // zero, and the "gene" and "xgene" extras, shown at wrap-content size.
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, chat.SubType, chat.Radius == 0, chat.getExtraInfo("gene"), chat.getExtraInfo("xgene"), true);
            imageView.setImageBitmap(bitmap);
            imageView.getLayoutParams().width = -2;
            imageView.getLayoutParams().height = -2;
            imageView.setVisibility(View.VISIBLE);
        } else {
            // Hiding the image here stops a recycled row from showing the previous chat's picture.
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {
    }
}
