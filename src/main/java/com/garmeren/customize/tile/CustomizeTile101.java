/*
 * A tile view holder that shows an entry's title. The static creator inflates the tile layout and
 * wraps it in a holder, and bindData fills in the text. Width requests are ignored.
 */
package com.garmeren.customize.tile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

public class CustomizeTile101 extends BaseViewHolder {
    private TextView tv;

    public CustomizeTile101(View v) {
        super(v);
        // The TextView is looked up once here, so each bindData call just sets its text.
        tv = v.findViewById(R.id.text_view);
    }

    @Override
    public void bindData(Entry entry) {
        tv.setText(entry.getTitle());
    }

    @Override
    public void setTileWidth(int width) {

    }

    public static BaseViewHolder creator(Context context, ViewGroup parent) {
        // Passing false lets the parent supply layout parameters while leaving it to the caller to
        // attach the view.
        View view = LayoutInflater.from(context).inflate(R.layout.customize_tile_101, parent, false);
        return new CustomizeTile101(view);
    }
}
