/*
 * Shows a location chat message as a static map image with its address, and opens the location on
 * a map screen on tap. bindData fills both views. configClick sends taps and long presses on
 * either view to the shared handlers. executeClick passes the chat's Lat and Log to
 * MapShowActivity.
 */
package com.garmeren.android.view.room;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.MapShowActivity;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MapChatViewHolder extends BaseChatViewHolder {
    public ImageView imageView;
    public TextView addressView;

    public MapChatViewHolder(View tile, boolean myTile) {
        super(tile, myTile);

        imageView = (ImageView)tile.findViewById(R.id.map_image_view);

        addressView = (TextView)tile.findViewById(R.id.map_address_view);

        //查看按钮
        goItemBtn.setVisibility(View.GONE);

    }

    @Override
    public void bindData(final Chat chat) {
        super.bindData(chat);

        addressView.setText(chat.Address);

        // The map is requested only when Util.validateLocation accepts the coordinates; otherwise
        // imageView is left as it was. The URL asks for a red marker at 142 by 80 dp, and Picasso
        // then resizes the result to the category tile dimensions.
        if (Util.validateLocation(chat.Lat,chat.Log)){
            String url = MapProxy.parseMapUrl(chat.Lat, chat.Log, "red", Util.dip2px(imageView.getContext(), 142), Util.dip2px(imageView.getContext(),80));
            Picasso.with(imageView.getContext()).load(url)
                    .resize(imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width),
                            imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height))
                    .into(imageView);
        }



    }

    @Override
    protected void configClick() {
        addressView.setOnClickListener(itemClickListener);
        imageView.setOnClickListener(itemClickListener);
        addressView.setOnLongClickListener(this);
        imageView.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        MapShowActivity.goActivity(itemView.getContext(), chat.Lat, chat.Log);
    }

    @Override
    protected List<NameValue> getExtraAction() {
        // Detail is always offered, since goItemBtn is hidden for every map message.
        List<NameValue> actionList = NameValue.list();
        //查看按钮
        actionList.add(new NameValue(itemView.getContext().getString(R.string.detail), ACTION_DETAIL));
        return actionList;
    }
}
