/*
 * Shows up to four events of a MainListAdapter.EventGroup as one row of fixed tiles. The
 * constructor looks up the four tiles once and caches each tile's icon and text view, so bindData
 * only reuses them. Tiles that have an event show its DeviceName and a signed photo loaded with
 * Picasso. Tiles past the end of the group's event list are made invisible.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class EventGroupHolder extends BaseViewHolder<MainListAdapter.EventGroup> {
    public MainListAdapter.EventGroup group;
    private List<View> tileViews = new ArrayList<>();
    private List<ImageView> iconViews = new ArrayList<>();
    private List<TextView> textViews = new ArrayList<>();

    public EventGroupHolder(View view){
        super(view);
        // Sets the inherited full-span flag at construction, before any bind, because this row
        // lays out its own four tiles.
        shouldFullSpan = true;

        // The three lists are filled in this same order, so index i in each list refers to the
        // same tile, and bindData depends on that.
        int[] ids = new int[]{R.id.tile_1, R.id.tile_2, R.id.tile_3, R.id.tile_4};
        for(int i=0;i<4;i++){
            View tileView = view.findViewById(ids[i]);
            tileViews.add(tileView);
            // The icon and text are searched inside each tile rather than in the whole row, so the
            // four tiles can reuse the same child ids.
            ImageView iconView = tileView.findViewById(R.id.image_view);
            TextView textView = tileView.findViewById(R.id.text_view);
            iconViews.add(iconView);
            textViews.add(textView);
        }
    }

    /**
     * Left empty because the tile sizes come from the layout.
     */
    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void bindData(MainListAdapter.EventGroup eventGroup) {
        this.group = eventGroup;
        for(int i=0;i<4;i++){
            View tileView = tileViews.get(i);
            // For example, a group with 2 events shows tiles 0 and 1 and hides tiles 2 and 3.
            // INVISIBLE keeps the hidden tiles' space, so the visible tiles stay in place.
            if(i<this.group.events.size()){
                Event event = this.group.events.get(i);
                tileView.setVisibility(View.VISIBLE);
                ImageView iconView = iconViews.get(i);
                TextView textView = textViews.get(i);
                textView.setText(event.DeviceName);

                String url = null;
                // HostPhotoUrl wins over CoverUrl, and the gray fill is used only when both are
                // empty.
                if (!TextUtils.isEmpty(event.HostPhotoUrl)) {
                    url = event.HostPhotoUrl;
                } else {
                    url = event.CoverUrl;
                }
                if(!TextUtils.isEmpty(url)){
                    url = TransferMgr.signUrl(url);
                    // The target size is read from the icon's layout params, so the bitmap is
                    // cropped to the icon's declared size.
                    Picasso.with(itemView.getContext())
                            .load(url)
                            .centerCrop().resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
                            .into(iconView);
                }else{
                    // The gray fill also replaces any image left in a recycled row from a previous
                    // bind.
                    iconView.setImageDrawable(new ColorDrawable(Color.GRAY));
                }
            }else{
                tileView.setVisibility(View.INVISIBLE);
            }
        }
    }

}
