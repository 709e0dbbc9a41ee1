/*
 * Renders the general chat row with an optional title, address, message and image, each hidden
 * when empty. The image source comes from FileUrl: an http or https URL is signed through
 * TransferMgr, and a numeric value is loaded as a stored StreamEntry whose path is used. The same
 * lookup runs again when the image is clicked, which opens ContainerActivity. Clicks on the text
 * reach executeClick, where two clicks within 500 ms show the message full screen. The go button
 * and the Detail action are shown under opposite conditions.
 */
package com.garmeren.android.view.room;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FullChatViewHolder extends BaseChatViewHolder {

    public TextView titleView;
    public ImageView imageView;
    public TextView addressView;
    public TextView messageView;

    public FullChatViewHolder(View itemView, boolean isRightParent) {
        super(itemView, isRightParent);
        titleView = (TextView) itemView.findViewById(R.id.chat_title_view);
        imageView = (ImageView) itemView.findViewById(R.id.chat_image_view);
        messageView = (TextView) itemView.findViewById(R.id.chat_message_view);
        addressView = (TextView) itemView.findViewById(R.id.chat_address_view);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        // The go button shows only for state 0 with a positive ID; in every other case
        // getExtraAction offers Detail instead.
        if (chat.state == 0&&chat.ID>0) {
            goItemBtn.setVisibility(View.VISIBLE);
        } else {
            goItemBtn.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.Title)) {
            titleView.setText(chat.Title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.Address)) {
            addressView.setText(chat.Address);
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.Message)) {
            messageView.setText(chat.Message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            // a numeric FileUrl refers to a locally stored stream entry
            String url = chat.FileUrl;
            // A value that is neither http(s) nor a number is handed to Picasso as it stands.
            if(!chat.FileUrl.startsWith("http://") && !chat.FileUrl.startsWith("https://")){
                if(Util.validateNumber(chat.FileUrl)){
                    StreamEntry fileStream =  StreamEntry.load(StreamEntry.class,Long.parseLong(chat.FileUrl));
                    url = fileStream != null ? fileStream.path : null;
                }
            }else {
                url = TransferMgr.signUrl(chat.FileUrl);
            }

            // Requests a square of category_tile_width per side; on success the view's layout size
            // is switched to wrap content so it fits the loaded image, and on error the view is
            // left as it was.
            Picasso.with(imageView.getContext()).load(url)
                    .resize(imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width),
                            imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width)).into(
                    imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageView.getLayoutParams().width  = ViewGroup.LayoutParams.WRAP_CONTENT ;
                            imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT ;
                        }

                        @Override
                        public void onError() {

                        }
                    }
            );
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void configClick() {
        // The URL is resolved at click time from the chat currently bound, and a stream entry that
        // cannot be found makes the click do nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(chat.FileUrl)) {
                    String url = chat.FileUrl;
                    if(!chat.FileUrl.startsWith("http://") && !chat.FileUrl.startsWith("https://")){
                        if(Util.validateNumber(chat.FileUrl)){
                            StreamEntry fileStream =  StreamEntry.load(StreamEntry.class,Long.parseLong(chat.FileUrl));
                            if (fileStream == null) {
                                return;
                            }
                            url = fileStream.path;
                        }
                    }else {
                        url = TransferMgr.signUrl(chat.FileUrl);
                    }

                    ContainerActivity.go(imageView.getContext(), 4, url);
                }
            }
        });
        titleView.setOnClickListener(itemClickListener);
        addressView.setOnClickListener(itemClickListener);
        messageView.setOnClickListener(itemClickListener);

        imageView.setOnLongClickListener(this);
        titleView.setOnLongClickListener(this);
        addressView.setOnLongClickListener(this);
        messageView.setOnLongClickListener(this);
    }

    /**
     * Time of the last counted click; it belongs to the holder, so it carries over when the holder
     * is rebound to another chat.
     */
    long prevClick = 0L;
    @Override
    protected void executeClick() {
        // a second click within 500 ms shows the message full screen
        long now = System.currentTimeMillis();
        // prevClick is not updated on this path: clicks at 1000 and 1300 differ by 300 and go full
        // screen, and a third at 1400 still counts against 1000.
        if (now - prevClick < 500) {
            showTextFullScreen(chat.Message);
            return;
        }
        prevClick = now;
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> retValue = NameValue.list();
        // This is the opposite of the go button condition in bindData, so a row offers either the
        // go button or Detail, never both.
        if (chat.state != 0||chat.ID<=0) {
            retValue.add(new NameValue(itemView.getContext().getString(R.string.detail), ACTION_DETAIL));
        }
        return retValue;
    }
}
