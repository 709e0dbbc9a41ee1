/*
 * Shows the header of a file entry. bindData reads a title, message, address and a "sender sent in
 * time" tip from a Photo or a Chat, and shows each text view only when its value is non-empty.
 * Tapping the fixed file icon downloads the bound Chat's file under the current account ID. The
 * entry field links the two, so a tap acts on whatever was bound last.
 */
package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Photo;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemFileHeadViewHolder extends BaseViewHolder<Entry> {
    public Entry entry;
    public TextView tipView;
    public TextView titleView;
    public TextView messageView;
    public TextView addressView;
    public ImageView imageView;

    public ItemFileHeadViewHolder(final View itemView) {
        super(itemView);
        tipView = (TextView) itemView.findViewById(R.id.item_tip_view);
        titleView = (TextView) itemView.findViewById(R.id.item_title_view);
        messageView = (TextView) itemView.findViewById(R.id.item_message_view);
        addressView = (TextView) itemView.findViewById(R.id.item_address_view);
        imageView = (ImageView) itemView.findViewById(R.id.item_image_view);

        // The icon is set to a 70 by 70 dp square, converted to pixels, before any binding, and
        // its drawable does not change per entry.
        imageView.getLayoutParams().width = Util.dip2px(imageView.getContext(), 70);
        imageView.getLayoutParams().height = Util.dip2px(imageView.getContext(), 70);
        imageView.setImageResource(R.mipmap.file);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo entries fall through here, so only a Chat starts a download. Before
                // bindData runs, entry is null, so instanceof is false and the tap does nothing.
                if (entry instanceof Chat) {
                    Chat chat = (Chat) entry;
                    SystemUtil.downloadFile(itemView.getContext(), String.valueOf(AppConfiguration.get().ACCOUNT_ID), chat.Title, chat.FileUrl);
                }
            }
        });
    }

    @Override
    public void bindData(Entry item) {
        this.entry = item;
        // All four values start as null, so an entry type with no matching branch leaves title,
        // address and tip empty and their views hidden.
        String title = null, message = null, address = null, tip = null;
        if (item instanceof Photo) {
            Photo chat = (Photo) item;
            title = chat.Title;
            // A Photo supplies Description as the message, while a Chat supplies Message. Both
            // build the tip from the account name, the localized "sent in" string and TakenTime in
            // 12-hour relative form.
            message = chat.Description;
            address = chat.Address;
            tip = chat.getAccountName() + " " + tipView.getResources().getString(R.string.sent_in) + " " +
                    DateUtil.getDateTimeAgo12(tipView.getContext(), chat.TakenTime);
        } else if (item instanceof Chat) {
            Chat chat = (Chat) item;
            title = chat.Title;
            message = chat.Message;
            address = chat.Address;
            tip = chat.getAccountName() + " " + tipView.getResources().getString(R.string.sent_in) + " " +
                    DateUtil.getDateTimeAgo12(tipView.getContext(), chat.TakenTime);
        } else {
            // For any other Entry subtype the message shows the class's full name, so the row
            // still has one visible line.
            message = item.getClass().getName();
        }

        // TextUtils.isEmpty treats null and "" alike. Empty values hide their view with GONE, so a
        // recycled row never shows text left over from a previous bind.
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
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }
}
