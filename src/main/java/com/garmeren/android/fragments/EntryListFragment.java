/*
 * Shows the entries of one channel in a RecyclerView grid whose shape comes from the channel's
 * transfer info. bindEvent reads "Style", "Column" and "scrollStyle" to choose a horizontal
 * single-row strip or a vertical grid, sets the list height and tile width, and adds an autoplay
 * header when "iPlay" is present. Data arrives through SetListDataEvent on the event bus, which
 * the fragment joins in onCreate and leaves in onDestroy. On rotation, the vertical grid gains one
 * column in landscape and the tile width is recomputed.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.fragments.helper.FootObject;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.AutoplayView;
import com.squareup.otto.Subscribe;

import java.util.List;

public class EntryListFragment extends Fragment implements ShowEntryListFragment {
    private Activity mActivity;

    private RecyclerView mListView;
    private MainListAdapter mListAdapter;
    private GridLayoutManager mLayoutManager;
    private Event mChannel;
    private MediaPlayer player;
    int flag = 0;
    /**
     * Number of columns taken from the channel's "Column" value; it divides the screen width, so
     * it must be positive.
     */
    private int column = 1;
    /**
     * Extra column added in landscape: 0 in portrait, 1 in landscape, and only changed for the
     * vertical grid.
     */
    private int orientWeight = 0;

    /**
     * The channel is kept only in a field, not in arguments, so a fragment the system re-creates
     * has no channel and skips bindEvent.
     */
    public static EntryListFragment newInstance(Event channel) {
        EntryListFragment f = new EntryListFragment();
        f.mChannel = channel;
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
        EventBus.getBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entry_list, container, false);
        mListView = (RecyclerView) view.findViewById(R.id.list_view);
        mListAdapter = new MainListAdapter(mActivity);
        // The span count of 1 is a starting value; bindEvent replaces it once the channel's layout
        // settings are known.
        mLayoutManager = new GridLayoutManager(getContext(), 1);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Entry row = mListAdapter.getItem(position);
                // The autoplay header and the footer take the full span count, which in the
                // vertical grid is column + orientWeight. For example, 2 columns in landscape give
                // a span of 3.
                if (row instanceof MainListAdapter.AutoplayObject || row instanceof FootObject) {
                    return mLayoutManager.getSpanCount();
                } else {
                    return 1;
                }

            }
        });
        mListView.setLayoutManager(mLayoutManager);
        // Without a channel the list keeps the default one-column vertical layout and no style or
        // tile width is set.
        if (mChannel != null) {
            bindEvent();
        }
        mListView.setAdapter(mListAdapter);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mChannel == null) {
            return;
        }
        // This cast assumes the list sits in a RelativeLayout in the fragment layout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
        // Only the vertical grid reacts to orientation: with 2 columns, a 1080 px wide portrait
        // screen gives tiles of 540 px, while a 1920 px landscape width gives 3 spans and tiles of
        // 640 px.
        if (!"1".equals(mChannel.getTransferInfo("scrollStyle"))) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientWeight = 1;
            } else {
                orientWeight = 0;
            }
            mLayoutManager.setSpanCount(column + orientWeight);
            layoutParams.height = Util.dip2px(mActivity, 250);

        } else if (mChannel.StartUp != 55) {
            // For the horizontal strip, the height follows the new tile width plus 10 dp; StartUp
            // 55 keeps the fixed 210 dp height set in bindEvent.
            layoutParams.height = SystemUtil.getScreenWidth(mActivity) / (column + orientWeight) + Util.dip2px(mActivity, 10);
        }
        mListAdapter.setTileWidth(SystemUtil.getScreenWidth(mActivity) / (column + orientWeight));
        mListAdapter.notifyDataSetChanged();
    }

    private void bindEvent() {
        mListAdapter.setMainEvent(mChannel);

        // The style defaults to 1, and Integer.parseInt throws NumberFormatException if "Style" or
        // "Column" is not a number.
        int style = 1;
        if (mChannel.hasTransferInfo("Style")) {
            style = Integer.parseInt(mChannel.getTransferInfo("Style"));
        }
        if (mChannel.hasTransferInfo("Column")) {
            column = Integer.parseInt(mChannel.getTransferInfo("Column"));
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();

        // A "scrollStyle" of "1" selects a single horizontal row, so the span count is 1 whatever
        // the column count.
        if ("1".equals(mChannel.getTransferInfo("scrollStyle"))) {
            mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
            mLayoutManager.setSpanCount(1);
            if (mChannel.StartUp == 55) {
                layoutParams.height = Util.dip2px(mActivity, 210);
                mListView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // The row is one tile high plus 10 dp: with a 1080 px wide screen and 3 columns,
                // that is 360 px plus 10 dp.
                layoutParams.height = SystemUtil.getScreenWidth(mActivity) / (column + orientWeight) + Util.dip2px(mActivity, 10);
            }

        } else {
            // Any other scrollStyle value, including a missing one, gives a vertical grid with a
            // fixed 250 dp height.
            mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            mLayoutManager.setSpanCount(column + orientWeight);
            layoutParams.height = Util.dip2px(mActivity, 250);

        }

        mListAdapter.setStyle(style);
        mListAdapter.setTileWidth(SystemUtil.getScreenWidth(mActivity) / (column + orientWeight));

        // The autoplay header is built last, after the adapter already has the channel, style and
        // tile width.
        configAutoplay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void whenSetListData(SetListDataEvent event) {
        if (event.chats != null && mListAdapter != null) {
            mListAdapter.setChatData(event.chats);
        } else {
            this.setDatas(event.datas);
        }
    }

    @Override
    public void setDatas(List<Entry> datas) {
        mListAdapter.setData(datas);
    }

    /**
     * Runs only when the channel has "iPlay". It stores the autoplay view as the adapter's header
     * object, which getSpanSize stretches over the full row, and its button opens AutoPlayActivity
     * with the ids of the adapter's current data.
     */
    private void configAutoplay() {
        if (mChannel.hasTransferInfo("iPlay")) {
            mListAdapter.autoplayobject = new MainListAdapter.AutoplayObject();
            AutoplayView autoplayView = new AutoplayView(mActivity);
            autoplayView.getContentView();
            autoplayView.setData(mChannel);
            mListAdapter.autoplayobject.contentView = autoplayView.getContentView();
            autoplayView.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AutoPlayActivity.goPlay(mActivity, mListAdapter.getDataIds());
                }
            });
        }
    }
}
