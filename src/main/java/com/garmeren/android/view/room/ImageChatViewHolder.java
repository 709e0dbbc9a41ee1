/*
 * Renders an image chat message and opens it full size on tap. bindData lets the base class bind
 * the shared parts, switches goItemBtn by chat state and, when FileUrl is set, loads the picture
 * through Picasso. executeClick resolves the same FileUrl for the viewer. In both places FileUrl
 * has three forms: an http or https URL that TransferMgr signs, a number naming a stored
 * StreamEntry, or a local file path.
 */
package com.garmeren.android.view.room;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class ImageChatViewHolder extends BaseChatViewHolder {
    public ImageView imageView;

    public ImageChatViewHolder(View tile, boolean myTile) {
        super(tile, myTile);

        imageView = (ImageView)tile.findViewById(R.id.image_content_view);

    }

    @Override
    public void bindData(final Chat chat) {
        super.bindData(chat);

        // goItemBtn shows only for state 0, and getExtraAction adds detail only for other states,
        // so exactly one of the two is offered.
        if(chat.state == 0){
            goItemBtn.setVisibility(View.VISIBLE);
        }else {
            goItemBtn.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chat.FileUrl)){
            loadImage();
        }

    }

    private void loadImage(){
        RequestCreator creator;
        Picasso picasso = Picasso.with(imageView.getContext());
        if (!chat.FileUrl.startsWith("http://")&&!chat.FileUrl.startsWith("https://")){
            // A FileUrl that Util.validateNumber accepts, for example "42", is parsed as a
            // StreamEntry id. If no row exists, the photolib_white placeholder is shown instead of
            // a file.
            if (Util.validateNumber(chat.FileUrl)){
                StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(chat.FileUrl));
                creator = entry == null ? picasso.load(R.mipmap.photolib_white) : picasso.load(new File(entry.path));
            }else {
                // Any other value without an http or https prefix is read as a local file path.
                creator = picasso.load(new File(chat.FileUrl));
            }
        }else {
            String imageUrl = TransferMgr.signUrl(chat.FileUrl);
            CLog.i("ImageUrl", imageUrl);
            creator = picasso.load(imageUrl);
        }
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                // Once loaded, the view wraps its width and gets a fixed height of 180 dp,
                // converted to pixels by Util.dip2px.
                imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView.getLayoutParams().height = Util.dip2px(itemView.getContext(), 180);
            }

            @Override
            public void onError() {

            }
        };
        // Only names ending in jpg keep the view's existing scale type; every other image is set
        // to CENTER_INSIDE before loading.
        if (chat.FileUrl.toLowerCase().endsWith("jpg")) {
            creator.into(imageView,callback);
        }else{
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            creator.into(imageView,callback);
        }
    }

    @Override
    protected void configClick() {
        imageView.setOnClickListener(itemClickListener);
    }

    @Override
    protected void executeClick() {
        if (!TextUtils.isEmpty(chat.FileUrl)){
            String imageUrl;
            if (!chat.FileUrl.startsWith("http://")&&!chat.FileUrl.startsWith("https://")){
                // Unlike loadImage, a StreamEntry id with no row ends the click without opening
                // anything, because there is no path to show.
                if (Util.validateNumber(chat.FileUrl)){
                    StreamEntry entry = StreamEntry.load(StreamEntry.class, Long.parseLong(chat.FileUrl));
                    if (entry == null) {
                        return;
                    }
                    imageUrl = entry.path;
                }else {
                    imageUrl = chat.FileUrl;
                }
            }else {
                imageUrl = TransferMgr.signUrl(chat.FileUrl);
            }
            ContainerActivity.go(imageView.getContext(), 4, imageUrl);
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> actionList = NameValue.list();
        if (chat.state != 0){
            actionList.add(new NameValue(itemView.getContext().getString(R.string.detail), ACTION_DETAIL));
        }

        return actionList;
    }
}
